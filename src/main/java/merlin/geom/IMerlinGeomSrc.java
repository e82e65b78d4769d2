package merlin.geom;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A model object with a place in the building, which a transform moves. */
public interface IMerlinGeomSrc {
  void transform(TransformInfo xform);
}
