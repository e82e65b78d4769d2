// Stand-in for the maker's shared library (not available): a property value, or none when the object has no such property.
package thunderheadeng.util;

public class Property<T> {
    private static final Property<?> UNSUPPORTED = new Property<>(null, false, true);
    private static final Property<?> NON_UNIFORM = new Property<>(null, true, false);
    private final T d_value;
    private final boolean d_supported;
    private final boolean d_uniform;

    private Property(T value, boolean supported, boolean uniform) {
        d_value = value;
        d_supported = supported;
        d_uniform = uniform;
    }

    public static <T> Property<T> of(T value) {
        return new Property<>(value, true, true);
    }

    /** The value of several objects that hold different values. */
    @SuppressWarnings("unchecked")
    public static <T> Property<T> nonUniform() {
        return (Property<T>) NON_UNIFORM;
    }

    public boolean isUniform() {
        return d_uniform;
    }

    @SuppressWarnings("unchecked")
    public static <T> Property<T> unsupported() {
        return (Property<T>) UNSUPPORTED;
    }

    public boolean isSupported() {
        return d_supported;
    }

    public T get() {
        return d_value;
    }
}
