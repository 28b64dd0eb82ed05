/*
 * Stand-in for the air-data web services the app talks to (they cannot be had here): one server
 * on the JDK's HttpServer (http, and https with the build's target/airdata-tls.p12 key) that
 * answers every request the app makes from the stations file (stubs/server/stations.json) and
 * the request itself; a location ("geo") is taken over https only. Alone, as root:
 *   mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.1.0:java -Dexec.mainClass=airdata.AirDataServer -Dexec.classpathScope=test
 */
package airdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirDataServer {
	private static final String[] PASSED_ON = { "cityinfo", "attribution", "slinkstop", "slinksmid", "slinksbottom",
			"extrainfo", "vcode", "updateinfoen", "ad", "mad" };
	private static final int NEAREST = 5;
	/** Made by the build's keytool call; the tests' JVM trusts it as its trust store. */
	public static final String KEYSTORE = "target/airdata-tls.p12";

	private final HttpServer server;
	private final HttpsServer tls;
	private final JSONObject data;
	private final List<JSONObject> stations = new ArrayList<JSONObject>();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final File uploadDir;

	public AirDataServer(String stationsFile, int port, int tlsPort, File uploadDir) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(stationsFile)), StandardCharsets.UTF_8));
		JSONArray a = data.getJSONArray("stations");
		for (int i = 0; i < a.length(); i++)
			stations.add(a.getJSONObject(i));
		this.uploadDir = uploadDir;
		HttpHandler handler = ex -> {
			try {
				answer(ex);
			} catch (Exception e) {
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(KEYSTORE);
		ks.load(in, "airdata".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "airdata".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", handler);
		tls.start();
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new AirDataServer(args.length > 0 ? args[0] : "stubs/server/stations.json", 80, 443, new File("target/airdata-uploads"));
		System.out.println("air-data stand-in listening on 127.0.0.1:80 and 443");
	}

	private void answer(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		Object out;
		if (q.containsKey("geo") && !(ex instanceof HttpsExchange)) {
			reply(ex, 403, "text/plain", "a location is taken over https only".getBytes(StandardCharsets.UTF_8));
			return;
		} else if (path.contains("/services/geolocate/")) {
			out = nearestList(place(q.get("geo")), NEAREST);
		} else if (path.contains("/services/citysearch/")) {
			String name = q.containsKey("city") ? q.get("city").toLowerCase() : "";
			JSONArray hits = new JSONArray();
			for (JSONObject s : stations)
				if (name.length() > 0 && (s.getString("nlo").toLowerCase().contains(name) || s.getString("nna").contains(name)))
					hits.put(station(s, false));
			out = hits;
		} else if (path.contains("/json/android/")) {
			JSONObject s = find("u", q.get("cityID"));
			out = s == null ? new JSONObject() : cityData(s);
		} else if (path.contains("/services/geodroid/")) {
			double[] p = place(q.get("geo"));
			JSONObject s = nearest(p).get(0);
			out = cityData(s).put("geoinfo", String.format("%s, %.1f km from you", s.getString("nlo"),
					distance(p, s.getJSONArray("g"))));
		} else if (path.startsWith("/mapi/") && q.containsKey("session")) {
			String id = Long.toHexString(Double.doubleToLongBits(Math.random()));
			sessions.add(id);
			out = new JSONObject().put("id", id);
		} else if (path.startsWith("/mapi/") || path.contains("/services/marker/")) {
			out = sessions.contains(q.get("sid")) ? (q.containsKey("m") ? marker(find("x", q.get("m"))) : markers(q))
					: new JSONObject().put("error", "unknown session");
		} else if (path.startsWith("/wgt/")) {
			JSONObject s = find("u", path.substring(5).replace(".png", ""));
			if (s == null) {
				reply(ex, 404, "text/plain", new byte[0]);
			} else {
				reply(ex, 200, "image/png", badge(s.getInt("v")));
			}
			return;
		} else if (path.contains("/tools/imgupld/")) {
			out = storeUpload(ex);
		} else {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> params(String query) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (kv.length() > 0)
					m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	/** The caller's place from "1;lat;lng;accuracy;", else the data file's default place. */
	private double[] place(String geo) throws Exception {
		if (geo != null) {
			String[] g = geo.split(";");
			if (g.length >= 3)
				return new double[] { Double.parseDouble(g[1]), Double.parseDouble(g[2]) };
		}
		JSONArray d = data.getJSONArray("default");
		return new double[] { d.getDouble(0), d.getDouble(1) };
	}

	private static double distance(double[] p, JSONArray g) throws Exception {
		double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(g.getDouble(0));
		double dla = la2 - la1, dlo = Math.toRadians(g.getDouble(1) - p[1]);
		double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private List<JSONObject> nearest(final double[] p) {
		List<JSONObject> l = new ArrayList<JSONObject>(stations);
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				try {
					return Double.compare(distance(p, a.getJSONArray("g")), distance(p, b.getJSONArray("g")));
				} catch (Exception e) {
					return 0;
				}
			}
		});
		return l;
	}

	private JSONArray nearestList(double[] p, int n) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject s : nearest(p).subList(0, Math.min(n, stations.size())))
			a.put(station(s, true));
		return a;
	}

	private JSONObject find(String field, String value) throws Exception {
		for (JSONObject s : stations)
			if (s.getString(field).equals(value))
				return s;
		return null;
	}

	private static JSONObject station(JSONObject s, boolean withK) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "u", "key", "nlo", "nna", "pol", "v", "t", "g", "x" })
			o.put(k, s.get(k));
		return withK ? o.put("k", s.get("key")) : o;
	}

	private JSONObject cityData(JSONObject s) throws Exception {
		JSONArray g = s.getJSONArray("g");
		JSONObject o = new JSONObject().put("aqi", s.getString("v")).put("time", s.getLong("t"))
				.put("ctemp", s.get("ctemp")).put("cwind", s.get("cwind")).put("forecast", s.get("forecast"))
				.put("historic", s.get("historic"))
				.put("nearest", nearestList(new double[] { g.getDouble(0), g.getDouble(1) }, NEAREST))
				.put("ids", new JSONObject().put("url", s.get("u")).put("path", "china/" + s.get("u")).put("key", s.get("key")))
				.put("nameen", s.get("nlo")).put("namena", s.get("nna")).put("cityID", s.get("u"))
				.put("wgt", "http://mapidroid.airindex.example/wgt/" + s.get("u") + ".png");
		if (s.has("wf"))
			o.put("wf", s.get("wf"));
		for (String k : PASSED_ON)
			if (s.has(k))
				o.put(k, s.get(k));
		return o;
	}

	/** Stations inside "((latmin,lngmin),(latmax,lngmax))". */
	private JSONObject markers(Map<String, String> q) throws Exception {
		String[] b = q.get("bounds").replaceAll("[() ]", "").split(",");
		JSONArray m = new JSONArray();
		for (JSONObject s : stations) {
			JSONArray g = s.getJSONArray("g");
			if (g.getDouble(0) >= Double.parseDouble(b[0]) && g.getDouble(0) <= Double.parseDouble(b[2])
					&& g.getDouble(1) >= Double.parseDouble(b[1]) && g.getDouble(1) <= Double.parseDouble(b[3]))
				m.put(new JSONObject().put("x", s.get("x")).put("g", g).put("a", s.get("v")).put("u", s.get("u"))
						.put("key", s.get("key")).put("nlo", s.get("nlo")).put("nna", s.get("nna")));
		}
		return new JSONObject().put("m", m);
	}

	private static JSONObject marker(JSONObject s) throws Exception {
		if (s == null)
			return new JSONObject().put("error", "unknown station");
		return new JSONObject().put("x", s.get("x")).put("n", s.get("nlo")).put("v", s.get("v"))
				.put("snippet", s.getString("nna") + " - " + s.getString("pol")).put("u", s.get("u"))
				.put("key", s.get("key")).put("nlo", s.get("nlo")).put("nna", s.get("nna")).put("a", s.get("v"));
	}

	/** A PNG badge: the AQI's colour with its digits drawn as seven-segment bars. */
	static byte[] badge(int aqi) throws Exception {
		int bg = aqi < 50 ? 0x009966 : aqi < 100 ? 0xFFDE33 : aqi < 150 ? 0xFF9933 : aqi < 200 ? 0xCC0033 : aqi < 300 ? 0x660099 : 0x7E0023;
		int fg = (aqi >= 50 && aqi < 150) ? 0x000000 : 0xFFFFFF;
		String digits = String.valueOf(aqi);
		BufferedImage img = new BufferedImage(20 + 28 * digits.length(), 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, bg);
		// segments a..g of each digit 0..9, as bits
		int[] segs = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] rect = { { 2, 0, 16, 4 }, { 16, 2, 4, 18 }, { 16, 22, 4, 18 }, { 2, 38, 16, 4 }, { 0, 22, 4, 18 },
				{ 0, 2, 4, 18 }, { 2, 19, 16, 4 } };
		for (int d = 0; d < digits.length(); d++) {
			int on = segs[digits.charAt(d) - '0'];
			for (int k = 0; k < 7; k++)
				if ((on & (1 << k)) != 0)
					for (int y = 0; y < rect[k][3]; y++)
						for (int x = 0; x < rect[k][2]; x++)
							img.setRGB(12 + 28 * d + rect[k][0] + x, 9 + rect[k][1] + y, fg);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Keeps the multipart "picture" file in the upload folder. */
	private String storeUpload(HttpExchange ex) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"picture\"");
		if (part < 0)
			return "no picture";
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start) - 2;
		uploadDir.mkdirs();
		File f = new File(uploadDir, "report-" + System.nanoTime() + ".jpg");
		FileOutputStream fo = new FileOutputStream(f);
		fo.write(body, start, end - start);
		fo.close();
		return "ok";
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
