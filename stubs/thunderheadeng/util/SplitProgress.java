// Stand-in for the maker's shared library (not available): a part of a task's progress, made of equal steps.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

/**
 * Covers the range [from, from + width) of the task's done fraction in n steps; incrementParent
 * ends a step. Its message is its parent message, "step/n" as the function given makes it, then
 * the message of the step.
 */
public class SplitProgress implements ITaskProgress, AutoCloseable {
    private final TaskProgress d_root;
    private final SplitProgress d_parent;
    private final double d_from;
    private final double d_width;
    private final int d_n;
    private int d_step;
    private BiFunction<Integer, Integer, String> d_parentMessage;
    private String d_message = "";

    SplitProgress(TaskProgress root, SplitProgress parent, double from, double width, int n) {
        d_root = root;
        d_parent = parent;
        d_from = from;
        d_width = width;
        d_n = Math.max(n, 1);
    }

    /** The current step as m smaller ones. */
    public SplitProgress split(int m) {
        return new SplitProgress(d_root, this, d_from + d_width * d_step / d_n, d_width / d_n, m);
    }

    public void setParentMessage(BiFunction<Integer, Integer, String> message) {
        d_parentMessage = message;
        show();
    }

    @Override
    public void setMessage(String message) {
        d_message = message;
        show();
    }

    public void incrementParent() {
        d_step = Math.min(d_step + 1, d_n);
        d_root.setFraction(d_from + d_width * d_step / d_n);
        show();
    }

    private String prefix() {
        String p = d_parent == null ? "" : d_parent.prefix();
        if (d_parentMessage != null) {
            String own = d_parentMessage.apply(d_step, d_n);
            p = p.isEmpty() ? own : p + ": " + own;
        }
        return p;
    }

    private void show() {
        String p = prefix();
        d_root.setMessage(p.isEmpty() ? d_message : d_message.isEmpty() ? p : p + ": " + d_message);
    }

    @Override
    public void check() throws CancellationException {
        d_root.check();
    }

    /** Marks the whole range done. */
    @Override
    public void close() {
        d_root.setFraction(d_from + d_width);
    }
}
