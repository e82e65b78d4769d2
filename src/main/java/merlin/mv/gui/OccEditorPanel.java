/*
 * Builds the occupant editor: four panels and an advanced-settings dialog whose controls are tied
 * to the selected occupants' profile properties. Most property rows pair an override checkbox,
 * bound through IsLocalProp to whether the occupant defines that property locally, with a value
 * control whose connection comes from an INewConnection factory and writes through translateProp,
 * so any edit also marks the value local. The panels add their connections live as they are built.
 * AdvancedDlg makes non-live connections, binds them in load and commits them in save only after
 * OK, writing each value only when its checkbox stays selected. The reset button removes every
 * locally defined profile value of the selected occupants, including those reached through
 * proxies, as one undo step.
 */
package merlin.mv.gui;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.tag.Tag;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Contains the controls used for binding and editing object properties.
 * 
 */
public class OccEditorPanel {
	
	/**
	 * The list of editor panels used for editing the occupants.
	 */
	private final List<SelectionEditorPanel.EditorPanel> d_panels;
	
	/**
	 * Creates a new occupant editor panel.
	 * @param data the merlin data model
	 */
	public OccEditorPanel(MerlinData data) {
		// The panels are built once per editor in this order: definition, properties, extra,
		// advanced. Arrays.asList gives a fixed-size list, so callers can replace entries but
		// cannot add or remove panels.
		d_panels = Arrays.asList(
			new DefPanel(data),
			new PropsPnl(data),
			new ExtraPnl(),
			new AdvancedPnl()
		);
	}
	
	/**
	 * Returns the list of editor panels used to enter model data.
	 * @return the list of editor panels.
	 */
	public List<SelectionEditorPanel.EditorPanel> getPanels() {
		// Returns the same list instance on every call, so all callers share these panel objects.
		return d_panels;
	}
	
	/**
	 * Helper to show the specified text in the field and make the field non-editable.
	 * @param fld the field to have its text set
	 * @param txt the text to show
	 */
	private void setUDFToText(guiValueField<UnitDouble> fld, String txt) {
		// The text is added as a special value only long enough for setText to accept it, and is
		// then removed. The field keeps showing the text but cannot map later typed input back to
		// it. Making the field non-editable last stops the user from replacing the text.
		fld.addSpecialValue(txt, new UnitDouble(0.0, Unit.ONE));
		fld.setText(txt);
		fld.removeSpecialValue(txt);
		fld.setEditable(false);
	}
	
	/**
	 * A factory for specifying how the connection is created.
	 * @param <OccT> the value type of the occupant property within the property field
	 * @param <ProfT> the value type of the associated {@link IProfileProp}
	 * @param <CompT> the type of user control in the property field
	 */
	private interface INewConnection<OccT, ProfT, CompT extends Component> {
		
		/**
		 * Builds the connection that ties a field's control to its occupant property. The panels
		 * pass live as true through PropField.connect; AdvancedDlg passes false, because its
		 * values are committed only in save.
		 */
		SelectionEditorPanel.IPropConnection create(PropField<OccT, ProfT, CompT> field, boolean live);

	}
	
	/**
	 * An occupant property field containing the property, indicator checkbox, and control.
	 * All fields within this class are public for direct access by users of this class.
	 * @param <OccT> the value type of the occupant property within the property field
	 * @param <ProfT> the value type of the associated {@link IProfileProp}
	 * @param <CompT> the type of user control in the property field
	 */
	private static class PropField<OccT, ProfT, CompT extends Component> {
	
		/**
		 * The profile property edited by this row. newIsLocalConn and every connection factory in
		 * this file read it.
		 */
		public final IProfileProp<OccT, ProfT> prop;
		
		/**
		 * The override checkbox shown as the row label. It is bound to IsLocalProp, so its state
		 * tells whether the occupant holds its own value for prop.
		 */
		public final guiUtil.ScenarioComp<guiMultiStateCheckBox> localCB;
		
		/**
		 * The control placed next to the checkbox in the row layout.
		 */
		public final CompT comp;
		
		/**
		 * This is null when the first constructor gets a control that is not an IValEditor.
		 * editorConn reads this editor, so fields built with that factory must supply one.
		 */
		public final IValEditor<OccT> editor;
		
		/**
		 * Kept so that connect and AdvancedDlg can each create a connection with their own live
		 * setting.
		 */
		public final INewConnection<OccT, ProfT, CompT> newConn;
		
		/**
		 * Uses the control itself as the editor when it implements IValEditor; otherwise editor
		 * stays null.
		 */
		public PropField(SelectionEditorPanel.EditorPanel panel, IProfileProp<OccT, ProfT> prop, INewConnection<OccT, ProfT, CompT> newConn, CompT comp, String desc, String tooltip) {
			this(panel, prop, comp instanceof IValEditor ? (IValEditor<OccT>)comp : null, newConn, comp, desc, tooltip);
		}
		
		/**
		 * Takes the control from editor.getComponent() through an unchecked cast, so CompT must
		 * match the class that editor really returns.
		 */
		public PropField(SelectionEditorPanel.EditorPanel panel, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT, ProfT, CompT> newConn, String desc, String tooltip) {
			this(panel, prop, editor, newConn, (CompT)editor.getComponent(), desc, tooltip);
		}
		
		private PropField(SelectionEditorPanel.EditorPanel panel, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> editor, INewConnection<OccT, ProfT, CompT> newConn, CompT comp, String desc, String tooltip) {
			this.prop = prop;
			// The label is the description followed by a colon, and the checkbox starts unchecked.
			// The agent form of prop is passed so checkBoxOverride can also check it for an
			// override.
			this.localCB = newOverrideCheckbox(panel, String.format(Intl.intl("%s:"), desc), tooltip, false, EgressAgent.asAgentProfProp(prop));
			this.comp = comp;
			this.editor = editor;
			// Links the checkbox to the control through LinkStatus. This happens before newConn is
			// stored, but nothing in between reads it.
			LinkStatus.link(localCB.comp, comp);
			this.newConn = newConn;
		}
		
		/**
		 * Binds the checkbox to IsLocalProp. Unchecking it writes a non-local AgentValue, and
		 * checking it copies the occupant's current value in as the local one.
		 */
		public SelectionEditorPanel.BoolPropConnection newIsLocalConn(boolean live) {
			SelectionEditorPanel.BoolPropConnection conn = new SelectionEditorPanel.BoolPropConnection(new IsLocalProp(prop), localCB.comp);
			conn.setLive(live);
			return conn;
		}
		
		/**
		 * Adds two connections to the panel: the is-local connection first, then the value
		 * connection, both live.
		 */
		public void connect(SelectionEditorPanel.EditorPanel pnl) {
			pnl.addConnection(newIsLocalConn(true));
			pnl.addConnection(newConn.create(this, true));
		}

	}
	
