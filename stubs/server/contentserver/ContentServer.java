/*
 * Stand-in for the app's content server (data_link, index_link and pagebase_link in
 * strings.xml). It serves the files of one folder on loopback, port 8765: by default the sample
 * book in stubs/server/book. Start it on its own with: java stubs/server/contentserver/ContentServer.java
 */
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	public static final int PORT = 8765;

	public static HttpServer start(File root) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String name = file.getName();
				exchange.getResponseHeaders().set("Content-Type",
						name.endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file.toPath(), body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/server/book");
		start(root);
		System.out.println("Serving " + root + " on http://127.0.0.1:" + PORT + "/");
	}
}
