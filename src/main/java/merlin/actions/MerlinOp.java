package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/** A command of the program, run on the model. */
public interface MerlinOp {
  void run(MerlinApp app, MerlinData md);
}
