// Stand-in for the maker's shared library (not available): an object with geometry that the views show.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

public interface IDisplayableGeomSrc {
    /** Sets out to the bounds of the geometry and returns it. */
    AABox getBoundingBox(AABox out);
}
