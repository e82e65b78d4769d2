/*
 * Provides a button-style editor for an occupant shape: the button shows the shape's formatted
 * text and, when clicked, opens a modal dialog holding a ShapePnl. Each click loads the current
 * shape into a new panel, and on OK the panel's save result goes to setValue, which refreshes the
 * text, marks the editor modified and fires a "value" property change. ShapePnl uses a shape-type
 * combo box driving a CardLayout to switch between a cylinder card (shoulder width and height
 * curves, squeeze factor, narrow-geometry diameter) and a polygon card (vehicle shape, squeeze
 * factor). Only the selected card's fields go into the saved shape; the rest are left null.
 */
package merlin.gui.agents;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.guiUtil.ScenarioComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * Serves as an IValEditor for OccShape, so its value moves through getValue/setValue and commit
 * rather than through the button's own state.
 */
public class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccShape>, UnitUpdatableComponent {
	private static final long serialVersionUID = 1L;
	/**
	 * The edited shape; null is shown as "<mixed>" by update().
	 */
	private OccShape d_shape;
	/**
	 * Set by setValue when the value really changes and cleared by commit, so it tracks edits
	 * since the last commit.
	 */
	private boolean d_modified = false;
	private ShapePnl d_pnl;

	
	/**
	 * The options value is passed on to ShapePnl as its curve options, and the button text is
	 * rendered once at the end of construction.
	 */
	public ShapeEditor(MerlinData md, int options) {
		super("");
		
		// Only when options is 1 is the button registered with UnitUpdator; update(Unit) then just
		// re-renders the text.
		if( options == 1 ) {
			UnitUpdator.addComp(this);
		}
		
		addActionListener(e->{
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), guiDialog.OK | guiDialog.CANCEL);
			dlg.setResizable(true);
			
			// A new panel is built on every click, and load resets it to defaults before applying
			// the current shape, so nothing from an earlier dialog carries over.
			d_pnl = new ShapePnl(md, options);
			d_pnl.load(d_shape);
			
			dlg.getDialogPane().add(d_pnl);
			dlg.setResizable(false);
			
			// The value is changed only when the dialog returns OK, and only if the edited shape
			// differs.
			if( dlg.doModal() == guiDialog.OK ) {
				// save reads only the card chosen in the dialog, so switching type and pressing OK
				// drops the fields of the other type.
				OccShape newShape = d_pnl.save();
				if( !Objects.equals(newShape, d_shape) )
					setValue(newShape);
			}
		});

		update();
	}
	
	@Override public boolean isLive() {
		return true;
	}
	
	@Override public String formatNonLiveValue() {
		return "";
	}

	/**
	 * Clears the modified flag before handing back the value, so a later isModified reports only
	 * edits made after this commit.
	 */
	@Override public <DomainT extends Mediator> OccShape commit(DomainT domain) {
		setModified(false);
		return getValue();
	}
	
	@Override public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override public JComponent getComponent() {
		return this;
	}

	@Override public Class<OccShape> getType() {
		return OccShape.class;
	}

	@Override public boolean isModified() {
		return d_modified;
	}

	@Override public void setModified(boolean b) {
		d_modified = b;
	}

	/**
	 * Equal values, including null to null, return early, so no event fires and the modified flag
	 * stays as it was. Otherwise the text is refreshed and the flag set before listeners get the
	 * old and new shapes.
	 */
	@Override public void setValue(OccShape shape) {
		if( Objects.equals(shape, d_shape) )
			return;
		
		OccShape prevShape = d_shape;
		d_shape = shape;
		update();
		setModified(true);
		firePropertyChange("value", prevShape, d_shape);
	}

	@Override public OccShape getValue() {
		return d_shape;
	}
	
	/**
	 * Shows the shape's own format() text, or the localized "<mixed>" marker when no single shape
	 * is held.
	 */
	public void update() {
		setText(d_shape != null ? d_shape.format() : Intl.intl("&lt;mixed&gt;"));
	}
	
	/**
	 * The display unit is fixed at centimeters, so a unit change needs no conversion here, only a
	 * repaint of the text.
	 */
	@Override public void update(Unit<?> newUnit) {
		update();
	}
	
	@Override public Unit<?> getDisplayUnit() {
		return SI.CENTI(SI.METER);
	}

	
	/**
	 * Lists the choices in the shape-type combo box; each constant's localized name is also the
	 * key of its card in the card panel.
	 */
	private enum ShapeTypeEnum {
		CYLINDER(Intl.intl("Cylinder"),
				Intl.intl("A shape of a regular occupant.")),
		POLYGON(Intl.intl("Polygon"),
				Intl.intl("A shape of a vehicle occupant.")
		);

		/**
		 * Used as the combo's rendered text and as the CardLayout card name, so both uses must
		 * keep the same string.
		 */
		public final String name;
		public final String tt;

		private ShapeTypeEnum(String name, String tt) {
			this.name = name;
			this.tt = tt;
		}

	}

	/**
	 * Holds the shape-type combo and the two cards; load fills the widgets from a shape, save
	 * builds a new shape from them, and validateData adds a diameter check on top of the base
	 * validation.
	 */
	public static class ShapePnl extends guiPanel {
		private static final long serialVersionUID = 1L;

		private MerlinComboBox<VehicleShape> d_cbVehicleShape;
		private VerboseCurveEditor d_shoulderWidth;
		private VerboseCurveEditor d_height;
		
		private final guiPanel d_cardPanel;
		private final guiComboBox<ShapeTypeEnum> d_cbShapeType;
		
		/**
		 * The squeeze-factor checkbox and field exist twice, once per card, because a Swing
		 * component can sit in only one parent; load writes both copies and save reads the one on
		 * the selected card.
		 */
		private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamOccsCyl;
		private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamOccsPol;
		private final ScenarioComp<guiMultiStateCheckBox> d_reduceDiamGeom;
		
		private final guiDoubleField d_redFactorOccsCyl;
		private final guiDoubleField d_redFactorOccsPol;
		private final MerlinUDF d_minDiamGeom;
		
		/**
		 * Parent for the validation error dialog; set in add.
		 */
		private Component d_parent;
		/**
		 * Read lazily by the label and checkbox suppliers, so setReferenceObject after
		 * construction still changes what they see.
		 */
		private OccProfile d_dataObj;

		public ShapePnl(MerlinData md, int curveOpts) {
			final ScenarioComp<guiLabel> shoulderWidthLbl = lbl(OccProfile.PROP_DIAMETER);
			d_shoulderWidth = new VerboseCurveEditor(6, false, curveOpts);
			final ScenarioComp<guiLabel> heightLbl = lbl(OccProfile.PROP_HEIGHT);
			d_height = new VerboseCurveEditor(0, false, curveOpts);
			
			// With curve options equal to 1, the combo boxes of both curve editors are disabled.
			if( curveOpts == 1 ) {
				d_shoulderWidth.getComboBox().setEnabled(false);
				d_height.getComboBox().setEnabled(false);
			}

			final ScenarioComp<guiLabel> vehicleShapeLbl = lbl(OccProfile.PROP_VEHICLE_SHAPE);
			d_cbVehicleShape = new MerlinComboBox<VehicleShape>(MerlinApp.getApp().getData(), VehicleShape.class);
			d_cbVehicleShape.setPreferredSize(new Dimension(150, d_cbVehicleShape.getPreferredSize().height));

			final String reduceDiamOccs = Intl.intl("Reduce diameter to resolve congestion");
			final String reduceDiamOccsTooltip = Intl.intl("Reduced diameter applies only to steering-mode simulations and is not used by SFPE-mode simulations.");
			d_reduceDiamOccsCyl = newCheckBox(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, reduceDiamOccs, reduceDiamOccsTooltip);
			d_reduceDiamOccsPol = newCheckBox(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, reduceDiamOccs, reduceDiamOccsTooltip);

			final ScenarioComp<guiLabel> squeezeLblCyl = lbl(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST);
			final ScenarioComp<guiLabel> squeezeLblPol = lbl(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST);
			final ScenarioComp<guiLabel> minDiamLbl = lbl(OccProfile.PROP_GEOM_DIAMETER);
			
			d_reduceDiamGeom = newCheckBox(OccProfile.PROP_GEOM_DIAMETER, Intl.intl("Reduce diameter to move through narrow geometry"), reduceDiamOccsTooltip);

			d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));

			int prefWidth = 90;
			d_redFactorOccsCyl.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsCyl.getPreferredSize().height));
			d_redFactorOccsPol.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsPol.getPreferredSize().height));
			d_minDiamGeom.setPreferredSize(new Dimension(prefWidth, d_minDiamGeom.getPreferredSize().height));

			final HTMLBtn editVehicleShape = new HTMLBtn(Intl.intl("Edit..."));

			// Opens vehicle-shape editing through UIHook with the currently selected vehicle shape
			// preselected; Optional.of needs a non-null selection or it throws
			// NullPointerException when the op runs.
			editVehicleShape.addActionListener(e->{
				MerlinOp op = new AMerlinOp() {
					public void run(MerlinApp app, MerlinData md) {
						EditProps.editVehicleShapes(MerlinApp.getApp(), MerlinApp.getApp().getData(), Optional.of(d_cbVehicleShape.getSelectedItem()));
					}
				};

				UIHook.run(this, "Edit Vehicle Shapes", op, 0);
			});
			
			// Ties each value field and its label to its own checkbox, one pair per option on each
			// card.
			LinkStatus.link(d_reduceDiamOccsCyl.comp, d_redFactorOccsCyl, squeezeLblCyl);
			LinkStatus.link(d_reduceDiamOccsPol.comp, d_redFactorOccsPol, squeezeLblPol);
			LinkStatus.link(d_reduceDiamGeom.comp, d_minDiamGeom, minDiamLbl);

			guiPanel cylinderPnl = new guiPanel();
	
			{
				GridBagHelper gb = new GridBagHelper(cylinderPnl);
				gb.add(shoulderWidthLbl);
				d_shoulderWidth.addTwoComps(gb, false);
				gb.add(heightLbl);
				d_height.addTwoComps(gb, false);
				gb.addRow(d_reduceDiamOccsCyl, GridBagHelper.REMAINING);
				gb.addIdentRow(squeezeLblCyl, 2, d_redFactorOccsCyl);
				gb.addRow(d_reduceDiamGeom, GridBagHelper.REMAINING);
				gb.addIdentRow(minDiamLbl, 2, d_minDiamGeom);
				gb.finalizeRows();
			}

			guiPanel polygonPnl = new guiPanel();
			{
				GridBagHelper gb = new GridBagHelper(polygonPnl);
				gb.addRow(vehicleShapeLbl, d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, editVehicleShape);
				gb.addRow(d_reduceDiamOccsPol, GridBagHelper.REMAINING);
				gb.addIdentRow(squeezeLblPol, d_redFactorOccsPol);
				gb.finalizeRows();
			}
			
			d_cbShapeType = new guiComboBox<>(ShapeTypeEnum.values());
			d_cbShapeType.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				// Casts each entry to ShapeTypeEnum and shows its localized name, with the
				// description as the tooltip.
				@Override public Component getListCellRendererComponent(JList<?> list, Object value, 
						int index, boolean isSelected, boolean cellHasFocus) {

					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					ShapeTypeEnum p = (ShapeTypeEnum) value;
					setText(p.name);
					setToolTipText(p.tt);
					return this;
				}
			});
			// The combo tooltip tracks the selection so the description of the chosen type stays
			// visible after the list closes.
			d_cbShapeType.addItemListener(e->{
				// A combo selection change also fires a deselection event for the old item. Only
				// the selection event is handled.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				d_cbShapeType.setToolTipText(d_cbShapeType.getSelectedItem().tt);
			});
			
			// Cards are registered under the enum names, and the listener below shows the card
			// whose name matches the selected item.
			CardLayout cardLayout = new CardLayout(); 
			d_cardPanel = new guiPanel(cardLayout);
			d_cardPanel.add(cylinderPnl, ShapeTypeEnum.CYLINDER.name);
			d_cardPanel.add(polygonPnl, ShapeTypeEnum.POLYGON.name);

			d_cbShapeType.addItemListener(e->{
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				ShapeTypeEnum selItem = d_cbShapeType.getSelectedItem();
				cardLayout.show(d_cardPanel, selItem.name);
			});

			GridBagHelper gb = new GridBagHelper(this);
			add(md, gb, this);
			
			// Puts every widget in a known starting state: cylinder type, first vehicle shape, and
			// property defaults.
			loadDefaults();
		}

		/** Adds components to the panel.  Also sets parent component.
		 * 
		 * @param gb GridBagHelper using the panel
		 * @param parent parent component of this editor (used for error messages)
		 */
		public void add(MerlinData md, GridBagHelper gb, Component parent) {
			// The card panel goes in the row below the type combo, so switching type swaps only
			// that area.
			final ScenarioComp<guiLabel> labShapeType = lbl(OccProfile.PROP_SHAPE);

			gb.addRow(labShapeType, d_cbShapeType, GridBagHelper.Fill.HORIZONTAL);
			gb.addIdentRow(d_cardPanel, 1.0, 5);
			d_parent = parent;
		}
		
		/**
		 * A null shape leaves the panel at defaults; otherwise each non-null field overrides its
		 * default, and null fields keep the default value in their widgets.
		 */
		public void load(OccShape shape) {
			loadDefaults();
			
			if( shape == null )
				return;
			
			if( shape.shoulderWidth != null )
				d_shoulderWidth.setValue(shape.shoulderWidth);
			
			if( shape.geomShoulderWidth != null )
				d_minDiamGeom.setValue(shape.geomShoulderWidth);
			
			if( shape.height != null )
				d_height.setValue(shape.height);
			
			if( shape.minSqueezeFactor != null ) {
				d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
				d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
			}
	
			// Checkbox states follow which optional values are present, for example a cylinder
			// with minSqueezeFactor null leaves its squeeze checkbox unchecked. For a polygon, the
			// geometry checkbox stays at its default state.
			switch( shape.type ) {
				case CYLINDER:
					d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
					d_reduceDiamGeom.comp.setSelected(shape.geomShoulderWidth != null);
					d_reduceDiamOccsCyl.comp.setSelected(shape.minSqueezeFactor != null);
					break;
				case POLYGON:
					d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON);
					d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
					d_reduceDiamOccsPol.comp.setSelected(shape.minSqueezeFactor != null);
					break;
			}
		}
		
		private void loadDefaults() {
			d_shoulderWidth.setValue(OccProfile.PROP_DIAMETER.defVal);
			d_height.setValue(OccProfile.PROP_HEIGHT.defVal);
			d_redFactorOccsCyl.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			d_redFactorOccsPol.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			// Falls back to 33 cm when the property has no default, so the field always holds a
			// value for when its checkbox is turned on.
			d_minDiamGeom.setValue(OccProfile.PROP_GEOM_DIAMETER.defVal != null ? OccProfile.PROP_GEOM_DIAMETER.defVal : new UnitDouble(33, SI.CENTI(SI.METER)));
			d_reduceDiamOccsCyl.comp.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamOccsPol.comp.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamGeom.comp.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);
			d_cbVehicleShape.setSelectedIndex(0);
			d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
		}
		
		/**
		 * Fields not used by the selected type stay null, for example a polygon shape carries no
		 * shoulder width, height or geometry diameter. An unchecked option likewise saves null
		 * rather than the field's value.
		 */
		public OccShape save() {
			VehicleShape vehicleShape = null;
			ICurve shoulderWidth = null;
			UnitDouble minDiamGeom = null;
			ICurve height = null;
			Double minSqueezeFactor = null;

			ShapeTypeEnum selection = d_cbShapeType.getSelectedItem();
			
			boolean isSelectedCylinder = selection.equals(ShapeTypeEnum.CYLINDER);
			boolean isSelectedPolygon = selection.equals(ShapeTypeEnum.POLYGON);
			
			if( isSelectedCylinder ) {
				shoulderWidth = d_shoulderWidth.getValue();
				minDiamGeom = d_reduceDiamGeom.comp.isSelected() ? d_minDiamGeom.getValue() : null;
				height = d_height.getValue();
				minSqueezeFactor = d_reduceDiamOccsCyl.comp.isSelected() ? d_redFactorOccsCyl.getValue() : null;

			} else if( isSelectedPolygon ) {
				vehicleShape = d_cbVehicleShape.getSelectedItem();
				minSqueezeFactor = d_reduceDiamOccsPol.comp.isSelected() ? d_redFactorOccsPol.getValue() : null;
			}

			return new OccShape(vehicleShape, shoulderWidth, minDiamGeom, height, minSqueezeFactor);
		}
		

		/**
		 * Runs the base validation first. It then builds a shape with save and rejects a cylinder
		 * whose geometry diameter is not below the smallest value of the shoulder-width curve.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) )
				return false;
			
			OccShape shape = save();
			
			// Both sides are read in meters, so a geometry diameter entered in centimeters
			// compares correctly with the curve's minimum.
			if( shape.type == VehicleShape.ShapeType.CYLINDER &&
					shape.geomShoulderWidth != null &&
					theUtil.ge(shape.geomShoulderWidth.get(SI.METER), shape.shoulderWidth.getMin().get(SI.METER), 0.0) ) {
				
				// With showWarn false the shape is still rejected, only without a message.
				if( showWarn ) {
					String msg = Intl.intl("Minimum diameter for movement through narrow geometry must be smaller than the regular diameter.");
					JOptionPane.showMessageDialog(d_parent, msg, Intl.intl("Invalid Minimum Diameter"), JOptionPane.ERROR_MESSAGE);
				}
				
				return false;
			}

			return true;
		}
		
		/**
		 * Sets the object that the lazy suppliers in lbl and newCheckBox return.
		 */
		public void setReferenceObject(OccProfile profile) {
			d_dataObj = profile;
		}
		
		/** Creates a {@link ScenarioComp} label for the given property.
		 */
		private ScenarioComp<guiLabel> lbl(IDisplayProp<?> prop) {
			// The supplier reads d_dataObj each time it is called, not when the label is created.
			return guiUtil.newScenarioLbl(()->d_dataObj, prop);
		}

		/** Creates a {@link ScenarioComp} consisting of a {@link guiMultiStateCheckBox}
		 * for the given property.
		 */
		private ScenarioComp<guiMultiStateCheckBox> newCheckBox(Object prop, String lbl, String desc) {
			return guiUtil.newScenarioCB(()->d_dataObj, prop, lbl, desc);
		}
	}
}
