package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.gui.value.MultiValEditor;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * An editor of a distribution of quantities of one type (see UnitSystem): a choice of its kind
 * (constant, uniform) and the fields of that kind.
 */
public class VerboseCurveEditor extends MultiValEditor<ICurve> {
  private static final long serialVersionUID = 1L;
  /** Curve options: the kinds offered, one bit each. */
  public static final int CONSTANT = 1, UNIFORM = 2;

  public VerboseCurveEditor(int unitType, boolean nullable) {
    this(unitType, nullable, CONSTANT | UNIFORM);
  }

  /** @param curveOpts the kinds of distribution offered, CONSTANT and UNIFORM bits */
  public VerboseCurveEditor(int unitType, boolean nullable, int curveOpts) {
    super(ICurve.class, new ArrayList<>(getEntries(unitType, curveOpts, nullable, null)), nullable);
  }

  /** @param range the quantities allowed */
  public VerboseCurveEditor(int unitType, boolean nullable, UnitDoubleVR range) {
    super(ICurve.class, new ArrayList<>(getEntries(unitType, CONSTANT | UNIFORM, nullable, range)), nullable);
  }

  /** The choice of the kind of distribution. */
  public JComboBox<?> getComboBox() {
    return d_combo;
  }

  /**
   * Adds the choice and the fields as two cells of the row being built, and ends the row.
   *
   * @param fill whether the fields take the width left
   */
  public void addTwoComps(GridBagHelper gb, boolean fill) {
    gb.add(d_combo);
    gb.add(d_cards, fill ? 1.0 : 0.0);
    gb.nextRow();
  }

  /**
   * The kinds of distribution, as entries of a MultiValEditor.
   *
   * @param opts the kinds offered, CONSTANT and UNIFORM bits
   * @param nullable unused: each entry edits a value
   * @param range the quantities allowed; null for any
   */
  public static Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> getEntries(int unitType, int opts, boolean nullable, UnitDoubleVR range) {
    Unit<?> unit = SIUS.unit(unitType);
    DoubleVR vr = range != null ? range.in(unit) : DoubleVR.above(Double.NEGATIVE_INFINITY, true);
    List<MultiValEditor.Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();
    if ((opts & CONSTANT) != 0) {
      entries.add(new MultiValEditor.Entry<>(Intl.intl("Constant"), Intl.intl("The same value for every occupant."), new ConstEditor(unit, vr), c -> true, null,
          c -> c instanceof ConstantCurve k ? k : new ConstantCurve(mid(c, unit))));
    }
    if ((opts & UNIFORM) != 0) {
      entries.add(new MultiValEditor.Entry<>(Intl.intl("Uniform"), Intl.intl("Values spread evenly between a minimum and a maximum."), new UniformEditor(unit, vr),
          c -> true, null, c -> c instanceof UniformCurve u ? u : new UniformCurve(c.getMin().getValue(unit), c.getMax().getValue(unit), unit)));
    }
    return entries;
  }

  private static UnitDouble mid(ICurve c, Unit<?> unit) {
    return new UnitDouble((c.getMin().getValue(unit) + c.getMax().getValue(unit)) / 2, unit);
  }

  private static class ConstEditor extends AValEditor<ConstantCurve> {
    private static final long serialVersionUID = 1L;
    private final guiUnitDoubleField d_fld;

    ConstEditor(Unit<?> unit, DoubleVR range) {
      super(ConstantCurve.class);
      d_fld = registerEd(new guiUnitDoubleField(unit, range));
      add(d_fld);
    }

    @Override
    protected void loadValue(ConstantCurve value) {
      d_fld.setValue(value == null ? null : value.getMin());
    }

    @Override
    protected ConstantCurve saveValue(Mediator mediator) {
      return d_fld.getValue() == null ? null : new ConstantCurve(d_fld.getValue());
    }
  }

  private static class UniformEditor extends AValEditor<UniformCurve> {
    private static final long serialVersionUID = 1L;
    private final Unit<?> d_unit;
    private final guiUnitDoubleField d_min;
    private final guiUnitDoubleField d_max;

    UniformEditor(Unit<?> unit, DoubleVR range) {
      super(UniformCurve.class);
      d_unit = unit;
      d_min = registerEd(new guiUnitDoubleField(unit, range));
      d_max = registerEd(new guiUnitDoubleField(unit, range));
      add(d_min);
      add(new JLabel(Intl.intl("to")));
      add(d_max);
    }

    @Override
    protected void loadValue(UniformCurve value) {
      d_min.setValue(value == null ? null : value.getMin());
      d_max.setValue(value == null ? null : value.getMax());
    }

    @Override
    protected UniformCurve saveValue(Mediator mediator) {
      if (d_min.getValue() == null || d_max.getValue() == null) {
        return null;
      }
      return new UniformCurve(d_min.getValue().getValue(d_unit), d_max.getValue().getValue(d_unit), d_unit);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify)) {
        return false;
      }
      if (isEnabled() && d_min.getValue().getValue(d_unit) > d_max.getValue().getValue(d_unit)) {
        if (showWarn) {
          JOptionPane.showMessageDialog(this, Intl.intl("The minimum must not be above the maximum."), Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
        }
        return false;
      }
      return true;
    }
  }
}
