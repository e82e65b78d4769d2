// Stand-in for the old JScience units API (no registry serves it): hands on to javax.measure.unit of jscience 4.3.1.
package org.jscience.physics.units;

public class NonSI {
    public static final Unit<?> DEGREE_ANGLE = new Unit<>(javax.measure.unit.NonSI.DEGREE_ANGLE);
    public static final Unit<?> INCH = new Unit<>(javax.measure.unit.NonSI.INCH);
    public static final Unit<?> PERCENT = new Unit<>(javax.measure.unit.NonSI.PERCENT);
}
