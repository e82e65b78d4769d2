package merlin.actions;

import java.util.ArrayList;
import java.util.List;

/** A command with an enabled state that the UIHooks around it show. */
public abstract class AMerlinOp implements MerlinOp {
  private boolean d_enabled = true;
  private final List<UIHook> d_hooks = new ArrayList<>();

  public boolean isEnabled() {
    return d_enabled;
  }

  public void setEnabled(boolean enabled) {
    d_enabled = enabled;
    d_hooks.forEach(h -> h.setEnabled(enabled));
  }

  void addHook(UIHook hook) {
    d_hooks.add(hook);
    hook.setEnabled(d_enabled);
  }
}
