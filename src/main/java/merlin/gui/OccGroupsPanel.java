/*
 * Provides the Swing editor for a movement group object and, when built with isGroupType set, for
 * a group type that adds member-count and leader-profile settings. init copies the object's
 * properties into the fields. commit writes them back inside an undoable, write-locked AMerlinOp
 * handed to UIHook. In group-type mode, two radio buttons choose how group size is given. One is a
 * single GroupCreationEditor button that opens a GroupCreationPanel dialog. The other is a
 * ProfileConstraintsPanel holding one such button per profile. validateData checks the leader and
 * member minimums before deferring to the superclass.
 */
package merlin.gui;

import static thunderheadeng.gui.GridBagHelper.REMAINING;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.MerlinComboBox.MerlinComboBoxWithEmptyOption;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Anchor;
import thunderheadeng.gui.GridBagHelper.Fill;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The group-type fields further down are assigned only in the constructor's isGroupType branch, so
 * they stay null otherwise. Every later use of them is guarded by d_isGroupType.
 */
public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupObj>
{
	private static final long	serialVersionUID	= 1L;

	private final guiTextField		d_name;											// Node name
	private final guiTextField		d_desc;											// Node desc
	private final StrTagsField		d_tags;											// Node tags

	private final MerlinData		d_md;

	/**
	 * Local dirty flag. isModified ORs it with the superclass flag, and setModified sets both.
	 */
	private boolean				d_isModified			= false;				// Whether editor is modified
	private ValueField<UnitDouble>	d_maxDistanceFld;
	private guiUnitDoubleField		d_slowdownTimeFld;
	private guiUtil.ScenarioComp<guiMultiStateCheckBox>		d_socialDistInGroup;
	private guiUtil.ScenarioComp<guiMultiStateCheckBox>		d_cbFollowLeader;
	/**
	 * Fixed at construction. It decides whether the group-type controls exist at all, so an
	 * instance cannot switch modes later.
	 */
	private boolean				d_isGroupType;

	private ProfileConstraintsPanel					d_profileConstraintsPanel;
	private guiRadioButton			d_specifyOverallCount;
	private guiRadioButton			d_specifyProfiles;
	private GroupCreationEditor 					d_groupCreationEditor;
	private MerlinComboBoxWithEmptyOption<OccProfile>	d_cbLeaderProfile;
	private guiUtil.ScenarioComp<guiLabel>					d_lLeaderProfile;
	private ColorButton d_colorBtn;

	/**
	 * Last non-null object passed to init. The label and checkbox helpers receive it through the
	 * lambda () -> d_dataObj, so they read the current object each time rather than the null
	 * present during construction.
	 */
	private OccGroupObj		d_dataObj;

	public OccGroupsPanel(JFrame owner, boolean isGroupType)
	{
		d_isGroupType = isGroupType;
		setLayout(new GridBagLayout());

		d_md = MerlinApp.getApp().getData();

		guiUtil.ScenarioComp<guiLabel> nameLbl = lbl(OccGroupObj.PROP_NAME);
		d_name = new guiTextField();
		// The name is display-only. commit never writes PROP_NAME back.
		d_name.setEditable(false);

		guiUtil.ScenarioComp<guiLabel> descLbl = lbl(OccGroupObj.PROP_DESC);
		d_desc = new guiTextField();
		d_desc.setColumns(25);
		d_desc.getDocument().addDocumentListener(d_comm);

		guiUtil.ScenarioComp<guiLabel> tagsLbl = lbl(MerlinData.TAGS);
		d_tags = new StrTagsField();

		// One listener is shared by the follow-leader checkbox and both creation radio buttons,
		// because all three feed the leader-profile enable rule in updateEnabled.
		ActionListener enableLeadersProfileListener = e -> updateEnabled();
		d_cbFollowLeader = newCheckBox(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
		d_cbFollowLeader.comp.addActionListener(enableLeadersProfileListener);
		d_socialDistInGroup = newCheckBox(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);
		d_maxDistanceFld = MerlinValueFields.udFld(0);
		// Slowdown time is restricted to values above 0 seconds.
		d_slowdownTimeFld = new guiUnitDoubleField(SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true));
		guiUtil.ScenarioComp<guiLabel> colorLbl = lbl(OccGroupObj.PROP_COLOR, Intl.intl("Color:"), "");
		d_colorBtn = new ColorButton(1);
		// Pinning the minimum size to the preferred size keeps GridBagLayout from collapsing the
		// button when space is tight.
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());

		// Layout
		GridBagHelper gb = new GridBagHelper(this);


		gb.addRow(nameLbl, d_name, 1.0d, REMAINING);
		gb.addRow(descLbl, d_desc, 1.0d, REMAINING);
		gb.addRow(tagsLbl, d_tags, 1.0d, REMAINING);
		gb.addRow(colorLbl, d_colorBtn);

		gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
		guiUtil.ScenarioComp<guiLabel> lMaxDist = lbl(OccGroupObj.PROP_MAX_DISTANCE);
		gb.addIdentRow(lMaxDist, d_maxDistanceFld, 1.0, REMAINING);
		guiUtil.ScenarioComp<guiLabel> lSlowDown = lbl(OccGroupObj.PROP_SLOWDOWN_TIME);
		gb.addIdentRow(lSlowDown, d_slowdownTimeFld, 1.0, REMAINING);
		gb.addIdentRow(d_cbFollowLeader, 1.0d, REMAINING);
		gb.addIdentRow(d_socialDistInGroup, 1.0d, REMAINING);

		// The whole creation section below is built only for group types.
		if (d_isGroupType)
		{
			d_groupCreationEditor = new GroupCreationEditor(getComm(), false);
			guiUtil.ScenarioComp<guiLabel> creationLbl = lbl(OccGroupTypeObj.PROP_CREATION);

			gb.addFilledRow(new TitleSeparator(creationLbl));
			gb.indent();
			d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
			d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
			String specNumMembersProfLbl = Intl.intl("Specify Number of Members per Profile");
			d_specifyProfiles = new guiRadioButton(specNumMembersProfLbl);
			d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));

			guiUtil.group(d_specifyProfiles, d_specifyOverallCount);
			LinkStatus.link2(d_specifyOverallCount, (Component) d_groupCreationEditor);

			d_specifyOverallCount.addActionListener(enableLeadersProfileListener);
			d_specifyProfiles.addActionListener(enableLeadersProfileListener);

			d_profileConstraintsPanel = new ProfileConstraintsPanel();
			d_cbLeaderProfile = new MerlinComboBoxWithEmptyOption<>(d_md, OccProfile.class, Intl.intl("[Any]"));
			// Starts disabled. init and updateEnabled recompute it from the checkbox and radio
			// state.
			d_cbLeaderProfile.setEnabled(false);
			d_lLeaderProfile = lbl(OccGroupTypeObj.PROP_LEADER_PROFILE);

			LinkStatus.link2(d_specifyProfiles, d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile);
			LinkStatus.link2(d_cbFollowLeader.comp, d_cbLeaderProfile, d_lLeaderProfile);

			gb.addRow(d_specifyOverallCount, REMAINING);
			gb.indent();
			gb.addFilledRow(d_groupCreationEditor);
			gb.unindent();
			gb.addRow(d_specifyProfiles, REMAINING);
			gb.addIdentRow(d_profileConstraintsPanel, new double[] { 1.0, 1.0 }, REMAINING);
			gb.addIdentRow(d_lLeaderProfile, d_cbLeaderProfile, new double[] { 1.0, 0.0 }, REMAINING);
			gb.unindent();
		}

		// Building the fields must not count as an edit, so the panel starts unmodified.
		setModified(false);
	}

	@Override
	public void init(OccGroupObj dataObj)
	{
		// A null argument leaves the fields and d_dataObj untouched but still clears the modified
		// flag below.
		if (dataObj != null)
		{
			d_dataObj = dataObj;

			d_name.setText(dataObj.getProperty(OccGroupObj.PROP_NAME));
			d_desc.setText(dataObj.getProperty(OccGroupObj.PROP_DESC));
			d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(MerlinData.TAGS)));
			d_maxDistanceFld.setValue(dataObj.getProperty(OccGroupObj.PROP_MAX_DISTANCE));
			d_slowdownTimeFld.setValue(dataObj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME));

			d_cbFollowLeader.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
			d_socialDistInGroup.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));
			d_colorBtn.setColor(dataObj.getProperty(OccGroupObj.PROP_COLOR));
			if (d_isGroupType)
			{
				// The cast assumes group-type panels are only given OccGroupTypeObj instances; any
				// other object throws ClassCastException here.
				d_groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj((OccGroupTypeObj) dataObj));
				// Both radios are set from the same flag so that exactly one of them ends up
				// selected.
				d_specifyProfiles.setSelected(dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
				d_specifyOverallCount.setSelected(!dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));

				d_profileConstraintsPanel.init(dataObj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
				d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
				d_cbLeaderProfile.setSelectedItem(dataObj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE));
			}
		}

		// This runs after all the setters, so change notifications they fire while loading do not
		// leave the editor marked modified.
		setModified(false);
	}

	@Override
	public OccGroupObj commit(OccGroupObj dataObj)
	{
		// With a null argument nothing is written, but the flag is still cleared and null is
		// returned.
		if (dataObj != null)
		{
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					try (MerlinData.WriteLock lock = md.lockWrite())
					{
						// The undo begin/end pair brackets every property change made below,
						// grouping the edit under one undo title.
						Undo.begin(Intl.intl("Edit Movement Group Templates"));
						// The restore entry is inserted before any property is changed.
						Undo.insertUndoEntry_restore(md, dataObj);
						dataObj.setProperty(OccGroupObj.PROP_DESC, d_desc.getText());
						Set<String> tagStrings = d_tags.getValue();
						// Tag strings become Tag objects through md while the same write lock is
						// held.
						Set<Tag> tags = TagsUtil.getOrCreateTags(tagStrings, md);
						dataObj.setProperty(MerlinData.TAGS, tags);
						dataObj.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.comp.isSelected());
						dataObj.setProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.comp.isSelected());
						dataObj.setProperty(OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue());
						dataObj.setProperty(OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdownTimeFld.getValue());
						dataObj.setProperty(OccGroupObj.PROP_COLOR, d_colorBtn.getColor());
						if (d_isGroupType)
						{
							// The overall-count editor's values are written even when per-profile
							// mode is selected. PROP_SPECIFY_PROFILES, stored alongside them,
							// records which mode is active.
							GroupCreationDataObj data = d_groupCreationEditor.getValue();
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, data.minNumberOfMembers);
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, data.prefNumberOfMembers);
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, data.allowSmallerGroups);
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected());
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit());
							((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_LEADER_PROFILE, d_cbLeaderProfile.getSelectedItem());
						}
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "OccGroupsPanel.commit", op, 0);
		}

		setModified(false);
		return dataObj;
	}

	/**
	 * The leader-profile combo and its label are enabled only when following a leader and
	 * per-profile counts are both selected. For example, follow-leader checked with Specify Number
	 * of Members selected leaves both disabled.
	 */
	private void updateEnabled()
	{
		if (d_isGroupType)
		{
			d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
			d_lLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
		}
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	@Override
	public boolean isModified()
	{
		return d_isModified || super.isModified();
	}

	@Override
	public void setModified(boolean isModified)
	{
		d_isModified = isModified;
		super.setModified(isModified);
	}

	/**
	 * Disabling first blanks the name. Enabling reapplies updateEnabled afterwards, so the
	 * leader-profile controls follow the current selections rather than just the panel-wide flag.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		if (!enable)
		{
			clear();
		}
		super.setEnabled(enable);
		if (enable)
		{
			updateEnabled();
		}
	}

	/**
	 * Only the name field is reset; the other fields keep their values.
	 */
	public void clear()
	{
		d_name.setText("");
	}
	
	/**
	 * Shared by both the overall-count check and the per-profile total check below.
	 */
	public static final String MIN_WARNING = Intl.intl("Total number of members must be at least 1.");
	
	/**
	 * Each group-type check shows an error dialog and returns false whatever showWarn is. The
	 * superclass validation runs only if all of them pass.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Leader's profile must have min members set to at least 1.
		if (d_isGroupType)
		{
			if (d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected())
			{
				// The [Any] choice yields no profile, and a null selection skips the leader check.
				OccProfile leaderProf = d_cbLeaderProfile.getSelectedItem();

				if (leaderProf != null)
				{
					// This curve is the profile's minimum-members curve if smaller groups are
					// allowed, otherwise its preferred curve. The check fails only when the
					// curve's minimum is exactly 0.
					ICurve minConstraints = d_profileConstraintsPanel.getMinConstraints(leaderProf);
					if (minConstraints.getMin().getValue(Unit.ONE) == 0.0d)
					{
						String msg = Intl.intl("Leader's Profile must have minimum number of members set to at least 1.");
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
			if (d_specifyOverallCount.isSelected())
			{
				// The lower bound of the preferred-count curve must reach 1. A curve whose minimum
				// is 0, for instance, is rejected.
				double minPrefNumberOfMembers = d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
				
				if (minPrefNumberOfMembers < 1.0d)
				{
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			
			// Total number of members must be at least 1. 
			if (d_specifyProfiles.isSelected())
			{
				// Per-profile preferred minimums are summed until they reach 1. Mins of 0, 0 and 2
				// give running totals 0, 0 and 2, stopping at the third. No profiles, or all zero,
				// leave 0 and fail.
				double totalMin = 0.0d;
				for (OccProfile prof : d_profileConstraintsPanel.profMap.keySet())
				{
					totalMin += d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
					
					if (totalMin >= 1.0d) 
					{
						// Check passed
						break;
					}
				}
				
				if (totalMin < 1.0d) 
				{
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		
		// Panel-level validation runs only after the group-specific rules pass.
		return super.validateData(showWarn, allowModify);
	}

	/**
	 * Lists every OccProfile that exists when it is constructed, sorted by name, each paired with
	 * its own GroupCreationEditor inside a scroll pane.
	 */
	private static class ProfileConstraintsPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * A LinkedHashMap keeps the alphabetical insertion order, so commit returns entries in
		 * display order.
		 */
		private Map<OccProfile, GroupCreationEditor> profMap;

		public ProfileConstraintsPanel()
		{
			MerlinData md = MerlinApp.getApp().getData();

			ArrayList<OccProfile> allProfiles = new ArrayList<>(md.profiles.flatten(OccProfile.class));
			// String.compareTo orders by character codes, so uppercase names sort before lowercase
			// ones.
			allProfiles.sort((p1, p2) -> p1.getName().compareTo(p2.getName())); // alphabetize profiles

			final int rowHeight = 30;
			JPanel panel = new JPanel();
			JScrollPane sp = new JScrollPane(panel);
			sp.setBorder(BorderFactory.createEmptyBorder());
			sp.getVerticalScrollBar().setUnitIncrement(6);
			setLayout(new BorderLayout());
			add(sp, BorderLayout.CENTER);

			GridBagHelper gb = new GridBagHelper(panel, false, 12, 3);
			gb.fill = Fill.HORIZONTAL;

			profMap = new LinkedHashMap<>();

			final int maxNameLength = 25;
			for (OccProfile prof : allProfiles)
			{
				GroupCreationEditor groupCreationEditor = new GroupCreationEditor(getComm(), true);
				groupCreationEditor.setWrapEnabled(false);
				// Every profile defaults to preferred 0 and minimum 0. The editors are built with
				// allowZero true, so they accept that 0.
				groupCreationEditor.setValue(new GroupCreationDataObj(new ConstantCurve(new UnitDouble(0d, Unit.ONE)), false, new ConstantCurve(new UnitDouble(0d, Unit.ONE))));
				profMap.put(prof, groupCreationEditor);

				String name = prof.getName();

				// The name needs to be truncated if it's too long
				guiLabel lbl;
				// Names longer than 25 characters are cut. A 30-character name shows its first 25
				// characters plus "..." and gives the full name in the tooltip.
				if (name.length() > maxNameLength)
				{
					name = name.substring(0, maxNameLength);
					name += "...";
					lbl = new guiLabel(name);
					lbl.setToolTipText(prof.getName());
				}
				else
				{
					lbl = new guiLabel(name);
				}

				gb.addRow(lbl, groupCreationEditor, new double[] { 1.0, 0.0 }, REMAINING, Anchor.LEFT);
			}

			gb.finalizeRows();
			// Height is rows × 30 + 10, capped at 100. Two profiles give 70; four would give 130,
			// which is capped to 100.
			sp.setPreferredSize(new Dimension(100, Math.min(allProfiles.size()*rowHeight + 10, 100)));
		}

		/**
		 * Profiles missing from the map get a fresh GroupCreationDataObj built from the profile.
		 * Map entries for profiles not listed in profMap are ignored.
		 */
		public void init(Map<OccProfile, GroupCreationDataObj> map)
		{
			for (OccProfile prof : profMap.keySet())
			{
				profMap.get(prof).setValue(map.getOrDefault(prof, new GroupCreationDataObj(prof)));
			}
		}

		/**
		 * Builds a new map on each call from the editors' current values. It does not clear their
		 * modified flags.
		 */
		public Map<OccProfile, GroupCreationDataObj> commit()
		{
			Map<OccProfile, GroupCreationDataObj> profileConstraints = new LinkedHashMap<>();
			for (OccProfile prof : profMap.keySet())
			{
				GroupCreationEditor editor = profMap.get(prof);
				profileConstraints.put(prof, editor.getValue());
			}

			return profileConstraints;
		}

		/**
		 * Rebuilds the whole map through commit and returns null for a profile the panel does not
		 * list. The minimum curve is chosen when smaller groups are allowed, otherwise the
		 * preferred curve.
		 */
		public ICurve getMinConstraints(OccProfile profile)
		{
			Map<OccProfile, GroupCreationDataObj> map = commit();
			if (!map.containsKey(profile))
			{
				return null;
			}

			GroupCreationDataObj data = map.get(profile);
			return data.allowSmallerGroups ? data.minNumberOfMembers : data.prefNumberOfMembers;
		}
	}

	/**
	 * A button whose text summarises the group creation data. Clicking it edits that data in a
	 * modal OK/Cancel dialog and reports real changes to the shared Comm.
	 */
	public static class GroupCreationEditor extends HTMLBtn implements Modifiable, IValEditor<GroupCreationDataObj>, UnitUpdatableComponent
	{
		private static final long				serialVersionUID	= 1L;

		private final Comm						d_comm;
		private GroupCreationDataObj			d_groupCreationData;
		private boolean							d_modified;

		private GroupCreationPanel				d_pnl;

		/**
		 * allowZero is passed to each dialog panel, where it decides whether 0 is an accepted
		 * member count.
		 */
		public GroupCreationEditor(Comm comm, boolean allowZero)
		{
			super("");
			d_comm = comm;

			d_modified = false;

			addActionListener(e ->
			{
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"), guiDialog.OK | guiDialog.CANCEL);
				// A new panel is built on every click and loaded with the current value, so Cancel
				// leaves nothing stale behind.
				d_pnl = new GroupCreationPanel(allowZero);
				d_pnl.load(d_groupCreationData);
				dlg.getDialogPane().add(d_pnl);

				// Only a dialog result of OK applies the edit.
				if (dlg.doModal() == guiDialog.OK)
				{
					GroupCreationDataObj newData = d_pnl.save();
					// If the result equals the current data, the modified flag and the Comm are
					// left untouched.
					if (!Objects.equals(newData, d_groupCreationData))
					{
						setValue(newData);
						// This must follow setValue, which itself clears the flag.
						setModified(true);
						d_comm.touch(e);
					}
				}
			});

			update();
		}

		@Override
		public boolean isLive()
		{
			return true; // for this editor, null values are changed to "[mixed]" text
		}

		@Override
		public String formatNonLiveValue()
		{
			return "";
		}

		/**
		 * The domain argument is not read. Committing just clears the flag and hands back the held
		 * value.
		 */
		@Override
		public <DomainT extends Mediator> GroupCreationDataObj commit(DomainT domain)
		{
			setModified(false);
			return getValue();
		}

		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1.0d);
		}

		@Override
		public JComponent getComponent()
		{
			return this;
		}

		@Override
		public Class<GroupCreationDataObj> getType()
		{
			return GroupCreationDataObj.class;
		}

		@Override
		public boolean isModified()
		{
			return d_modified;
		}

		@Override
		public void setModified(boolean modified)
		{
			d_modified = modified;
		}

		/**
		 * Storing an equal value, including null over null, does nothing. Otherwise the value is
		 * stored, the button text refreshed and the flag cleared.
		 */
		@Override
		public void setValue(GroupCreationDataObj newType)
		{
			if (Objects.equals(newType, d_groupCreationData))
				return;
			d_groupCreationData = newType;
			update();
			setModified(false); // modified indicates something different then value
		}

		@Override
		public GroupCreationDataObj getValue()
		{
			return d_groupCreationData;
		}

		public void update()
		{
			// A null value shows the mixed-state text, written with HTML entities for the angle
			// brackets.
			setText(d_groupCreationData != null ? format(d_groupCreationData) : Intl.intl("&lt;mixed&gt;"));
		}

		/**
		 * Without smaller groups only the preferred count is shown; with them the minimum follows,
		 * as in "Number of Members: X, Min: Y". Both curves are cast to IDistributedVal for
		 * formatting.
		 */
		public static String format(GroupCreationDataObj groupType)
		{
			if (!groupType.allowSmallerGroups)
			{
				return String.format(Intl.intl("Number of Members: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers));
			}
			else
			{
				return String.format(Intl.intl("Number of Members: %s, Min: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers), 
						guiCurveUtil.format((IDistributedVal) groupType.minNumberOfMembers));
			}
		}

		/**
		 * A unit change only reformats the text, since counts are always shown in Unit.ONE.
		 */
		@Override
		public void update(Unit newUnit)
		{
			update();
		}

		@Override
		public Unit getDisplayUnit()
		{
			return Unit.ONE;
		}
	}

	/**
	 * Edits one GroupCreationDataObj. The allow-smaller checkbox governs the minimum-count editor,
	 * and allowZero sets whether 0 passes both count editors.
	 */
	public static class GroupCreationPanel extends guiPanel
	{
		private static final long	serialVersionUID	= 1L;

		private VerboseCurveEditor	minNumberOfMembers;
		private VerboseCurveEditor	prefNumberOfMembers;
		private guiCheckBox			cbAllowSmaller;
		private guiLabel				lMinNumberOfMembers;

		public GroupCreationPanel(boolean allowZero)
		{
			minNumberOfMembers = new VerboseCurveEditor(11, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
			prefNumberOfMembers = new VerboseCurveEditor(11, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
			cbAllowSmaller = new guiCheckBox(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS.getNameWithColon());
			lMinNumberOfMembers = new guiLabel(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS.getNameWithColon());

			LinkStatus.link2(cbAllowSmaller, minNumberOfMembers, lMinNumberOfMembers);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS.getNameWithColon(), prefNumberOfMembers, 1d, REMAINING);

			gb.addRow(cbAllowSmaller, 1d, REMAINING);
			gb.addIdentRow(lMinNumberOfMembers, minNumberOfMembers, 1d, REMAINING);
		}

		public void load(GroupCreationDataObj groupCreationData)
		{
			boolean allowSmaller = groupCreationData.allowSmallerGroups;
			cbAllowSmaller.setSelected(allowSmaller);

			// A missing minimum is shown as a constant 0 so the editor always has a curve to
			// display.
			ICurve min = (groupCreationData.minNumberOfMembers != null ? groupCreationData.minNumberOfMembers : new ConstantCurve(new UnitDouble(0, Unit.ONE)));
			minNumberOfMembers.setValue(min);

			prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
		}

		public GroupCreationDataObj save()
		{
			// The minimum is kept only while allow-smaller is checked, otherwise it is stored as
			// null. load later turns that null back into a constant 0.
			GroupCreationDataObj data = new GroupCreationDataObj(prefNumberOfMembers.getValue(), cbAllowSmaller.isSelected(), cbAllowSmaller.isSelected() ? minNumberOfMembers.getValue() : null);
			return data;
		}
	}
	
	/**
	 * The label helpers and newCheckBox all pass the same d_dataObj supplier, so the controls they
	 * build follow whichever object init loaded last.
	 */
	private guiUtil.ScenarioComp<guiLabel> lbl(Object prop, String label, String desc)
	{
		return guiUtil.newScenarioLbl(() -> d_dataObj, prop, label, desc);
	}

	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop)
	{
		return guiUtil.newScenarioLbl(() -> d_dataObj, prop);
	}

	private guiUtil.ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> prop)
	{
		return guiUtil.newScenarioCB(() -> d_dataObj, prop);
	}
}
