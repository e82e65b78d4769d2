/*
 * Edits one occupant profile (OccProfile) in a Swing panel: a header of description, tags, avatar
 * model and color fields, with a tab pane of sub-panels underneath, one per group of properties.
 * init reads the profile under a data read lock and hands it to every sub-panel. commit runs an
 * undoable operation under a write lock that writes every field and sub-panel back into the
 * profile. getChanges does the same writes into a clone and then compares the clone with the
 * original. Each tab panel keeps a matching init/commit pair, and most tabs have a reset button
 * that reloads them from a fresh OccProfile. Speed is edited as a whole speed-only OccProfile:
 * simple curve choices plus an "Advanced" popup covering all ADVANCED_SPEED_PROPS.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsPanel;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Editor for occupant profiles
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {
	private static final long serialVersionUID = 1;

	/**
	 * The name is shown read-only, and commitProfile never writes PROP_NAME back, so this field is
	 * display only.
	 */
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final StrTagsField d_tags;
	/**
	 * Any value change in the avatar editor marks the whole panel modified through the listener
	 * added in the constructor.
	 */
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;

	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final RestrictionsPanel d_restrictionsPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final AnimationPanel d_animPnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;

	/**
	 * Profile last passed to init; the label suppliers built by lbl read this field, so header
	 * labels always refer to the profile being edited.
	 */
	private OccProfile d_dataObj;

	public ProfilesPanel(Window owner) {
		setLayout(new GridBagLayout());

		MerlinData md = MerlinApp.getApp().getData();

		d_name = new guiTextField();
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new StrTagsField();
		d_colorBtn = new ColorButton(1);
		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		d_model.addValueListener(e -> setModified(true));

		// One empty 12-pixel border instance is set on all seven tab panels.
		final Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		d_propsPnl = new CharPanel(md);
		d_propsPnl.setBorder(border);
		d_behaviorPnl = new MovementPanel(md);
		d_behaviorPnl.setBorder(border);
		d_restrictionsPnl = new RestrictionsPanel(md);
		d_restrictionsPnl.setBorder(border);
		d_advancedPnl = new AdvancedPanel(md);
		d_advancedPnl.setBorder(border);
		d_doorChoicePnl = new DoorChoicePanel(md);
		d_doorChoicePnl.setBorder(border);
		d_animPnl = new AnimationPanel(md);
		d_animPnl.setBorder(border);
		d_outputPnl = new OutputPanel(md);
		d_outputPnl.setBorder(border);

		JTabbedPane tb = new JTabbedPane();
		tb.addTab(CharPanel.TITLE, d_propsPnl);
		tb.addTab(MovementPanel.TITLE, d_behaviorPnl);
		tb.addTab(RestrictionsPanel.TITLE, d_restrictionsPnl);
		tb.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
		tb.addTab(AnimationPanel.TITLE, d_animPnl);
		tb.addTab(OutputPanel.TITLE, d_outputPnl);
		tb.addTab(AdvancedPanel.TITLE, d_advancedPnl);

		// Two fill columns with wrap 2, so each label is followed by its field on the same row;
		// the tab pane then spans both columns and takes the remaining vertical space.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill]"));

		add(lbl(OccProfile.PROP_NAME));
		add(d_name);
		add(lbl(OccProfile.PROP_DESC));
		add(d_desc);
		add(lbl(OccProfile.PROP_TAGS));
		add(d_tags);
		add(lbl(OccProfile.PROP_OCCMODEL));
		// "height 25::" sets a minimum height of 25 for the avatar editor cell.
		add(d_model, "height 25::");
		add(lbl(OccProfile.PROP_COLOR));
		// "grow 0" keeps the color button at its preferred width instead of filling the column.
		add(d_colorBtn, "grow 0");
		add(tb, "span, pushy, grow");
	}

	@Override
	public OccProfile preview(OccProfile previewObj) {
		return previewObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(OccProfile dataObj) {
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			// The read lock is held while every property is read and every sub-panel is filled,
			// and try-with-resources releases it even if a sub-panel throws.
			try (MerlinData.ReadLock lock = md.lockRead()) {
				d_dataObj = dataObj;

				d_name.setText(dataObj.getProperty(OccProfile.PROP_NAME));
				d_desc.setText(dataObj.getProperty(OccProfile.PROP_DESC));
				// Tags are shown as a set of strings, not as Tag objects; commit converts them
				// back with getOrCreateTags.
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(OccProfile.PROP_TAGS)));
				Point3f c3f = dataObj.getProperty(OccProfile.PROP_COLOR);
				// The color is stored as a Point3f whose x, y and z are red, green and blue floats
				// in 0..1; alpha is always set to 1.
				d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1.f));
				d_model.setValue(Property.of(dataObj.getProperty(OccProfile.PROP_OCCMODEL)));

				d_propsPnl.init(dataObj);
				d_behaviorPnl.init(dataObj);
				d_restrictionsPnl.init(dataObj);
				d_advancedPnl.init(dataObj);
				d_outputPnl.init(dataObj);
				d_doorChoicePnl.init(dataObj);
				d_animPnl.init(dataObj);
			}
		}
		// Filling the fields can fire value listeners such as the avatar one, so the modified flag
		// is cleared only after everything is loaded.
		setModified(false);
		repaint();
	}

	@Override
	public OccProfile commit(OccProfile dataObj) {
		if (dataObj != null) {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Profile"));
						commitProfile(md, dataObj, true);
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "ProfilesPanel.commit", op, 0);
		}
		setModified(false);
		return dataObj;
	}

	/**
	 * Writes the editors' values into profile. With commitToDataModel true this is a real commit:
	 * an undo entry is recorded and tags are resolved against md. With false (getChanges passes md
	 * null and a clone) only plain property values are written, and sub-panels keep their modified
	 * state.
	 */
	private void commitProfile(MerlinData md,  OccProfile profile, boolean commitToDataModel) {
		if (profile == null) {
			return;
		}

		if (commitToDataModel) {
			// The undo entry for the profile is recorded before any property is touched below.
			Undo.insertUndoEntry_restore(md, profile);
		}

		profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
		Color c = d_colorBtn.getColor();
		// Converts 0-255 channels to 0..1 floats, e.g. red 255, green 128, blue 0 becomes (1.0,
		// about 0.502, 0.0); the color's alpha is dropped.
		Point3f c3f = new Point3f(c.getRed() / 255.f, c.getGreen() / 255.f, c.getBlue() / 255.f);
		profile.setIfNotDefault(OccProfile.PROP_COLOR, c3f);
		// The avatar editor holds a Property wrapper; get() unwraps the model value stored in
		// PROP_OCCMODEL.
		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());
		// Tags are written only on a real commit because getOrCreateTags needs md, which is null
		// in the getChanges dry run; getChanges compares tags separately as strings.
		if (commitToDataModel) {
			assert md != null;
			profile.setIfNotDefault(OccProfile.PROP_TAGS, TagsUtil.getOrCreateTags(d_tags.getValue(), md));
		}

		d_propsPnl.commit(profile, commitToDataModel);
		d_behaviorPnl.commit(profile, commitToDataModel);
		d_restrictionsPnl.commit(profile, commitToDataModel);
		// Only the advanced panel receives md, because its social distance filter commit needs it.
		d_advancedPnl.commit(md, profile, commitToDataModel);
		d_outputPnl.commit(profile, commitToDataModel);
		d_doorChoicePnl.commit(profile, commitToDataModel);
		d_animPnl.commit(profile, commitToDataModel);
	}

	/**
	 * Lists the properties the editor would change. The editors are committed into a clone of
	 * origProf, the data model is left alone, and each property of the clone is compared with the
	 * original. Example: if only the description was edited, the result holds just PROP_DESC. Tags
	 * are checked first by string set, since the dry run skips them.
	 */
	public Collection<IDisplayProp> getChanges(OccProfile origProf) {
		// The clone receives the edits, so origProf stays as it was and remains the baseline for
		// comparison.
		OccProfile tempProf = origProf.clone();
		commitProfile(null, tempProf, false);

		Collection<IDisplayProp> changes = new ArrayList<>();

		Set<String> strTagsNew = d_tags.getValue();
		Set<String> strTagsOld = TagsUtil.tagsAsStrings(origProf.getProperty(OccProfile.PROP_TAGS));
		// Set equality ignores order, so reordered but identical tags do not count as a change.
		if (!strTagsNew.equals(strTagsOld)) {
			changes.add(OccProfile.PROP_TAGS);
		}

		for (Object o : tempProf.getPropTypes(0)) {
			if (o instanceof IPropertySet.Prop<?>) {
				IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>) o;
				// Objects.equals handles null on either side, so a property going from null to a
				// value is reported.
				if (!Objects.equals(tempProf.getProperty(prop), origProf.getProperty(prop))) {
					// Properties that are not IDisplayProp trip the assertion when assertions are
					// on; otherwise they are skipped silently.
					assert prop instanceof IDisplayProp;
					if (prop instanceof IDisplayProp) {
						changes.add((IDisplayProp) prop);
					}
				}
			}
		}

		return changes;
	}

	/**
	 * Shows a modal Yes/No dialog parented to comp's window, with valType inserted in bold.
	 * Returns true only for Yes, so closing the dialog or choosing No both cancel the reset.
	 */
	public static boolean checkReset(Component comp, String valType) {
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(comp), String.format(
				"<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>",
				valType), Intl.intl("Confirm Reset"), JOptionPane.YES_NO_OPTION);
		return option == JOptionPane.YES_OPTION;
	}

	/**
	 * Characteristics tab: priority level, maximum speed (through the composite speed editor) and
	 * body shape.
	 */
	private static class CharPanel extends guiPanel {
		private static final long serialVersionUID = 1;
		private static final String TITLE = Intl.intl("Characteristics");

		/**
		 * Edits a whole OccProfile, not a curve, because the advanced speed choice covers up to
		 * ten properties at once.
		 */
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapeEditor.ShapePnl d_shapePnl;

		private OccProfile d_dataObj;

		public CharPanel(MerlinData md) {
			guiUtil.ScenarioComp<guiLabel> speedLbl = lbl(OccProfile.PROP_MAXVEL);
			d_speed = newSpeedEditor();

			guiUtil.ScenarioComp<guiLabel> priorityLbl = lbl(OccProfile.PROP_PRIORITY_LEVEL);
			d_priorityFld = new guiIntField(IntVR.above(0, true));
			d_priorityFld.setColumns(6);

			d_shapePnl = new ShapeEditor.ShapePnl(md, 15);

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			// After confirmation the tab reloads from a fresh OccProfile and then marks itself
			// modified, so the next commit writes those values into the edited profile; the other
			// tab panels' reset buttons work the same way.
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
			gb.add(speedLbl);
			// The speed editor places its own component into the row opened by the speed label.
			d_speed.add(gb);

			d_shapePnl.add(md, gb, this);

			gb.addRow(Box.createGlue(), new double[] {0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;
			d_shapePnl.setReferenceObject(dataObj);

			// The speed editor gets a new profile holding copies of only the speed properties, so
			// nothing it does can reach the profile's other properties.
			d_speed.setValue(getSpeedVal(dataObj));

			// Priority is stored as an urn, and the field shows only its dominant value.
			d_priorityFld.setValue(UrnUtil.<Integer>getDominant(dataObj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));

			d_shapePnl.load(dataObj.getProperty(OccProfile.PROP_SHAPE));

			setModified(false);
			repaint();
		}

		/**
		 * Wraps a single value into an Urn; this copy shadows the outer toUrn inside CharPanel.
		 */
		private static <T> IUrn<T> toUrn(T value) {
			return new Urn<>(value);
		}

		public void commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;

			// The speed editor's profile is copied back property by property, so only the speed
			// properties of dataObj are written.
			saveSpeed(dataObj, d_speed.getValue());

			// A priority urn with several values is loaded as its dominant value and written back
			// as a single-value urn, so committing collapses it to that one value.
			dataObj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));

			dataObj.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());

			if (commitToDataModel) {
				setModified(false);
			}
		}

		/**
		 * Builds the detached speed-only profile that d_speed edits.
		 */
		private OccProfile getSpeedVal(OccProfile val) {
			OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}

		private void saveSpeed(OccProfile val, OccProfile speed) {
			copyAdvancedVals(speed, val);
		}

		/**
		 * Copies each of the ten ADVANCED_SPEED_PROPS from src into target with setIfNotDefault;
		 * getSpeedVal and saveSpeed use it in opposite directions.
		 */
		private static void copyAdvancedVals(OccProfile src, OccProfile target) {
			for (IPropertySet.Prop prop : ADVANCED_SPEED_PROPS) {
				target.setIfNotDefault(prop, src.getProperty(prop));
			}
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}

			if (!d_shapePnl.validateData(showWarn, allowModify)) {
				return false;
			}

			return true;
		}

		private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
			return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
		}
	}

	/**
	 * Adapts a curve editor to the OccProfile value type that MultiValEditor entries need. Only
	 * PROP_MAXVEL is loaded and saved, and curve edits trigger updateValue through the listener.
	 */
	private static class ProfileSpeedEditor extends AValEditor<OccProfile> {
		private static final long serialVersionUID = 1L;

		private final IValEditor<? extends ICurve> d_curveEditor;

		public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor) {
			super(OccProfile.class);

			d_curveEditor = curveEditor;
			d_curveEditor.addValueListener(e -> updateValue());
			add(d_curveEditor.getComponent());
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
			gb.add(d_curveEditor.getComponent(), 1.0);
		}

		@Override
		protected void loadValue(OccProfile value) {
			d_curveEditor.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
		}

		@Override
		protected OccProfile saveValue(Mediator mediator) {
			// The result is a fresh profile with only PROP_MAXVEL set; every other speed property
			// is whatever a new OccProfile holds.
			OccProfile result = new OccProfile();
			result.setProperty(OccProfile.PROP_MAXVEL, d_curveEditor.getValue());
			return result;
		}
	}

	/**
	 * Builds the composite speed editor. Each curve entry from VerboseCurveEditor is wrapped so it
	 * edits an OccProfile through ProfileSpeedEditor, and a final "Advanced" entry opens
	 * AdvancedSpeedEditor in a popup. The entry filters decide which choice fits a given profile.
	 */
	private static IValEditor<OccProfile> newSpeedEditor() {
		// True when any speed property other than PROP_MAXVEL differs from its default. Example: a
		// changed PROP_RAMP_SPEED_UP makes this true, so every curve entry rejects the profile and
		// only "Advanced" accepts it.
		Predicate<OccProfile> isAdvanced = prof -> ADVANCED_SPEED_PROPS.stream()
				.anyMatch(prop -> prop != OccProfile.PROP_MAXVEL && !Objects.equals(prof.getProperty(prop), prop.defVal));

		Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> curveEntries = VerboseCurveEditor.getEntries(5,
				15, false, UnitDoubleVR.above(0, SIUS.unit(5), true));
		List<MultiValEditor.Entry<OccProfile, ? extends OccProfile>> speedEntries = new ArrayList<>();
		for (MultiValEditor.Entry<ICurve, ? extends ICurve> entry : curveEntries) {
			MultiValEditor.Entry<OccProfile, ? extends OccProfile> newEntry = new MultiValEditor.Entry<>(entry.key,
					entry.tooltip, new ProfileSpeedEditor(entry.editor), prof -> {
						// A curve entry accepts a profile only if it is non-null, has no advanced
						// speed values, and its PROP_MAXVEL curve is of the entry editor's type
						// and passes the entry's own filter.
						if (prof != null && !isAdvanced.test(prof)) {
							ICurve curve = prof.getProperty(OccProfile.PROP_MAXVEL);
							return entry.editor.getType().isInstance(curve) && entry.filter.test(curve);
						} else {
							return false;
						}
					}, entry.init, prof -> {
						// Switching to a curve entry converts only the PROP_MAXVEL curve into a
						// fresh profile, so the converted value carries no other speed property
						// from the old profile.
						OccProfile result = new OccProfile();
						ICurve newCurve = entry.converter.apply(prof.getProperty(OccProfile.PROP_MAXVEL));
						result.setProperty(OccProfile.PROP_MAXVEL, newCurve);
						return result;
					});
			speedEntries.add(newEntry);
		}

		// BUTTON mode popup whose AdvancedSpeedEditor is built by the supplier; its summary text
		// comes from AdvancedSpeedEditor.format.
		PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(PopupValEditor.Mode.BUTTON, OccProfile.class,
				Intl.intl("Advanced Speed Properties"), () -> new AdvancedSpeedEditor(),
				profile -> AdvancedSpeedEditor.format(profile));
		speedEntries.add(new MultiValEditor.Entry<>(Intl.intl("Advanced"),
				"<html>"
						+ Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."),
				advSpeedEditor, o -> o != null, advSpeedEditor::editValue, o -> o));
		return new MultiValEditor<>(OccProfile.class, speedEntries, false);
	}

	/**
	 * The ten speed-related properties that travel between a profile and the speed editor;
	 * isAdvanced and copyAdvancedVals both iterate this list.
	 */
	private static List<IPropertySet.Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(OccProfile.PROP_MAXVEL,
			OccProfile.PROP_FUNDAMENTAL, OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
			OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
			OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN,
			OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);

	/**
	 * Label text is the property description followed by a colon; the long description becomes a
	 * tooltip only when it is not null.
	 */
	private static guiLabel newLabel(Function1dProp prop) {
		guiLabel lbl = new guiLabel(prop.desc + ":");
		if (prop.longDesc != null) {
			lbl.setToolTipText(prop.longDesc);
		}
		return lbl;
	}

	/**
	 * Popup editor for all advanced speed properties, with Level Terrain, Stairs and Ramps tabs.
	 * Each sub-editor is registered so that its edits update this editor's value.
	 */
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile> {
		private static final long serialVersionUID = 1L;

		private final VerboseCurveEditor d_levelSpeed;
		private final IValEditor<IFunction1d> d_levelFundamental;
		private final SlopedSpeedEditor d_stairEditor;
		private final SlopedSpeedEditor d_rampEditor;

		public AdvancedSpeedEditor() {
			super(OccProfile.class);
			d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
			d_levelFundamental = (IValEditor) registerEd(
					Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL.fprop, false, () -> null,
							Function1dEditorFactory.GENERAL_TYPES));

			guiPanel levelPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(newLabel(OccProfile.PROP_FUNDAMENTAL.fprop));
			d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();

			// The stair and ramp editors get a supplier that reads the level fundamental editor's
			// current value each time it is called, not a copy taken at construction.
			d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"),
					() -> d_levelFundamental.getValue(), OccProfile.PROP_STAIR_SPEED_UP,
					OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN,
					OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.SFPE_STAIR_FUNCTION));
			d_rampEditor = registerEd(
					new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(),
							OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
							OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN,
							OccProfile.SFPE_RAMP_FUNCTION));

			guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(d_stairEditor);
			gb.finalizeRows();

			guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(d_rampEditor);
			gb.finalizeRows();

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);

			JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			resetButton.addActionListener(e -> {
				if (!checkReset(this, Intl.intl("Speed"))) {
					return;
				}
				// Reset replaces the whole value with a fresh OccProfile after confirmation.
				setValue(new OccProfile());
			});

			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>"
					+ Intl
							.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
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
		protected void updateValue() {
			super.updateValue();
		}

		@Override
		public void add(GridBagHelper gb) {
			// The whole advanced editor takes one cell with weight 1.0.
			gb.add(this, 1.0);
		}

		@Override
		protected void loadValue(OccProfile value) {
			d_levelSpeed.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
			d_levelFundamental.setValue(value.getProperty(OccProfile.PROP_FUNDAMENTAL));
			d_stairEditor.load(value);
			d_rampEditor.load(value);
		}

		@Override
		protected OccProfile saveValue(Mediator mediator) {
			OccProfile adv = new OccProfile();
			adv.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
			adv.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
			d_stairEditor.save(adv);
			d_rampEditor.save(adv);
			return adv;
		}

		/**
		 * Summary for the popup button: always "Speed=<curve>", then a "; Custom ..." part for
		 * each group with any non-default property. Example: only PROP_STAIR_SPEED_UP changed
		 * gives "Speed=...; Custom stair speed".
		 */
		public static String format(OccProfile adv) {
			StringBuilder str = new StringBuilder();
			str.append(String.format(Intl.intl("Speed=%s"),
					guiCurveUtil.format(adv.getProperty(OccProfile.PROP_MAXVEL))));
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL)) {
				str.append("; ");
				str.append(Intl.intl("Custom speed-density profile"));
			}
			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_SPEED_UP)) {
				str.append("; ");
				str.append(Intl.intl("Custom stair speed"));
			}
			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_SPEED_UP)) {
				str.append("; ");
				str.append(Intl.intl("Custom ramp speed"));
			}
			return str.toString();
		}

		/**
		 * True as soon as one listed property differs from its defVal under Objects.equals; with
		 * no properties given it returns false.
		 */
		private static boolean isCustom(OccProfile profile, IPropertySet.Prop<?>... props) {
			for (IPropertySet.Prop<?> prop : props) {
				if (!Objects.equals(profile.getProperty(prop), prop.defVal)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Edits up and down speed and up and down fundamental for one sloped terrain. The four
	 * properties are passed in, so the same class serves both stairs and ramps.
	 */
	private static class SlopedSpeedEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final ProfileProps.ProfileFunction1dProp d_upSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_upFundProp;
		private final ProfileProps.ProfileFunction1dProp d_downSpeedProp;
		private final ProfileProps.ProfileFunctionProp d_downFundProp;
		private final IValEditor<IFunction1d> d_upEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
		private final IValEditor<IFunction1d> d_downEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;

		public SlopedSpeedEditor(String compDesc, Supplier<IFunction1d> levelFund,
				ProfileProps.ProfileFunction1dProp upSpeedProp, ProfileProps.ProfileFunctionProp upFundProp,
				ProfileProps.ProfileFunction1dProp downSpeedProp, ProfileProps.ProfileFunctionProp downFundProp,
				IFunction1d sfpeFunc) {
			d_upSpeedProp = upSpeedProp;
			d_upFundProp = upFundProp;
			d_downSpeedProp = downSpeedProp;
			d_downFundProp = downFundProp;

			d_upEditor = registerEd(Function1dEditorFactory.nonNullable(upSpeedProp.fprop, false, () -> null,
					Function1dEditorFactory.GENERAL_TYPES));
			// The sloped fundamental editors get the level fundamental supplier from
			// AdvancedSpeedEditor.
			d_upFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_upFundProp, levelFund));

			d_downEditor = registerEd(Function1dEditorFactory.nonNullable(downSpeedProp.fprop, false, () -> null,
					Function1dEditorFactory.GENERAL_TYPES));
			d_downFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_downFundProp, levelFund));

			guiLabel fracUp = newLabel(upSpeedProp.fprop);
			guiLabel densUp = newLabel(upFundProp.fprop);
			guiLabel fracDown = newLabel(downSpeedProp.fprop);
			guiLabel densDown = newLabel(downFundProp.fprop);

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp);
			d_upEditor.add(gb);
			gb.nextRow();
			gb.add(densUp);
			d_upFundEditor.add(gb);
			gb.nextRow();
			gb.add(fracDown);
			d_downEditor.add(gb);
			gb.nextRow();
			gb.add(densDown);
			d_downFundEditor.add(gb);
			gb.nextRow();
			gb.finalizeRows();
		}

		// Forwards value changes of the sub-editors as a "value" change of this panel
		private <T extends IValEditor<?>> T registerEd(T editor) {
			editor.addValueListener(e -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
			return editor;
		}

		public void load(OccProfile profile) {
			// Loads the four configured properties into their editors in the same order save
			// writes them.
			d_upEditor.setValue(profile.getProperty(d_upSpeedProp));
			d_upFundEditor.setValue(profile.getProperty(d_upFundProp));
			d_downEditor.setValue(profile.getProperty(d_downSpeedProp));
			d_downFundEditor.setValue(profile.getProperty(d_downFundProp));
		}

		public void save(OccProfile profile) {
			profile.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
			profile.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
			profile.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
			profile.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
		}
	}

	/**
	 * Restrictions tab; it delegates to CompRestrictionsPanel, whose supplier returns the profile
	 * most recently passed to init.
	 */
	public static class RestrictionsPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		public static final String TITLE = Intl.intl("Restrictions");

		private final JButton d_resetBtn;

		private OccProfile d_dataObj;

		private final CompRestrictionsPanel d_restrictionsPnl;

		public RestrictionsPanel(MerlinData md) {
			d_restrictionsPnl = new CompRestrictionsPanel(md, () -> d_dataObj);

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			// The restrictions panel lays out its own rows, then the reset button starts a new row
			// that pushes and spans the full width.
			setLayout(new MigLayout("insets 0, gap 6"));
			d_restrictionsPnl.addToLayout(this);
			add(d_resetBtn, "newline push, span");
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Short-circuit: the restrictions panel is validated only after the base validation
			// passes.
			return super.validateData(showWarn, allowModify) && d_restrictionsPnl.validateData(this, showWarn, allowModify);
		}

		public void init(OccProfile dataObj) {
			d_dataObj = dataObj;

			d_restrictionsPnl.init(dataObj);

			repaint();
		}

		public void commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;

			// The restrictions panel's commit result is written into PROP_RESTRICTED_COMPONENTS.
			dataObj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_restrictionsPnl.commit());

			if (commitToDataModel) {
				setModified(false);
			}
		}
	}

	/**
	 * Movement tab: assistance flags, one-way door handling, escalator preference, initial
	 * orientation and attractor settings; most flags are stored as urns and shown by their
	 * dominant value.
	 */
	private static class MovementPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Movement");

		private final JButton d_resetBtn;

		/**
		 * ScenarioComp wraps a widget with scenario labelling; the actual checkbox is reached
		 * through comp.
		 */
		private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_assisted;
		private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_requiresAssistance;
		private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_ignoreOnewayDoors;
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;
		private final IValEditor<ICurve> d_orient;
		private final IValEditor<ICurve> d_attractorSuscSeek, d_attractorSuscWait;
		private final AttractorsFilterEditorComponents d_attrRestrictions;

		private OccProfile d_dataObj;

		private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
			return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
		}

		/**
		 * Overload with an explicit label text and description, used to label the attractor
		 * trigger rows.
		 */
		private guiUtil.ScenarioComp<guiLabel> lbl(Object prop, String label, String desc) {
			return guiUtil.newScenarioLbl(() -> d_dataObj, prop, label, desc);
		}

		private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> prop) {
			return guiUtil.newScenarioCB(() -> d_dataObj, prop);
		}

		public MovementPanel(MerlinData md) {
			guiUtil.ScenarioComp<guiLabel> orientLbl = lbl(OccProfile.PROP_INIT_ORIENT);
			d_orient = OccProfile.PROP_INIT_ORIENT.newValueEditor(md, false).get();

			d_assisted = newCheckBox(OccProfile.PROP_ASSIST);
			d_requiresAssistance = newCheckBox(OccProfile.PROP_REQUIRES_ASSISTANCE);
			d_ignoreOnewayDoors = newCheckBox(OccProfile.PROP_OBEY_ONEWAY_DOORS);

			guiUtil.ScenarioComp<guiLabel> escalatorPrefLabel = lbl(OccProfile.PROP_ESCALATOR_PREF);
			// Each escalator preference is shown by its name field, with no second value in the
			// Pair.
			d_escalatorPreference = guiUtil.newCombo(val -> new Pair<>(val.name, null), EscalatorPreference.values());
			escalatorPrefLabel.setToolTipText(OccProfile.PROP_ESCALATOR_PREF.getDisplayDesc());

			d_attractorSuscSeek = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.newValueEditor(md, false).get();
			d_attractorSuscWait = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.newValueEditor(md, false).get();
			// The label factory ties every trigger row label to PROP_ATTRACTOR_RESTRICTIONS with
			// an empty description.
			d_attrRestrictions = new AttractorsFilterEditorComponents(md, Intl.intl("Triggers"),
					labelStr -> lbl(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, labelStr, ""));

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			GridBagHelper gb = new GridBagHelper(this);
			// The assisted checkbox is laid out only when isFP() is true, but init and commit
			// always read and write it, so its value carries through even when hidden.
			if (MerlinApp.isFP()) {
				gb.addRow(d_assisted, 1.0, 0);
			}
			gb.addRow(orientLbl, d_orient, 1.0, 0);
			gb.addRow(d_requiresAssistance, 0);
			gb.addRow(d_ignoreOnewayDoors, 0);
			gb.addRow(escalatorPrefLabel, d_escalatorPreference, 0);
			gb.addRow(lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK), d_attractorSuscSeek, 0);
			gb.addRow(lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE), d_attractorSuscWait, 0);
			d_attrRestrictions.addToLayout(gb);

			gb.addRow(Box.createGlue(), new double[] {0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			if (!d_attrRestrictions.validateData(this, showWarn, allowModify)) {
				return false;
			}
			return true;
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;

			d_orient.setValue(dataObj.getProperty(OccProfile.PROP_INIT_ORIENT));
			d_assisted.comp
					.setSelected(UrnUtil.<Boolean>getDominant(dataObj.getProperty(OccProfile.PROP_ASSIST)));
			d_requiresAssistance.comp.setSelected(UrnUtil.<Boolean>getDominant(dataObj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			// the checkbox shows the inverse of the "obey one-way doors" property
			d_ignoreOnewayDoors.comp.setSelected(!UrnUtil.<Boolean>getDominant(dataObj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
			// The combo selects the dominant escalator preference of the stored urn.
			d_escalatorPreference.setSelectedItem(UrnUtil.<EscalatorPreference>getDominant(dataObj.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
			d_attractorSuscSeek.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
			d_attractorSuscWait.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));
			d_attrRestrictions.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
			setModified(false);
			repaint();
		}

		public void commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;

			// Each flag is written back as a single-value urn, so a mixed urn loaded as its
			// dominant value collapses to that value.
			dataObj.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.comp.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.comp.isSelected()));
			// The inversion undoes the one in init: a checked "ignore" box stores obey = false.
			dataObj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.comp.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, toUrn(d_escalatorPreference.getSelectedItem()));
			dataObj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, d_attractorSuscSeek.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, d_attractorSuscWait.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, d_attrRestrictions.getValue());

			if (commitToDataModel) {
				setModified(false);
			}
		}
	}

	/**
	 * Wraps one value in an Urn; MovementPanel and OutputPanel use this version.
	 */
	private static <T> IUrn<T> toUrn(T value) {
		return new Urn(value);
	}

	/**
	 * Output tab with a single option, extra per-occupant output.
	 */
	private static class OutputPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Output");

		private final guiUtil.ScenarioComp<guiMultiStateCheckBox> d_extraOutput;

		private OccProfile d_dataObj;

		public OutputPanel(MerlinData md) {
			d_extraOutput = newCheckBox(OccProfile.PROP_PRINT_EXTRA_OUTPUT);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_extraOutput, 0);
			gb.finalizeRows();
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;
			d_extraOutput.comp
					.setSelected(UrnUtil.<Boolean>getDominant(dataObj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.comp.isSelected()));
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			// The warning appears only when the checkbox changed since load, is now checked, and
			// showWarn is set. OK_OPTION equals YES_OPTION, so Yes passes, while No or closing the
			// dialog fails validation.
			if (d_extraOutput.isModified() && d_extraOutput.comp.isSelected() && showWarn) {
				String msg = Intl
						.intl("WARNING: Enabling detailed output for many occupants may use significant computing\nresources and/or disk space during simulation. Are you sure you want to enable\nthis feature?");
				int opt = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg,
						Intl.intl("Detailed Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.OK_OPTION) {
					return false;
				}
			}
			return true;
		}

		private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> prop) {
			return guiUtil.newScenarioCB(() -> d_dataObj, prop);
		}
	}

	/**
	 * Door Choice tab: four cost factor curves and two advanced preference curves, each loaded and
	 * committed one to one.
	 */
	private static class DoorChoicePanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Door Choice");

		private final IValEditor<ICurve> d_localTime;
		private final IValEditor<ICurve> d_queueTime;
		private final IValEditor<ICurve> d_tailTime;
		private final IValEditor<ICurve> d_elevatorWaitTime;
		private final IValEditor<ICurve> d_currDoorPref;
		private final IValEditor<ICurve> d_currRoomDistPenalty;
		private final JButton d_resetBtn;

		private OccProfile d_dataObj;

		public DoorChoicePanel(MerlinData md) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			guiUtil.ScenarioComp<guiLabel> localTimeLbl = lbl(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR);
			d_localTime = OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> queueLbl = lbl(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR);
			d_queueTime = OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> tailLbl = lbl(OccProfile.PROP_TAIL_TIME_FACTOR);
			d_tailTime = OccProfile.PROP_TAIL_TIME_FACTOR.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> elevatorWaitTimeLbl = lbl(OccProfile.PROP_ELEVATOR_WAIT_TIME);
			d_elevatorWaitTime = OccProfile.PROP_ELEVATOR_WAIT_TIME.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> currDoorPrefLbl = lbl(OccProfile.PROP_CURR_DOOR_PREF);
			d_currDoorPref = OccProfile.PROP_CURR_DOOR_PREF.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> currRoomDistPenaltyLbl = lbl(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY);
			d_currRoomDistPenalty = OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.newValueEditor(md, false).get();

			// Two titled sections, each with indented rows; the glue row inside the second section
			// comes before the reset button.
			GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			gb.indent();
			gb.addRow(localTimeLbl, d_localTime, 1.0, 0);
			gb.addRow(queueLbl, d_queueTime, 1.0, 0);
			gb.addRow(tailLbl, d_tailTime, 1.0, 0);
			gb.addRow(elevatorWaitTimeLbl, d_elevatorWaitTime, 1.0, 0);
			gb.unindent();
			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(currDoorPrefLbl, d_currDoorPref, 1.0, 0);
			gb.addRow(currRoomDistPenaltyLbl, d_currRoomDistPenalty, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[] {0, 1.0});
			gb.unindent();
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;
			d_localTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			d_queueTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			d_tailTime.setValue(dataObj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
			d_elevatorWaitTime.setValue(dataObj.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
			d_currDoorPref.setValue(dataObj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
			d_currRoomDistPenalty.setValue(dataObj.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_currRoomDistPenalty.getValue());
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}

		private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
			return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
		}
	}

	/**
	 * Animation tab built from addProp, so init and commit loop over the EditorInfo list in the
	 * order the properties were added.
	 */
	private static class AnimationPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Animation");

		private final List<EditorInfo<?>> d_editors = new ArrayList<>();
		private final JButton d_resetBtn;

		private OccProfile d_dataObj;

		public AnimationPanel(MerlinData md) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			GridBagHelper gb = new GridBagHelper(this);
			// d_editors::add collects each EditorInfo, and the supplier lets the label follow
			// whatever profile is currently loaded.
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_IDLE, () -> d_dataObj);
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_MOVING, () -> d_dataObj);
			GridBagUtil.addHorizontalGlue(this);
			gb.addRow(Box.createGlue(), new double[] {0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;
			d_editors.forEach(ei -> ei.init(dataObj));
			setModified(false);
			repaint();
		}

		public OccProfile commit(OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;
			d_editors.forEach(ed -> ed.commit(dataObj));
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}
	}

	/**
	 * Pairs one profile property with its editor so a panel can load and store properties
	 * generically through prop.asProp().
	 */
	private static class EditorInfo<T> {
		public final IProfileProp<?, T> prop;
		public final IValEditor<T> editor;

		public EditorInfo(IProfileProp<?, T> prop, IValEditor<T> editor) {
			this.prop = prop;
			this.editor = editor;
		}

		public void init(OccProfile dataObj) {
			editor.setValue(dataObj.getProperty(prop.asProp()));
		}

		public void commit(OccProfile dataObj) {
			dataObj.setIfNotDefault(prop.asProp(), editor.getValue());
		}
	}

	/**
	 * Creates a label bound to occSrc and an editor from the property, makes any value change mark
	 * panel modified, and adds both as one row. The new EditorInfo is passed to editors and also
	 * returned.
	 */
	private static <T> EditorInfo<T> addProp(MerlinData md, guiPanel panel, GridBagHelper gb,
			Consumer<? super EditorInfo<T>> editors, IProfileProp<?, T> prop,
			Supplier<? extends ICompElement> occSrc) {
		guiUtil.ScenarioComp<guiLabel> lbl = guiUtil.newScenarioLbl(occSrc, prop);
		IValEditor<T> editor = prop.newValueEditor(md, false).get();
		editor.addValueListener(e -> panel.setModified(true));
		gb.addRow(lbl, editor.getComponent(), 1.0);
		EditorInfo<T> edInfo = new EditorInfo<>(prop, editor);
		editors.accept(edInfo);
		return edInfo;
	}

	/**
	 * Two corridor kinds, each with its localized display text in desc.
	 */
	public static enum CorridorType {
		STAIR(Intl.intl("Stair")), RAMP(Intl.intl("Ramp"));

		public final String desc;

		private CorridorType(String desc) {
			this.desc = desc;
		}
	}

	/**
	 * Advanced tab: acceleration, persistence, collision response, slow factor, boundary layer,
	 * personal spacing, social distance and its tag filter, and speed in smoke.
	 */
	private static class AdvancedPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Advanced");

		private final IValEditor<ICurve> d_persist;
		private final IValEditor<ICurve> d_collResponseTime;
		private final IValEditor<ICurve> d_slowFactor;
		private final IValEditor<ICurve> d_accelTime;
		private final IValEditor<ICurve> d_boundaryLayer;
		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final IValEditor<ObjsFilter<Tag>> d_socialDistFilter;
		private final SpeedInSmokeEditor d_velSmokePnl;
		private final JButton d_resetBtn;

		private OccProfile d_dataObj;

		public AdvancedPanel(MerlinData md) {
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(evt -> {
				if (!checkReset(this, TITLE)) {
					return;
				}
				init(new OccProfile());
				setModified(true);
			});

			guiUtil.ScenarioComp<guiLabel> accelLbl = lbl(OccProfile.PROP_ACCEL_TIME);
			d_accelTime = OccProfile.PROP_ACCEL_TIME.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> persistLbl = lbl(OccProfile.PROP_PERSIST_TIME);
			d_persist = OccProfile.PROP_PERSIST_TIME.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> collResponseTimeLbl = lbl(OccProfile.PROP_COLLISION_RESPONSE_TIME);
			d_collResponseTime = OccProfile.PROP_COLLISION_RESPONSE_TIME.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> slowFactorLbl = lbl(OccProfile.PROP_SLOW_FACTOR);
			d_slowFactor = OccProfile.PROP_SLOW_FACTOR.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> blayerLbl = lbl(OccProfile.PROP_BOUNDARY_LAYER);
			d_boundaryLayer = OccProfile.PROP_BOUNDARY_LAYER.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> spacingLbl = lbl(OccProfile.PROP_SPACING);
			// The personal distance and speed-in-smoke editors are built with this panel's
			// getComm() object instead of a property editor factory.
			d_spacingPnl = new PersonalDistanceEditor(getComm());

			guiUtil.ScenarioComp<guiLabel> socialDistLbl = lbl(OccProfile.PROP_SOCIAL_DIST);
			d_socialDist = OccProfile.PROP_SOCIAL_DIST.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> socialDistFilterLbl = lbl(OccProfile.PROP_SOCIAL_DIST_FILTER);
			d_socialDistFilter = (IValEditor) OccProfile.PROP_SOCIAL_DIST_FILTER.newValueEditor(md, false).get();

			guiUtil.ScenarioComp<guiLabel> speedVisFuncLbl = lbl(OccProfile.PROP_SPEED_IN_SMOKE);
			d_velSmokePnl = new SpeedInSmokeEditor(getComm());

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(accelLbl, d_accelTime, 1.0, 0);
			gb.addRow(persistLbl, d_persist, 1.0, 0);
			gb.addRow(collResponseTimeLbl, d_collResponseTime, 1.0, 0);
			gb.addRow(slowFactorLbl, d_slowFactor, 1.0, 0);
			gb.addRow(blayerLbl, d_boundaryLayer, 1.0, 0);
			gb.addRow(socialDistFilterLbl, d_socialDistFilter, 1.0, 0);
			gb.addRow(socialDistLbl, d_socialDist, 1.0, 0);
			gb.addRow(spacingLbl, d_spacingPnl, 1.0, 0);
			gb.addRow(speedVisFuncLbl, d_velSmokePnl, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[] {0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;
			d_dataObj = dataObj;
			d_accelTime.setValue(dataObj.getProperty(OccProfile.PROP_ACCEL_TIME));
			d_collResponseTime.setValue(dataObj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			d_persist.setValue(dataObj.getProperty(OccProfile.PROP_PERSIST_TIME));
			d_slowFactor.setValue(dataObj.getProperty(OccProfile.PROP_SLOW_FACTOR));
			d_boundaryLayer.setValue(dataObj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
			d_spacingPnl.setValue(dataObj.getProperty(OccProfile.PROP_SPACING));
			d_socialDist.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST));
			d_socialDistFilter.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER));
			d_velSmokePnl.setValue(dataObj.getProperty(OccProfile.PROP_SPEED_IN_SMOKE));
			setModified(false);
			repaint();
		}

		/**
		 * Writes each editor back into dataObj. The social distance filter is written only on a
		 * real commit, through its editor's commit(md). In the getChanges dry run this property
		 * stays as cloned, so filter edits are not part of that comparison.
		 */
		public OccProfile commit(MerlinData md, OccProfile dataObj, boolean commitToDataModel) {
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());
			if (commitToDataModel) {
				dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, d_socialDistFilter.commit(md));
			}
			dataObj.setIfNotDefault(OccProfile.PROP_SPEED_IN_SMOKE, d_velSmokePnl.getValue());
			if (commitToDataModel) {
				setModified(false);
			}
			return dataObj;
		}

		private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
			return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
		}
	}

	/**
	 * Labels the header fields against the outer panel's current d_dataObj.
	 */
	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
		return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
	}
}
