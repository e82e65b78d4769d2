package merlin.actions;

import java.util.Collection;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Moving parts of the building. */
public class TransformAction {
  /** The geometry of the components: the rooms and doors among them and in their groups. */
  public static Iterable<? extends IMerlinGeomSrc> getGeom(MerlinData md, Collection<? extends IEgressComp> comps) {
    return MerlinUtil.flatten(comps, IMerlinGeomSrc.class);
  }

  /** A transform moves rooms without tilting them, so moved rooms cut the rooms at their own level. */
  public static int getSubtractOptions(TransformInfo xform) {
    return SubtractAction.SAME_LEVEL;
  }
}
