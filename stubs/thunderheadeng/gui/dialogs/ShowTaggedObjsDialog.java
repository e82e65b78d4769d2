// Stand-in for the maker's shared library (not available): the options of showing the objects that carry some tags.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

/**
 * Shows the chosen tags and asks how to combine them and what to do with the objects found. It is
 * meant to be kept and reused, so its choices stay from one showing to the next.
 */
public class ShowTaggedObjsDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** The objects that can carry tags, and the tags of each. */
    public interface ICallback<E, T> {
        Collection<? extends E> getAllTaggable();

        Set<? extends T> getTags(E obj);
    }

    public enum ShowMode {
        SELECT("Select the objects"), LIST("List the objects");

        public final String desc;

        ShowMode(String desc) {
            this.desc = desc;
        }
    }

    public enum TagsCombine {
        ANY("Any of"), ALL("All of");

        public final String desc;

        TagsCombine(String desc) {
            this.desc = desc;
        }
    }

    private final JLabel d_tagsLabel = new JLabel();
    private TagsCombine d_combine = TagsCombine.ANY;
    private ShowMode d_mode = ShowMode.SELECT;

    public ShowTaggedObjsDialog(Window owner) {
        super(owner, "Show Tagged Objects", OK | CANCEL);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("Tags:", d_tagsLabel);
        ButtonGroup combine = new ButtonGroup();
        for (TagsCombine c : TagsCombine.values()) {
            JRadioButton b = new JRadioButton(c.desc + " the tags", c == d_combine);
            b.addActionListener(e -> d_combine = c);
            combine.add(b);
            gb.addRow(c == TagsCombine.ANY ? "Objects with:" : "", b);
        }
        ButtonGroup mode = new ButtonGroup();
        for (ShowMode m : ShowMode.values()) {
            JRadioButton b = new JRadioButton(m.desc, m == d_mode);
            b.addActionListener(e -> d_mode = m);
            mode.add(b);
            gb.addRow(m == ShowMode.SELECT ? "Then:" : "", b);
        }
        gb.finalizeRows();
    }

    /** The tags shown, each by the name that name gives it. */
    public <T> void setTags(Collection<? extends T> tags, Function<? super T, String> name) {
        d_tagsLabel.setText(tags.stream().map(name).collect(Collectors.joining(", ")));
    }

    public ShowMode getShowMode() {
        return d_mode;
    }

    public TagsCombine getTagsCombine() {
        return d_combine;
    }

    /** The taggable objects that carry any or all of tags, as chosen. */
    public <E, T> Set<E> getTaggedObjs(ICallback<E, T> cb, Collection<? extends T> tags) {
        if (d_combine == TagsCombine.ANY) {
            return getObjsAny(cb, tags);
        }
        Set<E> result = new LinkedHashSet<>();
        for (E obj : cb.getAllTaggable()) {
            if (cb.getTags(obj).containsAll(tags)) {
                result.add(obj);
            }
        }
        return result;
    }

    /** The taggable objects that carry at least one of tags. */
    public static <E, T> Set<E> getObjsAny(ICallback<E, T> cb, Collection<? extends T> tags) {
        Set<E> result = new LinkedHashSet<>();
        for (E obj : cb.getAllTaggable()) {
            if (cb.getTags(obj).stream().anyMatch(tags::contains)) {
                result.add(obj);
            }
        }
        return result;
    }
}
