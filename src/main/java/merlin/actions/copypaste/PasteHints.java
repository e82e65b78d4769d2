package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** How a pasted object is placed. */
public class PasteHints {
  /** Moves the pasted geometry; null leaves it where it was copied. */
  public TransformInfo geomTransform;
}
