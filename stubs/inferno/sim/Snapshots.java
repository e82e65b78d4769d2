// Stand-in for the simulator (a whole engine, not rebuilt here): the snapshot file of a run, from which it can go on.
package inferno.sim;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The run's knowledge base and its states at the snapshot times, in time order. */
public class Snapshots implements Serializable {
    private static final long serialVersionUID = 1L;
    public final KB kb;
    public final List<Engine.SimState> states = new ArrayList<>();

    public Snapshots(KB kb) {
        this.kb = kb;
    }

    public static Snapshots read(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (Snapshots) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(file + " is not a snapshot file", e);
        }
    }

    void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(this);
        }
    }
}
