/*
 * Edits a value with one of several editors, chosen in a combo box that sits beside a CardLayout
 * holding one card per entry, keyed by the entry's key. setValue finds the first entry whose
 * editor type and filter take the value, selects it, shows its card and loads the value into it.
 * When the user picks another entry, the current value is converted into the new editor and the
 * entry's init runs. d_current names the entry whose card is shown, and d_loading stops the
 * listeners from reacting to changes the class makes itself.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * A choice among editors of kinds of value: a value shows in the first editor that takes it, and
 * choosing another editor converts the value for it.
 */
public class MultiValEditor<T> extends guiPanel implements IValEditor<T> {
  private static final long serialVersionUID = 1L;

  /** One kind of value. */
  public static class Entry<T, E extends T> {
    public final String key;
    public final String tooltip;
    public final IValEditor<E> editor;
    /** Whether the editor takes a value of its type. */
    public final Predicate<T> filter;
    /** Run after the user chooses this entry; null for nothing. */
    public final Runnable init;
    /** The value of this kind that stands for a value of another kind. */
    public final Function<T, E> converter;

    public Entry(String key, String tooltip, IValEditor<E> editor, Predicate<T> filter, Runnable init, Function<T, E> converter) {
      this.key = key;
      this.tooltip = tooltip;
      this.editor = editor;
      this.filter = filter;
      this.init = init;
      this.converter = converter;
    }
  }

  private final Class<T> d_type;
  private final List<Entry<T, ? extends T>> d_entries;
  private final boolean d_nullable;
  protected final guiComboBox<Entry<T, ? extends T>> d_combo;
  /** Only the editor shown takes part in validation. */
  protected final guiPanel d_cards = new guiPanel(new CardLayout()) {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      // A control that is not a guiPanel counts as valid, and hidden cards are never checked.
      return !(d_current.editor.getComponent() instanceof guiPanel p) || p.validateData(showWarn, allowModify);
    }
  };
  /**
   * Starts as the first entry and stays set while the combo shows no choice, so getValue tests the
   * combo and not this field.
   */
  private Entry<T, ? extends T> d_current;
  /**
   * True only inside setValue, so the combo's item events and the editors' value events it causes
   * are ignored.
   */
  private boolean d_loading;

  /** @param nullable whether a null value shows as no choice, rather than keeping the one made */
  public MultiValEditor(Class<T> type, List<Entry<T, ? extends T>> entries, boolean nullable) {
    d_type = type;
    d_entries = entries;
    d_nullable = nullable;
    d_combo = new guiComboBox<>(entries);
    d_combo.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(value == null ? "" : ((Entry<?, ?>) value).key);
        setToolTipText(value == null ? null : ((Entry<?, ?>) value).tooltip);
        return this;
      }
    });
    // With a single entry there is nothing to choose, so the combo is disabled.
    d_combo.setEnabled(entries.size() > 1);
    // The list must not be empty: get(0) throws on an empty list.
    d_current = entries.get(0);
    for (Entry<T, ? extends T> e : entries) {
      // The card name is the key, which show() later passes to the CardLayout.
      d_cards.add(e.editor.getComponent(), e.key);
      e.editor.addValueListener(evt -> {
        // Only the shown editor's changes are passed on as this editor's "value" change.
        if (!d_loading && e == d_current) {
          firePropertyChange("value", null, getValue());
        }
      });
    }
    d_combo.addItemListener(e -> {
      // Ignores a cleared selection and a re-selection of the entry already shown.
      if (!d_loading && d_combo.getSelectedItem() != null && d_combo.getSelectedItem() != d_current) {
        choose(d_combo.getSelectedItem());
      }
    });
    setLayout(new BorderLayout(4, 0));
    add(d_combo, BorderLayout.WEST);
    add(d_cards, BorderLayout.CENTER);
  }

  /**
   * old must be read before show(), since getValue reads d_current's editor: with a number entry
   * holding 5, choosing a text entry reads 5 first, then sets the text editor to
   * converter.apply(5).
   */
  private void choose(Entry<T, ? extends T> entry) {
    T old = getValue();
    show(entry);
    // A null old value leaves the new editor holding whatever it held before.
    if (old != null) {
      convert(entry, old);
    }
    // init runs after the conversion, so it sees the converted value.
    if (entry.init != null) {
      entry.init.run();
    }
    firePropertyChange("value", old, getValue());
  }

  private void show(Entry<T, ? extends T> entry) {
    d_current = entry;
    ((CardLayout) d_cards.getLayout()).show(d_cards, entry.key);
  }

  private static <T, E extends T> void convert(Entry<T, E> entry, T value) {
    entry.editor.setValue(entry.converter.apply(value));
  }

  @SuppressWarnings("unchecked")
  private static <T, E extends T> void load(Entry<T, E> entry, T value) {
    entry.editor.setValue((E) value);
  }

  @Override
  public void setValue(T value) {
    T old = getValue();
    d_loading = true;
    try {
      // A null for a non-nullable editor matches no entry, since isInstance(null) is false, so the
      // current choice and its value are kept.
      if (value == null && d_nullable) {
        d_combo.setSelectedItem(null);
        return;
      }
      // The list order decides when several entries take the value; an unmatched value changes
      // nothing.
      for (Entry<T, ? extends T> e : d_entries) {
        if (e.editor.getType().isInstance(value) && e.filter.test(value)) {
          d_combo.setSelectedItem(e);
          show(e);
          load(e, value);
          break;
        }
      }
    } finally {
      // Cleared in finally so a throwing editor does not leave the listeners muted.
      d_loading = false;
    }
    firePropertyChange("value", old, getValue());
  }

  @Override
  public T getValue() {
    // A null combo selection means no choice, whatever d_current still holds.
    return d_combo.getSelectedItem() == null ? null : d_current.editor.getValue();
  }

  @Override
  public <DomainT extends Mediator> T commit(DomainT domain) {
    // Clears the modified flag and returns the value the shown editor holds, without calling
    // commit on that editor.
    setModified(false);
    return getValue();
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public Class<T> getType() {
    return d_type;
  }
}
