// Stand-in for the maker's shared library (not available): typed property keys and the sets that hold them.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IPropertySet {
    <T> T get(Prop<T> prop);

    /** The property keys that the class declares as public static fields, in declaration order. */
    static Collection<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> type) {
        List<Prop<?>> props = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && Modifier.isStatic(m) && Prop.class.isAssignableFrom(f.getType())) {
                try {
                    props.add((Prop<?>) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return props;
    }

    /**
     * A typed property key with its default value. Keys are equal by name, so a key read back
     * from a model file finds the values stored under the program's own constant.
     */
    class Prop<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String key;
        public final T defVal;

        public Prop(String key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Prop<?> p && key.equals(p.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
