package merlin.util;

/** Names new objects with a base and a number that counts up: "Occ 1", "Occ 2", ... */
public class NameGenerator {
  private final String d_base;
  private int d_count;

  public NameGenerator(String base) {
    d_base = base;
  }

  public String next() {
    return d_base + ++d_count;
  }

  /** Counts from 1 again. */
  public void reset() {
    d_count = 0;
  }
}
