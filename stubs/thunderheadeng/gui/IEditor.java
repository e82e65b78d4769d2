// Stand-in for the maker's shared library (not available): an editor of one object, which its host shows beside a list.
package thunderheadeng.gui;

/**
 * The host loads an object with init, checks the panel's entries with validateData, and, when the
 * panel is modified, writes them back with commit.
 */
public interface IEditor<T> {
    guiPanel getEditorPanel();

    /** Shows obj; null keeps what is shown. */
    void init(T obj);

    /** Writes the entries into obj and returns it. */
    T commit(T obj);

    /** obj as it would be with the entries; obj itself unless the editor says otherwise. */
    default T preview(T obj) {
        return obj;
    }
}
