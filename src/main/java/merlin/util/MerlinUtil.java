package merlin.util;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Helpers over model objects. */
public class MerlinUtil {
  public static String getName(Object obj) {
    return obj instanceof INamed named ? named.getName() : String.valueOf(obj);
  }

  /** The objects of the given type among objs and among the members of groups in objs, at any depth; each once. */
  public static <T> Set<T> flatten(Collection<?> objs, Class<T> type) {
    Set<T> result = new LinkedIdentityHashSet<>();
    for (Object obj : objs) {
      if (type.isInstance(obj)) {
        result.add(type.cast(obj));
      }
      if (obj instanceof Composite<?> c) {
        result.addAll(c.flatten(type));
      }
    }
    return result;
  }

  /** The objects of the given type that pass filter, among objs and the members of groups in objs. */
  public static <T> Set<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter) {
    Set<T> result = flatten(objs, type);
    result.removeIf(filter.negate());
    return result;
  }

  /** Orders the objects as the model's tree shows them. */
  public static <T> Comparator<T> getSorter(MerlinData md, Collection<? extends T> objs) {
    Set<Object> wanted = new LinkedIdentityHashSet<>(objs);
    Map<Object,Integer> order = new IdentityHashMap<>();
    for (Object obj : flatten(md.getChildren(), Object.class)) {
      if (wanted.contains(obj)) {
        order.put(obj, order.size());
      }
    }
    return Comparator.comparingInt(obj -> order.getOrDefault(obj, Integer.MAX_VALUE));
  }

  /** f relative to the folder of the program's model file; f itself when it is relative, or the model has no file or another root. */
  public static Path relativizeFile(Path f) {
    Path dir = modelDir();
    return dir == null || !f.isAbsolute() || !Objects.equals(dir.getRoot(), f.getRoot()) ? f : dir.relativize(f);
  }

  public static Path relativizeFile(String f) {
    return relativizeFile(Path.of(f));
  }

  /** f resolved against the folder of the program's model file, or the working folder when the model has no file. */
  public static Path resolveFile(Path f) {
    Path dir = modelDir();
    return f.isAbsolute() || dir == null ? f.toAbsolutePath() : dir.resolve(f).normalize();
  }

  private static Path modelDir() {
    String filename = MerlinApp.getAppData().filename;
    return filename == null ? null : Path.of(filename).toAbsolutePath().getParent();
  }
}
