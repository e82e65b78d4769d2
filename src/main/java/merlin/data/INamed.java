/*
 * Gives an object a name to read.
 */
package merlin.data;

public interface INamed {
  String getName();
}
