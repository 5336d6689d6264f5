/*
 * Stand-in for the game server, an outside party that is not part of this project: a plain TCP
 * server on 127.0.0.1 that speaks the client's connection format and answers from a script. It
 * holds no game rules and no answers of its own.
 *
 * Wire format (both directions after the handshake): u16 little-endian payload length, u16
 * little-endian type, payload. The client first sends a raw handshake: [0x30, id] (2 bytes), or
 * in the QQ-hall form [0x01, int32 big-endian id, int32 0, int32 0] (13 bytes).
 *
 * Script (the run's or the test's own file), one reply frame per line, '#' starts a comment:
 *   on <type> -> <replyType> <field>...    answer each received frame of <type>
 *   on <type> <n> -> ...                   also answer one whose first payload byte is n
 *   on hello -> <replyType> <field>...     send right after any handshake
 *   on hello <id> -> ...                   send right after a handshake with this id
 *   on <type|hello ...> -> close           close the connection (the client ends with type 300)
 * All lines for the same key are sent in file order. Fields, encoded as the client reads them:
 *   b:N byte, s:N short, i:N int, l:N long (little-endian; N as Long.decode reads it),
 *   str:TEXT u16 byte length + UTF-16 chars, little-endian (quote text with spaces: str:"a b"),
 *   hex:0A0B raw bytes.
 * Example: on 103 -> 103 b:1 str:Server1 str:127.0.0.1 i:9100 b:48
 *
 * Every handshake and frame received is logged to standard output and kept (getReceived,
 * waitFor); a handshake is kept as a Frame of type HANDSHAKE holding its raw bytes.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServerStub {

	public static final int HANDSHAKE = -1;

	public static class Frame {
		public final int type;
		public final byte[] payload;

		Frame(int type, byte[] payload) {
			this.type = type;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return "type=" + type + " len=" + payload.length + " payload=" + hex(payload);
		}
	}

	// Key "103", "hello" or "hello 48" -> encoded reply frames; null stands for close.
	private final Map<String, List<byte[]>> replies = new HashMap<String, List<byte[]>>();
	private final List<Frame> received = new ArrayList<Frame>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private final ServerSocket server;
	// Taken at start: the program later sends System.out to its own log.
	private final PrintStream out = System.out;

	public GameServerStub(int port, String scriptFile) throws IOException {
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(scriptFile), StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			int arrow = line.indexOf("->");
			if (!line.startsWith("on ") || arrow < 0) {
				throw new IOException(scriptFile + ":" + lineNo + ": expected 'on <type> -> ...'");
			}
			String key = line.substring(3, arrow).trim().replaceAll("\\s+", " ");
			if (!replies.containsKey(key)) {
				replies.put(key, new ArrayList<byte[]>());
			}
			try {
				replies.get(key).add(encode(line.substring(arrow + 2).trim()));
			} catch (RuntimeException e) {
				throw new IOException(scriptFile + ":" + lineNo + ": " + e.getMessage());
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "game-server-stub");
		accept.setDaemon(true);
		accept.start();
		log("listening on 127.0.0.1:" + getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Everything received so far, in order. */
	public List<Frame> getReceived() {
		synchronized (received) {
			return new ArrayList<Frame>(received);
		}
	}

	/** The first frame of this type received (also before the call), or null after timeoutMillis. */
	public Frame waitFor(int type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (received) {
			while (true) {
				for (Frame f : received) {
					if (f.type == type) {
						return f;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	public void close() throws IOException {
		server.close();
		synchronized (sockets) {
			for (Socket s : sockets) {
				s.close();
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				synchronized (sockets) {
					sockets.add(s);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "game-server-stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					log("accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream os = s.getOutputStream();
			int first = in.read();
			if (first < 0) {
				return;
			}
			byte[] hello = new byte[first == 1 ? 13 : 2];
			hello[0] = (byte) first;
			if (!readFully(in, hello, 1)) {
				return;
			}
			int id = first == 1 ? (hello[1] & 0xff) << 24 | (hello[2] & 0xff) << 16 | (hello[3] & 0xff) << 8 | (hello[4] & 0xff)
					: hello[1] & 0xff;
			keep(new Frame(HANDSHAKE, hello), "recv handshake id=" + id + " bytes=" + hex(hello));
			if (!answer(os, "hello") || !answer(os, "hello " + id)) {
				return;
			}
			byte[] head = new byte[4];
			while (readFully(in, head, 0)) {
				int length = (head[0] & 0xff) | (head[1] & 0xff) << 8;
				int type = (head[2] & 0xff) | (head[3] & 0xff) << 8;
				byte[] payload = new byte[length];
				if (!readFully(in, payload, 0)) {
					return;
				}
				Frame f = new Frame(type, payload);
				keep(f, "recv " + f);
				if (!answer(os, String.valueOf(type)) || length > 0 && !answer(os, type + " " + (payload[0] & 0xff))) {
					return;
				}
			}
		} catch (IOException e) {
			log("connection ended: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			log("connection closed");
		}
	}

	// Sends the script's frames for key; false once a close line is reached.
	private boolean answer(OutputStream os, String key) throws IOException {
		List<byte[]> frames = replies.get(key);
		if (frames == null) {
			return true;
		}
		for (byte[] frame : frames) {
			if (frame == null) {
				log("close (script, on " + key + ")");
				return false;
			}
			os.write(frame);
			os.flush();
			log("send type=" + ((frame[2] & 0xff) | (frame[3] & 0xff) << 8) + " len=" + (frame.length - 4)
					+ " payload=" + hex(frame, 4));
		}
		return true;
	}

	private void keep(Frame f, String text) {
		log(text);
		synchronized (received) {
			received.add(f);
			received.notifyAll();
		}
	}

	private static boolean readFully(InputStream in, byte[] buf, int off) throws IOException {
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				return false;
			}
			off += n;
		}
		return true;
	}

	// "<type> field..." -> a whole frame; "close" -> null.
	private static byte[] encode(String reply) {
		if (reply.equals("close")) {
			return null;
		}
		List<String> words = split(reply);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (String word : words.subList(1, words.size())) {
			int colon = word.indexOf(':');
			String kind = colon < 0 ? word : word.substring(0, colon);
			String value = colon < 0 ? "" : word.substring(colon + 1);
			if (kind.equals("b")) {
				putLE(payload, Long.decode(value), 1);
			} else if (kind.equals("s")) {
				putLE(payload, Long.decode(value), 2);
			} else if (kind.equals("i")) {
				putLE(payload, Long.decode(value), 4);
			} else if (kind.equals("l")) {
				putLE(payload, Long.decode(value), 8);
			} else if (kind.equals("str")) {
				putLE(payload, value.length() * 2, 2);
				for (int i = 0; i < value.length(); i++) {
					putLE(payload, value.charAt(i), 2);
				}
			} else if (kind.equals("hex")) {
				for (int i = 0; i + 1 < value.length(); i += 2) {
					payload.write(Integer.parseInt(value.substring(i, i + 2), 16));
				}
			} else {
				throw new IllegalArgumentException("unknown field '" + word + "'");
			}
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		putLE(frame, payload.size(), 2);
		putLE(frame, Integer.parseInt(words.get(0)), 2);
		frame.write(payload.toByteArray(), 0, payload.size());
		return frame.toByteArray();
	}

	private static void putLE(ByteArrayOutputStream os, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			os.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	// Splits at spaces outside double quotes; the quotes themselves are dropped.
	private static List<String> split(String text) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				if (word.length() > 0) {
					words.add(word.toString());
					word.setLength(0);
				}
			} else {
				word.append(c);
			}
		}
		if (word.length() > 0) {
			words.add(word.toString());
		}
		return words;
	}

	static String hex(byte[] data) {
		return hex(data, 0);
	}

	private static String hex(byte[] data, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < data.length; i++) {
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}

	private void log(String text) {
		out.println("[game-server " + getPort() + "] " + text);
	}
}
