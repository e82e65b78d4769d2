// Stand-in for the old JScience units API (no registry serves it): hands on to javax.measure.unit of jscience 4.3.1.
package org.jscience.physics.units;

import java.io.Serializable;

public class Unit<Q> implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final Unit<?> ONE = new Unit<>(javax.measure.unit.Unit.ONE);

    final javax.measure.unit.Unit<?> d_unit;

    Unit(javax.measure.unit.Unit<?> unit) {
        d_unit = unit;
    }

    /** The value v in this unit, expressed in unit to. */
    public double convert(double v, Unit<?> to) {
        return d_unit.getConverterTo(to.d_unit).convert(v);
    }

    public Unit<?> pow(int n) {
        return new Unit<>(d_unit.pow(n));
    }

    public Unit<?> times(Unit<?> that) {
        return new Unit<>(d_unit.times(that.d_unit));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit<?> u && d_unit.equals(u.d_unit);
    }

    @Override
    public int hashCode() {
        return d_unit.hashCode();
    }

    @Override
    public String toString() {
        return d_unit.toString();
    }
}
