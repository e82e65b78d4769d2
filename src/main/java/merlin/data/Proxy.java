package merlin.data;

/** Stands, in a view, for a model object: what is done to the proxy is done to its object. */
public interface Proxy {
  ICompElement getObj();
}
