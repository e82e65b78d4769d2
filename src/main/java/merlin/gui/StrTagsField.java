/*
 * A text field holding a set of tag names: typed text is split at commas, and a set is shown
 * through StringTagsUtil.format.
 */
package merlin.gui;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;

/** The names of tags, separated by commas. */
public class StrTagsField extends ValueField<Set<String>> {
  private static final long serialVersionUID = 1L;

  public StrTagsField() {
    setToolTipText(Intl.intl("Tag names separated by commas; a new name makes a new tag."));
  }

  public void setTypedValue(Set<String> tags) {
    setValue(tags);
  }

  @Override
  protected Set<String> parse(String text) {
    Set<String> tags = new LinkedHashSet<>();
    // Names are trimmed, empty ones dropped and repeats kept once in first order: " a, b,,a "
    // gives {a, b}.
    Arrays.stream(text.split(",")).map(String::trim).filter(t -> !t.isEmpty()).forEach(tags::add);
    return tags;
  }

  @Override
  protected String format(Set<String> value) {
    return StringTagsUtil.format(value);
  }
}
