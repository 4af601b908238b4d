/*
 * A stand-in for the bank's servers (not the bank's code). The app's real servers can't be had, so
 * this small HTTP server answers every endpoint the app calls (CoreData.initEnv builds their URLs
 * from the config_* strings of res/values/config.xml, which point here). It listens on
 * 127.0.0.1:18765 only, plain http, and works from the small data files in stubs/server/data and
 * from each request: filtered lookups, computed valuations and AIP results, stored alerts,
 * registrations, enquiries and uploads, a QR image and a captcha it draws, a SQLite branch file it
 * builds.
 *
 * Run it for the app:  java -cp <test class path> bankstub.BankStubServer   (runs until killed)
 * In tests:            BankStubServer.start(); ... BankStubServer.received("/area.json") ...
 * The read-back calls go through the server's own /__stub/ paths, so they work from any class
 * loader (Robolectric sandboxes) and against a server started in another process.
 */
package bankstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class BankStubServer {

	public static final int PORT = 18765;
	/** The server's address, as config.xml names it. */
	public static final String BASE = "http://127.0.0.1:" + PORT;

	private static HttpServer server;

	// What the server received and stored. Only the class that runs the server fills these; the
	// public read-back methods below ask the running server over http.
	static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	static final Map<String, List<Map<String, String>>> stores = new ConcurrentHashMap<String, List<Map<String, String>>>();
	static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	static final Map<String, Integer> rates = new ConcurrentHashMap<String, Integer>();
	static final Set<String> vssTokens = Collections.synchronizedSet(new HashSet<String>());
	static final AtomicInteger sequence = new AtomicInteger();
	/** Failures to make: path suffix, status, times left (negative: until reset). */
	private static final List<Object[]> failures = Collections.synchronizedList(new ArrayList<Object[]>());

	private BankStubServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in bank server listening on " + BASE + " (data: " + dataDir() + ")");
		Thread.currentThread().join();
	}

	/**
	 * Starts the server if nothing answers on the port yet; returns once it is listening. Calling
	 * it again (from any class loader) is harmless.
	 */
	public static synchronized void start() {
		if (server != null || ping()) {
			return;
		}
		try {
			final Endpoints endpoints = new Endpoints(dataDir());
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
			s.createContext("/", exchange -> handle(endpoints, exchange));
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "bankstub");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (IOException e) {
			if (!ping()) {
				throw new IllegalStateException("stand-in bank server cannot listen on " + BASE, e);
			}
		}
	}

	/** Stops the server (also one started by another class loader of this process). */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		} else if (ping()) {
			admin("stop");
		}
	}

	/** Forgets everything received and stored, the captchas, failures and rate changes. */
	public static void reset() {
		admin("reset");
	}

	/**
	 * The requests whose path ends with pathSuffix (all when ""), oldest first. Each map holds
	 * method, path, query, and every query, form, multipart and JSON-body field (a file part gives
	 * its file name, and name + ".size" its length; repeated names are joined with ",").
	 */
	public static List<Map<String, String>> received(String pathSuffix) {
		return maps(admin("received?suffix=" + enc(pathSuffix)));
	}

	/**
	 * What the server stored, by kind: devices, alerts, enquiries, uploads, hitRates, rootErrors,
	 * shares, valuations, applications, notices (those of addNotice).
	 */
	public static List<Map<String, String>> stored(String kind) {
		return maps(admin("stored?kind=" + enc(kind)));
	}

	/** The code of the last captcha drawn for uid, or null. */
	public static String captchaCode(String uid) {
		String code = admin("captcha?uid=" + enc(uid));
		return code.isEmpty() ? null : code;
	}

	/** The next request whose path ends with pathSuffix gets this status (0: no answer at all). */
	public static void failNext(String pathSuffix, int status) {
		fail(pathSuffix, status, 1);
	}

	/** The next times requests (every one until reset() when times < 0) get this status. */
	public static void fail(String pathSuffix, int status, int times) {
		admin("fail?suffix=" + enc(pathSuffix) + "&status=" + status + "&times=" + times);
	}

	/**
	 * Sets the HK$ per saleable square foot of an estate phase (estate code + phase code, e.g.
	 * "E0001P01") or building code, so later valuations, and price alerts, see the market move.
	 */
	public static void setRate(String code, int ratePerSquareFoot) {
		admin("rate?code=" + enc(code) + "&rate=" + ratePerSquareFoot);
	}

	/**
	 * Puts up an app notice for today (every bank, every language: text, button "OK"); takedown
	 * makes the app close after it. Gone after reset().
	 */
	public static void addNotice(String text, boolean takedown) {
		admin("notice?text=" + enc(text) + "&takedown=" + (takedown ? "Y" : "N"));
	}

	/** A token the VSS upload accepts, as the apply page hands one out. */
	public static String vssToken() {
		return admin("vssToken");
	}

	// ---- plumbing ----

	static File dataDir() {
		String p = System.getProperty("bankstub.data");
		if (p != null) {
			return new File(p);
		}
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/data");
			if (f.isDirectory()) {
				return f;
			}
		}
		throw new IllegalStateException("stubs/server/data not found (set -Dbankstub.data)");
	}

	private static boolean ping() {
		try {
			return "bankstub".equals(call("ping", 500));
		} catch (IOException e) {
			return false;
		}
	}

	private static String admin(String what) {
		try {
			return call(what, 10000);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in bank server not reachable: " + what, e);
		}
	}

	private static String call(String what, int timeout) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/__stub/" + what).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		try (InputStream in = c.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	private static List<Map<String, String>> maps(String json) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Object o : Json.list(Json.parse(json))) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> e : Json.map(o).entrySet()) {
				m.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
			out.add(m);
		}
		return out;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static List<Map<String, String>> store(String kind) {
		return stores.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
	}

	private static void handle(Endpoints endpoints, HttpExchange exchange) {
		Resp resp;
		try {
			Req req = Req.read(exchange);
			if (req.path.startsWith("/__stub/")) {
				resp = admin(req);
			} else {
				requests.add(req.record());
				Integer status = failure(req.path);
				if (status != null && status == 0) {
					exchange.close();
					return;
				}
				if (status != null) {
					resp = Resp.text(status, "text/plain", status + " (failure asked by a test)");
				} else {
					resp = endpoints.handle(req);
				}
			}
			if (resp == null) {
				resp = Resp.text(404, "text/plain", "404 Not Found: " + req.path);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			resp = Resp.text(500, "text/plain", "500 " + t);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", resp.type);
			exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(resp.body);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	private static Integer failure(String path) {
		synchronized (failures) {
			for (Object[] f : failures) {
				if (path.endsWith((String) f[0])) {
					int left = (Integer) f[2];
					if (left == 1) {
						failures.remove(f);
					} else if (left > 1) {
						f[2] = left - 1;
					}
					return (Integer) f[1];
				}
			}
		}
		return null;
	}

	private static Resp admin(Req req) {
		String what = req.path.substring("/__stub/".length());
		switch (what) {
		case "ping":
			return Resp.text(200, "text/plain", "bankstub");
		case "received": {
			List<Object> out = new ArrayList<Object>();
			String suffix = req.param("suffix");
			synchronized (requests) {
				for (Map<String, String> m : requests) {
					if (m.get("path").endsWith(suffix)) {
						out.add(m);
					}
				}
			}
			return Resp.json(out);
		}
		case "stored": {
			List<Map<String, String>> l = store(req.param("kind"));
			synchronized (l) {
				return Resp.json(new ArrayList<Object>(l));
			}
		}
		case "captcha": {
			String code = captchas.get(req.param("uid"));
			return Resp.text(200, "text/plain", code == null ? "" : code);
		}
		case "fail":
			failures.add(new Object[] {req.param("suffix"), Integer.valueOf(req.param("status")), Integer.valueOf(req.param("times"))});
			return Resp.text(200, "text/plain", "ok");
		case "rate":
			rates.put(req.param("code"), Integer.valueOf(req.param("rate")));
			return Resp.text(200, "text/plain", "ok");
		case "notice": {
			Map<String, String> n = new LinkedHashMap<String, String>();
			n.put("id", "T" + sequence.incrementAndGet());
			n.put("text", req.param("text"));
			n.put("isTakedown", req.param("takedown"));
			store("notices").add(n);
			return Resp.text(200, "text/plain", "ok");
		}
		case "vssToken": {
			String token = "VSS" + Long.toString(System.nanoTime() & 0xffffffffL, 36) + sequence.incrementAndGet();
			vssTokens.add(token);
			return Resp.text(200, "text/plain", token);
		}
		case "reset":
			requests.clear();
			stores.clear();
			captchas.clear();
			failures.clear();
			rates.clear();
			vssTokens.clear();
			return Resp.text(200, "text/plain", "ok");
		case "stop":
			new Thread(() -> {
				synchronized (BankStubServer.class) {
					if (server != null) {
						server.stop(0);
						server = null;
					}
				}
			}).start();
			return Resp.text(200, "text/plain", "ok");
		default:
			return null;
		}
	}
}
