// Stand-in for the simulator (a whole engine, not rebuilt here): a window that shows a run's occupants walk.
package inferno.sim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import javax.vecmath.Point3d;

/** The plan of the rooms and doors, the occupants as dots; it repaints at each notice of the engine. */
@SuppressWarnings("deprecation")
class DebugView extends JFrame implements Observer {
    private static final long serialVersionUID = 1L;

    DebugView(Engine engine) {
        super("Debug View: " + engine.getKB().getParams().baseName);
        KB kb = engine.getKB();
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        kb.getRooms().forEach(r -> {
            for (Point3d p : r.outline()) {
                b[0] = Math.min(b[0], p.x);
                b[1] = Math.min(b[1], p.y);
                b[2] = Math.max(b[2], p.x);
                b[3] = Math.max(b[3], p.y);
            }
        });
        JPanel plan = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g0) {
                super.paintComponent(g0);
                Graphics2D g = (Graphics2D) g0;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                double scale = Math.min((getWidth() - 20) / Math.max(b[2] - b[0], 1), (getHeight() - 20) / Math.max(b[3] - b[1], 1));
                g.translate(10, getHeight() - 10);
                g.scale(scale, -scale);
                g.translate(-b[0], -b[1]);
                g.setStroke(new BasicStroke((float) (1 / scale)));
                for (KB.Room r : kb.getRooms()) {
                    Path2D.Double path = new Path2D.Double();
                    for (Point3d p : r.outline()) {
                        if (path.getCurrentPoint() == null) {
                            path.moveTo(p.x, p.y);
                        } else {
                            path.lineTo(p.x, p.y);
                        }
                    }
                    path.closePath();
                    g.setColor(Color.LIGHT_GRAY);
                    g.fill(path);
                    g.setColor(Color.DARK_GRAY);
                    g.draw(path);
                }
                g.setStroke(new BasicStroke((float) (3 / scale)));
                for (KB.Door d : kb.getDoors()) {
                    g.setColor(d.room2() < 0 ? new Color(0, 150, 0) : Color.BLUE);
                    g.draw(new Line2D.Double(d.a().x, d.a().y, d.b().x, d.b().y));
                }
                g.setColor(Color.RED);
                for (int i = 0; i < kb.getOccupants().size(); i++) {
                    if (!engine.isOut(i)) {
                        Point3d p = engine.position(i);
                        double rad = kb.getOccupants().get(i).diameter() / 2;
                        g.fill(new Ellipse2D.Double(p.x - rad, p.y - rad, 2 * rad, 2 * rad));
                    }
                }
            }
        };
        plan.setPreferredSize(new Dimension(600, 400));
        add(plan);
        pack();
    }

    @Override
    public void update(Observable o, Object arg) {
        SwingUtilities.invokeLater(this::repaint);
    }
}
