package merlin.data;

/** The model's group of geometry: its floors. */
public class GeomComposite extends Composite<ICompElement> {
  private static final long serialVersionUID = 1L;

  public GeomComposite(String name) {
    super(name);
  }
}
