// Stand-in for the camera image host (tdcctv.data.one.gov.hk), Google's static map host (maps.googleapis.com)
// and the app's backup/news server (www.backup-server.example), for tests and the start. One server on
// 127.0.0.1:80 that tells the hosts apart by the Host header, also on 127.0.0.1:443 over TLS with a
// self-signed certificate for the backup host, made once with the JDK's keytool and trusted by this JVM.
// The backup host takes and gives an account's data over TLS only; its news also over plain HTTP.
// Plain JDK only; run alone: java stubs/server/StubServer.java
package com.evvoto.RoadSnapshot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() builds the shared store and both listeners once; handle() routes each request by host,
 * method and path, and the backup routes save posted forms (fuel rows read by parse()) into the
 * shared maps and return them as JSON through json().
 */
public class StubServer {
	// The data lives in the system properties: each Robolectric sandbox loads this class anew, and all must
	// share the one server (ports 80 and 443) and what it stores.
	private static final String STATE = "StubServer.state", DOWN = "StubServer.down", BACKUP = "www.backup-server.example";
	private static final String[][] FUEL = {{"provider", "p"}, {"current", "c"}, {"diff", "f"}, {"cost", "m"}, {"used", "u"}, {"datein", "d"}};

	public static synchronized void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(STATE) != null)
				return;
			System.setProperty("java.awt.headless", "true");
			Map<String, Object> st = new ConcurrentHashMap<>();
			st.put("cam", new ConcurrentHashMap<String, Map<String, String>>());
			st.put("fuel", new ConcurrentHashMap<String, List<Map<String, String>>>());
			st.put("news", new CopyOnWriteArrayList<Map<String, String>>());
			try {
				HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				tls.setHttpsConfigurator(new HttpsConfigurator(tls()));
				for (HttpServer s : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), tls}) {
					s.createContext("/", StubServer::handle);
					s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "StubServer"); t.setDaemon(true); return t; }));
					Thread t = new Thread(s::start); // the dispatcher thread takes this thread's daemon flag
					t.setDaemon(true);
					t.start();
					t.join();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.getProperties().put(STATE, st);
		}
	}

	// The key and certificate for the backup host; this JVM's clients trust that certificate alone.
	private static SSLContext tls() throws Exception {
		File ks = new File(System.getProperty("java.io.tmpdir"), "roadsnapshot-stub.p12");
		String pass = "stubserver";
		if (!ks.exists())
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", ks.getPath(),
					"-storetype", "PKCS12", "-storepass", pass, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=" + BACKUP, "-ext", "SAN=dns:" + BACKUP).inheritIO().start().waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pass.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", pass);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return c;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer listening on 127.0.0.1:80 and 443");
		Thread.currentThread().join();
	}

	public static void reset() {
		start();
		StubServer.<Map<?, ?>>st("cam").clear();
		StubServer.<Map<?, ?>>st("fuel").clear();
		StubServer.<List<?>>st("news").clear();
		down(false);
	}

	/** While down, the server answers every request with 503 and an empty body. */
	public static void down(boolean down) {
		System.setProperty(DOWN, "" + down);
	}

	public static void addNews(String date, String title, String text) {
		start();
		Map<String, String> n = new LinkedHashMap<>();
		n.put("date", date);
		n.put("title", title);
		n.put("content", text);
		StubServer.<List<Map<String, String>>>st("news").add(n);
	}

	@SuppressWarnings("unchecked")
	private static <T> T st(String name) {
		return (T) ((Map<String, Object>) System.getProperties().get(STATE)).get(name);
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = x.getRequestURI().getPath(), get = x.getRequestMethod();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if (Boolean.getBoolean(DOWN))
				send(x, 503, "text/plain", new byte[0]);
			else if (host.equals("tdcctv.data.one.gov.hk") && get.equals("GET") && path.matches("/[^/]+\\.JPG")) {
				String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				send(x, 200, "image/jpeg", draw(320, 240, "jpg", path.substring(1, path.length() - 4), now));
			} else if (host.equals("maps.googleapis.com") && get.equals("GET") && path.equals("/maps/api/staticmap")) {
				String[] size = q.get("size").split("x");
				send(x, 200, "image/png", draw(Integer.parseInt(size[0]), Integer.parseInt(size[1]), "png"));
			} else if (host.equals(BACKUP) && path.matches("/roadsnapshot/(set|get)\\.php")) {
				Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String mode = String.valueOf(q.get("mode")), email = f.containsKey("email") ? f.get("email") : String.valueOf(q.get("email"));
				if (!mode.equals("news") && !(x instanceof HttpsExchange)) {
					send(x, 403, "text/plain", new byte[0]);
					return;
				}
				Map<String, Map<String, String>> cams = st("cam");
				Map<String, List<Map<String, String>>> fuel = st("fuel");
				String r = null;
				if (path.endsWith("set.php") && mode.equals("cam")) {
					cams.put(email, f);
					r = "OK";
				} else if (path.endsWith("set.php") && mode.equals("fuel_history")) {
					List<Map<String, String>> rows = new ArrayList<>();
					for (Object o : (List<?>) parse(f.get("data"), new int[1])) {
						Map<String, String> row = new LinkedHashMap<>();
						for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
							row.put((String) e.getKey(), e.getValue() == null ? null : e.getValue().toString());
						rows.add(row);
					}
					fuel.put(email, rows);
					r = "OK";
				} else if (path.endsWith("get.php") && mode.equals("cam")) {
					r = "[" + json(cams.getOrDefault(email, new LinkedHashMap<>())) + "]";
				} else if (path.endsWith("get.php") && mode.equals("fuel_history")) {
					List<Map<String, String>> out = new ArrayList<>();
					for (Map<String, String> row : fuel.getOrDefault(email, new ArrayList<>())) {
						Map<String, String> o = new LinkedHashMap<>();
						for (String[] k : FUEL)
							o.put(k[0], row.get(k[1]));
						out.add(o);
					}
					r = json(out);
				} else if (path.endsWith("get.php") && mode.equals("news"))
					r = json(StubServer.<List<Map<String, String>>>st("news"));
				if (r != null)
					send(x, 200, r.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", r.getBytes(StandardCharsets.UTF_8));
				else
					send(x, 404, "text/plain", new byte[0]);
			} else
				send(x, 404, "text/plain", new byte[0]);
		} catch (Exception e) {
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	// A camera frame (dark, with text lines) or a map (plain, with a dot at the centre).
	private static byte[] draw(int w, int h, String fmt, String... text) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(text.length > 0 ? Color.DARK_GRAY : new Color(0xE8E4D8));
		g.fillRect(0, 0, w, h);
		g.setColor(text.length > 0 ? Color.WHITE : Color.RED);
		if (text.length == 0)
			g.fillOval(w / 2 - 5, h / 2 - 5, 10, 10);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		for (int i = 0; i < text.length; i++)
			g.drawString(text[i], 16, 100 + 40 * i);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, fmt, o);
		return o.toByteArray();
	}

	private static String json(Object v) {
		if (v == null)
			return "null";
		StringBuilder b = new StringBuilder();
		if (v instanceof Map || v instanceof List) {
			boolean map = v instanceof Map;
			b.append(map ? '{' : '[');
			for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
				if (b.length() > 1)
					b.append(',');
				b.append(map ? json(((Map.Entry<?, ?>) o).getKey()) + ":" + json(((Map.Entry<?, ?>) o).getValue()) : json(o));
			}
			return b.append(map ? '}' : ']').toString();
		}
		b.append('"');
		for (char c : v.toString().toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < ' ')
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	private static char peek(String s, int[] i) {
		while (s.charAt(i[0]) <= ' ')
			i[0]++;
		return s.charAt(i[0]);
	}

	// Enough JSON for what the app posts: arrays, objects, strings; bare numbers/true/false kept as text, null as null.
	private static Object parse(String s, int[] i) {
		char c = peek(s, i);
		if (c == '[' || c == '{') {
			List<Object> l = new ArrayList<>();
			Map<String, Object> m = new LinkedHashMap<>();
			i[0]++;
			while (true) {
				char d = peek(s, i);
				if (d == ']' || d == '}') {
					i[0]++;
					return c == '{' ? m : l;
				} else if (d == ',')
					i[0]++;
				else if (c == '{') {
					String k = (String) parse(s, i);
					peek(s, i);
					i[0]++; // ':'
					m.put(k, parse(s, i));
				} else
					l.add(parse(s, i));
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i[0]++; (c = s.charAt(i[0]++)) != '"'; )
				if (c != '\\')
					b.append(c);
				else if ((c = s.charAt(i[0]++)) == 'u') {
					b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16));
					i[0] += 4;
				} else
					b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			return b.toString();
		}
		int j = i[0];
		while (i[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(i[0])) < 0)
			i[0]++;
		String t = s.substring(j, i[0]);
		return t.equals("null") ? null : t;
	}
}
