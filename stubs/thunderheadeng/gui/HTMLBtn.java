// Stand-in for the maker's shared library (not available): a button whose text is HTML.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

public class HTMLBtn extends JButton {
    private static final long serialVersionUID = 1L;
    private boolean d_wrap = true;
    private String d_html;
    private int d_width;

    public HTMLBtn(String html) {
        setText(html);
    }

    /** html is the body of the text: entities such as &amp;lt; show as their characters. */
    @Override
    public void setText(String html) {
        d_html = html;
        super.setText(html == null ? null : "<html>" + (d_wrap ? html : "<nobr>" + html + "</nobr>") + "</html>");
    }

    /** The width the button asks for, whatever its text; its height follows the text. */
    public void setPreferredWidth(int width) {
        d_width = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (d_width > 0) {
            size.width = d_width;
        }
        return size;
    }

    /** Whether a long text breaks onto several lines. */
    public void setWrapEnabled(boolean wrap) {
        d_wrap = wrap;
        setText(d_html);
    }
}
