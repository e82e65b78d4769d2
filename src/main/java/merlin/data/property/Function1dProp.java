package merlin.data.property;

/** What a function of one variable stands for: its name, and what its axes hold. */
public class Function1dProp {
  /** One axis: its name and the type of its values (see UnitSystem). */
  public static class Axis {
    public final String name;
    public final int unitType;

    public Axis(String name, int unitType) {
      this.name = name;
      this.unitType = unitType;
    }
  }

  public final String desc;
  /** A longer description, for tooltips; null when there is none. */
  public final String longDesc;
  public final Axis x;
  public final Axis y;

  public Function1dProp(String desc, String longDesc, Axis x, Axis y) {
    this.desc = desc;
    this.longDesc = longDesc;
    this.x = x;
    this.y = y;
  }
}
