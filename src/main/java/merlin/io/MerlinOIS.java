package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.function.BooleanSupplier;

import merlin.Intl;
import merlin.data.MerlinData;

/** Reads a model file that MerlinIO wrote. */
public class MerlinOIS extends ObjectInputStream {
  /** Told how far the reading has come, from 0 to 1. */
  public interface ProgressCb {
    void progress(double fraction, String task);
  }

  /**
   * The answers to the questions that reading an older file may ask. The files read here have
   * one format, so none is asked yet.
   */
  public static class DecisionMaker {
    public BooleanSupplier pre104UseNewDefaults = () -> true;
  }

  private final String d_path;
  private final ProgressCb d_progress;

  /** @param interactive whether questions may be put to the user rather than to the DecisionMaker */
  public MerlinOIS(InputStream in, boolean interactive, String path, ProgressCb progress) throws IOException {
    super(in);
    d_path = path;
    d_progress = progress;
  }

  public MerlinData readModel(DecisionMaker decisions) throws IOException, ClassNotFoundException {
    d_progress.progress(0, Intl.intl("Reading ") + d_path);
    Object obj = readObject();
    if (!(obj instanceof MerlinData md)) {
      throw new IOException(d_path + Intl.intl(" is not a model file."));
    }
    d_progress.progress(1, Intl.intl("Reading ") + d_path);
    return md;
  }
}
