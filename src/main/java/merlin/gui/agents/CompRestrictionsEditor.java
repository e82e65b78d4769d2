/*
 * Edits a CompRestrictions value through an HTML link label instead of inline fields. Clicking the
 * link opens a modal CompRestrictionsDlg, and an OK result stores the dialog's committed value and
 * marks the editor modified. The dialog is held in a soft cache and reused across clicks, so it is
 * reloaded with the current value before each showing.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Function;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile.CompRestrictions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.SoftCachedValue;

public class CompRestrictionsEditor extends AValEditor<CompRestrictions> {

  private static final long serialVersionUID = -271678286277304540L;
  private final JEditorPane d_editor;

  private final SoftCachedValue<CompRestrictionsDlg> d_dlg =
      new SoftCachedValue<>();

  public CompRestrictionsEditor(MerlinData md,
      Function<Object, Boolean> testScenarioOverride) {
    super(CompRestrictions.class);
    // The empty text is replaced by loadValue at the end of the constructor; the handler below
    // runs on each link click.
    d_editor = guiUtil.getHtmlLabel("" /* will load below */, e -> {
      // The dialog is built only when the cache is empty, and its owner is the window that holds
      // the clicked label.
      CompRestrictionsDlg dlg = d_dlg.get(() -> new CompRestrictionsDlg(
          SwingUtilities.getWindowAncestor((Component) e.getSource()),
          md, getValue(), testScenarioOverride));
      // A cached dialog still shows whatever it held last, so the current value is reloaded on
      // every click, even right after construction.
      dlg.d_compRestrictionsPnl.init(getValue());
      // Only a doModal result of OK commits the dialog; any other result leaves the current value
      // unchanged.
      if (dlg.doModal() == guiDialog.OK) {

        CompRestrictions newVal = dlg.commit();
        setValue(newVal);
        setModified(true);
      }
    });
    GridBagHelper gb = new GridBagHelper(this);
    gb.addRow(d_editor, new double[] {1.0, 1.0});

    loadValue(getValue());
  }

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  @Override
  public void add(GridBagHelper gb) {
    gb.add(d_editor, 1.0);
  }

  @Override
  protected CompRestrictions saveValue(Mediator mediator) {
    // The click handler has already set the value when the dialog committed, so nothing is read
    // back from the label here.
    return getValue();
  }

  @Override
  protected void loadValue(CompRestrictions value) {
    // A null value shows an escaped mixed marker, but the link still opens the dialog, which then
    // loads null.
    if (value != null) {
      d_editor.setText("<html><a href=\"blank\">" + Intl.intl("Edit...") + "</a></html>");
    } else {
      d_editor.setText("<html><a href=\"blank\">" + Intl.intl("&lt;mixed&gt;") + "</a></html>");
    }
  }

  public static class CompRestrictionsDlg extends guiDialog {
    private static final long serialVersionUID = -4559761985821006640L;

    private final CompRestrictionsPanel d_compRestrictionsPnl;

    public CompRestrictionsDlg(Window owner, MerlinData md,
        CompRestrictions compRestrictions,
        Function<Object, Boolean> testScenarioOverride) {
      super(owner, Intl.intl("Restricted Components"),
          OK | CANCEL);
      d_compRestrictionsPnl = new CompRestrictionsPanel(md, testScenarioOverride);
      d_compRestrictionsPnl.addToLayout(getDialogPane());
      d_compRestrictionsPnl.init(compRestrictions);

    }

    public CompRestrictions commit() {
      return d_compRestrictionsPnl.commit();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      // Base validation runs first, and the panel's checks run only if it passes.
      if (!super.validateData(showWarn, allowModify)) {
        return false;
      }
      if (!d_compRestrictionsPnl.validateData(this, showWarn, allowModify)) {
        return false;
      }
      return true;
    }

  }

}
