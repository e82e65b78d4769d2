// Stand-in for the maker's shared library (not available): an object that belongs to a domain model D.
package thunderheadeng.gui;

public interface IDomainObject<D> {
}
