/*
 * Stand-in for the maker's servers (grid, news and grid pages, S2S templates, VAST ads, the video
 * gallery list), which are not rebuilt: a small HTTP server on 127.0.0.1 that serves the files of a
 * folder. A missing file NAME with a file NAME.redirect beside it answers 302 to the URL that file holds.
 * The start and the tests point the URL settings at it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer {

	private final File folder;
	private HttpServer server;

	public FileServer(File folder) {
		this.folder = folder;
	}

	/** Starts serving on a free port of 127.0.0.1 and returns that port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		File redirect = new File(folder, path + ".redirect");
		try {
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else if (redirect.isFile()) {
				String location = new String(Files.readAllBytes(redirect.toPath()), StandardCharsets.UTF_8).trim();
				exchange.getResponseHeaders().set("Location", location);
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
			} else {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
		} finally {
			exchange.close();
		}
	}
}
