package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil {
	public static final int ICON_HEIGHT = 16;
	
	public static String getFileNameNoExt(String filename) {
		// Uses the last dot anywhere in the string, so "a.b.txt" gives "a.b". A dot inside a
		// directory name also counts when the file name has none. With no dot, the input is
		// returned unchanged.
		int extix = filename.lastIndexOf('.');
		if (extix < 0) { 
			return filename;
		}
		return filename.substring(0, extix);
	}

	public static ImageIcon loadMerlinIcon(String name) {
		return loadMerlinIcon(name, -1);
	}
	public static ImageIcon loadMerlinIcon(String name, int maxDimension) {
		return loadIcon("merlin/icons/" + name, maxDimension);
	}
	public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty) {
		return createCursor(key, "merlin/icons/" + filename, hotspotx, hotspoty);
	}

	public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.addItemListener(action);
		menu.add(item);
	}
	public static JToggleButton createToolbarToggleButton(SelectableAction action) {
		JToggleButton button = new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		return button;
	}
	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarBtn(action, btn);
		return btn;
	}
	
	/**
	 * Only icon buttons are changed. Their text is hidden, and the action name becomes the tooltip
	 * when there is no non-blank short description, so the button can still be identified.
	 */
	private static void initToolbarBtn(Action action, AbstractButton btn) {
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		if (icon != null) {
			btn.setText("");
			String tooltip = (String)action.getValue(Action.SHORT_DESCRIPTION);
			if (tooltip == null || tooltip.trim().equals("")) {
				btn.setToolTipText((String)action.getValue(Action.NAME));
			}
		}
	}
	/**
	 * The shared ButtonGroup keeps at most one item selected. Each item listener passes selection
	 * changes back to its action.
	 */
	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int m = 0; m < actions.length; m++) {
			SelectableAction action = actions[m];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}
	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {
		ButtonGroup group = new ButtonGroup();
		for (int m = 0; m < actions.length; m++) {
			JToggleButton item = createToolbarToggleButton(actions[m]);
			tb.add(item);
			group.add(item);
		}
	}
	
	
	public static Icon createDisabledIcon(Icon i, Component c) {
		if (i == null) {
			return null;
		} else if (i instanceof ImageIcon) {
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)i).getImage()));
		} else {
			// The icon is painted into an ARGB image of its own size so that non-image icons can
			// be greyed too. BufferedImage rejects a zero width or height.
			BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			i.paintIcon(c, g, 0, 0);
			g.dispose();
			return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
	}
	/**
	 * Loaded once when the class initialises. The 16px icon stands alone, and the 8px one overlays
	 * another icon.
	 */
	private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif"); 
	private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif"); 
	private static class ErrorIconSet {
		public final Icon icon;
		public final Icon decorator;
		public ErrorIconSet(String iconName16, String iconName8) {
			icon = guiUtil.loadMerlinIcon(iconName16);
			decorator = guiUtil.loadMerlinIcon(iconName8);
		}
	}
	/**
	 * Returns the entry point's icons unchanged when there are no errors. Otherwise index 0
	 * (enabled) and 1 (disabled) each get the small 8px marker overlaid. A null base icon is
	 * replaced by the plain 16px warning or error icon. The entry point must return at least two
	 * icons.
	 */
	public static Icon[] decorateIcons(MerlinData md, TVEntryPoint<Object> tvep, Runnable redecorate, Component comp, IMerlinObj obj, Collection<? extends SimError> errors) {
		Icon[] baseIcons = tvep.getIcons(md, comp, obj, redecorate);
		if (errors.isEmpty()) {
			return baseIcons;
		}
		ErrorIconSet icons = chooseErrorIcons(errors);
		return new Icon[] {
				(baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, 3) : icons.icon),
				(baseIcons[1] != null ? new DecoratedIcon(baseIcons[1], icons.decorator, 3) : icons.icon)
		};
	}
	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
		// Starting at MODERATE means only a level whose severity is strictly higher switches to
		// the error icons. A collection holding only moderate or milder levels gets the warning
		// icons.
		SimError.Level maxLevel = SimError.Level.MODERATE; // Start moderate so warn icon is used
		for (SimError se : errors) {
			if (se.level.severity > maxLevel.severity) {
				maxLevel = se.level;
			}
		}
		return maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
	}
	
	/**
	 * Formats a cell renderer for a combo. It is assumed that the renderer will be interested in repainting
	 * the combo and list upon image load.
	 * @see decorateCellRenderer
	 */
	public static boolean decorateComboRenderer(MerlinData data, JComboBox<?> cb, JList<?> list, Object value, JLabel c, boolean isSelected, boolean cellHasFocus, boolean includeIcon) {
		// Repaints both the closed combo and the popup list when an icon finishes loading later.
		Runnable redecorate = () -> { cb.repaint(); list.repaint(); };
		return decorateCellRenderer(data, redecorate, value, c, isSelected, cellHasFocus, includeIcon, true);
	}
	/**
	 * Formats a cell renderer with entry point parameters for displaying the given value.
	 * @param data - The Merlin data to pass to the entry point.
	 * @param redecorate - The code to run when an image is loaded asynchronously.
	 * @param value - The value being displayed. If this is not an IMerlinObj, it is reported as "not handled".
	 * @param c - The cell renderer.
	 * @param isSelected - Whether selected. The entry point may change the fonts, etc. based on this.
	 * @param cellHasFocus - Whether the cell has focus. The entry point may change the fonts, etc. based on this.
	 * @param includeIcon - Whether the cell renderer is going to use icons
	 * @param decreaseMargin - Whether to reduce the vertical margin of the cell renderer.
	 * @return True if handled, false if not. If not handled, the cell renderer must set everything itself.
	 */
	@SuppressWarnings("unchecked")
	public static boolean decorateCellRenderer(MerlinData data, Runnable redecorate, Object value, JLabel c, boolean isSelected, boolean cellHasFocus, boolean includeIcon, boolean decreaseMargin) {
		// The read lock is held for the whole formatting and released by try-with-resources even
		// if an entry point throws. A value that is not an IMerlinObj returns false before any
		// property of the label is touched.
		try (MerlinData.ReadLock lock = data.lockRead()) {
			if (value instanceof IMerlinObj) {
				TVEntryPoint<Object> ep = Util.getEP(value);
				IMerlinObj obj = (IMerlinObj)value;
				c.setText(ep.getName(data, obj));
				c.setFont(ep.getFont(data, obj));
				c.setEnabled(ep.isVisible(data, obj));
				// Falls back to an empty list when no global analysis is present, so the label
				// then shows no error decoration.
				Collection<? extends SimError> errors = MerlinApp.getGlobalErrors().map(analysis -> analysis.getCollapsedErrors(obj)).orElse(List.of());
				if (includeIcon) {
					Icon[] decorators = decorateIcons(data, ep, redecorate, c, obj, errors);
					c.setIcon(decorators[0]);
					c.setDisabledIcon(decorators[1]);
				}
				// This is set even when there are no errors, so a null here clears a tooltip left
				// by a previous value on the reused renderer.
				c.setToolTipText(formatErrors(errors));
				if (decreaseMargin) {
					c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0)); // Decrease vertical margin
				}
				return true;
			}
			return false;
		}
	}
	/**
	 * Errors with an empty cause are skipped, and null is returned when none remain. Critical
	 * errors are bolded and entries are joined with line breaks. For example, a critical error A
	 * followed by an ordinary B gives "<html><b>A</b><br>B</html>".
	 */
	private static String formatErrors(Collection<? extends SimError> errors) {
		if (errors.isEmpty()) {
			return null;
		}
		String msg = "";
		for (SimError error : errors) {
			if (error.cause.isEmpty()) {
				continue;
			}
			if (!msg.isEmpty()) {
				msg += "<br>";
			}
			if (error.level == SimError.Level.CRITICAL) {
				msg += String.format("<b>%s</b>", error.format());
			} else {
				msg += error.format();
			}
		}
		if (msg.isEmpty()) {
			return null;
		}
		return "<html>" + msg + "</html>";
	}

	public static String format(UnitDouble ud) {
		int type = UnitSystem.getType(ud.getUnit());
		return format(ud, type);
	}
	public static String format(UnitDouble ud, int unitType) {
		// -1 means the unit type is not known, so it is looked up from the value's own unit. If it
		// is still -1, the value is formatted in its own unit without conversion.
		if (unitType == -1) {
			unitType = UnitSystem.getType(ud.getUnit());
		}
		if (unitType == -1) {
			return Global.format(ud);
		}
		// A known unit type is converted to the unit the application's current unit system uses
		// for that type.
		UnitSystem us = MerlinApp.getApp().getUnitSystem();
		Unit unit = us.getUnit(unitType);
		return Global.format(ud.convert(unit));
	}
	
	public static String format(UnitDouble ud, UnaryOperator<Unit> getDisplayUnit) {
		  Unit unit = getDisplayUnit.apply(ud.getUnit());
		  return Global.format(ud.convert(unit));
	}
	
	/* Utility for setting a long, multi-line tooltip */
	public static void setLongTooltip(JComponent component, String text) {
		text = text.replace("\n", "<br>");
		text = "<html>" + text + "</html>";
		component.setToolTipText(text);
	}
	
	/**
	 * Each child of the root's first view is a paragraph, and each child of a paragraph is one
	 * wrapped row. For example, two paragraphs wrapping into 3 and 1 rows give 4. This counts the
	 * laid-out view, so it depends on the component's current width.
	 */
	public static int getWrappedLines(JTextComponent component) {
		int lines = 0;
		View view = component.getUI().getRootView(component).getView(0);
		int paragraphs = view.getViewCount();
		for (int i=0; i<paragraphs; i++) {
			View child = view.getView(i);
			lines = lines + child.getViewCount();
		}
		return lines;
	}
	
	/**
	* Returns an enum-based combo box whose null entry is labeled as mixed.
	*/
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz) {
		return newEnumCombo(clazz, Intl.intl("<mixed>"));
	}
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz, String nullLabel) {
		return newEnumCombo(clazz, Predicates.alwaysTrue(), nullLabel);
	}
	public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz, Predicate<? super T> filter, String nullLabel) {
		@SuppressWarnings("unchecked")
		Function<T, Pair<String, String>> renderer = (v) -> {
			if (v == null) {
				return new Pair<>(nullLabel, null);
			} else if (v instanceof ILabeledEnum) {
				ILabeledEnum le = (ILabeledEnum)v;
				return encodeToHtmlLabel(le.getName(), le.getDescription());
			} else if (v instanceof INamed) {
				return new Pair<>(((INamed)v).getName(), null);
			} else {
				return new Pair<>(v.name(), null);
			}
		};
		// Constants keep their declaration order, with those rejected by filter removed.
		return newCombo(renderer, theUtil.filter(Arrays.asList(clazz.getEnumConstants()), filter));
	}

	public static Pair<String, String> encodeToHtmlLabels(String str1, String str2) {
		return new Pair<>(encodeToHtmlLabel(str1), encodeToHtmlLabel(str2));
	}
	
	public static Window getWindow(Component c) {
		// A Window is returned itself; any other component gets its window ancestor.
		return c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c);
	}
	
	/**
	 * args must alternate item, label, item, label. An odd count fails the assertion when
	 * assertions are on, and otherwise throws when it reads past the end. A repeated item appears
	 * twice in the list, but both entries show the last label given for it.
	 */
	public static <T> guiComboBox<T> newCombo(T item1, String label1, Object... args) {
		assert args.length % 2 == 0;
		List<T> items = new ArrayList<>();
		Map<T, String> labels = new HashMap<>();
		BiConsumer<T, String> add = (item, label) -> {
			items.add(item);
			labels.put(item, label);
		};
		add.accept(item1, label1);
		for (int m = 0; m < args.length; ) {
			@SuppressWarnings("unchecked")
			T item = (T)args[m++];
			add.accept(item, (String)args[m++]);
		}
		
		guiComboBox<T> result = new guiComboBox<>(items);
		result.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// A value with no label in the map gets null text.
				setText(labels.get(value));
				return this;
			}
		});
		return result;
	}
	/**
	 * Creates uniform and random placement buttons.
	 * @return A pair where v1 = uniform, v2 = random
	 */
	public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons() {
		guiRadioButton uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
		uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));
		// Random is the initial selection, and the two buttons are grouped so that only one is
		// selected.
		guiRadioButton randomRB = new guiRadioButton(Intl.intl("Random"), true);
		randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));
		group(uniformRB, randomRB);
		return new Pair<>(uniformRB, randomRB);
	}
	
	/**
	 * A label that can inform the user as to whether the component is currently using a scenario-defined parameter value, and should be styled in a consistent way.
	 */
	public static <T, PropT extends IDisplayProp<T>> ScenarioComp<guiLabel> lbl(PropT prop, Function<? super PropT, Boolean> testOverride) {
		return lbl(prop, String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc(), testOverride);
	}
	/**
	 * As {@link #lbl(IDisplayProp, Function)}, except that the custom text and tooltip descriptions can also be given.
	 */
	public static <PropT> ScenarioComp<guiLabel> lbl(PropT prop, String label, String tooltip, Function<? super PropT, Boolean> testOverride) {
		guiLabel lbl = new guiLabel(label);
		lbl.setToolTipText(encodeToHtmlLabel(tooltip));
		return new ScenarioComp<>(lbl, () -> testOverride.apply(prop));
	}
    public static ScenarioComp<guiLabel> lbl(String text, String tooltip, Supplier<Boolean> testOverride) {
        guiLabel lbl = new guiLabel(text);
        // tooltip must be non-null; an empty string means no tooltip is set.
        if (!tooltip.isEmpty()) {
            lbl.setToolTipText(encodeToHtmlLabel(tooltip));
        }
        return new ScenarioComp<>(lbl, testOverride);
    }

    /**
	 * A checkbox that can inform the user as to whether the component is currently using a scenario-defined value, and should be styled in a consistent way.
	 */
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(IDisplayProp<?> prop, Function<? super IDisplayProp<?>, Boolean> testOverride, boolean asPropLabel) {
		String name = prop.getDisplayName();
		if (asPropLabel) {
			name = String.format(Intl.intl("%s:"), name);
		}
		return newCheckBox(name, prop.getDisplayDesc(), () -> testOverride.apply(prop));
	}
	/**
	 * See {@link #newCheckBox(IDisplayProp, Function, boolean)}. This is a more general method that doesn't require an IDisplayProp class.
	 */
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(Object prop, String text, String tooltip, Function<Object, Boolean> testOverride) {
		return newCheckBox(text, tooltip, () -> testOverride.apply(prop));
	}
	public static ScenarioComp<guiMultiStateCheckBox> newCheckBox(String text, String tooltip, Supplier<Boolean> testOverride) {
		guiMultiStateCheckBox checkbox = new guiMultiStateCheckBox(text);
		if (!tooltip.isEmpty()) {
			checkbox.setToolTipText(encodeToHtmlLabel(tooltip));
		}
		return new ScenarioComp<>(checkbox, testOverride);
	}

	// On the one hand, this functionality isn't really related to the purpose of this class.
	// On the other hand, this is a central location where all of the components wrapped herein could
	// all make use of this functionality.
	public static class ScenarioComp<T extends Component> extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		/** The underlying component; the component that can be accessed through normal displayed code */
		public final T comp;
		public ScenarioComp(T baseComp, Supplier<Boolean> testOverride) {
			this(baseComp, testOverride, true);
		}
		/**
		 * Wraps the given component in a component that will display a color associated with the current scenario if the
		 * parameter is overridden.
		 * @param baseComp The component itself that will make up the entire core functionality of this component.
		 * @param testOverride A function that tests whether the parameter of the component is overridden.
		 * 			If it supplies null, the scenario color is shown.
		 * @param showTooltip Whether the color strip shows a tooltip naming the active scenario.
		 */
		public ScenarioComp(T baseComp, Supplier<Boolean> testOverride, boolean showTooltip) {
			// The 4px horizontal gap separates the strip from the component. The zero vertical gap
			// keeps the row as tall as its contents.
			super(new FlowLayout(FlowLayout.LEFT, 4, 0));
			comp = baseComp;
			JComponent colorComp = new JComponent() {
				private static final long serialVersionUID = 1L;
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					// A null result is treated the same as an override, so the strip is drawn.
					Boolean override = testOverride.get();
					String tooltip = null;
					// The tooltip is recomputed on every paint, so it reflects the scenario state
					// as of the last repaint.
					if ((override == null) || override) {
						Color aColor = getActiveColor();
						if (!baseComp.isEnabled()) {
							int disabledColor = DISABLED_FILTER.filterRGB(0, 0, aColor.getRGB());
							aColor = new Color(disabledColor);
						}
						g.setColor(aColor);
						int rH = ICON_HEIGHT;
						// Centres a strip ICON_HEIGHT tall vertically. For example, a height of 23
						// gives 23/2 - 16/2 = 11 - 8 = 3.
						int yPos = getSize().height/2 - rH/2;
						g.fillRect(0, yPos, getSize().width, rH);
						if (showTooltip) {
							tooltip = String.format(Intl.intl("Property is customized in scenario: %s."), MerlinApp.getAppData().scenarios.getActive().getName());
						}
					}
					// Only changes the tooltip when it differs, so repeated paints do not keep
					// resetting it.
					if (!Objects.equals(tooltip, getToolTipText())) {
						setToolTipText(tooltip);
					}
				}
			};
			// Take the height from a JCheckBox instead of using the standard preferred size.
			colorComp.setPreferredSize(new Dimension(4, new JCheckBox().getPreferredSize().height));
			colorComp.setBorder(BorderFactory.createEmptyBorder());
			add(colorComp);
			add(baseComp);
			setBorder(BorderFactory.createEmptyBorder());
		}
	}
	public static <T> ScenarioComp<guiComboBox<T>> newCombo(Function<T, Pair<String, String>> formatter, Collection<T> items, Supplier<Boolean> testOverride) {
	    guiComboBox<T> combo = new guiComboBox<>(items);
	    combo.setRenderer(new DefaultListCellRenderer() {
	      private static final long serialVersionUID = 1L;
	      @Override
	      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	        @SuppressWarnings("unchecked")
	        Pair<String, String> desc = value != null ? formatter.apply((T)value) : new Pair<>("", (String)null);
	        setText(desc.v1);
	        // The combo's own tooltip is set too, so it follows whichever cell was rendered last.
	        if (desc.v2 != null && !desc.v2.isEmpty()) {
	            combo.setToolTipText(desc.v2);
	            setToolTipText(desc.v2);
	        } else {
	            combo.setToolTipText(null);
	            setToolTipText(null);
	        }
	        return this;
	      }
	    });
	    return new ScenarioComp<>(combo, testOverride);
	  }
	

	/*
	 * The following build a ScenarioComp for a property of an ICompElement (or a collection of them),
	 * marking it when the property is overridden in the active scenario.
	 */
	
	public static ScenarioComp<guiLabel> newScenarioLbl(Supplier<? extends ICompElement> objSrc, IDisplayProp<?> prop) {
		// objSrc is read on every check, so the marker follows whatever object it currently
		// supplies.
		return lbl(prop, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), p));
	}
	public static ScenarioComp<guiLabel> newScenarioLbl(Supplier<? extends ICompElement> objSrc, Object prop, String text, String tooltip) {
		return lbl(prop, text, tooltip, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), p));
	}
	public static ScenarioComp<guiMultiStateCheckBox> newScenarioCB(Supplier<? extends ICompElement> objSrc, IDisplayProp<?> prop) {
		return newCheckBox(prop, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), p), false);
	}
	public static ScenarioComp<guiMultiStateCheckBox> newScenarioCB(Supplier<? extends ICompElement> objSrc, Object prop, String lbl, String tooltip) {
		return newCheckBox(prop, lbl, tooltip, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), p));
	}
	public static ScenarioComp<guiLabel> newMultiSourceScenarioLbl(Supplier<Collection<? extends ICompElement>> objSrc, IDisplayProp<?> prop) {
		// A single property is wrapped in a set for the multi-source check.
		return lbl(prop, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), Set.of(p)));
	}
	public static ScenarioComp<guiLabel> newMultiSourceScenarioLbl(Supplier<Collection<? extends ICompElement>> objSrc, Object prop, String text, String tooltip) {
		return lbl(prop, text, tooltip, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), Set.of(p)));
	}
	public static ScenarioComp<guiMultiStateCheckBox> newMultiSourceScenarioCB(Supplier<Collection<? extends ICompElement>> objSrc, IDisplayProp<?> prop) {
		return newCheckBox(prop, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), Set.of(p)), false);
	}
	public static ScenarioComp<guiMultiStateCheckBox> newMultiSourceScenarioCB(Supplier<Collection<? extends ICompElement>> objSrc, Object prop, String lbl, String tooltip) {
		return newCheckBox(prop, lbl, tooltip, (p) -> ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objSrc.get(), Set.of(p)));
	}

	/**
	 * Reads the active scenario on each call, so a scenario switch shows up on the next repaint.
	 */
	public static Color getActiveColor() {
		return MerlinApp.getApp().getData().scenarios.getActive().getColor();
	}
}
