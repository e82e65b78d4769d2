package merlin.data.egress;

import java.util.Collection;
import java.util.List;

import merlin.data.IMerlinObj;

/** A problem of the model found before a simulation: what is wrong, how to fix it, and where. */
public class SimError {
  public enum Level {
    MODERATE(1), CRITICAL(2);

    public final int severity;

    Level(int severity) {
      this.severity = severity;
    }
  }

  public final Level level;
  public final String cause;
  public final String fix;
  public final List<IMerlinObj> causeObjs;

  public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs) {
    this(level, cause, fix, List.of(causeObjs));
  }

  public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs) {
    this.level = level;
    this.cause = cause;
    this.fix = fix;
    this.causeObjs = List.copyOf(causeObjs);
  }

  /** The cause, then the fix when there is one. */
  public String format() {
    return fix.isEmpty() ? cause : cause + " " + fix;
  }
}
