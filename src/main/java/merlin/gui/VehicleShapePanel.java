/*
 * Edits a vehicle shape's outline as plain text, one "x, y" corner per line. init fills the text
 * from the shape. validateData refuses text that does not parse into at least three corners.
 * commit parses the text again and writes the corners into the shape under a write lock, inside
 * one undo step. The name is shown but never written back.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Editor of a vehicle shape: its outline, one corner "x, y" in meters a line. */
public class VehicleShapePanel extends guiPanel implements IEditor<VehicleShape> {
  private static final long serialVersionUID = 1L;
  private final guiTextField d_name = new guiTextField();
  private final JTextArea d_outline = new JTextArea(8, 16);

  public VehicleShapePanel() {
    d_name.setEditable(false);
    // Reports each edit of the outline text to d_comm.
    d_outline.getDocument().addDocumentListener(d_comm);
    d_outline.setToolTipText(VehicleShape.PROP_OUTLINE.getDisplayDesc());
    GridBagHelper gb = new GridBagHelper(this, true);
    gb.addRow(Intl.intl("Name:"), d_name);
    // The weights of 1.0 and the BOTH fill let the scrolled text area grow in both directions with
    // the panel.
    gb.addRow(VehicleShape.PROP_OUTLINE.getNameWithColon(), new JScrollPane(d_outline), new double[] { 1.0, 1.0 }, GridBagHelper.Fill.BOTH);
  }

  @Override
  public guiPanel getEditorPanel() {
    return this;
  }

  @Override
  public void init(VehicleShape shape) {
    if (shape != null) {
      d_name.setText(shape.getName());
      StringBuilder text = new StringBuilder();
      for (Point2d p : shape.get(VehicleShape.PROP_OUTLINE)) {
        // A corner (1.5, 2) becomes the line "1.5, 2.0".
        text.append(p.x).append(", ").append(p.y).append('\n');
      }
      d_outline.setText(text.toString());
    }
    // Cleared after the text is set, because setText itself fires the document listener.
    setModified(false);
  }

  /** The corners; null when the text does not give at least three. */
  private List<Point2d> parse() {
    List<Point2d> points = new ArrayList<>();
    try {
      for (String line : d_outline.getText().split("\n")) {
        if (!line.isBlank()) {
          String[] xy = line.split(",");
          // Only the first two comma-separated parts count, so "1, 2, 3" gives (1, 2). A line with
          // no comma or a bad number throws, and the catch below turns that into null.
          points.add(new Point2d(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())));
        }
      }
    } catch (RuntimeException e) {
      return null;
    }
    // Two good lines, for example, give null, just as bad text does.
    return points.size() < 3 ? null : points;
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (parse() == null) {
      if (showWarn) {
        JOptionPane.showMessageDialog(this, Intl.intl("Enter at least three corners, one \"x, y\" a line, in meters."), Intl.intl("Invalid Outline"),
            JOptionPane.ERROR_MESSAGE);
      }
      return false;
    }
    // The inherited checks run only once the outline has parsed.
    return super.validateData(showWarn, allowModify);
  }

  @Override
  public VehicleShape commit(VehicleShape shape) {
    if (shape != null) {
      List<Point2d> outline = parse();
      UIHook.run(this, "VehicleShapePanel.commit", (app, md) -> {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
          Undo.begin(Intl.intl("Edit Vehicle Shape"));
          // Registers the shape with the undo step before its outline is replaced, all while the
          // write lock is held.
          Undo.insertUndoEntry_restore(md, shape);
          // Stores an unmodifiable copy of the parsed corners.
          shape.set(VehicleShape.PROP_OUTLINE, List.copyOf(outline));
          Undo.end(MerlinApp.getApp().getData());
        }
      }, 0);
    }
    setModified(false);
    return shape;
  }
}