	/**
	 * Edits a UnitDouble that can be switched off: Disabled is stored as NaN in the configured
	 * unit, Enabled as the typed value. For example, setValue with a NaN value selects Disabled
	 * and clears the value field, and getValue then returns NaN again.
	 */
	private static class DisablableCurveEditor
		extends guiPanel
		implements IValEditor<UnitDouble>
	{
		
		private static final long serialVersionUID = 7857498806615311470L;
		
		/**
		 * Combo entries map Boolean.FALSE to the "Disabled" label and Boolean.TRUE to "Enabled". A
		 * null selection means neither option is shown.
		 */
		private final guiComboBox<Boolean> d_enabled = guiUtil.newCombo(Boolean.FALSE, Intl.intl("Disabled"), Boolean.TRUE, Intl.intl("Enabled"));
		
		/**
		 * The numeric field, shown after the combo. updateState enables it only while Enabled is
		 * selected.
		 */
		private final MerlinUDF d_value;
		
		/**
		 * Unit type index handed to SIUS.unit when building the NaN value that stands for
		 * Disabled.
		 */
		private final int d_unit;
		
		public DisablableCurveEditor(MerlinUDF value, int unit) {
			d_value = value;
			// Empty input is allowed because setValue clears this field with null whenever the
			// value is disabled or unknown.
			d_value.setEmptyAllowed(true);
			d_unit = unit;
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_enabled, d_value, 1.0);
			// Only SELECTED events call updateState, so each switch between options runs it once
			// rather than again for the deselected item.
			d_enabled.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateState();
				}
			});
			
			// Runs once at construction so the value field's enabled state matches the combo from
			// the start.
			updateState();
		}
		
		private void updateState() {
			// The value field is enabled only if this whole editor is enabled and Enabled is
			// selected. A null selection, as left by setValue(null), disables it.
			d_value.setEnabled(isEnabled() && d_enabled.getSelectedItem() != null && d_enabled.getSelectedItem());
		}

		@Override public boolean isLive() { return true; }

		@Override public String formatNonLiveValue() { return ""; }

		/**
		 * Clears the modified flag and returns getValue(); the domain argument is not consulted.
		 */
		@Override public <DomainT extends Mediator> UnitDouble commit(DomainT domain) {
			setModified(false);
			return getValue();
		}
		
		/**
		 * Re-applies updateState so that enabling the editor does not also enable the value field
		 * while Disabled is selected.
		 */
		@Override public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			updateState();
		}

		@Override public Class<UnitDouble> getType() { return UnitDouble.class; }
		
		@Override
		public UnitDouble getValue() {
			// Returns null when nothing is selected, NaN in d_unit when Disabled, and otherwise
			// whatever the value field holds, which may be empty.
			Boolean enabled = d_enabled.getSelectedItem();
			if (enabled == null) return null;
			if (!enabled) {
				return new UnitDouble(Double.NaN, SIUS.unit(d_unit));
			}
			return d_value.getValue();
		}
		
		@Override
		public void setValue(UnitDouble value) {
			// A null value deselects both options with index -1 and empties the field, so getValue
			// returns null until the user picks one.
			if (value == null) {
				d_enabled.setSelectedIndex(-1);
				d_value.setValue(null);
			}
			else {
				// NaN in the raw value is what marks a disabled setting. Any other number,
				// including zero, selects Enabled and is shown in the field.
				boolean enabled = !Double.isNaN(value.getRawValue());
				d_enabled.setSelectedItem(enabled);
				d_value.setValue(enabled ? value : null);
			}
		}
		
		@Override public JComponent getComponent() { return this; }
		
		@Override public void add(GridBagHelper gb) { gb.add(this, 1.0); }
		
	}
	
	/**
	 * Creates a new override checkbox for this editor panel.
	 * @param panel the panel being used for the editor
	 * @param text the text for the checkbox
	 * @param tooltip the tooltip for the checkbox
	 * @param overrideProps occupant property to also check for an override
	 * @return the ScenarioComp containing the new checkbox
	 */
	public static guiUtil.ScenarioComp<guiMultiStateCheckBox> newOverrideCheckbox(SelectionEditorPanel.EditorPanel panel, String text, String tooltip, boolean checked, EgressAgent.AgentProfProp<?, ?, ?> overrideProps) {
		// Builds the checkbox through SelectionEditorPanel.checkBoxOverride, which also receives
		// overrideProps, then sets its initial state. Every PropField passes false for checked.
		guiUtil.ScenarioComp<guiMultiStateCheckBox> result = SelectionEditorPanel.checkBoxOverride(panel, text, tooltip, overrideProps);
		result.comp.setSelected(checked);
		result.comp.setCheckAfterSemi(true);
		return result;
	}

	/**
	 * Property telling whether an occupant defines the base profile property locally. Clearing it removes the local
	 * value; setting it keeps the occupant's current value as the local one.
	 * 
	 * @param <OccT> the occupant value type
	 * @param <ProfT> the profile value type
	 */
	public static class IsLocalProp<OccT, ProfT> extends CompElementActions.MappedProp<ICompElement, Boolean, EgressAgent.AgentValue<OccT>> {
		
		/**
		 * Wraps the agent's occupant property. Reading yields only the AgentValue's isLocal flag;
		 * writing maps the Boolean back to a full AgentValue.
		 */
		public IsLocalProp(IProfileProp<OccT, ProfT> baseProp) {
			super(
				new CompElementActions.DefProp<>(EgressAgent.asAgentOccProp(baseProp), true),
				(ICompElement obj, EgressAgent.AgentValue<OccT> agentVal) -> {
					return agentVal.isLocal();
				},
				(ICompElement obj, Boolean isLocal) -> {
					// Clearing the flag stores an AgentValue marked non-local with a null value,
					// which drops the local value.
					if (!isLocal) {
						return new EgressAgent.AgentValue<OccT>(isLocal, null);
					}
					// Setting the flag reads the occupant's current value and stores it as local,
					// so the effective value is unchanged. For example, if the profile gives speed
					// 1.2 and the box is checked, the occupant gets a local 1.2.
					EgressAgent.AgentValue<OccT> currVal = obj.getSupportedValue(EgressAgent.asAgentOccProp(baseProp));
					return new EgressAgent.AgentValue<OccT>(isLocal, currVal.value());
				}
			);
		}

	}
	
	/**
	 * Creates a new field with the specified editor.
	 * @param <SampledT> the type of sampled values from <code>DistT</code> and of the <code>prop</code> itself
	 * @param <DistT> the type of {@link IDistributedVal}
	 * @param panel the panel being used for the editor
	 * @param md the merlin data
	 * @param prop the property to create the field for
	 * @return the new field
	 */
	private static <SampledT, DistT extends IDistributedVal<SampledT>> PropField<SampledT, DistT, guiPanel> newPropField(SelectionEditorPanel.EditorPanel panel, MerlinData md, IProfilePropDist<SampledT, DistT> prop) {
		// Uses the property's own sampled-value editor and an editorConn with overrideEnter true.
		// Its display name and HTML description become the label and tooltip.
		return new PropField<>(panel, prop, getEditor(md, prop), editorConn(true), prop.getDisplayName(), prop.getHtmlDescr());
	}
	
	/**
	 * Returns the editor for the specified prop.
	 * @param <SampledT> the type of values sampled from the {@link IDistributedVal} and of editor
	 * @param <DistT> the type of distribution for this property
	 * @param md the merlin data
	 * @param prop the profile property
	 * @return the editor
	 */
	private static <SampledT, DistT extends IDistributedVal<SampledT>> IValEditor<SampledT> getEditor(MerlinData md, IProfilePropDist<SampledT, DistT> prop) {
		// The assertion only runs with assertions enabled; otherwise a missing editor factory
		// fails with a NullPointerException on the next line.
		assert prop.getSampledValEditor() != null;
		return prop.getSampledValEditor().get(md, false);
	}
	
	/**
	 * A row for a UnitDouble property whose profile value is a curve. It edits one number with a
	 * MerlinUDF of the given unit type, wired through udfConn.
	 */
	private static class CurveField
		extends PropField<UnitDouble, ICurve, MerlinUDF>
	{
		
		/**
		 * unitType is passed unchanged to the MerlinUDF constructor.
		 */
		public CurveField(SelectionEditorPanel.EditorPanel panel, IProfileProp<UnitDouble, ICurve> prop, int unitType, String desc, String tooltip) {
			super(
				panel,
				prop,
				udfConn(),
				new MerlinUDF(unitType),
				desc,
				tooltip
			);
		}
		
	}

	/**
	 * The definition panel to edit occupant properties.
	 */
	public static class DefPanel extends SelectionEditorPanel.EditorPanel {
		
		private static final long serialVersionUID = -5377075130628786541L;
		
		/**
		 * The combo box for selecting an occupant profile.
		 */
		private final guiComboBox<OccProfile> d_cbProfiles;
		
		/**
		 * The combo box for selecting an occupant's behavior.
		 */
		private final guiComboBox<Behavior> d_behaviorCB;
		
		/**
		 * The profile and behavior combos bind through DefProp to PARENT_PROFILE and BEHAVIOR
		 * rather than through translateProp, so these rows have no local-value checkbox.
		 */
		public DefPanel(MerlinData data) {
			d_cbProfiles = new MerlinComboBox<>(data, OccProfile.class);
			SelectionEditorPanel.ComboPropConn<OccProfile> profConn = new SelectionEditorPanel.ComboPropConn<>(Intl.intl("Edit Base Profile"), new CompElementActions.DefProp(EgressAgent.PARENT_PROFILE), d_cbProfiles);
			// Each combo connection observes the data events and is also added to this panel's
			// connections.
			data.getEvents().addObserver(profConn);
			addConnection(profConn);
			
			d_behaviorCB = new MerlinComboBox<>(data, Behavior.class);
			SelectionEditorPanel.ComboPropConn<Behavior> behaviorConn = new SelectionEditorPanel.ComboPropConn<>(Intl.intl("Edit Behavior"), new CompElementActions.DefProp(EgressAgent.BEHAVIOR), d_behaviorCB);
			data.getEvents().addObserver(behaviorConn);
			addConnection(behaviorConn);
			
			GridBagHelper gb = new GridBagHelper(this);
			// lblOverride builds the row label, given this panel and the property, instead of an
			// override checkbox.
			gb.addRow(SelectionEditorPanel.lblOverride(this, EgressAgent.PARENT_PROFILE), d_cbProfiles, 1.0, 0);
			gb.addRow(SelectionEditorPanel.lblOverride(this, EgressAgent.BEHAVIOR), d_behaviorCB, 1.0, 0);
		}
		
	}
	
	/**
	 * The properties panel in the occupant editor panel.
	 */
	public static class PropsPnl extends SelectionEditorPanel.EditorPanel {
		
		private static final long serialVersionUID = -2372456976652027835L;
		
		/**
		 * This initializer runs before the constructor body. The connection ignores live, and
		 * translateProp makes any priority entered a local value of the occupant.
		 */
		private final PropField<Integer, IUrn<Integer>, guiIntField> d_priority =
			new PropField<>(
				this,
				OccProfile.PROP_PRIORITY_LEVEL,
				(field, live) -> new SelectionEditorPanel.IntPropConn(translateProp(field.prop), field.comp),
				new guiIntField(IntVR.above(0, true)),
				Intl.intl("Priority"),
				Intl.intl("Occupant priority - higher values indicate higher priority")
			);
		
		private final CurveField d_speed;
		
		private PropField<OccProfile.OccShape, OccProfile.OccShape, ShapeEditor> d_shapeEditor;
		
		public PropsPnl(MerlinData md) {
			// Each connect call adds the field's is-local and value connections to this panel
			// before the layout is built.
			d_priority.connect(this);
			// The speed row is a CurveField: a single MerlinUDF value bound to the curve-valued
			// max-velocity property.
			d_speed = new CurveField(this, OccProfile.PROP_MAXVEL, 5, Intl.intl("Speed"), Intl.intl("Maximum velocity"));
			d_speed.connect(this);
			
			// ShapeEditor is given as the IValEditor, so the control is its component.
			// ShapePropConn builds the value connection and ignores live.
			d_shapeEditor=new PropField<>(this, OccProfile.PROP_SHAPE, new ShapeEditor(md, 1),
					(field, live) -> new ShapePropConn(field.comp),
					Intl.intl("Shape"), guiUtil.encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
			d_shapeEditor.connect(this);
			
			GridBagHelper gb = new GridBagHelper(this);
			// Two units of spacing between rows. Each row that follows puts the override checkbox
			// first and the control second.
			gb.rowSpace = 2;
			gb.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
			gb.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
			gb.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1.0, 0);
		}

	}
	
	/**
	 * A row for an enum property edited with a combo of all items. Each item is labelled with
	 * tToStr, and the connection uses the live flag it is given.
	 */
	private static class EnumField<T extends Enum<T>>
		extends PropField<T, IUrn<T>, guiComboBox<T>>
	{
		
		public EnumField(SelectionEditorPanel.EditorPanel panel, IProfilePropDist<T, IUrn<T>> prop, String desc, String toolTip, T[] items, Function<T, String> tToStr) {
			super(
				panel,
				prop,
				(ef, live) -> { CompElementActions.IObjectProp<ICompElement, T> oprop = translateProp(prop); SelectionEditorPanel.ComboPropConn<T> ccon = new SelectionEditorPanel.ComboPropConn<>(oprop, ef.comp); ccon.setLive(live); return ccon; },
				guiUtil.newCombo((val) -> { return new Pair(tToStr.apply(val), null); }, items),
				desc,
				toolTip
			);
		}
		
	}
	
	/**
	 * Translates a profile prop into an object prop that reads and writes the agent's local value.
	 * @param <OccT> the value type of the occupant prop
	 * @param <ProfT> the value type of the profile prop
	 * @param prop the occupant prop
	 * @return the translated prop
	 */
	private static <OccT, ProfT> IObjectProp<ICompElement, OccT> translateProp(IProfileProp<OccT, ProfT> prop) {
		// Reads the AgentValue's value whether it is local or inherited, so the control always
		// shows the effective value. Every write wraps the new value as local. For example,
		// setting priority 3 stores AgentValue(true, 3) even if the profile already gives 3.
		return new CompElementActions.MappedProp<ICompElement, OccT, EgressAgent.AgentValue<OccT>>(
			new CompElementActions.DefProp<>(EgressAgent.asAgentOccProp(prop), true),
			(ICompElement obj, EgressAgent.AgentValue<OccT> agentVal) -> {
				return agentVal.value();
			},
			(ICompElement obj, OccT occVal) -> {
				return new EgressAgent.AgentValue<>(true, occVal);
			}
		);
	}
	
	/**
	 * A row for a Boolean property shown as a two-string combo; BoolToStrProp handles the
	 * string-to-Boolean mapping and the optional inversion.
	 */
	private static class BooleanField
		extends PropField<Boolean, IUrn<Boolean>, guiComboBox<String>>
	{
		
		public BooleanField(SelectionEditorPanel.EditorPanel panel, IProfilePropDist<Boolean, IUrn<Boolean>> prop, String checkStr, String uncheckStr, boolean invert, String desc, String tooltip) {
			super(
				panel,
				prop,
				(bfield, live) -> {
					// The Boolean side still goes through translateProp, so choosing either string
					// stores a local value.
					IObjectProp<ICompElement, Boolean> oprop = translateProp(prop);
					BoolToStrProp strProp = new BoolToStrProp(oprop, checkStr, uncheckStr, invert);
					SelectionEditorPanel.ComboPropConn<String> cconn = new SelectionEditorPanel.ComboPropConn<String>(strProp, bfield.comp);
					cconn.setLive(live);
					return cconn;
				},
				new guiComboBox<String>(new String[]{checkStr, uncheckStr}),
				desc,
				tooltip
			);
		}
		
	}
	
	/**
	 * Property that converts a boolean property to a string property with specified values for true/false.
	 */
	private static class BoolToStrProp implements IObjectProp<ICompElement, String> {
		
		/**
		 * The string representing a checked value.
		 */
		private final String d_checkStr;
		
		/**
		 * The string representing a false value.
		 */
		private final String d_uncheckStr;
		
		/**
		 * The prop used to get / set the data.
		 */
		private final IObjectProp<ICompElement, Boolean> d_boolProp;
		
		/**
		 * True if the check / uncheck values should be inverted.
		 */
		private final boolean d_invert;
		
		/**
		 * Creates a new bool-to-string prop.
		 */
		public BoolToStrProp(IObjectProp<ICompElement, Boolean> boolProp, String checkStr, String uncheckStr, boolean invert) {
			d_boolProp = boolProp;
			d_checkStr = checkStr;
			d_uncheckStr = uncheckStr;
			d_invert = invert;
		}

		/**
		 * Returns the collection unchanged; it does not delegate to d_boolProp's filter.
		 */
		@Override public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
			return objs;
		}

		@Override
		public void set(MerlinData md, Collection<? extends ICompElement> objs, String newVal) {
			// Any string other than checkStr, including null, counts as false before inversion.
			// With invert set, "Yes" on Ignore One-way Door Restrictions stores false in the
			// obey-one-way-doors property.
			Boolean bval = d_checkStr.equals(newVal);
			if (d_invert) bval = !bval;
			d_boolProp.set(md, objs, bval);
		}

		@Override
		public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
			// A Boolean is mapped to one of the two strings after the optional inversion. Any
			// other value is passed through unchanged for the combo connection to handle.
			Object val = d_boolProp.get(md, objs);
			if (val instanceof Boolean) {
				boolean bval = (Boolean)val;
				if (d_invert) bval = !bval;
				return bval ? d_checkStr : d_uncheckStr;
			}
			else {
				return val;
			}
		}

	}
	
	/**
	 * Contains additional advanced settings for occupants.
	 */
	public static class ExtraPnl extends SelectionEditorPanel.EditorPanel {
		
		private static final long serialVersionUID = 3102895775937067288L;
		
		/**
		 * This field initializer runs before the constructor body. ColorPropConn binds the button
		 * itself and ignores live.
		 */
		private final PropField<Point3f, Point3f, ColorButton> d_color =
			new PropField<>(
				this,
				OccProfile.PROP_COLOR,
				(field, live) -> new ColorPropConn(field.comp),
				new ColorButton(1),
				Intl.intl("Color"),
				Intl.intl("Color used to draw occupants")
			);
		
		private final PropField<IAvatar, IUrn<IAvatar>, AvatarEditor> d_model;
		
		private CurveField d_orient;
		
		public ExtraPnl() {
			d_color.connect(this);
			
			// AvatarEditor is passed as the control; ModelPropConn binds it and ignores live.
			d_model = new PropField<>(this, OccProfile.PROP_OCCMODEL, (field, live) -> { return new ModelPropConn<>(field.comp); }, new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT), Intl.intl("3D Model"), Intl.intl("3D model used to show this occupant."));
			d_model.connect(this);
			
			// The orientation row is a CurveField, so it edits one number even though the profile
			// property is curve-valued.
			d_orient = new CurveField(this, OccProfile.PROP_INIT_ORIENT, 7, Intl.intl("Orientation"), Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
			d_orient.connect(this);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 2;
			gb.addRow(d_color.localCB, d_color.comp, 1.0, 0);
			gb.addRow(d_model.localCB, d_model.comp, 1.0, 0);
			gb.addRow(d_orient.localCB, d_orient.comp, 1.0, 0);
		}
		
	}
	
	/**
	 * Adapts the profile color, stored as a Point3f of red, green and blue floats, to a
	 * java.awt.Color for the button.
	 */
	private static class ColorProp implements IObjectProp<ICompElement, Color> {
		
		private final IObjectProp<ICompElement, Point3f> d_baseProp;
		
		public ColorProp() {
			// Goes through translateProp, so a color set here becomes a local value of the
			// occupant.
			d_baseProp = translateProp(OccProfile.PROP_COLOR);
		}

		/**
		 * Filtering is left to the wrapped property.
		 */
		@Override public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) { return d_baseProp.filterObjs(objs); }

		@Override
		public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
			// A Point3f becomes a Color through the float constructor, which accepts only
			// components from 0 to 1. For example, (1, 0.5, 0) gives the RGB color 255, 128, 0.
			// Any other value, such as one meaning a mixed selection, is returned as is.
			Object color = d_baseProp.get(md, objs);
			if (color instanceof Point3f) {
				Point3f c3f = (Point3f)color;
				return new Color(c3f.x, c3f.y, c3f.z);
			}
			return color;
		}

		@Override
		public void set(MerlinData md, Collection<? extends ICompElement> objs, Color color) {
			// getColorComponents fills exactly three floats from the color's own color space and
			// leaves out alpha, so transparency is not stored.
			float[] comps = new float[3];
			color.getColorComponents(comps);
			Point3f newVal = new Point3f(comps);
			d_baseProp.set(md, objs, newVal);
		}

	}
	
	private static class ColorPropConn
		extends SelectionEditorPanel.ASinglePropConnection<ColorButton>
		implements Observer
	{
		
		/**
		 * The button starts with a placeholder label; observing the button reports each change
		 * through onControlChanged. The left and right margins are narrowed to 3 while the top and
		 * bottom ones are kept.
		 */
		public ColorPropConn(ColorButton btn) {
			super(new ColorProp(), btn);
			btn.setText(Intl.intl("<multiple>"));
			btn.addObserver(this);
			Insets margin=btn.getMargin();
			btn.setMargin(new Insets(margin.top,3,margin.bottom,3));
		}

		@Override public void update(Observable o, Object arg) { onControlChanged(); }

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
			// Reads the property from the application's current data. A value that is not a Color,
			// such as a mixed selection, leaves the button with a null color, and the modified
			// flag is cleared after loading.
			Object color = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			comp.setColor(color instanceof Color ? (Color)color : null);
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
			// Writes through setPropRecursive with the label "Set Occ. Color". A null button color
			// fails in ColorProp.set, which needs a Color.
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ. Color"), (IObjectProp)prop, objs, comp.getColor());
		}

	}
	
	private static class ModelPropConn<ObjT extends Object>
		extends SelectionEditorPanel.ASinglePropConnection<AvatarEditor>
	{
		
		/**
		 * Binds the occupant model property through translateProp; every value change in the
		 * editor triggers onControlChanged.
		 */
		public ModelPropConn(AvatarEditor editor) {
			super(translateProp(OccProfile.PROP_OCCMODEL), editor);
			editor.addValueListener((e) -> { onControlChanged(); });
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp) {
			// The editor's value is a Property of an urn of avatars. Nothing is written when that
			// value is non-uniform.
			@SuppressWarnings("unchecked")
			Property<IUrn<IAvatar>> result = (Property)comp.getValue();
			if (!result.isUniform()) return;
			List<IAvatar> lvals = new ArrayList<IAvatar>();
			// Collects the distinct avatars in the urn and writes only the first. The assertion
			// only guards against an empty urn when assertions are enabled.
			result.get().getUnique(lvals);
			assert(!lvals.isEmpty());
			IAvatar sel = lvals.get(0);
			SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Model"), (IObjectProp)prop, objs, sel);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp) {
			Object val = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// A single avatar, or null, is wrapped as a one-entry urn; any other result, such as a
			// mixed selection, is shown as non-uniform.
			Property<IUrn<IAvatar>> uval = (val instanceof IAvatar || val == null) ? (Property)Property.of(new Urn(new IAvatar[]{(IAvatar)val})) : Property.<IUrn<IAvatar>>nonUniform();
			comp.setValue(uval);
			comp.setModified(false);
		}
		
	}
	
	/**
	 * Connects a ShapeEditor to the occupant shape and keeps its own modified flag, which a value
	 * change sets and the helper methods below report and change.
	 */
	public static class ShapePropConn
		extends SelectionEditorPanel.ASinglePropConnection<ShapeEditor> {

		private boolean d_modified;

		private ShapeEditor d_shapeEditor;

		public ShapePropConn(ShapeEditor shapeEditor) {

			super(translateProp(OccProfile.PROP_SHAPE), shapeEditor);
			d_shapeEditor = shapeEditor;

			// On each edit the flag is set first, then the change is reported, then the inherited
			// no-argument initFromProp reloads the editor from the property.
			d_shapeEditor.addValueListener(e -> {
				d_modified = true;
				onControlChanged();
				initFromProp();
			});
			d_modified = false;

		}

		/**
		 * Reports this connection's own flag; the component argument is not used.
		 */
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		/**
		 * Sets this connection's own flag; the component argument is not used.
		 */
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}


		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
				ShapeEditor comp) {

			// Reads d_shapeEditor, the same editor given in the constructor, rather than the comp
			// argument.
			OccProfile.OccShape shape = d_shapeEditor.getValue();

			SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Shape"), (IObjectProp)prop, objs, shape);

		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				ShapeEditor shapeEditor) {

			Object val = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// The non-uniform and not-supported markers, and any value that is not an OccShape,
			// all clear the editor to null.
			if (val==ICompElement.NON_UNIFORM||val==ICompElement.NOT_SUPPORTED) {
				shapeEditor.setValue(null);
			} else if (val instanceof OccProfile.OccShape) {
				shapeEditor.setValue((OccProfile.OccShape) val);
			} else {
				shapeEditor.setValue(null);
			}
 
			// After loading, the modified state is set to false through the overload that takes a
			// JComponent, so the loaded value does not count as an edit.
			setModified((JComponent) shapeEditor, false);
		}

	}
	
	/**
	 * Binds a CompRestrictionsEditor to the restricted-components property given by the caller.
	 */
	private static class CompRestrictionConn
		extends SelectionEditorPanel.ASinglePropConnection<CompRestrictionsEditor>
	{
		
		public CompRestrictionConn(MerlinData md, IObjectProp<ICompElement, OccProfile.CompRestrictions> prop, CompRestrictionsEditor control) {
			super(prop, control);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp) {
			// Writes the editor's current value under the undo label "Set Component Restrictions".
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Component Restrictions"), (IObjectProp)prop, objs, comp.getValue());
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp) {
			Object compRestrictions = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// A value that is not a CompRestrictions object, such as one meaning a mixed
			// selection, is shown as null. The modified flag is cleared after loading.
			comp.setValue(compRestrictions instanceof OccProfile.CompRestrictions ? (OccProfile.CompRestrictions)compRestrictions : null);
			comp.setModified(false);
		}

	}
	
	/**
	 * Holds the More... button that opens AdvancedDlg and the Reset... button. Both work on the
	 * occupants last passed to bind.
	 */
	private static class AdvancedPnl
		extends SelectionEditorPanel.EditorPanel
	{
		
		private static final long serialVersionUID = 3299495978619698103L;
		
		private final JButton d_advancedPropsBtn;
		
		private final JButton d_resetPropsBtn;
		
		/**
		 * Empty until bind is called and empty again after release, so neither button acts on a
		 * selection that is no longer bound.
		 */
		private Collection<ICompElement> d_currObjs = Collections.emptyList();
		
		public AdvancedPnl() {
			d_advancedPropsBtn = new JButton(Intl.intl("More..."));
			d_advancedPropsBtn.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					editAdvanced();
				}
			});
			
			d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
			d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
			d_resetPropsBtn.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedPnl.this), 
							Intl.intl("Are you sure you want to clear all customized parameters?"),
							Intl.intl("Clear Custom Parameters?"), JOptionPane.YES_NO_OPTION);
					// JOptionPane.OK_OPTION and YES_OPTION are both 0, so Yes goes on to the
					// reset. No or closing the prompt returns another value and stops.
					if (option != JOptionPane.OK_OPTION) return;
					resetParams();
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_advancedPropsBtn, 1.0, 0);
			gb.addRow(d_resetPropsBtn, 1.0, 0);
		}
		
		@Override public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			// Copies the selection so that later changes to the caller's collection do not change
			// what the buttons act on.
			d_currObjs = new ArrayList<>(objs);
			updateEnabled();
		}
		
		@Override public void release() {
			super.release();
			d_currObjs = Collections.emptyList();
		}
		
		/**
		 * Every data event re-checks the reset button, since an edit anywhere can add or remove
		 * local values.
		 */
		@Override public void update(Events events) {
			updateEnabled();
		}
		
		private void updateEnabled() {
			// Reset is enabled only when some bound occupant, found directly or through a proxy,
			// has at least one local profile value.
			d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
		}
		
		protected void editAdvanced() {
			// A new dialog is built for each click and loaded with the current selection before it
			// is shown.
			AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame(), this);
			dlg.load(d_currObjs);
			// The dialog writes to the occupants only when doModal returns OK. The save then runs
			// inside runCommitOp.
			if (dlg.doModal() == guiDialog.OK) {
				SelectionEditorPanel.runCommitOp(getClass(), "editAdvanced", true, null, (app, md) -> {
					dlg.save(d_currObjs);
				});
			}
		}
		
		/**
		 * Finds the occupants that have local profile values. Proxies whose object is such an
		 * occupant also count.
		 */
		private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> objs) {
			// get all occupants with local mods
			Collection<EgressAgent> agents = MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
				// getNumLocal counts the occupant's locally defined profile values; zero means
				// nothing to reset.
				@Override public boolean test(EgressAgent o) { return o.getProfile().getNumLocal() != 0; }
			});
			
			// get all proxies that are occupants with local mods
			Collection<Proxy> agentProxies = MerlinUtil.flatten(objs, Proxy.class, new Predicate<Proxy>() {
				// A proxy counts only when its object is an EgressAgent with local values; proxies
				// to other objects are skipped.
				@Override public boolean test(Proxy p) {
					ICompElement obj = p.getObj();
					if (!(obj instanceof EgressAgent)) return false;
					return ((EgressAgent)obj).getProfile().getNumLocal() != 0;
				}
			});
			
			// if no agents mentioned in proxies, we are done
			if (agentProxies.isEmpty()) return agents;
			
			// combine the agents from the proxies with the agents and return result
			Set<EgressAgent> allResetAgents = new LinkedIdentityHashSet<>(agents);
			for (Proxy p : agentProxies) {
				EgressAgent a = (EgressAgent)p.getObj();
				allResetAgents.add(a);
			}
			return allResetAgents;
		}
		
		/**
		 * Removes the locally defined profile values of all selected occupants.
		 */
		protected void resetParams() {
			// Updates are paused while values are removed and resumed after the undo step ends.
			MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();

            Collection<EgressAgent> agents = getResetAgents(d_currObjs);
            Undo.begin(Intl.intl("Reset Occupant Params"));
            // The restore entry is recorded before any value is removed, so undo brings back the
            // values as they were before the reset.
            Undo.insertUndoEntry_restore(md, agents);
            
            for (EgressAgent agent : agents) {
                // Removes only the profile properties this occupant defines locally; inherited
                // values stay as they are.
                OccProfile.streamProfileProps().
                	filter((prop) -> agent.getProfile().isDefinedLocally(prop.asProp())).
                	forEach((prop) -> agent.removeProfileValue(prop));
			}

            Undo.end(md);
			md.resumeUpdates();
		}
		
	}
	
	/**
	 * The editor cannot be empty. Its default is the property's defVal, or a constant zero
	 * function in the property's y unit when defVal is null.
	 */
	private static PropField<IFunction1d, IFunction1d, JComponent> newFunctionProp(SelectionEditorPanel.EditorPanel panel, ProfileProps.ProfileFunction1dProp prop) {
		return new PropField<>(panel, prop, Function1dEditorFactory.nonNullable(prop.fprop, false, () -> { return prop.defVal != null ? prop.defVal : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType)); }, Function1dEditorFactory.GENERAL_TYPES), editorConn(true), prop.getDisplayName(), prop.getDisplayDesc());
	}
	
	private static PropField<OccProfile.IProfileFunction, OccProfile.IProfileFunction, JComponent> newSlopeFunctionProp(SelectionEditorPanel.EditorPanel panel, ProfileProps.ProfileFunctionProp prop) {
		// The default function comes from defVal only when it is a ConstProfileFunction. Any other
		// defVal, or none, gives a constant zero function in the y unit.
		return new PropField<>(panel, prop, OccProfile.newSlopedFundEditor(prop, () -> {
			return prop.defVal instanceof OccProfile.ConstProfileFunction ? ((OccProfile.ConstProfileFunction)prop.defVal).function : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType));
		}), editorConn(true), prop.fprop.desc, prop.fprop.longDesc);
	}
	
	/**
	 * Builds a UDPropConnection from the field's MerlinUDF to the property mapped by
	 * translateProp, with the given live setting.
	 */
	private static INewConnection<UnitDouble, ICurve, MerlinUDF> udfConn() {
		return (field, live) -> { IObjectProp<ICompElement, UnitDouble> oprop = translateProp(field.prop); SelectionEditorPanel.UDPropConnection udconn = new SelectionEditorPanel.UDPropConnection(oprop, field.comp); udconn.setLive(live); return udconn; };
	}
	
	private static <OccT, ProfT, CompT extends JComponent> INewConnection<OccT, ProfT, CompT> editorConn(boolean overrideEnter) {
		// Binds field.editor, not field.comp, so the field must have been built with a non-null
		// editor. overrideEnter is passed to each ValEditorConn unchanged.
		return (field, live) -> { IObjectProp<ICompElement, OccT> oprop = translateProp(field.prop); SelectionEditorPanel.ValEditorConn<OccT, JComponent> vconn = new SelectionEditorPanel.ValEditorConn<>(oprop, field.editor, overrideEnter); vconn.setLive(live); return vconn; };
	}
	
	/**
	 * Advanced occupant settings dialog.
	 */
	private static class AdvancedDlg
		extends guiDialog
	{
		
		private static final long serialVersionUID = -1146490481750944077L;

		/**
		 * Class representing a tab.
		 */
		private static class TabLbl {
			
			/**
			 * The label for the tab.
			 */
			public final String lbl;
			
			/**
			 * Creates a new tab with the specified label.
			 * @param lbl the tab's label
			 */
			public TabLbl(String lbl) {
				this.lbl = lbl;
			}
			
		}
		
		/**
		 * The formatted list of fields to show in the dialog's tabs.
		 */
		private final List<?> d_fields;
		
		/**
		 * The set of connections for controls.
		 */
		private final List<Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection>> d_connections;
		
		/**
		 * Creates a new advanced settings dialog.
		 * @param parent the parent window
		 */
		public AdvancedDlg(Window parent, SelectionEditorPanel.EditorPanel panel) {
			// create dialog
			super(parent, Intl.intl("Additional Occupant Parameters"), OK | CANCEL);
			// This Comm is shared by the personal-distance and speed-in-smoke editors.
			Comm comm = new Comm();
			MerlinData md = MerlinApp.getApp().getData();
			
			// initialize fields
			d_fields = Arrays.asList(
					new TabLbl(Intl.intl("Movement")),
					
					// Requires assistance, only shown when MerlinApp.isFP().
					MerlinApp.isFP() ? new BooleanField(panel, OccProfile.PROP_ASSIST,
							Intl.intl("Yes"),
							Intl.intl("No"),
							false,
							Intl.intl("Requires Assistance"),
							null) : null, 
									
					// Requires assistance to move.
					new BooleanField(panel, OccProfile.PROP_REQUIRES_ASSISTANCE,
							Intl.intl("Yes"),
							Intl.intl("No"),
							false,
							Intl.intl("Requires Assistance to Move"),
							Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device).")),
														
					// Obey one-way doors.
					new BooleanField(panel, OccProfile.PROP_OBEY_ONEWAY_DOORS,
							Intl.intl("Yes"),
							Intl.intl("No"),
							true,
							Intl.intl("Ignore One-way Door Restrictions"),
							guiUtil.encodeToHtmlLabel(Intl.intl(
								"Controls whether occupants observe directionality of one-way doors,<br>" +
								"stairs, and ramps. If they ignore it, they will go through in either <br>" +
								"direction; if not, they will go only in the required direction."
							))),
							
					// Escalator preference
					new EnumField<EscalatorPreference>(
						panel,
						OccProfile.PROP_ESCALATOR_PREF,
						Intl.intl("Escalator Preference"),
						Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
						EscalatorPreference.values(),
						val -> val != null ? val.name : ""
					),
							
					// Attractor susceptibility seek
					new PropField<>(panel, OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, udfConn(), new MerlinUDF(10), OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getDisplayName(), OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
							
					// Attractor susceptibility idle
					new PropField<>(panel, OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, udfConn(), new MerlinUDF(10), OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getDisplayName(), OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()),
							
					// Attractor restrictions
					new PropField<>(panel, OccProfile.PROP_ATTRACTOR_RESTRICTIONS, (field, live) -> {
						// The attractor-restrictions editor goes through the first PropField
						// constructor as the control, and this connection binds that control.
						AttrRestrictionConn profConn = new AttrRestrictionConn(md, translateProp(field.prop), field.comp);
						profConn.setLive(live);
						return profConn;
					}, new AttrRestrictionsEditor(md), OccProfile.PROP_ATTRACTOR_RESTRICTIONS.getDisplayName(), OccProfile.PROP_ATTRACTOR_RESTRICTIONS.getHtmlDescr()),

					new TabLbl(Intl.intl("Restrictions")),
					
					// Component restrictions.
					new PropField<>(panel, OccProfile.PROP_RESTRICTED_COMPONENTS, (field, live) -> {
						// This connection is given field.editor, cast to CompRestrictionsEditor,
						// not field.comp.
						CompRestrictionConn profConn = new CompRestrictionConn(md, translateProp(field.prop), (CompRestrictionsEditor)field.editor);
						profConn.setLive(live);
						return profConn;
					}, new CompRestrictionsEditor(md, (p) -> SelectionEditorPanel.isActiveScenarioOverride(panel, p)), Intl.intl("Restricted Components"), Intl.intl("Restricted Components.")),
							
					// Door choice
					new TabLbl(Intl.intl("Door Choice")),
					Intl.intl("Cost Factors:"),
					new PropField<>(panel, OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, udfConn(), new MerlinUDF(11), Intl.intl("Current Room Travel Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"This value affects the cost of travelling to a door in the occupant's\n" +
							"current room.  Higher values increase a door's cost in this category."
					))),
					new PropField<>(panel, OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, udfConn(), new MerlinUDF(11), Intl.intl("Current Room Queue Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"This value affects the cost of waiting in a queue at a door in the\n" +
							"occupant's current room.  Higher values increase a door's cost in\n" +
							"this category."
					))),
					new PropField<>(panel, OccProfile.PROP_TAIL_TIME_FACTOR, udfConn(), new MerlinUDF(11), Intl.intl("Global Travel Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"This value affects the cost of travelling from a door in the occupant's\n" +
							"current room to an exit or the occupant's next goal. Higher values increase\n" +
							"a door's cost in this category."
					))),
					new PropField<>(panel, OccProfile.PROP_ELEVATOR_WAIT_TIME, udfConn(), new MerlinUDF(1), Intl.intl("Elevator Wait Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"This value determines for how long occupants wait for an elevator even if there\n" +
							"is a faster alternative.\n"
					))),
					
					Intl.intl("Advanced"),
							
					// Current door preference.
					new PropField<>(panel, OccProfile.PROP_CURR_DOOR_PREF, udfConn(), new MerlinUDF(10), Intl.intl("Current Door Preference"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"This value is used to help occupants stick to their currently chosen\n" +
							"doors, preventing excessive switching.  A value of 100 % will cause\n" +
							"occupants to never switch doors, and a value of 0 % will allow occupants\n" +
							"to freely change their selected doors."
					))),
					
					// Current room distance penalty.
					new PropField<>(panel, OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, udfConn(), new MerlinUDF(0), Intl.intl("Current Room Distance Penalty"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"<b>NOTE: Enter <i>0</i> to turn off.</b>\n" +
							"This value is used as a simple way to model fatigue.  The further an occupant\n" +
							"travels in a room, the more the occupant prefers shorter distances over shorter\n" +
							"times.<br>More precisely, every time the occupant travels this distance in the current\n" +
							"room, the overall travel time cost will have doubled."
					))),
					
					// animations
					new TabLbl(Intl.intl("Animation")),
					newPropField(panel, md, OccProfile.PROP_ANIMS_IDLE),
					newPropField(panel, md, OccProfile.PROP_ANIMS_MOVING),
							
					// Output occupant detail.
					new TabLbl(Intl.intl("Output")),
					new BooleanField(panel, OccProfile.PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Output Detailed Data"), Intl.intl("Create a detailed output file with location and velocity information.")),
							
					// Advanced parameters
					new TabLbl(Intl.intl("Advanced")),
					new PropField<>(panel, OccProfile.PROP_ACCEL_TIME, udfConn(), new MerlinUDF(1), Intl.intl("Acceleration Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"The amount of time for an occupant to accelerate from standing to moving at maximum velocity."
					))),
					new PropField<>(panel, OccProfile.PROP_PERSIST_TIME, udfConn(), new MerlinUDF(1), Intl.intl("Persist Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."
					))),
					new PropField<>(panel, OccProfile.PROP_COLLISION_RESPONSE_TIME, udfConn(), new MerlinUDF(1), Intl.intl("Collision Response Time"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."
					))),
					new PropField<>(panel, OccProfile.PROP_SLOW_FACTOR, udfConn(), new MerlinUDF(11), Intl.intl("Slow Factor"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
							"allowing the occupant to consider more travel directions."
					))),
					new PropField<>(panel, OccProfile.PROP_BOUNDARY_LAYER, udfConn(), new MerlinUDF(0), Intl.intl("Wall Boundary Layer"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"The distance the occupant tries to maintain with walls."
					))),
					new PropField<>(panel, OccProfile.PROP_SPACING, editorConn(true), new PersonalDistanceEditor(comm, 1), Intl.intl("Personal Distance"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"Controls the spacing of occupants when queueing or travelling with restricted speed."
					))),
					new PropField<>(panel, OccProfile.PROP_SOCIAL_DIST_FILTER, editorConn(true), new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, Tag.class, new TagsEditor(true))), (v) -> v.format(30)), OccProfile.PROP_SOCIAL_DIST_FILTER.getDisplayName(), OccProfile.PROP_SOCIAL_DIST_FILTER.getDisplayDesc()),
					new CurveField(panel, OccProfile.PROP_SOCIAL_DIST, 0, Intl.intl("Social Distance"), guiUtil.encodeToHtmlLabel(Intl.intl(
							"The preferred distance to other occupants outside the occupant's movement group\n" +
							"and whom are accepted by <b>Social Distance Occupants</b>."
					))),
					new PropField<>(panel, OccProfile.PROP_SPEED_IN_SMOKE, editorConn(true), new SpeedInSmokeEditor(comm), OccProfile.PROP_SPEED_IN_SMOKE.getDisplayName(), OccProfile.PROP_SPEED_IN_SMOKE.getDisplayDesc()),
					
					// advanced speed functions
					new TabLbl(Intl.intl("Advanced Speed")),
					Intl.intl("Level Terrain"),
					newFunctionProp(panel, OccProfile.PROP_FUNDAMENTAL),
					Intl.intl("Stairs"),
					newFunctionProp(panel, OccProfile.PROP_STAIR_SPEED_UP),
					newSlopeFunctionProp(panel, OccProfile.PROP_STAIR_FUNDAMENTAL_UP),
					newFunctionProp(panel, OccProfile.PROP_STAIR_SPEED_DOWN),
					newSlopeFunctionProp(panel, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN),
					Intl.intl("Ramps"),
					newFunctionProp(panel, OccProfile.PROP_RAMP_SPEED_UP),
					newSlopeFunctionProp(panel, OccProfile.PROP_RAMP_FUNDAMENTAL_UP),
					newFunctionProp(panel, OccProfile.PROP_RAMP_SPEED_DOWN),
					newSlopeFunctionProp(panel, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN)
			);
			// Sized to the whole field list; entries that are not PropFields add no connection.
			d_connections = new ArrayList<>(d_fields.size());
			
			// add layout components
			GridBagHelper dlgGb = new GridBagHelper(this.getDialogPane());
			JTabbedPane tabPane = new JTabbedPane();
			// Until the first TabLbl, entries would go onto the dialog pane itself. The list
			// starts with a TabLbl, so every row lands in a tab.
			guiPanel currTabPnl = getDialogPane();
			GridBagHelper gb = dlgGb;
			int iCount = 0;
			for (int i = 0; i < d_fields.size(); ++i) {
				Object prop = d_fields.get(i);
				// A null entry is the FP-only field when MerlinApp.isFP() is false, and it is
				// skipped without a row.
				if (prop == null) continue;
				if (prop instanceof TabLbl) {
					// Finishes the previous tab's rows before starting a new tab; the dialog-level
					// helper is never finalized here.
					if (gb != null && gb != dlgGb) gb.finalizeRows();
					currTabPnl = new guiPanel();
					currTabPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
					gb = new GridBagHelper(currTabPnl);
					tabPane.addTab(((TabLbl)prop).lbl, currTabPnl);
					// Resetting the count means the first section header in a new tab is not
					// preceded by an unindent.
					iCount = 0;
				}
				else if (prop instanceof String) {
					// Each header after the first in a tab undoes the previous indent before
					// adding its own. In the Door Choice tab, "Cost Factors:" indents once, and
					// "Advanced" first unindents, so both sections sit at the same depth.
					if (iCount > 0) {
						gb.unindent();
					}
					gb.addFilledRow(new TitleSeparator((String)prop));
					gb.indent();
					++iCount;
				}
				else if (prop instanceof Component) {
					gb.addRow(prop, new double[]{0.0, 2.0});
				}
				else {
					@SuppressWarnings("unchecked")
					PropField pf = (PropField)prop;
					// Both connections are created non-live and are not bound here; load binds
					// them and save commits them.
					SelectionEditorPanel.IPropConnection conn = pf.newConn.create(pf, false);
					SelectionEditorPanel.BoolPropConnection lconn = pf.newIsLocalConn(false);
					d_connections.add(new Pair<>(lconn, conn));
					
					gb.addRow(pf.localCB, pf.comp, 1.0, 0);
				}
			}
			// Finishes the rows of the last tab, which no later TabLbl would close.
			gb.finalizeRows();
			
			// The tab pane takes the dialog's full width and height weight.
			dlgGb.addRow(tabPane, new double[]{1.0, 1.0}, new int[]{0, 0});
		}
		
		/**
		 * Mounts the specified objects into the dialog.
		 * @param objs the objects to mount
		 */
		public void load(Collection<ICompElement> objs) {
			// Binds both connections of every field to the same objects. This must run before the
			// dialog is shown, so the controls show the occupants' values and save has something
			// to commit.
			for (Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection> pc : d_connections) {
				pc.v1.bind(objs);
				pc.v2.bind(objs);
			}
		}
		
		/**
		 * Stores modifications from the dialog to the occupants bound in {@link #load(Collection)}.
		 * @param objs the occupants edited in the dialog
		 */
		public void save(Collection<ICompElement> objs) {
			// Updates stay paused while the undo step is open.
			MerlinData md = MerlinApp.getApp().getData();
			md.pauseUpdates();
			
			Undo.begin(Intl.intl("Edit Advanced Occ Params"));
			
			for (Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection> pc : d_connections) {
				pc.v1.commit();
				// The is-local connection is committed first. The value is then written only if
				// the box is still selected, so unchecking a box removes the local value without
				// writing the control's value back. For example, unchecking Slow Factor makes the
				// occupant use the profile's value again.
				if (pc.v1.getControl().isSelected()) {
					pc.v2.commit();
				}
			}

			Undo.end(md);
			
			md.resumeUpdates();
		}
		
	}
	
	private static class AttrRestrictionConn
		extends SelectionEditorPanel.ASinglePropConnection<AttrRestrictionsEditor>
	{
		
		public AttrRestrictionConn(MerlinData md, IObjectProp<ICompElement, ObjsFilter<Attractor>> prop, AttrRestrictionsEditor control) {
			super(prop, control);
		}
	
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, AttrRestrictionsEditor comp) {
			// Writes the editor's current filter, which may be null when the selection was mixed
			// and the user made no change.
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Trigger Restrictions"), (IObjectProp)prop, objs, comp.commit());
		}
	
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AttrRestrictionsEditor comp) {
			Object restr = ((IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// A value that is not an ObjsFilter is passed as null, which the editor shows as its
			// mixed label. The modified flag is cleared after loading.
			comp.init(restr instanceof ObjsFilter ? (ObjsFilter<Attractor>)restr : null);
			comp.setModified(false);
		}
	
	}
	
	/**
	 * A button that shows the attractor restriction filter as text and opens AttrRestrDlg to edit
	 * it; the chosen filter stays in this panel until commit.
	 */
	private static class AttrRestrictionsEditor extends guiPanel
	{
		
		private static final long serialVersionUID = 1L;
		
		private final HTMLBtn editor;
		
		/**
		 * Null stands for a mixed or unknown value; updateDesc then shows the mixed label.
		 */
		private ObjsFilter<Attractor> restrictions;
		
		/**
		 * Kept here as well as in the superclass; isModified reads only this copy.
		 */
		protected boolean d_modified=false;
		
		public AttrRestrictionsEditor(MerlinData md) {
			editor = new HTMLBtn("");
			editor.setWrapEnabled(false);
			editor.setPreferredWidth(150);
			
			editor.addActionListener(e -> {
				// Clicks are ignored while the button is disabled.
				if (editor.isEnabled()) {
					Window owner = SwingUtilities.getWindowAncestor(AttrRestrictionsEditor.this);
					AttrRestrDlg dlg = new AttrRestrDlg(owner, md);
					dlg.restrPanel.setValue(restrictions);
					if (dlg.doModal() == guiDialog.OK) {
						ObjsFilter<Attractor> newVal = dlg.restrPanel.getValue();
						// Objects.equals also handles null. Only a filter that differs from the
						// current one marks the editor modified and refreshes the text.
						if (!Objects.equals(newVal, restrictions)) {
							restrictions = newVal;
							setModified(true);
							updateDesc();
						}
					}
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(editor, new double[]{1.0, 1.0});
		}
		
		/**
		 * Returns the current filter without clearing the modified flag; the connection's
		 * initFromProp clears it.
		 */
		public ObjsFilter<Attractor> commit() {
			return restrictions;
		}
		
		private void updateDesc() {
			if (restrictions != null) {
				// The filter's toString is used both as the button text and as its tooltip.
				String str=restrictions.toString();
				editor.setText(str);
				editor.setToolTipText(str);
			}
			else {
				// For a null filter, the mixed label, written with entity-escaped angle brackets,
				// is shown and the tooltip is removed.
				editor.setText(Intl.intl("&lt;mixed&gt;"));
				editor.setToolTipText(null);
			}
		}
		
		/**
		 * Replaces the filter and refreshes the text without changing the modified flag.
		 */
		public void init(ObjsFilter<Attractor> restrictions) {
			this.restrictions = restrictions;
			updateDesc();
		}
		@Override
		public void setModified(boolean modified) {
			// Sets this editor's own flag and also passes the change to guiPanel.
			d_modified=modified;
			super.setModified(modified);
		}
		
		@Override
		public boolean isModified() {return d_modified;}
		
		
	}
	
	private static class AttrRestrDlg
		extends guiDialog
	{
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Built from the application's current data when the dialog is created, not from the md
		 * passed to the constructor.
		 */
		public final AttractorsFilterEditorComponents restrPanel = new AttractorsFilterEditorComponents(MerlinApp.getApp().getData(), true);
		
		public AttrRestrDlg(Window parent, MerlinData md) {
			super(parent, Intl.intl("Trigger Restrictions"), OK | CANCEL);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			// The filter components lay themselves out on the dialog pane, and the rows are then
			// finalized.
			restrPanel.addToLayout(gb);
			gb.finalizeRows();
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The filter panel's own validation runs only if the dialog's validation passes, with
			// the same showWarn and allowModify flags.
			if (!super.validateData(showWarn, allowModify)) return false;
			return restrPanel.validateData(this, showWarn, allowModify);
		}
		
	}

}
