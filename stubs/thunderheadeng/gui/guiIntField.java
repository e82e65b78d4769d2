// Stand-in for the maker's shared library (not available): a field for a whole number within a range.
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

public class guiIntField extends ValueField<Integer> {
    private static final long serialVersionUID = 1L;
    private final IntVR d_range;

    public guiIntField(IntVR range) {
        d_range = range;
    }

    @Override
    protected Integer parse(String text) {
        int v;
        try {
            v = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("enter a whole number");
        }
        if (!d_range.contains(v)) {
            throw new IllegalArgumentException("it must be " + d_range.describe());
        }
        return v;
    }

    @Override
    protected String format(Integer value) {
        return value.toString();
    }
}
