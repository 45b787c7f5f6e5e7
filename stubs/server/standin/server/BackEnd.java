// Stand-in for the app's back-end, which can't be had: it starts the listeners and keeps what the
// app sends. Answers are computed from the data files in data/ and from the stored inputs.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 443 (news feed), 15443 (app API), 16443 (prize server) and 21443 (web pages) with the
 * certificate in stubs/server/server.p12 (password "standin"), plain HTTP on 80 (share pages,
 * downloads). The app's JVM resolves the code's *.example hosts to 127.0.0.1 through
 * stubs/server/hosts and trusts server.p12 (surefire's argLine in pom.xml). main() serves
 * until killed; run it from the project root (ports 80 and 443 need root).
 * <p>
 * Robolectric loads this class again in each sandbox class loader, so the listeners and the
 * stored inputs are kept in JDK types under system properties: one server per JVM, and every
 * copy of this class sees the same stores.
 */
public final class BackEnd {
	private static final String PASSWORD = "standin";

	interface Area {
		/** The reply, or null when the path is not this area's. */
		Http.Reply handle(Http.Request r) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static final Map<String, List<String>> STORE = (Map<String, List<String>>)System.getProperties()
			.computeIfAbsent("standin.server.store", k -> new ConcurrentHashMap<String, List<String>>());

	private BackEnd() {
	}

	/** Starts all listeners, once per JVM; they run on daemon threads. */
	public static synchronized void start() throws Exception {
		if (System.getProperties().containsKey("standin.server.listeners")) return;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Data.HOME.resolve("server.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		// TLS from the first provider: Conscrypt once Robolectric has put it first, whose EC
		// parameters the JDK's own TLS can no longer initialise with; the JDK's otherwise, set up
		// here (createSSLEngine) while it still can.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ssl.createSSLEngine();

		List<HttpServer> servers = new ArrayList<>();
		servers.add(listen(https(15443, ssl), CityApi::handle));
		servers.add(listen(https(16443, ssl), PrizeApi::handle));
		servers.add(listen(https(21443, ssl), WebPages::handle));
		servers.add(listen(https(443, ssl), NewsApi::handle));
		servers.add(listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0), WebPages::handle));
		// The dispatcher threads take their daemon flag from the thread that starts them.
		Thread t = new Thread(() -> servers.forEach(HttpServer::start));
		t.setDaemon(true);
		t.start();
		t.join();
		System.getProperties().put("standin.server.listeners", servers);
	}

	public static synchronized void stop() {
		@SuppressWarnings("unchecked")
		List<HttpServer> servers = (List<HttpServer>)System.getProperties().remove("standin.server.listeners");
		if (servers != null) servers.forEach(s -> s.stop(0));
	}

	/** Starts the back-end and serves until killed. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in back-end serving on 443, 15443, 16443, 21443 (HTTPS) and 80 (HTTP)");
		new CountDownLatch(1).await();
	}

	private static HttpsServer https(int port, SSLContext ssl) throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return s;
	}

	private static HttpServer listen(HttpServer s, Area... areas) {
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(pool);
		s.createContext("/", ex -> {
			try {
				Http.Request r = new Http.Request(ex);
				Http.Reply reply = null;
				for (Area a : areas) {
					if (reply == null) reply = a.handle(r);
				}
				send(ex, reply == null ? Http.Reply.notFound() : reply);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, new Http.Reply(500, "text/plain", e.toString().getBytes()));
			} finally {
				ex.close();
			}
		});
		return s;
	}

	private static void send(HttpExchange ex, Http.Reply reply) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	// What the app sent, kept for the rest of the JVM's life

	static void keep(String kind, String value) {
		STORE.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(value);
	}

	static List<String> kept(String kind) {
		return STORE.getOrDefault(kind, List.of());
	}

	private static List<Map<String, String>> queries(String kind) {
		List<Map<String, String>> l = new ArrayList<>();
		for (String q : kept(kind)) l.add(Http.params(q));
		return l;
	}

	/** The values of the votes posted for a city, oldest first. */
	public static List<Integer> votes(String cityId) {
		List<Integer> l = new ArrayList<>();
		for (String v : kept("vote:" + cityId)) l.add(Integer.valueOf(v));
		return l;
	}

	/** The texts of the feedback posted. */
	public static List<String> feedback() {
		return new ArrayList<>(kept("feedback"));
	}

	/** The query parameters of each intake report (GET /v1.6/app/acc/{uuid}/intake). */
	public static List<Map<String, String>> intakeReports() {
		return queries("intake");
	}

	/** The query parameters of each usage-tracking record (GET /v1.6/app/track). */
	public static List<Map<String, String>> trackingRecords() {
		return queries("track");
	}

	/** The uuids of the launch reports (POST /main/report_launch). */
	public static List<String> launchReports() {
		return new ArrayList<>(kept("launch"));
	}
}
