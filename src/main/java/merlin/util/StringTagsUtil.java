package merlin.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringTagsUtil {
  /** The tag names for display: sorted, comma separated. */
  public static String format(Collection<String> tags) {
    return tags.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
  }
}
