package merlin.actions;

import merlin.MerlinApp;
import merlin.data.Selection;

import thunderheadeng.util.IEventObserver;

/** Tells observers, such as commands that depend on the selection, when the selection changes. */
public class SelectionObserver {
  /** @param type the kind of selected object the observer cares for: it is told of every change */
  public static void add(IEventObserver obs, Class<?> type) {
    MerlinApp.getApp().getData().getEvents().addObserver(events -> {
      if (events.getEvents(Selection.class).containsChange(Selection.CHANGED)) {
        obs.update(events);
      }
    });
  }
}
