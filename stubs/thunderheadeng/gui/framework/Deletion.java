// Stand-in for the maker's shared library (not available): deleting objects of a domain, with the questions it puts to the user.
package thunderheadeng.gui.framework;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Deletes objects with what goes with them: the members of deleted groups, the objects that need a
 * deleted one, and the groups that the deletion leaves empty when they are of a kind that goes when
 * empty. References that surviving
 * objects hold to deleted ones are switched to a replacement that the user picks, or dropped. The
 * application tells through its callback how its objects hang together, and deletes them itself.
 */
public class Deletion<D, T> {
    public enum DelStatus { SUCCESS, CANCELLED, FAILED }

    /**
     * @param delObjs the objects to remove, none inside another: the members of a group go with it
     * @param replacements each deleted object that surviving objects refer to, with the object they
     *        are to refer to instead, null to drop the reference
     * @param deps the references as they were before the deletion
     */
    public record DelInfo<D, T>(Set<T> delObjs, Map<T, T> replacements, DepSnapshot<D> deps) {
    }

    public interface IAppCallback<D, T> {
        D getDomain();

        Class<T> getObjType();

        DepSnapshot<D> takeDependencySnapshot();

        /** The objects shown to the user as referring to a deleted one. */
        Predicate<? super T> getUiDependentObjFilter();

        /** The group below which replacements for obj are looked for. */
        T getRoot(T obj);

        T getParent(Object obj);

        Collection<? extends T> getChildren(T obj);

        int getNumChildren(Object obj);

        boolean isGroup(Object obj);

        /** Whether the group goes when a deletion leaves it empty. */
        boolean isAutoDeleteGroup(T obj);

        /** The objects and, for groups, all that they hold at any depth. */
        Collection<? extends T> flatten(Collection<?> objs);

        <X> Collection<? extends X> flatten(Collection<?> objs, Class<X> type);

        String getDisplayName(T obj);

        String getCategoryName(T obj);

        boolean isDeletionUndoable(T obj);

        /** Why obj cannot be deleted; null when it can. */
        Exception getDeletionError(Object obj);

        /** The type a replacement for obj must have. */
        <X> Class<? super X> getDomainRequiredType(X obj);

        void showObjects(Window parent, String title, Collection<? extends T> objs);

        <X extends T> guiComboBox<X> newComboBox(Class<?> type, List<X> objs, String nullName);

        <X extends T> Comparator<X> getSorter(Collection<? extends X> objs);

        /** Objects to add in the same step; may ask the user. */
        Collection<? extends T> gatherAddObjs(DelInfo<D, T> delInfo) throws CancelledException;

        /** Deletes and adds addObjs as one step, which on undo selects restoreSel again. */
        void performDelete(Collection<? extends T> restoreSel, DelInfo<D, T> delInfo, Collection<? extends T> addObjs, boolean undoable);

        /** Switches the references to the replacements and removes the objects. */
        void delete(DelInfo<D, T> delInfo);
    }

    private final IAppCallback<D, T> d_cb;

    public Deletion(IAppCallback<D, T> cb) {
        d_cb = cb;
    }

