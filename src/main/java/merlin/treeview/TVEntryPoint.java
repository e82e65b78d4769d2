package merlin.treeview;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;

import merlin.data.MerlinData;

/** How the model's views show an object: name, font, whether it shows as enabled, and icons. */
public interface TVEntryPoint<T> {
  /**
   * The icon shown when the object is enabled, then the one shown when it is not.
   *
   * @param redecorate to run when an icon that loads later is ready
   */
  Icon[] getIcons(MerlinData md, Component comp, T obj, Runnable redecorate);

  String getName(MerlinData md, T obj);

  Font getFont(MerlinData md, T obj);

  boolean isVisible(MerlinData md, T obj);
}
