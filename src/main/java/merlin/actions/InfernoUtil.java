package merlin.actions;

import java.io.File;

public class InfernoUtil {
  /** The file's name without its folder and its last extension: the name of its results. */
  public static String rootFn(String path) {
    return new File(path).getName().replaceFirst("[.][^.]+$", "");
  }
}
