package merlin.data.tag;

import merlin.data.NamedMerlinObj;

/** A label that the user puts on model objects (MerlinData.TAGS) to find them together. */
public class Tag extends NamedMerlinObj {
  private static final long serialVersionUID = 1L;

  public Tag(String name) {
    super(name);
  }
}
