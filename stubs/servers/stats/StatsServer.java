/*
 * Stand-in for the app's stats and licence server, which cannot be had here; StatsClient and
 * SnapshotUploader reach it through the system property "ionroad.stats_server" (default
 * http://127.0.0.1:8090). It listens on this machine only, keeps every request it is sent so tests
 * can read them, and answers:
 *   POST /stats, POST /install      -> 200 "OK"
 *   POST /snapshot?...  (JPEG body) -> 200 with the stored snapshot's name, "snapshot-<n>"
 *   GET  /permission?user=&device=  -> 200 with a decision for that user and device that ALWAYS
 *                                      refuses (granted=false), as a licence server stand-in must
 *   anything else                   -> 404
 * Start: java -cp <test classes> stats.StatsServer [port]   (default port 8090)
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StatsServer {
	/** One request as it arrived: the path, the decoded query (or null) and the body. */
	public static final class Received {
		public final String path;
		public final String query;
		public final byte[] body;

		Received(String path, String query, byte[] body) {
			this.path = path;
			this.query = query;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private final HttpServer server;
	private final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();
	private int snapshots;

	public StatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The port listened on; port 0 given to the constructor picks a free one. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to give StatsClient through "ionroad.stats_server". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The oldest request not yet taken, waiting up to timeoutMs for one; null if none came. */
	public Received next(long timeoutMs) throws InterruptedException {
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];

		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}

		received.add(new Received(path, query, body.toByteArray()));
		String reply;
		int status = 200;

		if (path.equals("/stats") || path.equals("/install")) {
			reply = "OK";
		} else if (path.equals("/snapshot")) {
			synchronized (this) {
				reply = "snapshot-" + ++snapshots;
			}
		} else if (path.equals("/permission")) {
			reply = refusal(exchange.getRequestURI().getRawQuery());
		} else {
			reply = "";
			status = 404;
		}

		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	/** The decision in PermissionData's text form, for the asking user and device, refused. */
	static String refusal(String rawQuery) throws IOException {
		String user = "", device = "";

		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith("user=")) {
					user = URLDecoder.decode(pair.substring(5), "UTF-8");
				} else if (pair.startsWith("device=")) {
					device = URLDecoder.decode(pair.substring(7), "UTF-8");
				}
			}
		}

		return "user=" + user + "\ndevice=" + device + "\ngranted=false\nexpiry=0\nverified="
				+ System.currentTimeMillis() + "\nupdate=0\n";
	}

	public static void main(String[] args) throws IOException {
		StatsServer server = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Stats server on 127.0.0.1:" + server.getPort());
	}
}
