// Stand-in for the maker's shared library (not available): a field for a number within a range.
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

public class guiDoubleField extends ValueField<Double> {
    private static final long serialVersionUID = 1L;
    private final DoubleVR d_range;

    public guiDoubleField(DoubleVR range) {
        d_range = range;
    }

    @Override
    protected Double parse(String text) {
        double v = parseNumber(text, "");
        if (!d_range.contains(v)) {
            throw new IllegalArgumentException("it must be " + d_range.describe(""));
        }
        return v;
    }

    @Override
    protected String format(Double value) {
        return formatNumber(value);
    }
}
