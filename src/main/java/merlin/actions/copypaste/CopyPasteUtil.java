package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.FloorComposite;
import merlin.data.tag.Tag;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;

/** What the paste handlers share: where pasted objects go, their names and their placing. */
public class CopyPasteUtil {
  /** Names a pasted object. */
  public interface INameGenerator {
    /** A name for an object called name that is not in inUse. */
    String generate(String name, Set<String> inUse);
  }

  /**
   * Keeps a free name; else the name without its trailing number, followed by the lowest free
   * number: "Office" gives "Office 1", and "Occ 3" gives "Occ 11" when Occ 1 to Occ 10 exist.
   */
  public static final INameGenerator DEFAULT_NAME_GEN = (name, inUse) -> {
    String base = name.replaceFirst(" \\d+$", "");
    String result = name;
    for (int n = 1; inUse.contains(result); n++) {
      result = base + " " + n;
    }
    return result;
  };

  /** How far apart, along x and along y, the pastes of one copy lie (m). */
  private static final double PASTE_STEP = 1;

  /**
   * The group of the model whose class has the name given: the top-level group that holds objects
   * of pasteObj's type, else the first top-level group, or else the first floor. Profiles,
   * behaviors and the other plain groups share a class; a tag goes to the tags.
   */
  @SuppressWarnings("unchecked")
  public static Composite<ICompElement> getDefaultRoot(MerlinData md, IDomainObject pasteObj, String mdRootClassName) {
    List<Composite<?>> roots = new ArrayList<>(md.getChildren());
    roots.addAll(md.floors.flatten(FloorComposite.class));
    Composite<?> own = EntryPointFactory.get(pasteObj).getRootComposite(md);
    if (own != null) {
      roots.add(0, own);
    }
    for (Composite<?> root : roots) {
      if (root.getClass().getName().equals(mdRootClassName) && (root == md.tags) == (pasteObj instanceof Tag)) {
        return (Composite<ICompElement>) root;
      }
    }
    return null;
  }

  public static Set<String> getInUseNames(Collection<INamed> objs) {
    Set<String> names = new HashSet<>();
    objs.forEach(o -> names.add(o.getName()));
    return names;
  }

  /** Gives obj, if it has a name, one that is not in inUse, and adds it to inUse. */
  public static void renamePasteObj(IDomainObject obj, Set<String> inUse, INameGenerator nameGen) {
    if (obj instanceof NamedMerlinObj named) {
      named.setName(nameGen.generate(named.getName(), inUse));
      inUse.add(named.getName());
    }
  }

  /**
   * Moves the geometry in pasteObj by the hints' transform; when nameGen is given, names pasteObj
   * and every named object in it anew, with names not in use below the top-level group of
   * insertRoot; then inserts pasteObj into insertRoot at index (-1: at the end).
   */
  public static void pasteIntoAndTransform(
    MerlinData md, MerlinApp app, IDomainObject pasteObj, PasteHints hints, Consumer<? super IDomainObject> allPastedObjs,
    Composite<ICompElement> insertRoot, int index, INameGenerator nameGen
  ) {
    if (hints.geomTransform != null) {
      for (IMerlinGeomSrc geom : MerlinUtil.flatten(List.of(pasteObj), IMerlinGeomSrc.class)) {
        geom.transform(hints.geomTransform);
      }
    }
    if (nameGen != null) {
      Composite<?> top = (Composite<?>) md.hierarchy.getPath(insertRoot, md, false)[0];
      Set<String> inUse = getInUseNames(top.flatten(INamed.class));
      for (IDomainObject obj : MerlinUtil.flatten(List.of(pasteObj), IDomainObject.class)) {
        renamePasteObj(obj, inUse, nameGen);
      }
    }
    insertRoot.insert(index < 0 ? insertRoot.getMembers().size() : index, (ICompElement) pasteObj);
    allPastedObjs.accept(pasteObj);
  }

  /**
   * Moves pasted geometry off the place it was copied from: each paste of one copy one step further
   * along x and y, so that the pastes lie side by side.
   */
  public static PasteHints getGeomPasteHints(MerlinData md, IDomainObject pasteObj) {
    PasteHints hints = new PasteHints();
    double offset = PASTE_STEP * Paste.getPasteCount();
    hints.geomTransform = new TransformInfo(new Vector3d(offset, offset, 0));
    return hints;
  }
}
