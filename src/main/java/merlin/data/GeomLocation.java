package merlin.data;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.search.Locator;

/** Finds the model's rooms by where they are. */
public class GeomLocation {
  private final MerlinData d_md;

  GeomLocation(MerlinData md) {
    d_md = md;
  }

  /** A locator over the rooms of the floors as they are now. */
  public Locator getLocator() {
    return new Locator(() -> d_md.floors.flatten(IEgressOccupiable.class));
  }
}
