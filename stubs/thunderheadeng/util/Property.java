// Stand-in for the maker's shared library (not available): a property value, or none when the object has no such property.
package thunderheadeng.util;

public class Property<T> {
    private static final Property<?> UNSUPPORTED = new Property<>(null, false);
    private final T d_value;
    private final boolean d_supported;

    private Property(T value, boolean supported) {
        d_value = value;
        d_supported = supported;
    }

    public static <T> Property<T> of(T value) {
        return new Property<>(value, true);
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
