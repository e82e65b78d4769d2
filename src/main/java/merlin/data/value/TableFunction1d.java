package merlin.data.value;

import java.util.List;

import javax.vecmath.Point2d;

/**
 * Straight lines between points given in the SI units of the axes; before the first point and
 * after the last, the value of that point.
 */
public class TableFunction1d implements IFunction1d {
  private static final long serialVersionUID = 1L;
  /** In increasing x. */
  public final List<Point2d> points;

  public TableFunction1d(List<Point2d> points) {
    this.points = List.copyOf(points);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TableFunction1d f && points.equals(f.points);
  }

  @Override
  public int hashCode() {
    return points.hashCode();
  }
}