    /**
     * Asks the user what the deletion needs, changing nothing. With SUCCESS comes the deletion to
     * run; with any other status, null.
     */
    public Pair<DelStatus, Runnable> startUiDelete(IApp app, Collection<? extends T> explicitObjs, boolean confirmDel) {
        Window parent = app.getActiveFrame();
        DepSnapshot<D> deps = d_cb.takeDependencySnapshot();
        Set<T> doomed = expand(explicitObjs, deps);
        List<T> failed = new ArrayList<>();
        Set<String> errors = new LinkedHashSet<>();
        for (T obj : doomed) {
            Exception err = d_cb.getDeletionError(obj);
            if (err != null) {
                failed.add(obj);
                errors.add(err.getMessage());
            }
        }
        if (!failed.isEmpty()) {
            d_cb.showObjects(parent, "Cannot Delete: " + String.join(" ", errors), failed);
            return new Pair<>(DelStatus.FAILED, null);
        }

        Map<T, T> replacements = replacements(deps, doomed);
        guiDialog replDlg = new guiDialog(parent, "Replace Referenced Objects", guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper rows = new GridBagHelper(replDlg.getDialogPane());
        Map<T, guiComboBox<T>> combos = new LinkedHashMap<>();
        Class<T> type = d_cb.getObjType();
        for (T obj : replacements.keySet()) {
            long shown = users(deps, obj, doomed).stream().filter(type::isInstance).map(type::cast).filter(d_cb.getUiDependentObjFilter()::test).count();
            if (shown == 0) {
                continue;
            }
            Class<? super T> reqType = d_cb.getDomainRequiredType(obj);
            T root = d_cb.getRoot(obj);
            List<T> candidates = new ArrayList<>();
            for (T c : root == null ? List.<T>of() : d_cb.flatten(d_cb.getChildren(root))) {
                if (reqType.isInstance(c) && !doomed.contains(c)) {
                    candidates.add(c);
                }
            }
            candidates.sort(d_cb.getSorter(candidates));
            guiComboBox<T> combo = d_cb.newComboBox(reqType, candidates, "<none>");
            combos.put(obj, combo);
            rows.addRow("Replace " + d_cb.getCategoryName(obj) + " '" + d_cb.getDisplayName(obj) + "', used by " + shown + ", with:", combo);
        }
        if (!combos.isEmpty()) {
            rows.finalizeRows();
            if (replDlg.doModal() != guiDialog.OK) {
                return new Pair<>(DelStatus.CANCELLED, null);
            }
            combos.forEach((obj, combo) -> replacements.put(obj, type.cast(combo.getSelectedItem())));
        }

        Set<T> delObjs = topMost(doomed);
        if (confirmDel) {
            List<String> names = new ArrayList<>();
            delObjs.forEach(obj -> names.add(d_cb.getDisplayName(obj) + " (" + d_cb.getCategoryName(obj) + ")"));
            guiDialog confirm = new guiDialog(parent, "Confirm Delete", guiDialog.YES | guiDialog.NO);
            GridBagHelper form = new GridBagHelper(confirm.getDialogPane());
            form.addRow("Delete these objects?");
            form.addFilledRow(new JScrollPane(new JList<>(names.toArray(new String[0]))));
            if (confirm.doModal() != guiDialog.YES) {
                return new Pair<>(DelStatus.CANCELLED, null);
            }
        }
        boolean undoable = doomed.stream().allMatch(d_cb::isDeletionUndoable);
        if (!undoable && JOptionPane.showConfirmDialog(parent, "This deletion cannot be undone. Delete anyway?", "Delete",
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return new Pair<>(DelStatus.CANCELLED, null);
        }
        DelInfo<D, T> delInfo = new DelInfo<>(delObjs, replacements, deps);
        Collection<? extends T> addObjs;
        try {
            addObjs = d_cb.gatherAddObjs(delInfo);
        } catch (CancelledException e) {
            return new Pair<>(DelStatus.CANCELLED, null);
        }
        List<T> restoreSel = new ArrayList<>(explicitObjs);
        return new Pair<>(DelStatus.SUCCESS, () -> d_cb.performDelete(restoreSel, delInfo, addObjs, undoable));
    }

    public DelStatus headlessDelete(D domain, Collection<? extends T> objs, boolean removeContainedObjs) {
        return headlessDelete(domain, objs, removeContainedObjs, obj -> {
        });
    }

    /**
     * Deletes without asking; references to the deleted objects are dropped. An object that cannot
     * be deleted, or, unless removeContainedObjs, a group that holds anything, stays and goes to
     * failedDeletions.
     *
     * @param domain the callback's domain
     */
    public DelStatus headlessDelete(D domain, Collection<? extends T> objs, boolean removeContainedObjs, Consumer<? super T> failedDeletions) {
        List<T> deletable = new ArrayList<>();
        for (T obj : objs) {
            if ((removeContainedObjs || d_cb.getNumChildren(obj) == 0)
                && d_cb.flatten(List.of(obj)).stream().allMatch(o -> d_cb.getDeletionError(o) == null)) {
                deletable.add(obj);
            } else {
                failedDeletions.accept(obj);
            }
        }
        DepSnapshot<D> deps = d_cb.takeDependencySnapshot();
        Set<T> doomed = expand(deletable, deps);
        d_cb.performDelete(List.of(), new DelInfo<>(topMost(doomed), replacements(deps, doomed), deps), List.of(),
            doomed.stream().allMatch(d_cb::isDeletionUndoable));
        return deletable.size() == objs.size() ? DelStatus.SUCCESS : DelStatus.FAILED;
    }

    /**
     * The objects with all they hold, the objects that need one of them (STRONG, with no
     * replacement), and the groups they leave empty that go when empty.
     */
    private Set<T> expand(Collection<? extends T> objs, DepSnapshot<D> deps) {
        Set<T> doomed = new LinkedIdentityHashSet<>(d_cb.flatten(objs));
        for (boolean grown = true; grown;) {
            grown = false;
            for (T obj : new ArrayList<>(doomed)) {
                for (Dependency<D, ?, ?, ?> dep : deps.getDependents(obj)) {
                    if (dep.link() == DLink.STRONG && !dep.supportsReplacement() && d_cb.getObjType().isInstance(dep.source)) {
                        grown |= doomed.add(d_cb.getObjType().cast(dep.source));
                    }
                }
                T parent = d_cb.getParent(obj);
                if (parent != null && !doomed.contains(parent) && d_cb.isGroup(parent) && d_cb.isAutoDeleteGroup(parent)
                    && doomed.containsAll(d_cb.getChildren(parent))) {
                    doomed.add(parent);
                    grown = true;
                }
            }
        }
        return doomed;
    }

    private Set<T> topMost(Set<T> doomed) {
        Set<T> top = new LinkedIdentityHashSet<>();
        for (T obj : doomed) {
            if (!doomed.contains(d_cb.getParent(obj))) {
                top.add(obj);
            }
        }
        return top;
    }

    /** Each doomed object that surviving objects refer to, with no replacement yet. */
    private Map<T, T> replacements(DepSnapshot<D> deps, Set<T> doomed) {
        Map<T, T> replacements = new LinkedHashMap<>();
        for (T obj : doomed) {
            if (!users(deps, obj, doomed).isEmpty()) {
                replacements.put(obj, null);
            }
        }
        return replacements;
    }

    /** The surviving objects that refer to obj in a way that can be switched to another object. */
    private Set<Object> users(DepSnapshot<D> deps, T obj, Set<T> doomed) {
        Set<Object> users = new LinkedIdentityHashSet<>();
        for (Dependency<D, ?, ?, ?> dep : deps.getDependents(obj)) {
            if (dep.supportsReplacement() && !doomed.contains(dep.source)) {
                users.add(dep.source);
            }
        }
        return users;
    }
}
