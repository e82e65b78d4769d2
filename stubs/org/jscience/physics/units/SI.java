// Stand-in for the old JScience units API (no registry serves it): hands on to javax.measure.unit of jscience 4.3.1.
package org.jscience.physics.units;

public class SI {
    public static final Unit<?> SECOND = new Unit<>(javax.measure.unit.SI.SECOND);
    public static final Unit<?> METER = new Unit<>(javax.measure.unit.SI.METER);
    public static final Unit<?> METERS_PER_SECOND = new Unit<>(javax.measure.unit.SI.METERS_PER_SECOND);

    /** The unit a hundredth of unit. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Unit<?> CENTI(Unit<?> unit) {
        return new Unit<>(javax.measure.unit.SI.CENTI((javax.measure.unit.Unit) unit.d_unit));
    }
}
