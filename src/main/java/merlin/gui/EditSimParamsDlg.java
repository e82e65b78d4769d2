/*
 * Provides a modal dialog for editing the model's simulation parameters, split into six tabbed
 * editor panels that each copy a group of SimParams properties into Swing widgets (load) and back
 * (store). The caller runs load with the active scenario, which records which properties that
 * scenario overrides and calls every tab's load in insertion order. store records an undo entry,
 * applies the override state for a non-default scenario, then calls every tab's store. The
 * override button edits the override set through a round trip into a throwaway SimParams. The FDS
 * tab parses a Smokeview file on a worker thread and posts status updates back to the event
 * thread.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.SimParams.NavMeshRefinement;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SmvParseUtil.ISmvSectionData;
import thunderheadeng.util.SmvParseUtil.SmvSectionType;

public class EditSimParamsDlg extends guiDialog {
    
    private static final long serialVersionUID = 1;

    /**
     * Model whose parameters are edited; the override button's handler reads both the edited
     * SimParams and the default scenario's values through it.
     */
    private MerlinData d_md;
    /**
     * Set of properties the active scenario overrides for this SimParams. It starts EMPTY so the
     * override predicates can run before the first load. load replaces it unless loadFromTemp is
     * set, and the override button replaces it after the user confirms. Every override-marking
     * label reads it through getOverrides().
     */
    private MixedOverrideState d_overrides = MixedOverrideState.EMPTY;
    
    /**
     * Kept as a field so load can disable it whenever the active scenario is the default one.
     */
    private JButton d_overrideBtn;
    
    /**
     * Maps each tab title to its editor. LinkedHashMap keeps insertion order, so the tab order,
     * the load order and the store order all match the put calls below.
     */
    private Map<String, EditorPanel> d_tabs;
    
    /**
     * Editor for one tab of the simulation parameters.
     */
    private static abstract class EditorPanel extends guiPanel 
    {
        private static final long serialVersionUID = 1;

        /**
         * Copies this tab's properties from sp into its widgets.
         */
        public abstract void load(SimParams sp);
        /**
         * Writes this tab's widget values into sp, which can be the model's real SimParams or a
         * temporary copy.
         */
        public abstract void store(SimParams sp);
    }
    
    public EditSimParamsDlg(JFrame owner, MerlinData md)
    {   
        super(owner, Intl.intl("Simulation Parameters"), OK | CANCEL);
        d_md = md;
        
        // A tab title serves both as the map key and as the visible tab label, so two editors must
        // not share a localized title.
        d_tabs = new LinkedHashMap<>();
        d_tabs.put(Intl.intl("Time"), new TimeEditor(this));
        d_tabs.put(Intl.intl("Output"), new OutputEditor(this));
        d_tabs.put(Intl.intl("Paths"), new PathingEditor(this));
        d_tabs.put(Intl.intl("Behavior"), new BehaviorEditor(this));
        d_tabs.put(Intl.intl("FDS Data"), new FdsOutputLinkageEditor(this));
        d_tabs.put(Intl.intl("Misc"), new MiscEditor(this));
        
        JTabbedPane jtp = new JTabbedPane();
        for(Map.Entry<String, EditorPanel> entry : d_tabs.entrySet())
            jtp.addTab(entry.getKey(), entry.getValue());
        
        // The tabs fill the centre of the dialog pane; the south strip built below holds the
        // override button on the left, glue in the middle, and the OK/Cancel buttons on the right.
        guiPanel dlgPanel = this.getDialogPane();
        dlgPanel.setLayout(new BorderLayout());
        dlgPanel.add(jtp, BorderLayout.CENTER);
        
        // scenario button panel
        d_overrideBtn = new JButton(new ScenarioSetupAction(e -> {
            // Offers every displayable property of the model's SimParams, pre-selected with the
            // current override set converted to display form.
            SimParams obj = d_md.simParams;
            ScenarioSetupDlg dlg = new ScenarioSetupDlg(this, 0, false);
            List<IDisplayProp<?>> supportedProps = ScenarioUtil.getSortedAvailableDisplayProps(obj);
            dlg.setAvailObjs(supportedProps);
            dlg.setObjectSelectionState(d_overrides.toDisplay(supportedProps));
            // Only an OK result changes anything; on cancel the override set, widgets and modified
            // flag stay as they were, and only the repaint below runs.
            if(dlg.doModal() == OK) {
                 // store a temporary copy of property editor state, write overrides, reload gui
                SimParams tempParams = new SimParams();
                // The current widget values are stored into a fresh SimParams with isTemp true,
                // which matches the assert in store that a temporary object has no domain. The
                // model itself is not touched until the dialog's final store.
                store(d_md, tempParams, true);
                MixedOverrideState newStorageOverrides = dlg.getObjectSelectionState().toStorage();
                
                Set<IDisplayProp<?>> newSelectedState = newStorageOverrides.overrides();
                // for selected items that are no longer selected, reset to default value
                for(IDisplayProp<?> prop : d_overrides.overrides()) {
                    // A property that was overridden before and is now unchecked gets the default
                    // scenario's value written into the temporary copy, so the reload shows the
                    // non-overridden value. Props the default does not support keep the value the
                    // user had typed.
                    if(!newSelectedState.contains(prop)) {
                        Property<?> defaultValue = d_md.scenarios.getDefault().getObjValue(obj, prop);
                        if(defaultValue.isSupported())
                            tempParams.setProperty(prop.asProp(), defaultValue.get());
                    }
                }
                
                // Reloading with loadFromTemp true skips recomputing overrides from the active
                // scenario, which would otherwise wipe out the selection just made. The override
                // field is assigned after this call, and the marking predicates read it lazily, so
                // the repaint then shows the new marks.
                load(tempParams, d_md.scenarios.getActive(), true); // don't update selection state based on new active scenario
                d_overrides = newStorageOverrides;
                // load already sets modified when loadFromTemp is true; this keeps the dialog
                // dirty so the new override set is saved on OK.
                setModified(true);
            }
            // Repaints even on cancel so labels redraw against whatever override state is current.
            repaint();
        }));
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, d_overrideBtn, 0,0,1,1, 6, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1,0,1,1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        GridBagUtil.add(southPnl, getButtonPanel(), 2,0,1,1, 0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
        this.getRootPane().getContentPane().add(southPnl, BorderLayout.SOUTH);
    }
    /**
     * Fills every tab from sp. loadFromTemp is false on a normal open, which derives d_overrides
     * from activeScenario for this single SimParams object and leaves the dialog unmodified.
     * loadFromTemp is true for the override button's round trip, which keeps d_overrides and marks
     * the dialog modified.
     */
    public void load(SimParams sp, Scenario activeScenario, boolean loadFromTemp)
    {
        if(!loadFromTemp)
            d_overrides = ScenarioUtil.getScenarioOverrideState(activeScenario, Collections.singleton(sp));
        
        // Overrides only make sense in a non-default scenario, so the button is disabled while the
        // default scenario is active.
        d_overrideBtn.setEnabled(!activeScenario.isDefault());
        for(Entry<String, EditorPanel> entry : d_tabs.entrySet())
            entry.getValue().load(sp);
        
        setModified(loadFromTemp);
    }
    /**
     * Writes every tab into sp. isTemp must be true exactly when sp has no domain, as the assert
     * checks. For a real save the undo snapshot is taken first, so it captures the values before
     * any change. The active scenario's override state is applied next, and only then are the tab
     * values written.
     */
    public void store(MerlinData md, SimParams sp, boolean isTemp)
    {
        assert(isTemp == (sp.getDomain() == null));
        if(!isTemp) {
            Undo.insertUndoEntry_restore(md, sp);
            // apply the active scenario's override state before storing the edited values
            Scenario activeScenario = md.scenarios.getActive();
            if(!activeScenario.isDefault()) {
                ScenarioUtil.applyScenarioOverrideState(md, activeScenario, Collections.singleton(sp), getOverrides());
            }
        }
        for(Entry<String, EditorPanel> entry : d_tabs.entrySet())
            entry.getValue().store(sp);
    }
    
    /**
     * Exposes the live override set; the factory methods below read it at evaluation time, so
     * reassigning d_overrides changes what they report.
     */
    public MixedOverrideState getOverrides() { return d_overrides; }
    /**
     * Builds a property label whose predicate asks the dialog's current override set whether prop
     * is contained. The lambda captures the dialog rather than the set, so later override changes
     * are reflected.
     */
    public static guiUtil.ScenarioComp<guiLabel> lblOverride(EditSimParamsDlg dlg, IDisplayProp<?> prop)
    {
        return guiUtil.lbl(prop, p -> dlg.getOverrides().overrides().contains(p));
    }
    /**
     * Same as lblOverride but for a multi-state checkbox bound to a property. asPropLbl is passed
     * through to guiUtil unchanged.
     */
    public static guiUtil.ScenarioComp<guiMultiStateCheckBox> checkboxOverride(EditSimParamsDlg dlg, IDisplayProp<?> prop, boolean asPropLbl)
    {
        return guiUtil.newCheckBox(prop, p -> dlg.getOverrides().overrides().contains(p),  asPropLbl);
    }
    /**
     * Builds a combo of items shown through formatter; its override check is a no-argument
     * supplier that tests the fixed prop against the dialog's current override set.
     */
    public static <T> guiUtil.ScenarioComp<guiComboBox<T>> comboOverride(EditSimParamsDlg dlg, Function<T, Pair<String, String>> formatter, 
            Collection<T> items, IDisplayProp<?> prop)
    {
        return guiUtil.newCombo(formatter, items, () -> dlg.getOverrides().overrides().contains(prop));
    }
    
    /**
     * Edits the optional runtime limit and the simulation time step. The limit's label and field
     * are linked to the flag checkbox, and the limit value is stored even when the flag is
     * cleared.
     */
    private static class TimeEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckMaxTime;
        private ValueField<UnitDouble> d_fldMaxTime;

        private guiUtil.ScenarioComp<guiLabel> d_labDT;
        private ValueField<UnitDouble> d_fldDT;

        public TimeEditor(EditSimParamsDlg dlg)
        {
            d_ckMaxTime = checkboxOverride(dlg, SimParams.RUNTIME_MAX_FLAG, false);
            guiUtil.ScenarioComp<guiLabel> labMaxTime = lblOverride(dlg, SimParams.RUNTIME_MAX);
            // Both time fields accept only values above zero, measured in seconds.
            d_fldMaxTime = ValueFields.udFld(DoubleVR.above(0.0, false), SI.SECOND);
            // The checkbox drives the label and field through LinkStatus, so the stored limit is
            // kept while the flag is off.
            LinkStatus.link(d_ckMaxTime.comp, new Component[] {labMaxTime, d_fldMaxTime});

            d_labDT = lblOverride(dlg, SimParams.DT_SIM);
            d_fldDT = ValueFields.udFld(DoubleVR.above(0.0, false), SI.SECOND);

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(d_ckMaxTime, 0);
            gb.addIdentRow(labMaxTime, d_fldMaxTime, 0);
            gb.addRow(d_labDT, d_fldDT);
            gb.finalizeRows();
        }


        @Override
        public void load(SimParams sp)
        {   d_fldMaxTime.setValue(sp.get(SimParams.RUNTIME_MAX)); 
            d_ckMaxTime.comp.setSelected(sp.get(SimParams.RUNTIME_MAX_FLAG));
            d_fldDT.setValue(sp.get(SimParams.DT_SIM)); }

        @Override
        public void store(SimParams sp)
        {   sp.set(SimParams.RUNTIME_MAX, d_fldMaxTime.getValue()); 
            sp.set(SimParams.RUNTIME_MAX_FLAG, d_ckMaxTime.comp.isSelected());
            sp.set(SimParams.DT_SIM, d_fldDT.getValue()); }

    }
    
    /**
     * Edits output intervals, congestion-reporting thresholds, the per-occupant CSV layout and
     * several output-file switches. load and store touch the same eleven properties one to one.
     */
    private static class OutputEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private guiUtil.ScenarioComp<guiLabel> d_labVisDT;
        private ValueField<UnitDouble> d_fldVisDT;

        private guiUtil.ScenarioComp<guiLabel> d_labCSVDT;
        private ValueField<UnitDouble> d_fldCSVDT;

        private guiUtil.ScenarioComp<guiLabel> d_labStatusDT;
        private ValueField<UnitDouble> d_fldStatusDT;

        private ValueField<UnitDouble> d_fldSlowSpeed;
        private ValueField<UnitDouble> d_fldSlowSpeedAveragingTime;

        private final guiComboBox<Boolean> d_occCSVOptions;

        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_densityRegionSeekSpeed;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_outputOccParamsFile;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_socialDistanceEnable;
        private final ValueField<UnitDouble> d_socialDistanceFld;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_writeJsonFiles;

        public OutputEditor(EditSimParamsDlg dlg)
        {
            d_labVisDT = lblOverride(dlg, SimParams.DT_VIS);
            // Each interval field is built with 1.0 s as its initial value; load overwrites it
            // with the stored value.
            d_fldVisDT = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.SECOND);

            d_labCSVDT = lblOverride(dlg, SimParams.DT_CSV);
            d_labCSVDT.setToolTipText(Intl.intl("Controls how frequently (in sim time) output files are updated during the simulation."));
            d_fldCSVDT = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.SECOND);

            d_labStatusDT = lblOverride(dlg, SimParams.DT_STATUS);
            d_fldStatusDT = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.SECOND);

            guiUtil.ScenarioComp<guiLabel> occCSVLbl = lblOverride(dlg, SimParams.OCC_CSV_FILE_MERGE);
            // The combo maps the Boolean property directly: true means one merged file and false
            // means one file per occupant. store saves whichever Boolean is selected.
            d_occCSVOptions = guiUtil.newCombo(true, Intl.intl("Merge into one file"), false, Intl.intl("Create one file per occupant"));

            d_densityRegionSeekSpeed = checkboxOverride(dlg, SimParams.MEASUREMENT_REGION_SEEK_SPEED, false);

            // congestion reporting
            guiLabel slowTitle = new guiLabel(Intl.intl("Congestion Reporting:"));
            guiUtil.ScenarioComp<guiLabel> labSlowSpeed = lblOverride(dlg, SimParams.LOW_SPEED_THRESHOLD);
            // Speed threshold field using the app's own unit lookup; only values above zero are
            // accepted.
            d_fldSlowSpeed = MerlinValueFields.udFld(1.0, DoubleVR.above(0.0, false), SIUS.unit(5), 5);
            guiUtil.ScenarioComp<guiLabel> labSlowSpeedAveragingTime = lblOverride(dlg, SimParams.LOW_SPEED_AVERAGING_TIME);
            d_fldSlowSpeedAveragingTime = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.SECOND);

            d_outputOccParamsFile = checkboxOverride(dlg, SimParams.WRITE_OCCUPANT_PARAMS_FILE, false);
            d_writeJsonFiles = checkboxOverride(dlg, SimParams.WRITE_JSON_FILES, false);
            d_socialDistanceEnable = checkboxOverride(dlg, SimParams.WRITE_SOCIAL_DISTANCE, false);
            guiUtil.ScenarioComp<guiLabel> labSocialDistance = lblOverride(dlg, SimParams.SOCIAL_DISTANCE);
            // Social distance is constrained to the range 0 to 100 in the looked-up unit, and its
            // label and field are linked to the enabling checkbox.
            d_socialDistanceFld = MerlinValueFields.udFld(2.0, DoubleVR.between(0.0, 100.0, false, true), SIUS.unit(0), 0);
            LinkStatus.link(d_socialDistanceEnable.comp, new Component[]{ labSocialDistance, d_socialDistanceFld });

            // set up layout
            GridBagHelper gb = new GridBagHelper(this, true);

            gb.addRow(d_labVisDT, d_fldVisDT);
            gb.addRow(d_labCSVDT, d_fldCSVDT);
            gb.addRow(d_labStatusDT, d_fldStatusDT);

            // The congestion title spans the row, and the next two rows are indented beneath it.
            gb.addRow(slowTitle, 0, 1.0);
            gb.addIdentRow(labSlowSpeed, d_fldSlowSpeed);
            gb.addIdentRow(labSlowSpeedAveragingTime, d_fldSlowSpeedAveragingTime);

            gb.addRow(occCSVLbl, d_occCSVOptions);

            gb.addRow(d_densityRegionSeekSpeed, 0);

            gb.addRow(d_outputOccParamsFile, 0);
            gb.addRow(d_writeJsonFiles, 0);
            gb.addRow(d_socialDistanceEnable, 0);
            gb.addIdentRow(labSocialDistance, d_socialDistanceFld);
            gb.finalizeRows();
        }


        @Override
        public void load(SimParams sp)
        {   d_fldVisDT.setValue(sp.get(SimParams.DT_VIS));      
            d_fldCSVDT.setValue(sp.get(SimParams.DT_CSV)); 
            d_fldStatusDT.setValue(sp.get(SimParams.DT_STATUS)); 

            d_fldSlowSpeed.setValue(sp.get(SimParams.LOW_SPEED_THRESHOLD));
            d_fldSlowSpeedAveragingTime.setValue(sp.get(SimParams.LOW_SPEED_AVERAGING_TIME));

            // Selecting by the stored Boolean works because the combo items are the Boolean values
            // themselves, not their display strings.
            d_occCSVOptions.setSelectedItem(sp.get(SimParams.OCC_CSV_FILE_MERGE));

            d_densityRegionSeekSpeed.comp.setSelected(sp.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED));

            d_outputOccParamsFile.comp.setSelected(sp.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE));
            d_writeJsonFiles.comp.setSelected(sp.get(SimParams.WRITE_JSON_FILES));
            d_socialDistanceEnable.comp.setSelected(sp.get(SimParams.WRITE_SOCIAL_DISTANCE));
            d_socialDistanceFld.setValue(sp.get(SimParams.SOCIAL_DISTANCE));
        }

        @Override
        public void store(SimParams sp)
        {   sp.set(SimParams.DT_VIS, d_fldVisDT.getValue());    // output vis 
            sp.set(SimParams.DT_CSV, d_fldCSVDT.getValue());    // output frequency
            sp.set(SimParams.DT_STATUS, d_fldStatusDT.getValue()); 
            sp.set(SimParams.LOW_SPEED_THRESHOLD, d_fldSlowSpeed.getValue());   
            sp.set(SimParams.LOW_SPEED_AVERAGING_TIME, d_fldSlowSpeedAveragingTime.getValue()); 

            // The selected Boolean goes back unconverted, so this round-trips with the
            // setSelectedItem call in load.
            sp.set(SimParams.OCC_CSV_FILE_MERGE, d_occCSVOptions.getSelectedItem());
            
            sp.set(SimParams.MEASUREMENT_REGION_SEEK_SPEED, d_densityRegionSeekSpeed.comp.isSelected());

            sp.set(SimParams.WRITE_OCCUPANT_PARAMS_FILE, d_outputOccParamsFile.comp.isSelected());
            sp.set(SimParams.WRITE_JSON_FILES, d_writeJsonFiles.comp.isSelected());
            sp.set(SimParams.WRITE_SOCIAL_DISTANCE, d_socialDistanceEnable.comp.isSelected());
            sp.set(SimParams.SOCIAL_DISTANCE, d_socialDistanceFld.getValue());
        }
    }
    
    
    /**
     * Chooses between two movement models, Steering and SFPE, and shows only the chosen model's
     * settings through a CardLayout keyed by the option names. load and store handle each model's
     * properties separately. They also write fixed values into the flags the other model ignores,
     * so switching modes leaves the object consistent.
     */
    private static class BehaviorEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckCollideSteering;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckForcedSeparation;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckLimitFlowrateSteering;
        private final ValueField<UnitDouble> d_fldSteerUpdate;
        private final ValueField<UnitDouble> d_fldDoorBndLayerSteering;
        private final ValueField<UnitDouble> d_fldSpFlowSteering;
        private final ValueField<Double> d_fldMinFlowrateFactorSteering;

        private final ValueField<UnitDouble> d_fldDMax;
        private final ValueField<UnitDouble> d_fldDoorBndLayerSFPE;

        private final ValueField<Double> d_fldMinVelSFPE;
        private final guiRadioButton d_rbUseProfileFundamental;
        private final guiRadioButton d_rbUseSFPEFundamental;

        private final guiRadioButton d_rbUseMaxFlow;
        private final guiRadioButton d_rbFlowFromDensity;

        /**
         * Option names serve three roles: combo items, card names in the CardLayout, and the
         * identity checked in store. REACTIVE_OPT and SFPE_OPT are indices into this array.
         */
        private final String OPTS[] = { Intl.intl("Steering"), Intl.intl("SFPE") };
        private final int REACTIVE_OPT = 0;
        private final int SFPE_OPT = 1;

        private guiComboBox<?> d_behaviorBox;

        public BehaviorEditor(EditSimParamsDlg dlg)
        {
            guiUtil.ScenarioComp<guiLabel> labBehaviorBox = lblOverride(dlg, SimParams.REACTIVE_STEERING);
            d_behaviorBox = new guiComboBox<>(OPTS);

            // Unit handles for the density and short-length fields, taken from the app's unit
            // table by index.
            Unit siInvOccDensity = SIUS.unit(3);
            Unit siShortLen = SIUS.unit(6);

            ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // build steering panel 
            guiPanel reactivePanel = new guiPanel(new MigLayout("insets 0, gap 6"));
            
            d_ckCollideSteering = checkboxOverride(dlg, SimParams.HANDLE_COLLISIONS, false);
            d_ckForcedSeparation = checkboxOverride(dlg, SimParams.FORCE_SEPARATION, false );

            guiUtil.ScenarioComp<guiLabel> labSteerUpdate = lblOverride(dlg, SimParams.DT_STEER_UPDATE);
            d_fldSteerUpdate = ValueFields.udFld(0.1, DoubleVR.above(0.0, true), SI.SECOND);

            // The door-queue checkbox gates the door boundary layer and specific flow rows beneath
            // it through LinkStatus.
            d_ckLimitFlowrateSteering = checkboxOverride(dlg, SimParams.USE_DOOR_QUEUES, false);
            guiUtil.ScenarioComp<guiLabel> steering_doorBndLayerSteeringLbl = lblOverride(dlg, SimParams.DOOR_BOUNDARY_LAYER);
            // Door boundary layer appears twice, once per card, because both models use the same
            // property; load fills both fields, and store writes whichever belongs to the active
            // model.
            d_fldDoorBndLayerSteering = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), siShortLen, 6);
            guiUtil.ScenarioComp<guiLabel> defMaxFlowrateLbl = lblOverride(dlg, SimParams.SPECIFIC_FLOW_STEERING);
            d_fldSpFlowSteering = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, false), SIUS.unit(12), 12);
            LinkStatus.link(d_ckLimitFlowrateSteering.comp, new Component[] {steering_doorBndLayerSteeringLbl, d_fldDoorBndLayerSteering, defMaxFlowrateLbl, d_fldSpFlowSteering});

            // Minimum flow rate factor is a plain fraction constrained between 0 and 1.
            d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1, DoubleVR.between(0.0, 1.0, true, true));
            guiUtil.ScenarioComp<guiLabel> minFlowLbl = lblOverride(dlg, SimParams.MIN_FLOWRATE_FACTOR);
            
            reactivePanel.add(labSteerUpdate, "grow");
            reactivePanel.add(d_fldSteerUpdate, "wrap");
            reactivePanel.add(minFlowLbl, "grow");
            reactivePanel.add(d_fldMinFlowrateFactorSteering, "wrap");
            reactivePanel.add(d_ckCollideSteering, "grow, span, wrap");
            reactivePanel.add(d_ckForcedSeparation, "grow, span, wrap");
            reactivePanel.add(d_ckLimitFlowrateSteering, "grow, span, wrap");
            reactivePanel.add(steering_doorBndLayerSteeringLbl, "grow, gapleft 18");
            reactivePanel.add(d_fldDoorBndLayerSteering, "wrap");
            reactivePanel.add(defMaxFlowrateLbl, "grow, gapleft 18");
            reactivePanel.add(d_fldSpFlowSteering, "wrap");
            
            ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // build SFPE panel
            guiPanel sfpePanel = new guiPanel(new GridBagLayout());

            guiUtil.ScenarioComp<guiLabel> dmaxLbl = lblOverride(dlg, SimParams.DENSITY_MAX);
            d_fldDMax = MerlinValueFields.udFld(1.0, DoubleVR.above(0.0, false), siInvOccDensity, 3);

            guiUtil.ScenarioComp<guiLabel> sfpe_doorBndLayerSFPELbl = lblOverride(dlg, SimParams.DOOR_BOUNDARY_LAYER);
            d_fldDoorBndLayerSFPE = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), siShortLen, 6);

            guiUtil.ScenarioComp<guiLabel> labHighDensityFlow = lblOverride(dlg, SimParams.DOOR_FLOW_DENSITY_FLAG);
            d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
                d_rbUseMaxFlow.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));
            d_rbFlowFromDensity = new guiRadioButton(Intl.intl("Use a Calculated Specific Flow"));
                d_rbFlowFromDensity.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));
            // Groups the two door-flow radio buttons so exactly one can be chosen; the group
            // object need not be kept.
            new guiButtonGroup(new AbstractButton[]{d_rbFlowFromDensity, d_rbUseMaxFlow});

            guiUtil.ScenarioComp<guiLabel> minVelSFPELbl = lblOverride(dlg, SimParams.MIN_SFPE_VELOCITY_FRACTION);
            d_fldMinVelSFPE = ValueFields.doubleFld(0.15, DoubleVR.between(0.0, 1.0, true, true));

            d_rbUseSFPEFundamental = new guiRadioButton(Intl.intl("Use SFPE"));
            d_rbUseSFPEFundamental.setToolTipText("<html>" + Intl.intl("Uses the SFPE speed-density relationship."));
            d_rbUseProfileFundamental = new guiRadioButton(Intl.intl("Use Value Specified in Occupant Profile"));
            d_rbUseProfileFundamental.setToolTipText("<html>" + Intl.intl("Uses the speed-density relationship set in the occupants\' profiles."));
            // Only the SFPE speed-density choice uses the minimum velocity fraction, so its label
            // and field are linked to that radio button.
            LinkStatus.link(d_rbUseSFPEFundamental, new Component[] {minVelSFPELbl, d_fldMinVelSFPE});
            guiUtil.group(d_rbUseSFPEFundamental, d_rbUseProfileFundamental);

            TitleSeparator fundamentalLbl = new TitleSeparator(Intl.intl("Speed-Density Profile"));
            fundamentalLbl.setToolTipText(Intl.intl("Controls density/speed relationship"));

            GridBagHelper gb = new GridBagHelper(sfpePanel);
            gb.addRow(dmaxLbl, d_fldDMax, 0);
            gb.addRow(minVelSFPELbl, d_fldMinVelSFPE, 0);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Door Flow Rate")));
            gb.indent();
            gb.addRow(sfpe_doorBndLayerSFPELbl, d_fldDoorBndLayerSFPE, 0);
            gb.addRow(labHighDensityFlow, 0);
            gb.indent();
            gb.addRow(d_rbFlowFromDensity, 0);
            gb.addRow(d_rbUseMaxFlow, 0);
            gb.unindent();
            gb.unindent();
            gb.finalizeRows();

            ///////////////////////////////////
            // display the selected panel
            final CardLayout cardLayout = new CardLayout();
            final guiPanel cardPanel = new guiPanel(cardLayout);

            // Each card is registered under its option string, which lets the item listener show a
            // card directly from the combo's selected item.
            cardPanel.add(reactivePanel, OPTS[REACTIVE_OPT]);
            cardPanel.add(sfpePanel, OPTS[SFPE_OPT]);

            this.setLayout(new GridBagLayout());
            gb = new GridBagHelper(this);

            gb.addBorder();
            gb.addRow(labBehaviorBox, d_behaviorBox, 0);

            gb.addFilledRow(new guiSeparator());
            
            gb.addFilledRow(cardPanel);
            gb.finalizeRows();

            // Swaps the visible card whenever the selection changes; the cast holds because the
            // combo only contains OPTS strings.
            d_behaviorBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    String selItem = (String)d_behaviorBox.getSelectedItem();
                    cardLayout.show(cardPanel, selItem);
                }            
            });   

            // Aligns the combo with the first-added card, the steering one, before any load runs.
            d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
        }


        @Override
        public void load(SimParams sp)
        {   
            // With steering active, the SFPE-only widgets are reset to fixed choices (calculated
            // flow, SFPE profile, 0.15 fraction), which keeps the hidden card in a usable state if
            // the user switches.
            if(sp.get(SimParams.REACTIVE_STEERING)) {
                d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]); 

                d_ckCollideSteering.comp.setSelected(sp.get(SimParams.HANDLE_COLLISIONS));
                d_ckForcedSeparation.comp.setSelected(sp.get(SimParams.FORCE_SEPARATION));
                d_ckLimitFlowrateSteering.comp.setSelected(sp.get(SimParams.USE_DOOR_QUEUES));

                d_rbFlowFromDensity.setSelected(true);
                d_rbUseSFPEFundamental.setSelected(true);
                d_fldMinVelSFPE.setValue(0.15);
            } else {
                // With SFPE active, the steering checkboxes show collisions on and separation and
                // door queues off, instead of the values stored in sp.
                d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]); 

                d_ckCollideSteering.comp.setSelected(true);
                d_ckForcedSeparation.comp.setSelected(false);
                d_ckLimitFlowrateSteering.comp.setSelected(false);

                d_rbFlowFromDensity.setSelected(sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
                d_rbUseMaxFlow.setSelected(!sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
                d_rbUseSFPEFundamental.setSelected(!sp.get(SimParams.USE_PROFILE_FUNDAMENTAL));
                d_rbUseProfileFundamental.setSelected(sp.get(SimParams.USE_PROFILE_FUNDAMENTAL));
                d_fldMinVelSFPE.setValue(sp.get(SimParams.MIN_SFPE_VELOCITY_FRACTION)); 
            }

            // These values are loaded whichever model is active, so switching models in the dialog
            // shows the last stored numbers rather than blanks.
            d_fldSpFlowSteering.setValue(sp.get(SimParams.SPECIFIC_FLOW_STEERING)); 
            d_fldMinFlowrateFactorSteering.setValue(sp.get(SimParams.MIN_FLOWRATE_FACTOR));   
            d_fldDoorBndLayerSteering.setValue(sp.get(SimParams.DOOR_BOUNDARY_LAYER));
            d_fldDoorBndLayerSFPE.setValue(sp.get(SimParams.DOOR_BOUNDARY_LAYER));
            
            d_fldSteerUpdate.setValue(sp.get(SimParams.DT_STEER_UPDATE)); 
            d_fldDMax.setValue(sp.get(SimParams.DENSITY_MAX));
        }

        @Override
        public void store(SimParams sp)
        {   
            // Identity comparison works because the combo returns the same String objects held in
            // OPTS. If neither branch matches, nothing on this tab is stored.
            if(d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT]) {
                // Steering mode always clears the door-flow-density flag, which belongs to SFPE,
                // and writes only the steering card's fields.
                sp.set(SimParams.REACTIVE_STEERING, true);
                sp.set(SimParams.DOOR_FLOW_DENSITY_FLAG, false); 
                sp.set(SimParams.DT_STEER_UPDATE, d_fldSteerUpdate.getValue());  
                sp.set(SimParams.HANDLE_COLLISIONS, d_ckCollideSteering.comp.isSelected());
                sp.set(SimParams.FORCE_SEPARATION, d_ckForcedSeparation.comp.isSelected());  
                sp.set(SimParams.USE_DOOR_QUEUES, d_ckLimitFlowrateSteering.comp.isSelected()); 
                sp.set(SimParams.DOOR_BOUNDARY_LAYER, d_fldDoorBndLayerSteering.getValue()); 
                sp.set(SimParams.SPECIFIC_FLOW_STEERING, d_fldSpFlowSteering.getValue()); 
                sp.set(SimParams.MIN_FLOWRATE_FACTOR, d_fldMinFlowrateFactorSteering.getValue());   
            } else if(d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT]) {
                // SFPE mode always turns door queues on and collision handling off, whatever the
                // hidden steering checkboxes show.
                sp.set(SimParams.REACTIVE_STEERING, false);
                sp.set(SimParams.USE_DOOR_QUEUES, true);
                sp.set(SimParams.HANDLE_COLLISIONS, false); 
                sp.set(SimParams.DENSITY_MAX, d_fldDMax.getValue()); 
                sp.set(SimParams.DOOR_BOUNDARY_LAYER, d_fldDoorBndLayerSFPE.getValue()); 
                sp.set(SimParams.DOOR_FLOW_DENSITY_FLAG, d_rbFlowFromDensity.isSelected()); 
                sp.set(SimParams.USE_PROFILE_FUNDAMENTAL, d_rbUseProfileFundamental.isSelected()); 
                sp.set(SimParams.MIN_SFPE_VELOCITY_FRACTION, d_fldMinVelSFPE.getValue()); 
            }
        }
    }
    
    
    /**
     * Edits the navigation-mesh refinement mode and its limits, plus the maximum trim error. One
     * of three radio buttons selects the mode. All numeric limits are stored whichever mode is
     * chosen, so unused limits survive a change of mode.
     */
    private static class PathingEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private final ValueField<UnitDouble> d_dfMaxTrimError;

        private final guiRadioButton d_noRefinementRB;
        private final guiRadioButton d_edgeRefinementRB;
        private final guiRadioButton d_areaRefinementRB;

        private final ValueField<UnitDouble> d_dfMaxEdge;
        private final guiUtil.ScenarioComp<guiLabel> d_labLMax;
        private final guiUtil.ScenarioComp<guiLabel> d_labMinAngle;
        private final ValueField<UnitDouble> d_fldMinAngle;

        private final ValueField<UnitDouble> d_maxAreaFld;

        public PathingEditor(EditSimParamsDlg dlg)
        {
            guiUtil.ScenarioComp<guiLabel> labNavMeshRefinement = lblOverride(dlg, SimParams.NAVMESH_REFINEMENT);
            TitleSeparator navLbl = new TitleSeparator(labNavMeshRefinement);

            d_noRefinementRB = new guiRadioButton(Intl.intl("None"));
            d_noRefinementRB.setToolTipText(Intl.intl("Disables navigation mesh refinement"));
            d_edgeRefinementRB = new guiRadioButton(Intl.intl("Constrain edge length"));
            d_edgeRefinementRB.setToolTipText(Intl.intl("Refines triangles by limiting edge length and angle between edges."));
            d_areaRefinementRB = new guiRadioButton(Intl.intl("Constrain triangle area"));
            d_areaRefinementRB.setToolTipText(Intl.intl("Refines triangles by setting an upper limit on triangle area."));
            guiUtil.group(d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB);

            // Starts disabled; link2 ties it and the angle controls to the edge radio button, so
            // they are only editable in edge-length mode.
            d_dfMaxEdge = MerlinValueFields.udFld(2.5, DoubleVR.above(0.0, false), SI.METER, 0);
            d_dfMaxEdge.setEnabled(false);

            d_labLMax = lblOverride(dlg, SimParams.MAX_EDGE_LENGTH);
            d_labMinAngle = lblOverride(dlg, SimParams.MIN_ANGLE);
            // Minimum angle is limited to 0 to 45 degrees.
            d_fldMinAngle = MerlinValueFields.udFld(0.0, DoubleVR.between(0.0, 45.0, true, true), NonSI.DEGREE_ANGLE, 7);

            guiUtil.ScenarioComp<guiLabel> maxAreaLbl = lblOverride(dlg, SimParams.MAX_TRIANGLE_AREA);
            // Maximum triangle area uses square metres, built by raising the metre unit to the
            // second power.
            d_maxAreaFld = MerlinValueFields.udFld(2.0, DoubleVR.above(0.0, false), SI.METER.pow(2), 4);
            guiUtil.ScenarioComp<guiLabel> trimErrorLbl = lblOverride(dlg, SimParams.MAX_TRIM_ERROR);
            d_dfMaxTrimError = MerlinValueFields.udFld(1.0, DoubleVR.above(0.0, true), NonSI.INCH, 6);

            LinkStatus.link2(d_edgeRefinementRB, new Component[] {d_dfMaxEdge, d_labLMax, d_labMinAngle, d_fldMinAngle});
            LinkStatus.link2(d_areaRefinementRB, new Component[] {maxAreaLbl, d_maxAreaFld});

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(trimErrorLbl, d_dfMaxTrimError);

            gb.addFilledRow(navLbl);
            gb.indent();
            gb.addRow(d_noRefinementRB);
            gb.addRow(d_areaRefinementRB);
            gb.addIdentRow(maxAreaLbl, d_maxAreaFld);
            gb.addRow(d_edgeRefinementRB);
            gb.indent();
            gb.addRow(d_labLMax, d_dfMaxEdge);
            gb.addRow(d_labMinAngle, d_fldMinAngle);
            gb.unindent();
            gb.unindent();

            gb.finalizeRows();
        }


        @Override
        public void load(SimParams sp)
        {
            // The default label falls through to NONE, so any refinement value not listed selects
            // the None radio button.
            switch(sp.get(SimParams.NAVMESH_REFINEMENT)) {
            default:
            case NONE:
                d_noRefinementRB.setSelected(true);
                break;
            case TRIANGLE_AREA:
                d_areaRefinementRB.setSelected(true);
                break;
            case EDGE_LENGTH:
                d_edgeRefinementRB.setSelected(true);
                break;
            }
            d_dfMaxEdge.setValue(sp.get(SimParams.MAX_EDGE_LENGTH));
            d_fldMinAngle.setValue(sp.get(SimParams.MIN_ANGLE));
            d_maxAreaFld.setValue(sp.get(SimParams.MAX_TRIANGLE_AREA));
            d_dfMaxTrimError.setValue(sp.get(SimParams.MAX_TRIM_ERROR));
        }

        @Override
        public void store(SimParams sp)
        {   
            NavMeshRefinement refinement;
            // Checks edge length first and area second; if neither button is selected, including
            // when the group has no selection, the mode is NONE.
            if(d_edgeRefinementRB.isSelected()) {
                refinement = NavMeshRefinement.EDGE_LENGTH;
            } else if(d_areaRefinementRB.isSelected()) {
                refinement = NavMeshRefinement.TRIANGLE_AREA;
            } else {
                refinement = NavMeshRefinement.NONE;
            }

            sp.set(SimParams.NAVMESH_REFINEMENT, refinement);   
            sp.set(SimParams.MAX_EDGE_LENGTH, d_dfMaxEdge.getValue());   
            sp.set(SimParams.MIN_ANGLE, d_fldMinAngle.getValue()); 
            sp.set(SimParams.MAX_TRIANGLE_AREA, d_maxAreaFld.getValue());
            sp.set(SimParams.MAX_TRIM_ERROR, d_dfMaxTrimError.getValue());
        }
    }
    
    
    /**
     * Collects the remaining settings: runtime visualisation, restart snapshots,
     * element-generation tolerances, behaviour timing and an experimental vehicle option. Snapshot
     * enabling is encoded in the interval itself, where zero means off.
     */
    private static class MiscEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ckShowVis;
        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_autoSnapshots;
        private final ValueField<UnitDouble> d_ssInterval;

        private final ValueField<Double> d_extractEdgeError;
        private final ValueField<Double> d_extractFaceError;

        private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_enableVehicleLateralMovement;

        private final ValueField<UnitDouble> d_attrDefIdleTime;
        private final ValueField<UnitDouble> d_occTargetResolveTime;
        private final ValueField<UnitDouble> d_gotoOccSearchDt;

        public MiscEditor(EditSimParamsDlg dlg)
        {
            d_ckShowVis = checkboxOverride(dlg, SimParams.SHOW_RUNTIME_VIS, false);

            // snapshots
            d_autoSnapshots = guiUtil.newCheckBox(SimParams.DT_SNAPSHOT, Intl.intl("Save Restart Files"), "", p -> dlg.getOverrides().overrides().contains(p));
            d_ssInterval = ValueFields.udFld(DoubleVR.above(0.0, false), SI.SECOND);
            guiUtil.ScenarioComp<guiLabel> ssIntervalLbl = lblOverride(dlg, SimParams.DT_SNAPSHOT);
            LinkStatus.link(d_autoSnapshots.comp, new Component[]{ ssIntervalLbl, d_ssInterval });

            guiUtil.ScenarioComp<guiLabel> curveLbl = lblOverride(dlg, SimParams.EDGE_ERROR);
            // Edge and face errors are unitless values that must be above zero.
            d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
            guiUtil.ScenarioComp<guiLabel> faceLbl = lblOverride(dlg, SimParams.FACE_ERROR);
            d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0.0, false));

            guiUtil.ScenarioComp<guiLabel> labAttrDefIdleTime = lblOverride(dlg, SimParams.ATTRACTOR_DEFAULT_IDLE_TIME);
            // These three timing fields use a lower bound of zero with a different inclusiveness
            // flag from the snapshot interval.
            d_attrDefIdleTime = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);

            guiUtil.ScenarioComp<guiLabel> labOccTargetResolveTime = lblOverride(dlg, SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME);
            d_occTargetResolveTime = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);

            guiUtil.ScenarioComp<guiLabel> labGotoOccSearchDT = lblOverride(dlg, SimParams.DYNAMIC_TARGET_SEARCH_DT);
            d_gotoOccSearchDt = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);

            d_enableVehicleLateralMovement = checkboxOverride(dlg, SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, false);

            GridBagHelper gb = new GridBagHelper(this, true);

            // runtime vis option is only shown in dev builds
            if(MerlinApp.isDev())
                gb.addRow(d_ckShowVis, 0);
            
            // The checkbox is always shown, whereas the runtime vis checkbox above is only added
            // in dev builds. That checkbox is still loaded and stored, so its value round-trips
            // unchanged in other builds.
            gb.addRow(d_autoSnapshots, 0);
            gb.addIdentRow(ssIntervalLbl, d_ssInterval, 0);

            gb.addTitle(Intl.intl("Generating Model Elements"));
            gb.indent();
            gb.addRow(curveLbl, d_extractEdgeError, 0);
            gb.addRow(faceLbl, d_extractFaceError, 0);
            gb.unindent();

            gb.addTitle(Intl.intl("Behavior"));
            gb.addIdentRow(labAttrDefIdleTime, d_attrDefIdleTime, 0);
            gb.addIdentRow(labOccTargetResolveTime, d_occTargetResolveTime, 0);
            gb.addIdentRow(labGotoOccSearchDT, d_gotoOccSearchDt, 0);

            gb.addTitle(Intl.intl("Experimental"));
            gb.indent();
            gb.addRow(d_enableVehicleLateralMovement, 0);
            gb.unindent();
            gb.finalizeRows();

            // Glue after the last row keeps the rows packed at the top of the tab.
            GridBagUtil.addGlue(this);
        }


        @Override
        public void load(SimParams sp)
        {   d_ckShowVis.comp.setSelected(sp.get(SimParams.SHOW_RUNTIME_VIS));

            // A positive interval means snapshots are on. Zero or less shows the box unchecked and
            // places 60 s in the field, so enabling it later starts from a usable value.
            UnitDouble ssint = sp.get(SimParams.DT_SNAPSHOT);
            if(ssint.getValueNoUnit() > 0) {
                d_autoSnapshots.comp.setSelected(true);
                d_ssInterval.setValue(ssint);
            } else {
                d_autoSnapshots.comp.setSelected(false);
                d_ssInterval.setValue(new UnitDouble(60.0, SI.SECOND));  // sensible default
            }

            d_extractEdgeError.setValue(sp.get(SimParams.EDGE_ERROR));
            d_extractFaceError.setValue(sp.get(SimParams.FACE_ERROR));

            d_enableVehicleLateralMovement.comp.setSelected(sp.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS));

            d_attrDefIdleTime.setValue(sp.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME));
            d_occTargetResolveTime.setValue(sp.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME));
            d_gotoOccSearchDt.setValue(sp.get(SimParams.DYNAMIC_TARGET_SEARCH_DT));
        }

        @Override
        public void store(SimParams sp)
        {   sp.set(SimParams.SHOW_RUNTIME_VIS, d_ckShowVis.comp.isSelected());
            // An unchecked box stores an interval of 0 s, which load reads back as disabled; for
            // example, a checked box with 120 s stores 120 s, and an unchecked box stores 0 s.
            sp.set(SimParams.DT_SNAPSHOT, d_autoSnapshots.comp.isSelected() ? d_ssInterval.getValue() : new UnitDouble(0.0, SI.SECOND));

            sp.set(SimParams.EDGE_ERROR, d_extractEdgeError.getValue());
            sp.set(SimParams.FACE_ERROR, d_extractFaceError.getValue());

            sp.set(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, d_enableVehicleLateralMovement.comp.isSelected());

            sp.set(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, d_attrDefIdleTime.getValue());
            sp.set(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME, d_occTargetResolveTime.getValue());
            sp.set(SimParams.DYNAMIC_TARGET_SEARCH_DT, d_gotoOccSearchDt.getValue());
        }
    }
    
    
    /**
     * Links the simulation to FDS results through a Smokeview file. The user picks the file, a
     * worker thread parses it, and event-thread runnables report the data source, the data
     * interval and the available quantities. validateData blocks OK when integration is enabled
     * and the file, its XYZ data or its result files are unusable. The hypoxia threshold is stored
     * with the other FDS settings.
     */
    private static class FdsOutputLinkageEditor extends EditorPanel 
    {
        private static final long serialVersionUID = 1;

        private guiUtil.ScenarioComp<guiMultiStateCheckBox> d_enableSmvData;
        private JButton d_smvFileEdit;
        private guiTextField d_smvFileField;
        private guiLabel d_dataSourceMsg;
        private guiLabel d_dataFreqMsg;
        private guiLabel d_dataTempMsg;
        private guiLabel d_dataCoMsg;
        private guiLabel d_dataCo2Msg;
        private guiLabel d_dataO2Msg;
        private guiLabel d_dataSootVisMsg;
        private guiLabel d_dataFedMsg;

        private final ValueField<UnitDouble> d_o2HypoxiaThreshold;

        /**
         * Style codes for updateStatusMsg: happy shows green enabled text, sad shows grey disabled
         * text.
         */
        private static final int STATUS_HAPPY = 0;
        private static final int STATUS_SAD = 1;
        private static final Color PATHFINDERGREEN = new Color(0, 96, 0);
        private static final Color DISABLEDGRAY = new Color(109, 109, 109);

        public FdsOutputLinkageEditor(EditSimParamsDlg dlg)
        {
            setLayout(new MigLayout("insets 12, gap 6"));

            // Hypoxia threshold is a percentage constrained between 0 and 100.
            d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0.0, 100.0, true, true), NonSI.PERCENT, 10);
            guiUtil.ScenarioComp<guiLabel> hypoxiaLbl = lblOverride(dlg, SimParams.HYPOXIA_LIMIT);

            d_enableSmvData = checkboxOverride(dlg, SimParams.SMV_DATA_ENABLE, false);
            add(d_enableSmvData, "span, wrap");

            guiUtil.ScenarioComp<guiLabel> smvFileLabel = lblOverride(dlg, SimParams.SMV_DATA_FILE_NAME);
            d_smvFileField = new guiTextField();
            d_smvFileField.setPreferredSize(new Dimension(200, d_smvFileField.getPreferredSize().height));
            // The path can only be changed through the Edit button, never typed.
            d_smvFileField.setEditable(false);
            d_smvFileEdit = new JButton(Intl.intl("Edit..."));
            Dimension d = d_smvFileEdit.getPreferredSize();
            // The button is made two pixels taller than the text field so the two line up on the
            // row.
            d_smvFileEdit.setPreferredSize(new Dimension(d.width, d_smvFileField.getPreferredSize().height+2));
            MultiLineLabel warningLbl = new MultiLineLabel(Intl.intl("NOTE: FED calculation will pause for occupants outside of FDS meshes or whose sample points are in an obstructed cell."));
            warningLbl.setFont( warningLbl.getFont().deriveFont(Font.BOLD));

            add(smvFileLabel, "grow");
            add(d_smvFileField, "grow");
            add(d_smvFileEdit, "wrap");

            add(new guiSeparator(), "span, grow, wrap");

            guiLabel dataSource = new guiLabel(Intl.intl("Data Source:"));
            d_dataSourceMsg = new guiLabel();
            add(dataSource, "grow");
            add(d_dataSourceMsg, "grow, wrap");

            guiLabel dataFreq = new guiLabel(Intl.intl("Data Interval:"));
            d_dataFreqMsg = new guiLabel();
            add(dataFreq, "grow");
            add(d_dataFreqMsg, "grow, wrap");

            guiLabel dataT = new guiLabel(Intl.intl("Temperature:"));
            d_dataTempMsg = new guiLabel();
            add(dataT, "grow");
            add(d_dataTempMsg, "grow, wrap");

            guiLabel dataCO = new guiLabel(Intl.intl("CO Volume Fraction:"));
            d_dataCoMsg = new guiLabel();
            add(dataCO, "grow");
            add(d_dataCoMsg, "grow, wrap");

            guiLabel dataCO2 = new guiLabel(Intl.intl("CO2 Volume Fraction:"));
            d_dataCo2Msg = new guiLabel();
            add(dataCO2, "grow");
            add(d_dataCo2Msg, "grow, wrap");

            guiLabel dataO2 = new guiLabel(Intl.intl("O2 Volume Fraction:"));
            d_dataO2Msg = new guiLabel();
            add(dataO2, "grow");
            add(d_dataO2Msg, "grow, wrap");

            guiLabel dataSootVis = new guiLabel(Intl.intl("SOOT Visibility:"));
            d_dataSootVisMsg = new guiLabel();
            add(dataSootVis, "grow");
            add(d_dataSootVisMsg, "grow, wrap");

            guiLabel dataFed = new guiLabel(Intl.intl("FED Output:"));
            d_dataFedMsg = new guiLabel();
            add(dataFed, "grow");
            add(d_dataFedMsg, "grow, wrap");

            add(warningLbl, "span, grow, wrap");

            add(new guiSeparator(), "span, grow, wrap");

            add(hypoxiaLbl, "grow");
            add(d_o2HypoxiaThreshold, "wrap");
            
            // Every path, status and hypoxia widget is linked to the enable checkbox, so the whole
            // tab follows that one switch.
            LinkStatus.link(d_enableSmvData.comp, new Component[] {
                    smvFileLabel, d_smvFileField, d_smvFileEdit,
                    hypoxiaLbl, d_o2HypoxiaThreshold,
                    dataSource, d_dataSourceMsg,
                    dataFreq, d_dataFreqMsg,
                    dataT, d_dataTempMsg,
                    dataCO, d_dataCoMsg,
                    dataCO2, d_dataCo2Msg,
                    dataO2, d_dataO2Msg,
                    dataSootVis, d_dataSootVisMsg,
                    dataFed, d_dataFedMsg,
                    warningLbl
            });

            // initial status messages
            updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

            // Choosing a file goes through the chooser and then a background parse that reports
            // errors in a dialog.
            d_smvFileEdit.addActionListener(evt -> doClickEditButton());
            // Re-parses only when the box is turned on and a path is already present. promptOnFail
            // true shows an error dialog if the file cannot be read.
            d_enableSmvData.comp.addItemListener(e -> {
                String fn = d_smvFileField.getValue();
                if(e.getStateChange() == ItemEvent.SELECTED && fn != null && fn.length() > 0)
                    new Thread(new UpdateLoader(true, fn)).start();
            });
        }


        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {   
            if(!super.validateData(showWarn, allowModify))
                return false;
            else if(!d_enableSmvData.comp.isSelected())
                return true;

            Collection<ISmvSectionData> data = Collections.emptyList();
            boolean validXYZ = false;
            boolean validPl3D = false;
            boolean containsXYZ = false;
            
            // check if valid file, and has xyz data section
            try {
                // Parsing is limited to PLOT3D and XYZ sections; result files are looked up in the
                // Smokeview file's parent folder.
                data = SmvParseUtil.parseSmv(d_smvFileField.getValue(), SmvSectionType.PL3D, SmvSectionType.XYZ);
                containsXYZ = SmvParseUtil.checkHasXYZ(data);
                File smvParentFolder = new File(d_smvFileField.getValue()).getParentFile();

                validXYZ = SmvParseUtil.testValidityForResultType(smvParentFolder, data, SmvParseUtil.XYZSectionData.class);
                validPl3D = SmvParseUtil.testValidityForResultType(smvParentFolder, data, SmvParseUtil.Pl3dSectionData.class);
            } catch(IOException e) {
                e.printStackTrace();
                if(showWarn) {
                    String msg = Intl.intl("FDS integration is enabled, but FDS output data not found:\n" + 
                            d_smvFileField.getValue() +
                            "\n\nDisable FDS integration to continue.");
                    guiDialog.showInvalidEntryMessage(this, msg);
                }
                return false;
            }
            if(!containsXYZ) {
                if(showWarn) {
                    String msg = Intl.intl("FDS integration is enabled, but FDS output does not contain XYZ data.\n" +
                            "Please verify FDS parameter WRITE_XYZ=.TRUE.\n\nDisable FDS integration to continue.");
                    guiDialog.showInvalidEntryMessage(this, msg);
                }
                return false;
            }
            if(!validPl3D || !validXYZ) {
                if(showWarn) {
                    String msg = Intl.intl("FDS integration is enabled, but some FDS results files cannot be accessed.\n" +
                            "Please confirm that all Q and XYZ files are available in the results directory.");
                    guiDialog.showInvalidEntryMessage(this, msg);
                }
                return false;
            }

            return true;
        }

        /**
         * Applies one message and style to every label given. Each label is set bold, enabled only
         * for the happy style, and coloured green or grey; any other style trips the assertion
         * when assertions are on.
         */
        private void updateStatusMsg(int style, String msg, guiLabel...comps)
        {
            for(guiLabel comp : comps) {
                comp.setText(msg);
                comp.setFont(comp.getFont().deriveFont(Font.BOLD));
                comp.setEnabled(style == STATUS_HAPPY);
                if(style == STATUS_HAPPY)
                    comp.setForeground(PATHFINDERGREEN);
                else if(style == STATUS_SAD)
                    comp.setForeground(DISABLEDGRAY);
                else
                    assert(false) : "Unknown status!";
            }
        }

        private void doClickEditButton()
        {   
            // The chooser opens at the previous path, or at the last open directory preference
            // when the field is null or blank.
            String prevValue = this.d_smvFileField.getValue();
            System.out.println(prevValue);
            // If there is no previous path, the chooser starts in the last directory used for
            // opening files.
            guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                    (prevValue == null || prevValue.isBlank()) ? MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) : prevValue,
                    null,
                    false,
                    false,
                    false,
                    FileFilters.EXT_FILTER_SMOKEVIEW);
            File f = chooser.showOpenDialog();
            // A cancelled chooser returns null and leaves the field and status labels unchanged.
            if(f == null) return;

            // set last used directory preference
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

            // Shows Detecting in every status label before starting the parse, so stale results
            // are not displayed while the worker runs.
            updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);
            // The path is relativized before being handed to the loader, which resolves relative
            // paths again before parsing.
            Path selectedFile = MerlinUtil.relativizeFile(f.toPath());
            new Thread(new UpdateLoader(true, selectedFile.toString())).start();
        }

        @Override
        public void load(SimParams sp)
        {   
            // The checkbox is set before the path field, so its item listener can fire while the
            // field still holds the previous path.
            d_enableSmvData.comp.setSelected(sp.get(SimParams.SMV_DATA_ENABLE));
            d_smvFileField.setValue(sp.get(SimParams.SMV_DATA_FILE_NAME));
            d_smvFileField.setToolTipText(sp.get(SimParams.SMV_DATA_FILE_NAME));

            // A background parse starts only when integration is on and a file name is stored.
            // promptOnFail is false here, so simply opening the dialog never pops up an error box.
            if(sp.get(SimParams.SMV_DATA_ENABLE) && sp.get(SimParams.SMV_DATA_FILE_NAME) != null) {
                updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

                new Thread(new UpdateLoader(false, sp.get(SimParams.SMV_DATA_FILE_NAME))).start();
            }

            d_o2HypoxiaThreshold.setValue(sp.get(SimParams.HYPOXIA_LIMIT));
        }

        @Override
        public void store(SimParams sp)
        {   
            sp.set(SimParams.SMV_DATA_ENABLE, d_enableSmvData.comp.isSelected());
            // The field usually holds the absolute path the loader wrote back, so it is
            // relativized again before saving.
            sp.set(SimParams.SMV_DATA_FILE_NAME, MerlinUtil.relativizeFile(d_smvFileField.getValue()).toString());

            sp.set(SimParams.HYPOXIA_LIMIT, d_o2HypoxiaThreshold.getValue());
        }


        /**
         * Runs on a worker thread. It resolves a relative path, shows the resolved path in the
         * field, parses the XYZ and PLOT3D sections off the event thread, and posts either the
         * result or the error to the event thread.
         */
        private class UpdateLoader implements Runnable
        {   public boolean d_promptOnFail;
            private String d_smvFile;

            public UpdateLoader(boolean promptOnFail, String smvFile)
            {   d_promptOnFail = promptOnFail;
                d_smvFile = smvFile;
            }
            @Override
            public void run()
            {   File smvFile = new File(d_smvFile);
                // Relative paths are resolved through MerlinUtil before use; absolute paths are
                // used as given.
                if(!smvFile.isAbsolute())
                    smvFile = MerlinUtil.resolveFile(smvFile.toPath()).toFile();

                String path = smvFile.getPath();
                // Swing widgets must be changed on the event dispatch thread, so each update from
                // this worker is queued with invokeLater.
                EventQueue.invokeLater(() -> {
                    d_smvFileField.setText(path);
                    d_smvFileField.setToolTipText(path);
                });
                try {
                    // Any exception from parsing or file access is caught below, so failures
                    // always reach the error runnable instead of ending the thread silently.
                    EventQueue.invokeLater(new UpdateSmvLoaded(smvFile.getParentFile(), 
                            SmvParseUtil.parseSmv(smvFile.getAbsolutePath(), SmvSectionType.XYZ, SmvSectionType.PL3D)));
                } catch(Exception e) { 
                    e.printStackTrace();
                    EventQueue.invokeLater(new UpdateResultError(d_promptOnFail));
                }
                finally
                {
                    // Queued in finally, so the editor is marked modified after both success and
                    // failure; it runs after the result or error runnable already posted.
                    EventQueue.invokeLater(() -> setModified(true));
                }
            }
        };

        /**
         * Event-thread handler for a failed parse. It optionally shows an error dialog, then marks
         * the source as Error and every other status label as Not Found.
         */
        private class UpdateResultError implements Runnable
        {   public boolean d_promptOnFail;

            public UpdateResultError(boolean promptOnFail)
            {   d_promptOnFail = promptOnFail;
            }
            @Override
            public void run()
            {   if(d_promptOnFail)
                    JOptionPane.showMessageDialog(FdsOutputLinkageEditor.this, Intl.intl("Error loading SMV file.")); 
                updateStatusMsg(STATUS_SAD, Intl.intl("Error"), d_dataSourceMsg);
                updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);
            }
        };

        /**
         * Event-thread handler for a parsed file. It fills each status label from the parsed
         * sections and the files found in the Smokeview folder.
         */
        private class UpdateSmvLoaded implements Runnable
        {   private final Collection<ISmvSectionData> d_sections;
            private final File d_smvDir;

            public UpdateSmvLoaded(File smvParent, Collection<ISmvSectionData> sections)
            {   d_smvDir = smvParent;
                d_sections = sections;
            }

            @Override
            public void run()
            {   
                // check XYZ and Q files exist
                boolean validXYZ = SmvParseUtil.testValidityForResultType(d_smvDir, d_sections, SmvParseUtil.XYZSectionData.class);
                boolean validPl3D = SmvParseUtil.testValidityForResultType(d_smvDir, d_sections, SmvParseUtil.Pl3dSectionData.class);
                // Both result types valid gives a green PLOT3D; otherwise missing XYZ is reported
                // ahead of missing PL3D.
                if(validPl3D && validXYZ)
                    updateStatusMsg(STATUS_HAPPY, "PLOT3D", d_dataSourceMsg);
                else if(!validXYZ)
                    updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: XYZ Data Missing"), d_dataSourceMsg);
                else if(!validPl3D)
                    updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: PL3D Data Missing"), d_dataSourceMsg);

                // get update interval
                Set<Float> times = SmvParseUtil.getPl3dTimes(d_sections);
                // An interval needs at least two distinct output times; for example, times {0, 30,
                // 60} give (30+30)/2 and the label reads 30.00 s, while a single time reads
                // Insufficient Data.
                if(times.size() > 1) {
                    String sdt = String.format("%.2f", getAverageInterval(times));
                    updateStatusMsg(STATUS_HAPPY, String.format(Intl.intl("%s s"), sdt), d_dataFreqMsg);
                } else {
                    updateStatusMsg(STATUS_SAD, Intl.intl("Insufficient Data"), d_dataFreqMsg);
                }

                // check available quantities
                List<String[]> quantities = SmvParseUtil.getQuantities(d_sections);
                // Each quantity is matched against the first label of each parsed quantity entry.
                updateFoundMsg(containsQuantities(quantities, "TEMPERATURE"), d_dataTempMsg);
                updateFoundMsg(containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION"), d_dataCo2Msg);
                updateFoundMsg(containsQuantities(quantities, "CARBON MONOXIDE VOLUME FRACTION"), d_dataCoMsg);
                updateFoundMsg(containsQuantities(quantities, "OXYGEN VOLUME FRACTION"), d_dataO2Msg);

                // contains visibility data?
                updateFoundMsg(containsQuantities(quantities, "SOOT VISIBILITY"), d_dataSootVisMsg);

                String[] fedQuants = new String[] {
                        "CARBON DIOXIDE VOLUME FRACTION",
                        "OXYGEN VOLUME FRACTION",
                        "CARBON MONOXIDE VOLUME FRACTION"
                };
                // FED needs CO2, O2 and CO together; for example, a file with O2 and CO2 but no CO
                // reports FED as disabled.
                if(containsQuantities(quantities, fedQuants))
                    updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), d_dataFedMsg);
                else
                    updateStatusMsg(STATUS_SAD, Intl.intl("Disabled. Requires CO, CO2, and O2."), d_dataFedMsg);
            }

            /**
             * Converts a found flag into a green Enabled or a grey Not Found label.
             */
            private void updateFoundMsg(boolean found, guiLabel comp) {
                if(found)	updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), comp);
                else 		updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), comp);
            }
        };
    }
    
    
    /**
     * Copies the wanted names into a list and removes one matching entry per parsed quantity's
     * first label; the result is true when nothing is left. For example, wanting [O2, CO] against
     * quantities [TEMPERATURE, O2] leaves [CO] and gives false. No names always gives true, and a
     * name listed twice must appear twice.
     */
    private static boolean containsQuantities(List<String[]> qs, String...fdsNames)
    {   List<String> fdsNameList = new ArrayList<>(Arrays.asList(fdsNames));
        for(String[] quantDescLbls : qs)
            fdsNameList.remove(quantDescLbls[0]);
        return fdsNameList.isEmpty();
    }
    
    /**
     * Sums the differences between neighbours and divides by their count, which telescopes to
     * (last minus first) over (n minus 1). For example, [0, 10, 20, 30] gives 30/3 = 10. Callers
     * pass at least two values, since one value gives 0.0/0, which is NaN.
     */
    private static double getAverageInterval(Float[] fs)
    {   double allIntervals = 0.0;
        for(int i=1; i<fs.length; i++)
            allIntervals += fs[i] - fs[i-1];
        return allIntervals / (fs.length-1);
    }
    
    /**
     * Copies the set into an array in the set's iteration order and averages the gaps between
     * neighbours in that order.
     */
    private static double getAverageInterval(Set<Float> fs)
    {   return getAverageInterval(fs.toArray(new Float[fs.size()]));
    }
}
