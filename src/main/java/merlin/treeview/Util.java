/*
 * Supplies the look of objects in the model's tree views through one shared TVEntryPoint, which
 * getEP hands out for every object. Icons and the font come from the current Swing look and feel,
 * and names come from INamed or String.valueOf.
 */
package merlin.treeview;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.geom.AEgressComp;

public class Util {
  /** Groups show as folders and other objects as leaves; a disabled room or door shows greyed. */
  private static final TVEntryPoint<Object> DEFAULT_EP = new TVEntryPoint<>() {
    @Override
    public Icon[] getIcons(MerlinData md, Component comp, Object obj, Runnable redecorate) {
      Icon icon = UIManager.getIcon(obj instanceof Composite ? "Tree.closedIcon" : "Tree.leafIcon");
      // The disabled icon is derived from the enabled one; the look and feel receives null when
      // comp is not a JComponent.
      return new Icon[] { icon, UIManager.getLookAndFeel().getDisabledIcon(comp instanceof JComponent c ? c : null, icon) };
    }

    @Override
    public String getName(MerlinData md, Object obj) {
      return obj instanceof INamed n ? n.getName() : String.valueOf(obj);
    }

    @Override
    public Font getFont(MerlinData md, Object obj) {
      return UIManager.getFont("Tree.font");
    }

    @Override
    public boolean isVisible(MerlinData md, Object obj) {
      // False only for an AEgressComp that is disabled, so every other object, null included,
      // counts as shown enabled.
      return !(obj instanceof AEgressComp c) || c.isEnabled();
    }
  };

  /** The entry point that shows obj. */
  public static TVEntryPoint<Object> getEP(Object obj) {
    // obj is not consulted: every object gets the same entry point.
    return DEFAULT_EP;
  }
}
