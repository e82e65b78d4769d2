/*
 * Builds one restriction row per CompRestrictions.Type, each with a label, a mode combobox and an
 * object chooser, and keeps them in one list that every later call uses. init pushes a
 * CompRestrictions, or null, into each row. commit has each row add its objects and per-type info
 * to a shared set and EnumMap, then builds a new CompRestrictions from them. validateData and
 * addToLayout likewise go through the rows in Type order.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Type;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class CompRestrictionsPanel {
  private final List<CompRestriction<?>> d_allRestrictions = new ArrayList<>();

  /**
   * The supplier is read on each test call, so the override check follows whatever element it
   * returns at that moment.
   */
  public CompRestrictionsPanel(MerlinData md, Supplier<ICompElement> overrideSrc) {
    this(md, p -> ScenarioUtil.isLabelActiveOverride(md, overrideSrc.get(), p));
  }

  public CompRestrictionsPanel(MerlinData md,
      Function<Object, Boolean> testScenarioOverride) {
    // The width step below calls getAsInt on the maximum, which needs at least one Type constant
    // to have produced a row.
    for (Type type : Type.values()) {
      CompRestriction<IMerlinObj> chooser = new CompRestriction<>(md, type,
          testScenarioOverride);
      d_allRestrictions.add(chooser);
    }

    // enforce consistency of all mode combobox widths
    int maxModeWidth =
        d_allRestrictions.stream()
            .mapToInt(
                r -> r.d_modeCB.getPreferredSize().width)
            .max().getAsInt();
    d_allRestrictions.stream()
        .forEach(r -> r.d_modeCB.setPreferredSize(
            new Dimension(maxModeWidth, r.d_modeCB.getPreferredSize().height)));

  }

  public boolean validateData(Component parent, boolean allowWarn,
      boolean allowEdit) {
    // allMatch stops at the first failing row, so later rows are neither validated nor warned
    // about.
    return d_allRestrictions.stream()
        .allMatch(r -> r.validateData(parent, allowWarn, allowEdit));
  }

  public void init(OccProfile dataObj) {
    CompRestrictions compRestrictions =
        dataObj.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
    init(compRestrictions);
  }

  public void init(CompRestrictions compRestrictions) {
    for (CompRestriction<?> restr : d_allRestrictions) {
      restr.initCompRestrictions(compRestrictions);
    }
  }

  public CompRestrictions commit() {
    // Objects from every row land in this one set, so the result holds all types' objects
    // together, while each type's mode is kept separately in the map.
    Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
    Map<Type, CompRestrictionsInfo> infos = new EnumMap<>(Type.class);
    for (CompRestriction<?> restr : d_allRestrictions) {
      restr.commitRestrictions(objs, infos);
    }
    return new CompRestrictions(objs, infos);
  }

  public void addToLayout(guiPanel basePanel) {
    for (CompRestriction<?> restr : d_allRestrictions) {
      restr.addToLayout(basePanel);
    }

  }

  private static class CompRestriction<T extends IMerlinObj>
      extends ObjRestrictionEditorComponents<Mode, T> {
    private final Type d_type;

    public CompRestriction(MerlinData md, Type type,
        Function<Object, Boolean> testOverride) {
      super(
          guiUtil.lbl(OccProfile.PROP_RESTRICTED_COMPONENTS, type.lbl, "",
              testOverride),
          type.clazz, newChooser(md, type.chooserLbl, type.clazz,
              getRoot(md, type), type.filter),
          mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc), Mode.FROM_LIST,
          type.modes);
      d_type = type;
    }

    private static Composite<? extends ICompElement> getRoot(MerlinData md,
        Type type) {
      return EntryPointFactory.get(type.clazz)
          .getRootComposite(md);
    }

    /**
     * Loads the specified restrictions into the GUI
     */
    public void initCompRestrictions(CompRestrictions restrictions) {
      MerlinData md = MerlinApp.getApp().getData();
      // Null, as the editor passes for a mixed value, loads no mode, the accepted state and an
      // empty list.
      if (restrictions == null) {
        load(null, true, Collections.emptySet());
        return;
      }

      CompRestrictionsInfo compInfo = restrictions.getTypeInfo(d_type);

      // accepted is the inverse of the stored rejected flag, and listed objects are kept only if
      // they pass the type's filter and belong to the currently open MerlinData.
      load(compInfo.mode, !compInfo.rejected,
          theUtil.filter(restrictions.getObjs(clazz),
              d_type.filter.and(obj -> obj instanceof AMerlinObj
                  && ((AMerlinObj) obj).getDomain() == md)));
    }

    /**
     * Retrieves the component restrictions information for this particular
     * <code>Type</code> from the GUI and adds it to the <code>objs</code> and
     * <code>infos</code> parameters
     * 
     * @param objs  receives the listed objects
     * @param infos receives the restriction info for this type
     */
    public void commitRestrictions(Set<IMerlinObj> objs,
        Map<Type, CompRestrictionsInfo> infos) {
      Data<Mode, T> data = save();
      // Every case below sets rejected, so the initial true remains only for a mode outside these
      // cases.
      boolean rejected = true;
      switch (data.mode) {
        case ALL:
        case UP_ONLY:
        case DOWN_ONLY:
          rejected = true;
          break;
        case FROM_BEHAVIOR:
        case NONE:
          rejected = false;
          break;
        // Only FROM_LIST uses the accepted flag and the listed objects: FROM_LIST with accepted
        // false stores rejected true and adds the objects, while ALL ignores the list.
        case FROM_LIST:
          rejected = !data.accepted;
          objs.addAll(data.objs);
          break;

      }

      CompRestrictionsInfo info =
          new CompRestrictionsInfo(rejected, data.mode);

      infos.put(d_type, info);
    }

  }

}
