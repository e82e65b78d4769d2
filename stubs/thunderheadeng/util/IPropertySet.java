// Stand-in for the maker's shared library (not available): typed property keys and the sets that hold them.
package thunderheadeng.util;

import java.io.Serializable;

public interface IPropertySet {
    <T> T get(Prop<T> prop);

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
