/*
 * Builds function editors out of MultiValEditor entries, one entry per kind of function. Each
 * entry pairs an inner editor with a converter that turns the current function into one of its own
 * kind when the user switches kinds. nonNullable offers constant and table kinds and replaces null
 * with a default. newSlopedEditor offers the level-terrain profile or a custom one, whose function
 * editor is itself a nonNullable editor seeded from levelFund.
 */
package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.LevelProfileFunction;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.TableFunction1d;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Editors of functions of one variable. */
public class Function1dEditorFactory {
  /** The kinds of function. */
  public enum Type {
    CONSTANT, TABLE
  }

  public static final List<Type> GENERAL_TYPES = List.of(Type.values());

  /**
   * An editor of the functions of fprop, of the kinds given, that never gives null: null shows as
   * the function of dflt, or as a constant 0 when that gives none.
   *
   * @param multi unused: the editor shows one function
   */
  public static IValEditor<IFunction1d> nonNullable(Function1dProp fprop, boolean multi, Supplier<IFunction1d> dflt, List<Type> types) {
    // Constant values and conversions all use the SI unit of fprop's y axis.
    Unit<?> yUnit = SIUS.unit(fprop.y.unitType);
    List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
    // Adds entries in the order given. Any type other than CONSTANT makes a table entry, and a
    // repeated type adds a second entry.
    for (Type type : types) {
      if (type == Type.CONSTANT) {
        // Switching from a table keeps the y of its first point, so the table (0, 1.2); (5, 0.4)
        // becomes the constant 1.2.
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Constant"), Intl.intl("The same value whatever the ") + fprop.x.name, new ConstEditor(yUnit), f -> true, null,
            f -> f instanceof ConstFunction1d c ? c : new ConstFunction1d(new UnitDouble(((TableFunction1d) f).points.get(0).y, yUnit))));
      } else {
        // Switching from a constant gives a one-point table, so the constant 1.2 becomes the
        // single point (0, 1.2).
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Table"), Intl.intl("Straight lines between points"), new TableEditor(fprop), f -> true, null,
            f -> f instanceof TableFunction1d t ? t : new TableFunction1d(List.of(new Point2d(0, ((ConstFunction1d) f).y.getValue(yUnit))))));
      }
    }
    return new MultiValEditor<>(IFunction1d.class, entries, false) {
      private static final long serialVersionUID = 1L;

      @Override
      public void setValue(IFunction1d value) {
        IFunction1d f = value != null ? value : dflt.get();
        // A null value falls back to dflt.get(), and then to a constant 0 in yUnit.
        super.setValue(f != null ? f : new ConstFunction1d(new UnitDouble(0, yUnit)));
      }
    };
  }

  /**
   * An editor of the speed-density profile of a sloped path: the one of level terrain, or its own,
   * which starts as the level one that levelFund gives at the time.
   */
  public static IValEditor<IProfileFunction> newSlopedEditor(Function1dProp fprop, Supplier<IFunction1d> levelFund) {
    // The level entry always yields a new LevelProfileFunction. Switching to custom wraps whatever
    // levelFund gives at that moment.
    List<MultiValEditor.Entry<IProfileFunction, ? extends IProfileFunction>> entries = List.of(
        new MultiValEditor.Entry<>(Intl.intl("Level Terrain"), Intl.intl("The speed-density profile of level terrain."), new LevelEditor(), f -> true, null,
            f -> new LevelProfileFunction()),
        new MultiValEditor.Entry<>(Intl.intl("Custom"), Intl.intl("A speed-density profile of its own."), new OwnEditor(fprop, levelFund), f -> true, null,
            f -> f instanceof ConstProfileFunction c ? c : new ConstProfileFunction(levelFund.get())));
    return new MultiValEditor<>(IProfileFunction.class, entries, false);
  }

  private static class ConstEditor extends AValEditor<ConstFunction1d> {
    private static final long serialVersionUID = 1L;
    private final guiUnitDoubleField d_fld;

    ConstEditor(Unit<?> yUnit) {
      super(ConstFunction1d.class);
      // The range DoubleVR.above(0, true) keeps the constant from going below 0.
      d_fld = registerEd(new guiUnitDoubleField(yUnit, DoubleVR.above(0, true)));
      add(d_fld);
    }

    @Override
    protected void loadValue(ConstFunction1d value) {
      d_fld.setValue(value == null ? null : value.y);
    }

    @Override
    protected ConstFunction1d saveValue(Mediator mediator) {
      // An empty field saves as null.
      return d_fld.getValue() == null ? null : new ConstFunction1d(d_fld.getValue());
    }
  }

  /** The points as "x y" pairs separated by ";", in the SI units of the axes. */
  private static class TableEditor extends AValEditor<TableFunction1d> {
    private static final long serialVersionUID = 1L;
    private final ValueField<List<Point2d>> d_fld = new ValueField<>() {
      private static final long serialVersionUID = 1L;

      @Override
      protected List<Point2d> parse(String text) {
        List<Point2d> points = new ArrayList<>();
        for (String pair : text.split(";")) {
          // Each ";"-separated pair must split on whitespace into exactly two parts. "1 2; 3"
          // throws, and so does a trailing ";", whose empty pair splits into one part.
          String[] xy = pair.trim().split("\\s+");
          if (xy.length != 2) {
            throw new IllegalArgumentException("enter points as \"x y\" separated by \";\"");
          }
          Point2d p = new Point2d(parseNumber(xy[0], ""), parseNumber(xy[1], ""));
          // The x values must rise strictly, so "0 1; 0 2" is refused.
          if (!points.isEmpty() && p.x <= points.get(points.size() - 1).x) {
            throw new IllegalArgumentException("the x values must increase");
          }
          points.add(p);
        }
        return points;
      }

      @Override
      protected String format(List<Point2d> value) {
        // Joins the pairs with "; " so the text parses back into the same points.
        return String.join("; ", value.stream().map(p -> formatNumber(p.x) + " " + formatNumber(p.y)).toList());
      }
    };

    TableEditor(Function1dProp fprop) {
      super(TableFunction1d.class);
      d_fld.setColumns(16);
      // The tooltip names both axes and their SI units, the units the numbers are read in.
      d_fld.setToolTipText(String.format(Intl.intl("Points \"%s %s\" separated by \";\", in %s and %s"), fprop.x.name, fprop.y.name,
          SIUS.unit(fprop.x.unitType), SIUS.unit(fprop.y.unitType)));
      registerEd(d_fld);
      add(d_fld);
    }

    @Override
    protected void loadValue(TableFunction1d value) {
      // A null table shows as an empty field.
      d_fld.setValue(value == null ? null : value.points);
    }

    @Override
    protected TableFunction1d saveValue(Mediator mediator) {
      return d_fld.getValue() == null ? null : new TableFunction1d(d_fld.getValue());
    }
  }

  private static class LevelEditor extends AValEditor<LevelProfileFunction> {
    private static final long serialVersionUID = 1L;

    LevelEditor() {
      super(LevelProfileFunction.class);
      add(new guiLabel(Intl.intl("As on level terrain")));
    }

    @Override
    protected void loadValue(LevelProfileFunction value) {
    }

    @Override
    protected LevelProfileFunction saveValue(Mediator mediator) {
      // The level profile holds no data, so loading shows nothing and saving always makes a new
      // one.
      return new LevelProfileFunction();
    }
  }

  private static class OwnEditor extends AValEditor<ConstProfileFunction> {
    private static final long serialVersionUID = 1L;
    private final IValEditor<IFunction1d> d_function;

    OwnEditor(Function1dProp fprop, Supplier<IFunction1d> levelFund) {
      super(ConstProfileFunction.class);
      // The inner editor uses levelFund as its default, so a null custom function shows the
      // current level profile, or a constant 0 if that is null too.
      d_function = registerEd(nonNullable(fprop, false, levelFund, GENERAL_TYPES));
      add(d_function.getComponent());
    }

    @Override
    protected void loadValue(ConstProfileFunction value) {
      d_function.setValue(value == null ? null : value.function);
    }

    @Override
    protected ConstProfileFunction saveValue(Mediator mediator) {
      // Wraps whatever function the inner editor returns.
      return new ConstProfileFunction(d_function.getValue());
    }
  }
}
