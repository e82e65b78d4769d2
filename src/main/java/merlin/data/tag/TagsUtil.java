package merlin.data.tag;

import java.util.LinkedHashSet;
import java.util.Set;

import merlin.actions.Undo;
import merlin.data.MerlinData;

/** Tags by their names. */
public class TagsUtil {
  public static Set<String> tagsAsStrings(Set<Tag> tags) {
    Set<String> names = new LinkedHashSet<>();
    tags.forEach(t -> names.add(t.getName()));
    return names;
  }

  /** The model's tags of the names; a name no tag has gets a new tag, which the open undo step takes out again. */
  public static Set<Tag> getOrCreateTags(Set<String> names, MerlinData md) {
    Set<Tag> tags = new LinkedHashSet<>();
    for (String name : names) {
      Tag tag = md.tags.flatten(Tag.class).stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
      if (tag == null) {
        tag = new Tag(name);
        md.tags.add(tag);
        Undo.insertEntry(removal(tag));
      }
      tags.add(tag);
    }
    return tags;
  }

  private static Undo.IUndoEntry removal(Tag tag) {
    return md -> {
      md.tags.remove(tag);
      return md2 -> {
        md2.tags.add(tag);
        return removal(tag);
      };
    };
  }
}
