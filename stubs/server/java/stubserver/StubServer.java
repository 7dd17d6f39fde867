/*
 * Runs an HTTP server on port 80 and an HTTPS server on port 443 at one address; both share an
 * eight-thread daemon pool and the one entry point serve, and start sets them up only once. Each
 * request's query and url-encoded body are merged into one parameter map, with body values
 * replacing query values of the same name. Paths under /app.php/ go to the handler that the
 * endpoint groups registered through route. A handler runs while holding LOCK, the same lock reset
 * takes to reload the seed, so no handler ever sees a half-loaded State. Other paths are served
 * from the upload folder or the bundled files, and any exception becomes a 500 answer carrying the
 * exception's text.
 */
package stubserver;

// Stands in for the app's backend: the /app.php/<Controller>/<method> endpoints, uploaded images and the static pages.
// TLS files: keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 36525 -dname CN=www.carrental.example -ext SAN=dns:<each www.* host>,dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore stubs/tls/server.p12 -storepass changeit -keypass changeit
// then: keytool -exportcert -rfc -alias stub -keystore stubs/tls/server.p12 -storepass changeit -file server.crt && keytool -importcert -noprompt -alias stub -file server.crt -storetype PKCS12 -keystore stubs/tls/truststore.p12 -storepass changeit

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<String, Handler>();
	private static final Object LOCK = new Object();
	private static HttpServer sHttp;
	private static HttpsServer sHttps;
	private static volatile State sState;
	private static File sStubDir;
	private static File sFilesDir;
	private static PrintWriter sLog;

	/** Starts the server once (later calls do nothing): 127.0.0.1 (or -Dstub.addr) ports 80 and 443. */
	public static synchronized void start() {
		if (sHttp != null) {
			return;
		}
		sStubDir = new File(System.getProperty("stub.dir", "stubs"));
		sFilesDir = new File(System.getProperty("stub.files", "target/stub-files"));
		String t_addr = System.getProperty("stub.addr", "127.0.0.1");
		try {
			File t_logFile = new File(sFilesDir.getAbsoluteFile().getParentFile(), "stub-server.log");
			t_logFile.getParentFile().mkdirs();
			sLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(t_logFile, true), StandardCharsets.UTF_8), true);

			// the endpoint groups
			NvApi.register();
			MemberApi.register();
			CarApi.register();
			OwnerCarApi.register();
			OrderApi.register();
			WalletApi.register();

			reset();
			ExecutorService t_pool = Executors.newFixedThreadPool(8, r -> {
				Thread t_thread = new Thread(r, "stub-server");
				t_thread.setDaemon(true);
				return t_thread;
			});
			HttpServer t_http = HttpServer.create(new InetSocketAddress(t_addr, 80), 0);
			HttpsServer t_https = HttpsServer.create(new InetSocketAddress(t_addr, 443), 0);
			t_https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			t_http.createContext("/", StubServer::serve);
			t_https.createContext("/", StubServer::serve);
			t_http.setExecutor(t_pool);
			t_https.setExecutor(t_pool);
			// started from a daemon thread, so that their dispatcher threads are daemons and the JVM can end
			Thread t_starter = new Thread(() -> {
				t_http.start();
				t_https.start();
			});
			t_starter.setDaemon(true);
			t_starter.start();
			t_starter.join();
			sHttp = t_http;
			sHttps = t_https;
		} catch (Exception e) {
			throw new IllegalStateException("stub server cannot start on " + t_addr + ":80/443: " + e, e);
		}
		log("started on " + t_addr + ":80 and :443, seed " + new File(sStubDir, "server/seed.json"));
	}

	/** Loads the seed again: every change made since is forgotten. */
	public static void reset() {
		synchronized (LOCK) {
			try {
				sState = State.load(new File(sStubDir, "server/seed.json"));
			} catch (Exception e) {
				throw new IllegalStateException("stub server: bad seed: " + e, e);
			}
		}
	}

	/** The server's data, for tests to read and change. */
	public static State state() {
		return sState;
	}

	/** Registers a handler for /app.php/&lt;name&gt;, name as "Controller/method". */
	public static void route(String name, Handler handler) {
		ROUTES.put(name, handler);
	}

	/** A JSON string literal, quotes included: quote("T_OK") is the 6 characters "T_OK". */
	public static String quote(String word) {
		return JSONObject.quote(word);
	}

	/** Stores a Base64 image under Uploads/folder/ and returns the path it is served at. */
	public static String storeImage(String folder, String prefix, String base64, String format) throws IOException {
		byte[] t_bytes;
		try {
			t_bytes = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (t_bytes.length == 0) {
			return null;
		}
		String t_ext = format.equalsIgnoreCase("PNG") ? ".png" : ".jpg";
		String t_path = "/Uploads/" + folder + "/" + prefix + "_" + State.now() + "_" + sState.seq() + t_ext;
		File t_file = new File(sFilesDir, t_path);
		t_file.getParentFile().mkdirs();
		Files.write(t_file.toPath(), t_bytes);
		return t_path;
	}

	/** Writes one line to stdout and target/stub-server.log. */
	public static synchronized void log(String line) {
		String t_line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " [stub] " + line;
		System.out.println(t_line);
		if (sLog != null) {
			sLog.println(t_line);
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		int t_status = 200;
		String t_type = JSON_TYPE;
		byte[] t_body;
		String t_path = exchange.getRequestURI().getPath();
		Map<String, String> t_params = new LinkedHashMap<String, String>();
		try {
			parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, t_params);
			String t_ctype = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] t_in = exchange.getRequestBody().readAllBytes();
			if (t_in.length > 0 && (t_ctype == null || t_ctype.contains("x-www-form-urlencoded"))) {
				parseForm(new String(t_in, StandardCharsets.ISO_8859_1), charsetOf(t_ctype), t_params);
			}
			if (t_path.startsWith("/app.php/")) {
				String t_name = t_path.substring("/app.php/".length());
				while (t_name.endsWith("/")) {
					t_name = t_name.substring(0, t_name.length() - 1);
				}
				Handler t_handler = ROUTES.get(t_name);
				if (t_handler == null) {
					t_status = 404;
					t_type = "text/plain; charset=utf-8";
					t_body = ("no route " + t_name).getBytes(StandardCharsets.UTF_8);
				} else {
					Request t_request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
							t_path, exchange.getRemoteAddress().getAddress().getHostAddress(), t_params);
					Object t_answer;
					if (!(exchange instanceof HttpsExchange)) {
						sState.cleartext.add(t_name);
					}
					if (sState.latencyMs > 0) {
						Thread.sleep(sState.latencyMs);
					}
					synchronized (LOCK) {
						t_answer = t_handler.handle(t_request);
					}
					t_body = String.valueOf(t_answer == null ? "" : t_answer).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				File t_file = findFile(t_path);
				if (t_file == null) {
					t_status = 404;
					t_type = "text/plain; charset=utf-8";
					t_body = ("no file " + t_path).getBytes(StandardCharsets.UTF_8);
				} else {
					t_type = typeOf(t_file.getName());
					t_body = Files.readAllBytes(t_file.toPath());
				}
			}
		} catch (Exception e) {
			t_status = 500;
			t_type = "text/plain; charset=utf-8";
			t_body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			e.printStackTrace();
		}
		log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + t_path + " " + shorten(t_params)
				+ " -> " + t_status + " " + (t_type.equals(JSON_TYPE) || t_type.startsWith("text/plain")
				? cut(new String(t_body, StandardCharsets.UTF_8), 160) : t_type + " " + t_body.length + " bytes"));
		exchange.getResponseHeaders().set("Content-Type", t_type);
		exchange.sendResponseHeaders(t_status, t_body.length == 0 ? -1 : t_body.length);
		OutputStream t_out = exchange.getResponseBody();
		t_out.write(t_body);
		t_out.close();
	}

	private static void parseForm(String raw, Charset charset, Map<String, String> into) throws IOException {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String t_pair : raw.split("&")) {
			if (t_pair.isEmpty()) {
				continue;
			}
			int t_eq = t_pair.indexOf('=');
			String t_key = t_eq < 0 ? t_pair : t_pair.substring(0, t_eq);
			String t_value = t_eq < 0 ? "" : t_pair.substring(t_eq + 1);
			into.put(URLDecoder.decode(t_key, charset.name()), URLDecoder.decode(t_value, charset.name()));
		}
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String t_part : contentType.split(";")) {
				t_part = t_part.trim();
				if (t_part.toLowerCase(Locale.US).startsWith("charset=")) {
					return Charset.forName(t_part.substring(8).replace("\"", ""));
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static File findFile(String path) {
		if (path.contains("..")) {
			return null;
		}
		String t_rel = path.endsWith("/") ? path + "index.html" : path;
		for (File t_dir : new File[] { sFilesDir, new File(sStubDir, "server/files") }) {
			File t_file = new File(t_dir, t_rel);
			if (t_file.isFile()) {
				return t_file;
			}
		}
		return null;
	}

	private static String typeOf(String name) {
		String t_name = name.toLowerCase(Locale.US);
		if (t_name.endsWith(".jpg") || t_name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (t_name.endsWith(".png")) {
			return "image/png";
		}
		if (t_name.endsWith(".html") || t_name.endsWith(".php")) {
			return "text/html; charset=utf-8";
		}
		return "application/octet-stream";
	}

	private static SSLContext sslContext() throws Exception {
		char[] t_pass = "changeit".toCharArray();
		KeyStore t_store = KeyStore.getInstance("PKCS12");
		try (InputStream t_in = new FileInputStream(new File(sStubDir, "tls/server.p12"))) {
			t_store.load(t_in, t_pass);
		}
		KeyManagerFactory t_kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		t_kmf.init(t_store, t_pass);
		SSLContext t_context = SSLContext.getInstance("TLS");
		t_context.init(t_kmf.getKeyManagers(), null, null);
		return t_context;
	}

	private static String shorten(Map<String, String> params) {
		StringBuilder t_sb = new StringBuilder("{");
		for (Map.Entry<String, String> t_e : params.entrySet()) {
			if (t_sb.length() > 1) {
				t_sb.append(", ");
			}
			String t_v = t_e.getValue();
			t_sb.append(t_e.getKey()).append('=').append(t_v.length() > 40 ? cut(t_v, 20) + "(" + t_v.length() + " chars)" : cut(t_v, 40));
		}
		return t_sb.append('}').toString();
	}

	private static String cut(String text, int max) {
		text = text.replace('\n', ' ');
		return text.length() > max ? text.substring(0, max) + "..." : text;
	}

	/** A manual run: starts the server and waits. */
	public static void main(String[] args) throws InterruptedException {
		start();
		new CountDownLatch(1).await();
	}
}
