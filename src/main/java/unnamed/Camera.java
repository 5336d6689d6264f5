/*
 * Stores numbered byte records as files under the app's files directory, in a folder named after
 * the class set with setMidletClass. open reads the header file holding the next id, or creates
 * it. addRecord writes the record's file, then raises the next id and rewrites the header. get,
 * set and delete go straight to the record's file, and every IO failure comes out as
 * NetworkException. Instance methods synchronize on the store and open on the class.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Record store: numbered byte records kept under a name, in the app's files dir. Each midlet
 * class has its own folder; a store is the file <name>.dat holding the next record id, and one
 * file <name><id>.dat per record. Ids start at 1 and are not used again after a delete.
 */
public class Camera {
	/**
	 * Must be set before open, since it names the folder.
	 */
	private static String midletClass;

	private final File dir;
	private final String name;
	private int nextId;

	public static void setMidletClass(String className) {
		midletClass = className;
	}

	private Camera(File dir, String name, int nextId) {
		this.dir = dir;
		this.name = name;
		this.nextId = nextId;
	}

	/** Opens the store; a store that does not exist is made when create is true. */
	public static synchronized Camera open(String name, boolean create) throws NetworkException {
		// Display.getContext() supplies the platform context whose files dir holds every store.
		File dir = new File(Display.getContext().getFilesDir(), midletClass);
		File header = new File(dir, name + ".dat");
		try {
			if (!header.exists()) {
				if (!create) {
					throw new NetworkException("record store not found: " + name);
				}
				dir.mkdirs();
				Camera store = new Camera(dir, name, 1);
				store.writeHeader();
				return store;
			}
			DataInputStream in = new DataInputStream(new FileInputStream(header));
			try {
				// The header holds nothing but the next id.
				return new Camera(dir, name, in.readInt());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new NetworkException("record store " + name, e);
		}
	}

	/** Copies the record into buffer at offset and returns its length. */
	public synchronized int getRecord(int id, byte[] buffer, int offset) throws NetworkException {
		byte[] data;
		try {
			data = readFile(recordFile(id));
		} catch (IOException e) {
			throw new NetworkException("record " + id + " of " + name, e);
		}
		// The caller's buffer must have room for the whole record from offset on.
		System.arraycopy(data, 0, buffer, offset, data.length);
		return data.length;
	}

	/** Adds a record and returns its id. */
	public synchronized int addRecord(byte[] data, int offset, int length) throws NetworkException {
		int id = nextId;
		try {
			writeFile(new File(dir, name + id + ".dat"), data, offset, length);
			// The id is consumed only after its file is written, and the header is then rewritten
			// to keep it.
			nextId++;
			writeHeader();
		} catch (IOException e) {
			throw new NetworkException("add record to " + name, e);
		}
		return id;
	}

	public synchronized void setRecord(int id, byte[] data, int offset, int length) throws NetworkException {
		try {
			writeFile(recordFile(id), data, offset, length);
		} catch (IOException e) {
			throw new NetworkException("record " + id + " of " + name, e);
		}
	}

	public synchronized void deleteRecord(int id) throws NetworkException {
		try {
			if (!recordFile(id).delete()) {
				throw new IOException("cannot delete");
			}
		} catch (IOException e) {
			throw new NetworkException("record " + id + " of " + name, e);
		}
	}

	public synchronized int getNumRecords() {
		// The filter also takes <name>.dat, the store's own file.
		String[] files = dir.list(new SaveFileFilter(name));
		// One is subtracted for the header: a header plus three record files gives 3.
		return files == null ? 0 : files.length - 1;
	}

	/** Records are written when changed, so there is nothing left to write. */
	public void close() {
	}

	private File recordFile(int id) throws IOException {
		File file = new File(dir, name + id + ".dat");
		// A non-positive id and a missing file both throw, and the callers turn that into
		// NetworkException.
		if (id <= 0 || !file.exists()) {
			throw new IOException("no record " + id);
		}
		return file;
	}

	private void writeHeader() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + ".dat")));
		try {
			out.writeInt(nextId);
		} finally {
			out.close();
		}
	}

	private static byte[] readFile(File file) throws IOException {
		// The array is sized from the file length cast to int.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			// A single read may return fewer bytes, so the loop repeats until the array is full.
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					throw new IOException("short read " + file);
				}
				n += r;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static void writeFile(File file, byte[] data, int offset, int length) throws IOException {
		// Opening the stream replaces any earlier contents of the file.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data, offset, length);
		} finally {
			out.close();
		}
	}
}
