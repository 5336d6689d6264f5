/*
 * Stand-in for the HTTP update host, an outside party that is not part of this project: a plain
 * file server on 127.0.0.1 over a folder the run or test gives (md5.txt, bac.txt, back<name>, the
 * APK under ad<channel>/). GET and HEAD; Content-Length always; a "Range: bytes=a-b" request is
 * answered 206 with that part. A missing file is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateHostStub {

	private final HttpServer server;
	private final File folder;
	// Taken at start: the program later sends System.out to its own log.
	private final PrintStream out = System.out;

	public UpdateHostStub(int port, String folder) throws IOException {
		this.folder = new File(folder);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		out.println("[update-host " + getPort() + "] serving " + this.folder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String range = exchange.getRequestHeaders().getFirst("Range");
		File file = new File(folder, exchange.getRequestURI().getPath());
		out.println("[update-host " + getPort() + "] " + method + " " + exchange.getRequestURI()
				+ (range == null ? "" : " Range: " + range));
		boolean head = method.equals("HEAD");
		if (!file.isFile() || !(head || method.equals("GET"))) {
			exchange.sendResponseHeaders(file.isFile() ? 405 : 404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int to = data.length - 1;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			from = Integer.parseInt(ends[0].trim());
			if (ends[1].trim().length() > 0) {
				to = Math.min(to, Integer.parseInt(ends[1].trim()));
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		int length = Math.max(0, to - from + 1);
		exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (head) {
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
			OutputStream body = exchange.getResponseBody();
			body.write(data, from, length);
			body.close();
		}
		exchange.close();
	}
}
