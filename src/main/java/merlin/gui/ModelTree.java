/*
 * Shows the model as a Swing tree whose nodes are the model objects themselves. The inner Model
 * reads children from the model's hierarchy and keeps the listeners the tree registers. update,
 * run as the model's event observer, sends structure and node changes to those listeners and
 * copies the model's selection into the tree. The tree's selection listener copies the other way,
 * and the d_syncing flag, set through syncing, keeps each direction from echoing back into the
 * other.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.Selection;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioComposite;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The model's objects as a tree of their groups. Its selection is the model's selection, kept in
 * step both ways.
 */
public class ModelTree extends JTree implements IEventObserver {
  private static final long serialVersionUID = 1L;
  private final MerlinData d_md;
  /**
   * The tree's own model listeners; update tells them of changes directly, since Model raises no
   * events itself.
   */
  private final List<TreeModelListener> d_listeners = new ArrayList<>();
  /**
   * True while one side of the selection is being copied to the other; both copy steps skip their
   * work while it is set.
   */
  private boolean d_syncing;

  public ModelTree(MerlinData md) {
    d_md = md;
    setModel(new Model());
    // The hidden root is the model itself, so its groups show as the top rows with handles.
    setRootVisible(false);
    setShowsRootHandles(true);
    expandTop();
    // The active scenario shows in bold; a double click makes a scenario the active one.
    setCellRenderer(new DefaultTreeCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Compared by identity, so only the scenario object that is active turns bold.
        setFont(getFont().deriveFont(value == d_md.scenarios.getActive() ? Font.BOLD : Font.PLAIN));
        return this;
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        // A click on blank space gives a null path and does nothing.
        if (e.getClickCount() == 2 && path != null && path.getLastPathComponent() instanceof Scenario s) {
          d_md.scenarios.setActive(s);
        }
      }
    });
    addTreeSelectionListener(e -> {
      if (!d_syncing) {
        List<Object> objs = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        // getSelectionPaths gives null when nothing is selected, which becomes an empty model
        // selection.
        for (TreePath p : paths == null ? new TreePath[0] : paths) {
          objs.add(p.getLastPathComponent());
        }
        // Run inside syncing, so that update, if it is called during the set, does not copy the
        // selection back into the tree.
        syncing(() -> d_md.selection.set(objs));
      }
    });
    md.getEvents().addObserver(this);
  }

  /**
   * Each path is the model and then the group, to match the hidden root.
   */
  private void expandTop() {
    for (Object group : d_md.getChildren()) {
      expandPath(new TreePath(new Object[] { d_md, group }));
    }
  }

  /**
   * The finally clears the flag even when r throws; otherwise both copy directions would stay
   * blocked.
   */
  private void syncing(Runnable r) {
    d_syncing = true;
    try {
      r.run();
    } finally {
      d_syncing = false;
    }
  }

  @Override
  public void update(Events events) {
    // Any added or removed object of any class, or a newly loaded model, rebuilds the whole tree.
    if (events.getEvents(Object.class).hasAddedObjs() || events.getEvents(Object.class).hasRemovedObjs()
        || events.getEvents(MerlinData.class).containsChange(MerlinData.MODEL_LOADED)) {
      // Rebuilt whole, keeping what was open.
      Enumeration<TreePath> open = getExpandedDescendants(new TreePath(d_md));
      // getExpandedDescendants gives null when nothing under the root is open.
      List<TreePath> expanded = open == null ? List.of() : java.util.Collections.list(open);
      // The listener list is copied before it is walked, and syncing keeps the selection events of
      // the rebuild from being written to the model.
      syncing(() -> new ArrayList<>(d_listeners).forEach(l -> l.treeStructureChanged(new TreeModelEvent(this, new TreePath(d_md)))));
      for (TreePath p : expanded) {
        // Each open node is found again from its last object, since its old path may no longer
        // hold; an object with an empty path stays closed.
        Object[] path = d_md.hierarchy.getPath(p.getLastPathComponent(), d_md, true);
        if (path.length > 0) {
          expandPath(new TreePath(path));
        }
      }
      // A freshly loaded model also opens its groups, as the constructor does.
      if (events.getEvents(MerlinData.class).containsChange(MerlinData.MODEL_LOADED)) {
        expandTop();
      }
    }
    if (events.getEvents(ScenarioComposite.class).containsChange(ScenarioComposite.ACTIVE)) {
      // The names of the scenarios change font, so their width.
      int[] all = java.util.stream.IntStream.range(0, d_md.scenarios.getMembers().size()).toArray();
      // Every scenario is reported, with indices 0 to count-1 and the members in the same order,
      // since the event does not say which scenario was active before.
      new ArrayList<>(d_listeners).forEach(l -> l.treeNodesChanged(new TreeModelEvent(this, new Object[] { d_md, d_md.scenarios }, all, d_md.scenarios.getMembers().toArray())));
    }
    // A removal also resyncs, so deleted objects leave the tree's selection.
    if (!d_syncing && (events.getEvents(Selection.class).containsChange(Selection.CHANGED) || events.getEvents(Object.class).hasRemovedObjs())) {
      List<TreePath> paths = new ArrayList<>();
      for (Object obj : d_md.selection.getSelected(Object.class)) {
        Object[] path = d_md.hierarchy.getPath(obj, d_md, true);
        // Selected objects with no place in the hierarchy are left out.
        if (path.length > 0) {
          paths.add(new TreePath(path));
        }
      }
      // syncing keeps the tree's selection listener from writing this back to the model.
      syncing(() -> setSelectionPaths(paths.toArray(new TreePath[0])));
      if (!paths.isEmpty()) {
        scrollPathToVisible(paths.get(0));
      }
    }
    // The tree repaints after every batch of events, whether or not any step above applied.
    repaint();
  }

  /** The model's groups and their members, under the model itself. */
  private class Model implements TreeModel {
    @Override
    public Object getRoot() {
      return d_md;
    }

    @Override
    public Object getChild(Object parent, int index) {
      // Children come from the hierarchy's list, and getIndexOfChild reads the same list, so
      // indices agree.
      return d_md.hierarchy.getChildren(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
      return d_md.hierarchy.getNumChildren(parent);
    }

    @Override
    public boolean isLeaf(Object node) {
      // Composites show as folders even when they are empty.
      return !(node instanceof Composite) && node != d_md;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
      // indexOf gives -1 for a child that is not under parent, which is what TreeModel expects.
      return d_md.hierarchy.getChildren(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
      d_listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
      d_listeners.remove(l);
    }
  }
}
