package merlin.gui;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.tag.Tag;
import merlin.gui.filter.ObjRestrictionEditorComponents.ObjChooser;

/** Shows the tags listed; clicking it chooses them among the program's model's tags. */
public class TagsEditor extends ObjChooser<Tag> {
  private static final long serialVersionUID = 1L;

  /** @param multi unused: any number of tags may be listed */
  public TagsEditor(boolean multi) {
    super(Intl.intl("Tags"), () -> List.copyOf(MerlinApp.getAppData().tags.flatten(IMerlinObj.class)));
  }
}
