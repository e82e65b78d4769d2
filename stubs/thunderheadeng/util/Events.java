// Stand-in for the maker's shared library (not available): a model's change events and their observers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records what is added, removed and changed, and hands each batch to the observers: at once, or
 * when the last open pause closes. What observers change makes the next batch.
 */
public class Events {
    private final List<IEventObserver> d_observers = new ArrayList<>();
    private Set<Object> d_added = new LinkedHashSet<>();
    private Set<Object> d_removed = new LinkedHashSet<>();
    private Map<Object, Set<Object>> d_changed = new LinkedHashMap<>();
    private int d_pauses;
    private boolean d_firing;
    /** The batch that the observers are told of. */
    private Set<Object> d_batchAdded = d_added, d_batchRemoved = d_removed;
    private Map<Object, Set<Object>> d_batchChanged = d_changed;

    /** Holds the events back until closed. */
    public class EventPause implements AutoCloseable {
        @Override
        public void close() {
            if (--d_pauses == 0) {
                fire();
            }
        }
    }

    public void addObserver(IEventObserver observer) {
        d_observers.add(observer);
    }

    public void removeObserver(IEventObserver observer) {
        d_observers.remove(observer);
        d_observers.removeIf(o -> o instanceof InDomain d && d.observer == observer);
    }

    /** Adds an observer told only of the batches that add (when added) or remove (when removed) objects of the type. */
    public void addObserverInDomain(IEventObserver observer, Class<?> type, boolean added, boolean removed) {
        d_observers.add(new InDomain(observer, type, added, removed));
    }

    private record InDomain(IEventObserver observer, Class<?> type, boolean added, boolean removed) implements IEventObserver {
        @Override
        public void update(Events events) {
            IEventRecord<?> record = events.getEvents(type);
            if (added && record.hasAddedObjs() || removed && record.hasRemovedObjs()) {
                observer.update(events);
            }
        }
    }

    /** @param fireNow unused: the batch is handed on when the last pause closes */
    public EventPause openPause(boolean fireNow) {
        d_pauses++;
        return new EventPause();
    }

    public void added(Object obj) {
        if (!d_removed.remove(obj)) d_added.add(obj);
        fireUnlessPaused();
    }

    public void removed(Object obj) {
        if (!d_added.remove(obj)) d_removed.add(obj);
        fireUnlessPaused();
    }

    public void changed(Object obj, Object key) {
        d_changed.computeIfAbsent(obj, o -> new LinkedHashSet<>()).add(key);
        fireUnlessPaused();
    }

    private void fireUnlessPaused() {
        if (d_pauses == 0) fire();
    }

    private void fire() {
        if (d_firing) return;
        d_firing = true;
        try {
            while (!(d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty())) {
                d_batchAdded = d_added;
                d_batchRemoved = d_removed;
                d_batchChanged = d_changed;
                d_added = new LinkedHashSet<>();
                d_removed = new LinkedHashSet<>();
                d_changed = new LinkedHashMap<>();
                for (IEventObserver o : new ArrayList<>(d_observers)) {
                    o.update(this);
                }
            }
        } finally {
            d_firing = false;
            d_batchAdded = d_added;
            d_batchRemoved = d_removed;
            d_batchChanged = d_changed;
        }
    }

    /** The current batch's changes to objects of the given type. */
    public <T> IEventRecord<T> getEvents(Class<T> type) {
        return new IEventRecord<T>() {
            @Override
            public boolean hasAddedObjs() {
                return !getAddedObjs().isEmpty();
            }

            @Override
            public Collection<T> getAddedObjs() {
                return theUtil.filter(d_batchAdded, type);
            }

            @Override
            public boolean hasRemovedObjs() {
                return !getRemovedObjs().isEmpty();
            }

            @Override
            public Set<T> getRemovedObjs() {
                return new LinkedHashSet<>(theUtil.filter(d_batchRemoved, type));
            }

            @Override
            public boolean containsChange(Object key) {
                return d_batchChanged.entrySet().stream().anyMatch(e -> type.isInstance(e.getKey()) && e.getValue().contains(key));
            }
        };
    }
}
