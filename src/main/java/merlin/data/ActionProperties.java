package merlin.data;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** What the commands remember from one use to the next, each under its key. */
public class ActionProperties implements Serializable {
  private static final long serialVersionUID = 1L;
  private final LinkedHashMap<String,RestorableProperties> d_props = new LinkedHashMap<>();

  /** The properties stored under key; null when none are. */
  @SuppressWarnings("unchecked")
  public <T extends RestorableProperties> T getActionProps(String key) {
    return (T) d_props.get(key);
  }

  public void setActionProps(String key, RestorableProperties props) {
    d_props.put(key, props);
  }
}
