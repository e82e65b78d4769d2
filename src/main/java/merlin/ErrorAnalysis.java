package merlin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/** The problems found in the model, looked up by object. */
public class ErrorAnalysis {
  private final List<SimError> d_errors;

  public ErrorAnalysis(Collection<? extends SimError> errors) {
    d_errors = List.copyOf(errors);
  }

  /** The errors of obj and, for a group, of the objects in it. */
  public List<SimError> getCollapsedErrors(IMerlinObj obj) {
    List<Object> objs = obj instanceof Composite<?> c ? c.flatten(Object.class) : new ArrayList<>();
    objs.add(obj);
    return d_errors.stream().filter(e -> e.causeObjs.stream().anyMatch(objs::contains)).toList();
  }
}
