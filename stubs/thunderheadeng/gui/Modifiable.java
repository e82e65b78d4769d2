// Stand-in for the maker's shared library (not available): a part of a form that knows whether the user changed it.
package thunderheadeng.gui;

public interface Modifiable {
    boolean isModified();

    void setModified(boolean modified);
}
