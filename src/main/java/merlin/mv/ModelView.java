/*
 * Draws a flat plan of the model and repaints on every model event. The Reset View to Selection
 * hook stores the bounding box of the selected objects' points in d_view, or null when they give
 * no points. paintComponent fits that box, or the box of all room outlines, into the panel. It
 * then draws rooms, door lines and occupant discs, colouring each by whether it is selected,
 * disabled or an exit.
 */
package merlin.mv;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.JPanel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;

/**
 * The view of the model beside its tree. The program's 3D view is a renderer of its own; this
 * plain stand-in draws the plan: rooms, doors (exits in green) and occupants, the selection in
 * orange, the disabled in grey. It shows the whole model, or what Reset View to Selection chose.
 */
public class ModelView extends JPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Shared by selected rooms, doors and occupants.
   */
  private static final Color SELECTED = new Color(255, 140, 0);

  private final MerlinData d_md;
  /** What the view shows; null for the whole model. */
  private AABox d_view;
  private final UIHook d_resetViewToSel;

  public ModelView(MerlinData md) {
    d_md = md;
    setPreferredSize(new Dimension(500, 400));
    setBackground(Color.WHITE);
    md.getEvents().addObserver(events -> repaint());
    d_resetViewToSel = new UIHook((app, data) -> {
      AABox box = new AABox();
      // Objects with no geometry add no points, so selecting only those resets to the whole model.
      for (Object obj : data.selection.getSelected(Object.class)) {
        points(obj).forEach(box::add);
      }
      d_view = box.isEmpty() ? null : box;
      repaint();
    }, Intl.intl("Reset View to &Selection,-,Show the selected objects in the model view"));
  }

  /** Brings the selected objects into view; the whole model when nothing is selected. */
  public UIHook getResetViewToSelOp() {
    return d_resetViewToSel;
  }

  /**
   * Rooms give their outline vertices, doors their geometry points and occupants a single
   * location; any other object gives none.
   */
  private static List<Point3d> points(Object obj) {
    if (obj instanceof EgressRoom r) {
      return List.of(r.getOutline());
    } else if (obj instanceof EgressDoor d) {
      return List.of(d.getDoorGeom());
    } else if (obj instanceof EgressAgent a) {
      return List.of(a.getLocation().point());
    }
    return List.of();
  }

  @Override
  protected void paintComponent(Graphics g0) {
    super.paintComponent(g0);
    Graphics2D g = (Graphics2D) g0;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The default box covers room outlines only, so doors or occupants outside every room may lie
    // off screen.
    List<EgressRoom> rooms = d_md.floors.flatten(EgressRoom.class);
    AABox box = new AABox();
    if (d_view != null) {
      box.set(d_view);
    } else {
      rooms.forEach(r -> points(r).forEach(box::add));
    }
    if (box.isEmpty()) {
      return;
    }
    // A floor of 2 model units avoids dividing by zero: a single selected occupant gives a
    // zero-size box, which is treated as 2 by 2.
    double w = Math.max(box.getWidth(), 2), h = Math.max(box.getDepth(), 2);
    // One scale keeps the aspect ratio with a 20-pixel margin on each side: a 500×400 panel
    // showing a 10×5 box gives min(460/10, 360/5) = 46.
    double scale = Math.min((getWidth() - 40) / w, (getHeight() - 40) / h);
    g.translate(getWidth() / 2.0, getHeight() / 2.0);
    // The y scale is negated so that model y grows upward on screen.
    g.scale(scale, -scale);
    // Applied last in the code, so it acts first on model points, moving the box centre to the
    // origin that the first translate put at the panel centre.
    g.translate(-(box.min.x + box.max.x) / 2, -(box.min.y + box.max.y) / 2);
    // Widths are divided by the scale so lines stay 1 and 3 pixels wide after the transform.
    BasicStroke thin = new BasicStroke((float) (1 / scale)), thick = new BasicStroke((float) (3 / scale));
    for (EgressRoom r : rooms) {
      Path2D.Double path = new Path2D.Double();
      Point3d[] outline = r.getOutline();
      // The outline must have at least one point; the loop repeats vertex 0 as a zero-length
      // segment.
      path.moveTo(outline[0].x, outline[0].y);
      for (Point3d p : outline) {
        path.lineTo(p.x, p.y);
      }
      path.closePath();
      g.setColor(r.isEnabled() ? new Color(225, 230, 240) : new Color(200, 200, 200));
      g.fill(path);
      boolean sel = d_md.selection.isSelected(r);
      g.setStroke(sel ? thick : thin);
      g.setColor(sel ? SELECTED : Color.DARK_GRAY);
      g.draw(path);
    }
    g.setStroke(thick);
    for (EgressDoor d : d_md.floors.flatten(EgressDoor.class)) {
      Point3d[] geom = d.getDoorGeom();
      // Selection wins over disabled, and a door with no second room is drawn green as an exit;
      // any other door is blue.
      g.setColor(d_md.selection.isSelected(d) ? SELECTED : !d.isEnabled() ? Color.GRAY : d.getRoom2() == null ? new Color(0, 160, 0) : Color.BLUE);
      // Only the first and last points are used, so a door is always a straight segment.
      g.draw(new Line2D.Double(geom[0].x, geom[0].y, geom[geom.length - 1].x, geom[geom.length - 1].y));
    }
    for (EgressAgent a : d_md.agents.flatten(EgressAgent.class)) {
      Point3d p = a.getLocation().point();
      // The disc's diameter is in model units, so it scales with the plan.
      double rad = a.getDiameter() / 2;
      g.setColor(d_md.selection.isSelected(a) ? SELECTED : a.isEnabled() ? new Color(30, 90, 200) : Color.GRAY);
      g.fill(new Ellipse2D.Double(p.x - rad, p.y - rad, 2 * rad, 2 * rad));
    }
  }
}
