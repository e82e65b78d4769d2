package merlin.data.egress.agents;

import java.util.Optional;
import java.util.function.BiFunction;

import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.UrnValueEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/** The kinds of profile properties. */
public class ProfileProps {
  /** A profile property; its editor, when it has one, is made by the function given. */
  public abstract static class ProfileProp<OccT, ProfT> extends DisplayProp<ProfT> implements IProfileProp<OccT, ProfT> {
    private static final long serialVersionUID = 1L;
    // A property read back from a model file is only a key: the program's own constant edits.
    protected final transient BiFunction<MerlinData, Boolean, IValEditor<ProfT>> d_editor;

    protected ProfileProp(String key, ProfT defVal, String name, String desc, BiFunction<MerlinData, Boolean, IValEditor<ProfT>> editor) {
      super(key, defVal, name, desc);
      d_editor = editor;
    }

    @Override
    public Optional<IValEditor<ProfT>> newValueEditor(MerlinData md, boolean multi) {
      return d_editor == null ? Optional.empty() : Optional.of(d_editor.apply(md, multi));
    }
  }

  /** A property whose value the occupants take as it is. */
  public static class ValueProp<T> extends ProfileProp<T, T> {
    private static final long serialVersionUID = 1L;

    public ValueProp(String key, T defVal, String name, String desc) {
      this(key, defVal, name, desc, null);
    }

    public ValueProp(String key, T defVal, String name, String desc, BiFunction<MerlinData, Boolean, IValEditor<T>> editor) {
      super(key, defVal, name, desc, editor);
    }

    @Override
    public T toOccValue(OccProfile profile, long seed) {
      return profile.get(this);
    }

    @Override
    public T toProfValue(T value) {
      return value;
    }
  }

  /** A distribution of quantities of one type (see UnitSystem), no less than a minimum. */
  public static class CurveProp extends ProfileProp<UnitDouble, ICurve> implements IProfilePropDist<UnitDouble, ICurve> {
    private static final long serialVersionUID = 1L;

    public CurveProp(String key, double defVal, int unitType, double min, String name, String desc) {
      super(key, new ConstantCurve(new UnitDouble(defVal, SIUS.unit(unitType))), name, desc,
          (md, multi) -> new VerboseCurveEditor(unitType, multi, UnitDoubleVR.above(min, SIUS.unit(unitType), true)));
    }

    @Override
    public ICurve toProfValue(UnitDouble value) {
      return new ConstantCurve(value);
    }
  }

  /** A weighted choice among values. */
  public static class UrnProp<T> extends ProfileProp<T, IUrn<T>> implements IProfilePropDist<T, IUrn<T>> {
    private static final long serialVersionUID = 1L;

    public UrnProp(String key, IUrn<T> defVal, String name, String desc, BiFunction<MerlinData, Boolean, IValEditor<IUrn<T>>> editor) {
      super(key, defVal, name, desc, editor);
    }

    @Override
    public IUrn<T> toProfValue(T value) {
      return new Urn<>(value);
    }

    /** A choice of one value, through the editor of the urn. */
    @Override
    public ValEditorFactory<T> getSampledValEditor() {
      return d_editor == null ? null : (md, multi) -> new UrnValueEditor<>(d_editor.apply(md, multi));
    }
  }

  /** A function of one variable, such as a speed for each slope. */
  public static class ProfileFunction1dProp extends ValueProp<IFunction1d> {
    private static final long serialVersionUID = 1L;
    public final transient Function1dProp fprop;

    public ProfileFunction1dProp(String key, IFunction1d defVal, Function1dProp fprop) {
      super(key, defVal, fprop.desc, fprop.longDesc);
      this.fprop = fprop;
    }
  }

  /** A speed-density profile of sloped paths, which may follow the one of level terrain. */
  public static class ProfileFunctionProp extends ValueProp<OccProfile.IProfileFunction> {
    private static final long serialVersionUID = 1L;
    public final transient Function1dProp fprop;

    public ProfileFunctionProp(String key, OccProfile.IProfileFunction defVal, Function1dProp fprop) {
      super(key, defVal, fprop.desc, fprop.longDesc);
      this.fprop = fprop;
    }
  }
}
