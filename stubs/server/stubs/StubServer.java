package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the outside hosts the app names (example.com and the like): a small HTTP proxy on
 * 127.0.0.1 that answers each proxy-style request ("GET http://host/path") from the file
 * stubs/files/host/path, or 404 (502, as a proxy answers, for a host it has no folder for);
 * delayMs makes it wait that long first, as a slow host would. start() points the JVM's
 * http.proxyHost/http.proxyPort at it, so no URL in the app changes.
 */
public final class StubServer {
	private static HttpServer server;
	/** How long every answer waits, as a slow host would; 0 for none. */
	public static volatile long delayMs;

	private StubServer() {}

	/** Starts the server once per JVM and returns its port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", StubServer::answer);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		}
		return server.getAddress().getPort();
	}

	/** The folder that holds the files served for a host. */
	private static File hostDir(String host) {
		return new File(root(), host);
	}

	private static File root() {
		File dir = new File("stubs/files");
		return dir.isDirectory() ? dir : new File("../stubs/files");
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Only the host and path pick the file: the query string and the request method are
		// ignored, so every method and query on one path gets the same answer, where a real host
		// may answer them differently.
		File file = new File(hostDir(uri.getHost()), uri.getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(hostDir(uri.getHost()).isDirectory() ? 404 : 502, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) return "application/rss+xml";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}
}
