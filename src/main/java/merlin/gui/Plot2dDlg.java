/*
 * Reads a comma-separated time history and draws each column after the first as a line against
 * time. The constructor or open starts things; open, or the Open... button through chooseFile,
 * calls load. load parses the header and rows with splitCsv and parse, builds one Series per data
 * column, then hands them to showFile, which resets the shared file, note, series model and times
 * and repaints. The panel's paintComponent calls paintPlot, which reads d_times, d_series, d_mode
 * and the legend selection on every paint, so any change to them needs a repaint to show. The
 * legend selection only thickens a line, and the mode only changes the title and the value-axis
 * label.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * A window that plots the columns of a time-history CSV file against its first column, the time:
 * the occupants in each room, the flow rate through each door or the values of each measurement
 * region, as its mode says. The file has a header line of names (a name holding a comma or a quote
 * is quoted), then a line of numbers for each time. The legend lists the columns; the one selected
 * there is drawn bold.
 */
public class Plot2dDlg extends JFrame {
  private static final long serialVersionUID = 1L;
  /**
   * Series colors are taken by data-column index and reused in a cycle once the columns outnumber
   * them, so the eleventh data column shares the first one's color.
   */
  private static final Color[] COLORS = { new Color(0x1f77b4), new Color(0xd62728), new Color(0x2ca02c), new Color(0xff7f0e),
      new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f), new Color(0xbcbd22), new Color(0x17becf) };

  /** What a plot shows. */
  public interface IMode {
    /** The window's title. */
    String getTitle();

    /** The label of the value axis. */
    String getAxisLabel();
  }

  /**
   * Titles and labels are kept untranslated here and passed through Intl each time they are read.
   */
  private enum Mode implements IMode {
    COUNT("Room Usage", "Occupants"), FLOW_RATE("Door Flow Rates", "Flow rate (pers/s)"), VELOCITY("Measurement Regions", "Value");

    private final String d_title, d_axisLabel;

    Mode(String title, String axisLabel) {
      d_title = title;
      d_axisLabel = axisLabel;
    }

    @Override
    public String getTitle() {
      return Intl.intl(d_title);
    }

    @Override
    public String getAxisLabel() {
      return Intl.intl(d_axisLabel);
    }
  }

  /** A column of the file: its values at the times of the file's lines. */
  private record Series(String name, double[] values, Icon swatch, Color color) {
    @Override
    public String toString() {
      return name;
    }
  }

  /** The encoding of each file read; none means the platform's default. */
  private final Function<File, Optional<Charset>> d_charsetMap;
  /**
   * Starts in COUNT; setMode may put any IMode here, not only a constant of Mode.
   */
  private IMode d_mode = Mode.COUNT;
  private MerlinApp d_app;
  private File d_file;
  private File d_dir;
  /**
   * Each successful load replaces this with the header's first cell.
   */
  private String d_timeLabel = Intl.intl("Time (s)");
  /**
   * Index-aligned with every Series' values: entry i of each comes from the i-th non-blank data
   * line.
   */
  private double[] d_times = {};
  private final DefaultListModel<Series> d_series = new DefaultListModel<>();
  private final JList<Series> d_legend = new JList<>(d_series);
  /**
   * Drawn centered in place of the plot whenever there are no series; each "\n" starts a new line.
   */
  private String d_note = "";
  /**
   * paintPlot draws on a copy of the Graphics, so its antialiasing hint, strokes, rotation and
   * clip stay off Swing's own context; the copy is disposed even if painting throws.
   */
  private final JPanel d_plot = new JPanel() {
    private static final long serialVersionUID = 1L;

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D) g.create();
      try {
        paintPlot(g2, getWidth(), getHeight());
      } finally {
        g2.dispose();
      }
    }
  };

  /**
   * charsetMap is consulted again on every load, so each file can be read in its own encoding.
   */
  public Plot2dDlg(Function<File, Optional<Charset>> charsetMap) {
    d_charsetMap = charsetMap;
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    JToolBar tools = new JToolBar();
    tools.setFloatable(false);
    JButton open = new JButton(Intl.intl("Open..."));
    open.addActionListener(e -> chooseFile());
    tools.add(open);
    add(tools, BorderLayout.NORTH);
    d_plot.setBackground(Color.WHITE);
    add(d_plot, BorderLayout.CENTER);
    // Reuses the default label for the column name (from Series.toString) and adds the column's
    // color swatch as its icon.
    d_legend.setCellRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(((Series) value).swatch());
        return this;
      }
    });
    // A selection only changes stroke widths in paintPlot, so a repaint is all it needs.
    d_legend.addListSelectionListener(e -> d_plot.repaint());
    JScrollPane legend = new JScrollPane(d_legend);
    legend.setPreferredSize(new Dimension(180, 100));
    add(legend, BorderLayout.EAST);
    updateTitle();
  }

  public IMode getCountMode() {
    return Mode.COUNT;
  }

  public IMode getFlowRateMode() {
    return Mode.FLOW_RATE;
  }

  public IMode getVelocityMode() {
    return Mode.VELOCITY;
  }

  /**
   * The loaded series are kept; only the title and the value-axis label change.
   */
  public void setMode(IMode mode) {
    d_mode = mode;
    updateTitle();
    d_plot.repaint();
  }

  /**
   * Shows the file, or with none an empty plot; Open... then starts in the file's folder, else in
   * the model's.
   */
  public void open(MerlinApp app, MerlinData md, File file) {
    d_app = app;
    // Open... starts in the given file's folder, else in the model file's folder, else at the
    // chooser's default. md is only dereferenced when file is null.
    d_dir = file != null ? file.getAbsoluteFile().getParentFile() : md.filename != null ? new File(md.filename).getAbsoluteFile().getParentFile() : null;
    if (file == null) {
      showFile(null, Intl.intl("No results are open: Open... chooses a time-history file (.csv) of a run."));
    } else if (!file.isFile()) {
      // A missing path, or one naming a directory, clears any plot and shows this message with the
      // path.
      showFile(null, String.format(Intl.intl("%s was not found:\nrun the simulation, or choose a file with Open...."), file));
    } else {
      load(file);
    }
  }

  private void chooseFile() {
    JFileChooser chooser = new JFileChooser(d_dir);
    chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Time-history files (*.csv)"), "csv"));
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      // The folder is remembered before loading, so the next Open... starts there even if this
      // load fails.
      d_dir = chooser.getSelectedFile().getAbsoluteFile().getParentFile();
      load(chooser.getSelectedFile());
    }
  }

  /**
   * Reads the whole file into local lists before changing any field, so a read or parse error
   * leaves the plot already shown intact.
   */
  private void load(File file) {
    Charset cs = d_charsetMap.apply(file).orElse(Charset.defaultCharset());
    List<String> names = new ArrayList<>();
    List<double[]> rows = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs))) {
      String header = in.readLine();
      if (header == null || header.isBlank()) {
        throw new IOException(Intl.intl("The file has no header line."));
      }
      names.addAll(splitCsv(header));
      int n = 1;
      for (String line; (line = in.readLine()) != null;) {
        n++;
        if (!line.isBlank()) {
          // Cells that don't parse become NaN, and rows may have more or fewer cells than the
          // header.
          rows.add(splitCsv(line).stream().mapToDouble(Plot2dDlg::parse).toArray());
          // Only the time cell must be a number; NaN in other columns becomes a gap in that line.
          if (Double.isNaN(rows.getLast()[0])) {
            throw new IOException(String.format(Intl.intl("Line %d does not start with a time."), n));
          }
        }
      }
    } catch (IOException e) {
      // A plot already shown stays.
      if (d_file == null) {
        // The placeholder is replaced only when no file is shown; otherwise only the error dialog
        // appears.
        showFile(null, String.format(Intl.intl("%s\ncould not be read."), file));
      }
      guiUtil.showError(d_app, Intl.intl("File Error"), String.format(Intl.intl("Unable to read %s:%n%s"), file, e.getMessage()), e);
      return;
    }
    // names has at least one entry here, because splitCsv always returns one cell or more.
    d_timeLabel = names.get(0);
    d_times = rows.stream().mapToDouble(r -> r[0]).toArray();
    List<Series> series = new ArrayList<>();
    // Column 0 holds the times, so data columns start at 1. Rows shorter than the header give NaN
    // for the missing cells, and cells past the header's last name are dropped.
    for (int c = 1; c < names.size(); c++) {
      int col = c;
      Color color = COLORS[(c - 1) % COLORS.length];
      BufferedImage swatch = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
      Graphics g = swatch.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, 12, 12);
      g.dispose();
      series.add(new Series(names.get(c), rows.stream().mapToDouble(r -> col < r.length ? r[col] : Double.NaN).toArray(), new ImageIcon(swatch), color));
    }
    // showFile clears the model, so the series must be added after it. It keeps d_times for a
    // non-null file, and the note is empty unless the header named only the time column.
    showFile(file, series.isEmpty() ? String.format(Intl.intl("%s has no columns to plot."), file.getName()) : "");
    series.forEach(d_series::addElement);
  }

  /**
   * Resets the shown file and note and empties the series. Only a null file also resets the times,
   * because load sets them just before calling here.
   */
  private void showFile(File file, String note) {
    d_file = file;
    d_note = note;
    d_series.clear();
    if (file == null) {
      d_times = new double[0];
    }
    updateTitle();
    d_plot.repaint();
  }

  private void updateTitle() {
    setTitle(d_file == null ? d_mode.getTitle() : d_mode.getTitle() + ": " + d_file.getPath());
  }

  /**
   * Trims first, so " 3.5 " parses; empty or non-numeric text gives NaN instead of an exception.
   */
  private static double parse(String cell) {
    try {
      return Double.parseDouble(cell.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /** The cells of a CSV line; in a quoted cell a doubled quote is a quote. */
  private static List<String> splitCsv(String line) {
    List<String> cells = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        cell.append('"');
        i++;
      } else if (ch == '"') {
        quoted = !quoted;
      } else if (ch == ',' && !quoted) {
        cells.add(cell.toString());
        cell.setLength(0);
      } else {
        cell.append(ch);
      }
    }
    cells.add(cell.toString());
    return cells;
  }

  /** Tick spacing of 1, 2 or 5 times a power of ten, giving about five ticks over range. */
  private static double tickStep(double range) {
    // range must be positive. For 37: 37/5 = 7.4, floor(log10) = 0, so step 1; 37/1 > 25 gives 5.
    // For 12 the same base gives 12 > 10, so 2. For 4: 0.8 gives base 0.1, and 40 > 25 gives 0.5.
    double step = Math.pow(10, Math.floor(Math.log10(range / 5)));
    return range / step > 25 ? step * 5 : range / step > 10 ? step * 2 : step;
  }

  private static String tickLabel(double v, double step) {
    // The decimals are -floor(log10(step)), at least 0: step 5 gives "%.0f", 0.5 gives "%.1f" and
    // 0.02 gives "%.2f". Locale.US keeps '.' as the decimal point whatever the default locale.
    return String.format(Locale.US, "%." + Math.max(0, (int) -Math.floor(Math.log10(step))) + "f", v);
  }

  private void paintPlot(Graphics2D g, int w, int h) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    FontMetrics fm = g.getFontMetrics();
    // Centers the note's lines as a block. With two lines of height H, the first is drawn H/2
    // above the middle and the second H/2 below it.
    if (d_series.isEmpty()) {
      g.setColor(Color.DARK_GRAY);
      String[] lines = d_note.split("\n");
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], Math.max(10, (w - fm.stringWidth(lines[i])) / 2), h / 2 + (i * 2 - lines.length + 1) * fm.getHeight() / 2);
      }
      return;
    }
    // v0 starts at 0, not +infinity, so the value axis always includes zero even when every value
    // is positive.
    double t0 = Double.POSITIVE_INFINITY, t1 = Double.NEGATIVE_INFINITY, v0 = 0, v1 = Double.NEGATIVE_INFINITY;
    for (double t : d_times) {
      t0 = Double.isNaN(t) ? t0 : Math.min(t0, t);
      t1 = Double.isNaN(t) ? t1 : Math.max(t1, t);
    }
    for (int s = 0; s < d_series.size(); s++) {
      for (double v : d_series.get(s).values()) {
        v0 = Double.isNaN(v) ? v0 : Math.min(v0, v);
        v1 = Double.isNaN(v) ? v1 : Math.max(v1, v);
      }
    }
    // This covers no times at all (t0 still +infinity, so 0 to 1) and a single time t (t to t+1),
    // which keeps tickStep and the x map from dividing by zero.
    if (!(t1 > t0)) {
      t0 = Double.isInfinite(t0) ? 0 : t0;
      t1 = t0 + 1;
    }
    // The 1e-9 floor keeps the value range positive when every value is 0.
    double tStep = tickStep(t1 - t0), vStep = tickStep(Math.max(v1, v0 + 1e-9) - v0);
    // Snaps both ends to whole steps, with v1 at least one step above v0: values from 0 to 37 give
    // vStep 5 and an axis from 0 to 40.
    v1 = Math.max(v0 + vStep, Math.ceil(v1 / vStep) * vStep);
    v0 = Math.floor(v0 / vStep) * vStep;
    // The margins are in pixels and leave room for the value labels on the left and for the time
    // labels and axis title below.
    int left = 70, right = w - 20, top = 20, bottom = h - 50;
    double ft0 = t0, ft1 = t1, fv0 = v0, fv1 = v1;
    // Linear maps from data to pixels; y is flipped because screen y grows downward.
    DoubleUnaryOperator x = t -> left + (t - ft0) / (ft1 - ft0) * (right - left);
    DoubleUnaryOperator y = v -> bottom - (v - fv0) / (fv1 - fv0) * (bottom - top);

    // The first time tick is the first multiple of tStep at or after t0. The 1e-6 step tolerance
    // keeps the last tick from being lost to rounding as t accumulates.
    for (double t = Math.ceil(t0 / tStep) * tStep; t <= t1 + tStep * 1e-6; t += tStep) {
      int px = (int) x.applyAsDouble(t);
      g.setColor(new Color(0xe8e8e8));
      g.drawLine(px, top, px, bottom);
      g.setColor(Color.DARK_GRAY);
      String label = tickLabel(t, tStep);
      g.drawString(label, px - fm.stringWidth(label) / 2, bottom + fm.getAscent() + 4);
    }
    // Value ticks start at v0, which is already a whole multiple of vStep.
    for (double v = v0; v <= v1 + vStep * 1e-6; v += vStep) {
      int py = (int) y.applyAsDouble(v);
      g.setColor(new Color(0xe8e8e8));
      g.drawLine(left, py, right, py);
      g.setColor(Color.DARK_GRAY);
      String label = tickLabel(v, vStep);
      g.drawString(label, left - fm.stringWidth(label) - 6, py + fm.getAscent() / 2 - 1);
    }
    g.drawRect(left, top, right - left, bottom - top);
    g.drawString(d_timeLabel, (left + right - fm.stringWidth(d_timeLabel)) / 2, h - 12);
    AffineTransform unrotated = g.getTransform();
    // A -90° rotation makes the label read upward. In rotated coordinates x is minus screen y, so
    // the negated sum centers the text on the frame's vertical middle.
    g.rotate(-Math.PI / 2);
    g.drawString(d_mode.getAxisLabel(), -(top + bottom + fm.stringWidth(d_mode.getAxisLabel())) / 2, fm.getAscent() + 4);
    // The original transform is restored so that the lines drawn next are not rotated.
    g.setTransform(unrotated);

    // Confines the series lines to the frame, including the thick strokes at its edges.
    g.clipRect(left, top, right - left + 1, bottom - top + 1);
    for (int s = 0; s < d_series.size(); s++) {
      Series series = d_series.get(s);
      Path2D.Double line = new Path2D.Double();
      boolean drawing = false;
      // A NaN value or time ends the current subpath, and the next valid point starts a new one
      // with moveTo, so gaps stay open. An isolated valid point between gaps only moves and so
      // draws nothing.
      for (int i = 0; i < d_times.length; i++) {
        double v = series.values()[i];
        if (Double.isNaN(v) || Double.isNaN(d_times[i])) {
          drawing = false;
        } else if (drawing) {
          line.lineTo(x.applyAsDouble(d_times[i]), y.applyAsDouble(v));
        } else {
          line.moveTo(x.applyAsDouble(d_times[i]), y.applyAsDouble(v));
          drawing = true;
        }
      }
      g.setColor(series.color());
      // The series selected in the legend is drawn at 3.5 instead of 1.5.
      g.setStroke(new BasicStroke(d_legend.isSelectedIndex(s) ? 3.5f : 1.5f));
      g.draw(line);
    }
  }
}
