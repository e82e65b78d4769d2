package merlin.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import merlin.data.MerlinData;

/** Model files: a .pth file holds the model as Java serialization, which MerlinOIS reads back. */
public class MerlinIO {
  public static void writeModel(String path, MerlinData md) throws IOException {
    try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
      out.writeObject(md);
    }
  }
}
