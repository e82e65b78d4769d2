/*
 * Keeps a model object's name, which toString also returns; setName stores the new name and
 * reports a "name" change only once a domain is set.
 */
package merlin.data;

public abstract class NamedMerlinObj extends AMerlinObj implements INamed {
  private static final long serialVersionUID = 1L;
  private String d_name;

  protected NamedMerlinObj(String name) {
    d_name = name;
  }

  @Override
  public String getName() {
    return d_name;
  }

  public void setName(String name) {
    d_name = name;
    if (getDomain() != null) {
      getDomain().getEvents().changed(this, "name");
    }
  }

  @Override
  public String toString() {
    return d_name;
  }
}
