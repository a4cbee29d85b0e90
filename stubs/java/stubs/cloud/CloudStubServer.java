// Stand-in for the Dropbox (API v1) and Google Drive (API v2) web services and their token endpoints; not the real services.
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves one local folder on loopback, as the Dropbox API v1 that the Dropbox Java SDK 1.x asks
 * (POST /1/oauth/access_token, GET /1/metadata/{dropbox|sandbox}/PATH, GET /1/files/{dropbox|sandbox}/PATH)
 * and as the Google Drive API v2 (GET /o/oauth2/auth sign-in that redirects with a code,
 * POST /token, GET /drive/v2/files?q=..., GET [/download]/drive/v2/files/ID[?alt=media]).
 * Drive ids: "root" for the folder itself, else the URL-safe Base64 of the path relative to it.
 * Every data request needs a token this server issued, or it gets 401.
 * Command line: --folder DIR [--port N] (port 0 = a free port; default 8766).
 */
public class CloudStubServer {
	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String STR = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern Q_TERM = Pattern.compile("\\s*(?:" + STR + "\\s+in\\s+parents|trashed\\s*(=|!=)\\s*(true|false)"
			+ "|(mimeType|title)\\s*(=|!=|contains)\\s*" + STR + ")\\s*(and\\s+|$)", Pattern.CASE_INSENSITIVE);

	private final Path folder;
	private final HttpServer server;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();
	/** Dropbox token key -> "consumer key\nexpected oauth_signature". */
	private final Map<String, String> dropboxTokens = new ConcurrentHashMap<>();
	/** Drive sign-in code -> "client id\nredirect uri"; issued bearer tokens. */
	private final Map<String, String> driveCodes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> driveTokens = new ConcurrentHashMap<>();

	public CloudStubServer(File folder, int port) throws IOException {
		this.folder = folder.getCanonicalFile().toPath();
		if (!Files.isDirectory(this.folder)) throw new IOException("Not a folder: " + folder);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to put in the stub.cloud.url property. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public static void main(String[] args) throws IOException {
		String dir = null;
		int port = 8766;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--folder")) dir = args[i + 1];
			else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
		}
		if (dir == null) {
			System.err.println("usage: CloudStubServer --folder DIR [--port N]");
			System.exit(2);
		}
		CloudStubServer s = new CloudStubServer(new File(dir), port);
		s.start();
		System.out.println("CloudStubServer serving " + s.folder + " at " + s.getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/download/drive/v2/files/")) path = path.substring(9);	// the client's media download path
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/1/oauth/access_token")) dropboxToken(ex);
			else if (path.startsWith("/1/metadata/") || path.startsWith("/1/files/")) dropbox(ex, path, query);
			else if (path.equals("/o/oauth2/auth")) driveSignIn(ex, query);
			else if (path.equals("/token")) driveToken(ex);
			else if (path.equals("/drive/v2/files") || path.startsWith("/drive/v2/files/")) drive(ex, path, query);
			else send(ex, 404, "application/json", json(map("error", "Not found: " + path)));
		} catch (RuntimeException e) {
			send(ex, 500, "application/json", json(map("error", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	// ---- Dropbox API v1 ----

	private Map<String, String> oauth(HttpExchange ex) {
		Map<String, String> m = new LinkedHashMap<>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.startsWith("OAuth ")) {
			Matcher mt = OAUTH_PARAM.matcher(h);
			while (mt.find()) m.put(mt.group(1), mt.group(2));
		}
		return m;
	}

	private void dropboxToken(HttpExchange ex) throws IOException {
		Map<String, String> a = oauth(ex);
		String key = a.get("oauth_consumer_key"), sig = a.get("oauth_signature");
		// Gives an access token for one POST, with no request token and no user approval; in
		// Dropbox's OAuth 1 flow an access token is only given for a request token that the user
		// has authorized.
		if (!ex.getRequestMethod().equals("POST") || key == null || key.isEmpty() || sig == null || !sig.endsWith("&")) {
			send(ex, 401, "application/json", json(map("error", "Unauthorized")));
			return;
		}
		String token = randomHex(8), secret = randomHex(8);
		dropboxTokens.put(token, key + "\n" + sig + secret);
		// uid is always 1 here, for every token, whereas Dropbox returns the id of the account
		// that signed in.
		send(ex, 200, "text/plain", "oauth_token_secret=" + secret + "&oauth_token=" + token + "&uid=1");
	}

	private void dropbox(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		Map<String, String> a = oauth(ex);
		String known = a.get("oauth_token") == null ? null : dropboxTokens.get(a.get("oauth_token"));
		if (known == null || !known.equals(a.get("oauth_consumer_key") + "\n" + a.get("oauth_signature"))) {
			send(ex, 401, "application/json", json(map("error", "Unauthorized")));
			return;
		}
		boolean meta = path.startsWith("/1/metadata/");
		String rest = path.substring(meta ? 12 : 9);
		int slash = rest.indexOf('/');
		String root = slash < 0 ? rest : rest.substring(0, slash);
		if (!root.equals("dropbox") && !root.equals("sandbox")) {
			send(ex, 400, "application/json", json(map("error", "Invalid root: " + root)));
			return;
		}
		String rootName = root.equals("dropbox") ? "dropbox" : "app_folder";
		Path p = resolve(slash < 0 ? "" : rest.substring(slash + 1));
		if (p == null || !Files.exists(p)) {
			send(ex, 404, "application/json", json(map("error", "Path '" + (slash < 0 ? "/" : rest.substring(slash)) + "' not found")));
			return;
		}
		if (meta) {
			Map<String, Object> e = dropboxEntry(p, rootName);
			// The hash parameter is never read, so a folder listing is always sent in full with
			// 200; Dropbox API v1 answers 304 when the given hash still matches.
			if (Files.isDirectory(p) && !"false".equals(query.get("list"))) {
				List<Object> contents = new ArrayList<>();
				for (Path c : children(p)) contents.add(dropboxEntry(c, rootName));
				int limit = query.containsKey("file_limit") ? Integer.parseInt(query.get("file_limit")) : 10000;
				if (contents.size() > limit) {
					send(ex, 406, "application/json", json(map("error", "Too many file entries to return")));
					return;
				}
				e.put("hash", Integer.toHexString(contents.toString().hashCode()));
				e.put("contents", contents);
			}
			send(ex, 200, "application/json", json(e));
		} else if (Files.isDirectory(p)) {
			send(ex, 404, "application/json", json(map("error", "Path is a directory")));
		} else {
			ex.getResponseHeaders().add("x-dropbox-metadata", json(dropboxEntry(p, rootName)));
			sendFile(ex, p);
		}
	}

	private Map<String, Object> dropboxEntry(Path p, String root) throws IOException {
		boolean dir = Files.isDirectory(p);
		long bytes = dir ? 0 : Files.size(p), time = Files.getLastModifiedTime(p).toMillis();
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String modified = f.format(new Date(time));
		Map<String, Object> m = map("size", humanSize(bytes), "bytes", bytes, "rev", Long.toHexString(time), "revision", time / 1000,
				"thumb_exists", false, "path", "/" + relative(p), "is_dir", dir, "icon", dir ? "folder" : "page_white",
				"root", root, "modified", modified);
		if (!dir) {
			m.put("client_mtime", modified);
			m.put("mime_type", mime(p));
		}
		return m;
	}

	private static String humanSize(long b) {
		if (b < 1024) return b + " bytes";
		if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
		return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
	}

	// ---- Google Drive API v2 and its OAuth endpoints ----

	private void driveSignIn(HttpExchange ex, Map<String, String> query) throws IOException {
		String redirect = query.get("redirect_uri"), client = query.get("client_id");
		if (redirect == null || client == null) {
			send(ex, 400, "text/plain", "Missing redirect_uri or client_id");
			return;
		}
		// Any client_id and redirect_uri are accepted, and the code is handed out at once with no
		// consent page; Google checks both against the registered client and asks the user.
		String code = "4/" + randomHex(16);
		driveCodes.put(code, client + "\n" + redirect);
		String state = query.get("state");
		ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (state == null ? "" : "&state=" + state));
		send(ex, 302, "text/html", "<html><body>Signed in.</body></html>");
	}

	private void driveToken(HttpExchange ex) throws IOException {
		Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		if (!ex.getRequestMethod().equals("POST") || !"authorization_code".equals(f.get("grant_type"))) {
			send(ex, 400, "application/json", json(map("error", "unsupported_grant_type")));
			return;
		}
		String want = f.get("code") == null ? null : driveCodes.remove(f.get("code"));
		if (want == null || !want.equals(f.get("client_id") + "\n" + f.get("redirect_uri"))) {
			send(ex, 400, "application/json", json(map("error", "invalid_grant", "error_description", "Bad code, client_id or redirect_uri")));
			return;
		}
		String token = "ya29." + randomHex(24);
		driveTokens.put(token, true);
		// expires_in says 3600, but a token issued here is never expired or removed and no
		// refresh_token is given; Google's access tokens stop working after their lifetime.
		send(ex, 200, "application/json", json(map("access_token", token, "token_type", "Bearer", "expires_in", 3600)));
	}

	private void drive(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !driveTokens.containsKey(auth.substring(7).trim())) {
			driveError(ex, 401, "Invalid Credentials");
			return;
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		if (path.equals("/drive/v2/files")) {
			List<Object> items = new ArrayList<>();
			if (!listDrive(query.getOrDefault("q", ""), base, items)) {
				driveError(ex, 400, "Invalid query");
				return;
			}
			send(ex, 200, "application/json", json(map("kind", "drive#fileList", "items", items)));
			return;
		}
		Path p = fromId(path.substring(16));
		if (p == null || !Files.exists(p)) {
			driveError(ex, 404, "File not found: " + path.substring(16));
		} else if (!"media".equals(query.get("alt"))) {
			send(ex, 200, "application/json", json(driveFile(p, base)));
		} else if (Files.isDirectory(p)) {
			driveError(ex, 403, "Only files with binary content can be downloaded");
		} else {
			sendFile(ex, p);
		}
	}

	/** Adds the files that match the query q (in a parent's children, or at any depth without one); false for a query it can't read. */
	private boolean listDrive(String q, String base, List<Object> items) throws IOException {
		Path dir = null;
		List<String[]> terms = new ArrayList<>();
		// Only terms joined by and, of the shapes in Q_TERM, are read, with no or, not or
		// parentheses, and maxResults and pageToken are ignored, so all matches come in one page;
		// Drive API v2 supports those operators and pages its results.
		Matcher m = Q_TERM.matcher(q);
		int at = 0;
		while (at < q.length() && m.find(at) && m.start() == at) {
			if (m.group(1) != null) terms.add(new String[] {"parent", unquote(m.group(1))});
			else if (m.group(3) != null) terms.add(new String[] {"trashed", m.group(2), m.group(3)});
			else terms.add(new String[] {m.group(4), m.group(5), unquote(m.group(6))});
			at = m.end();
			if (m.group(7).isEmpty()) break;
		}
		if (at < q.trim().length()) return false;
		for (String[] t : terms) {
			if (t[0].equals("parent")) {
				Path p = fromId(t[1]);
				if (p == null || !Files.isDirectory(p)) return true;
				dir = p;
			}
		}
		try (Stream<Path> all = dir == null ? Files.walk(folder).skip(1) : Files.list(dir)) {
			for (Path p : (Iterable<Path>) all.sorted()::iterator) {
				Map<String, Object> f = driveFile(p, base);
				boolean ok = true;
				for (String[] t : terms) {
					if (t[0].equals("parent")) ok &= t[1].equals(id(p.getParent()));
					else if (t[0].equals("trashed")) ok &= t[1].equals("=") == t[2].equalsIgnoreCase("false");
					else {
						String v = (String) f.get(t[0].equalsIgnoreCase("title") ? "title" : "mimeType");
						ok &= t[1].equals("=") ? v.equals(t[2]) : t[1].equals("!=") ? !v.equals(t[2]) : v.toLowerCase().contains(t[2].toLowerCase());
					}
				}
				if (ok) items.add(f);
			}
		}
		return true;
	}

	private Map<String, Object> driveFile(Path p, String base) throws IOException {
		boolean dir = Files.isDirectory(p);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = id(p), modified = f.format(new Date(Files.getLastModifiedTime(p).toMillis()));
		Path parent = p.getParent();
		// Every entry has trashed false and a createdDate equal to its modifiedDate, so the query
		// "trashed = true" matches nothing; real Drive files carry their own trash state and
		// creation time.
		Map<String, Object> m = map("kind", "drive#file", "id", id, "title", p.getFileName().toString(),
				"mimeType", dir ? FOLDER_MIME : mime(p), "modifiedDate", modified, "createdDate", modified,
				"labels", map("trashed", false), "parents", List.of(map("kind", "drive#parentReference", "id", id(parent),
						"isRoot", parent.equals(folder))));
		if (!dir) {
			m.put("fileSize", String.valueOf(Files.size(p)));
			m.put("originalFilename", p.getFileName().toString());
			m.put("downloadUrl", base + "drive/v2/files/" + id + "?alt=media");
		}
		return m;
	}

	private String id(Path p) {
		return p.equals(folder) ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(relative(p).getBytes(StandardCharsets.UTF_8));
	}

	private Path fromId(String id) {
		if (id.equals("root")) return folder;
		try {
			return resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void driveError(HttpExchange ex, int code, String message) throws IOException {
		send(ex, code, "application/json", json(map("error", map("code", code, "message", message,
				"errors", List.of(map("domain", "global", "reason", code == 401 ? "authError" : "notFound", "message", message))))));
	}

	private static String unquote(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	// ---- shared helpers ----

	/** The path below the served folder, or null if rel leaves it. */
	private Path resolve(String rel) {
		Path p = folder.resolve(rel.startsWith("/") ? rel.substring(1) : rel).normalize();
		return p.startsWith(folder) ? p : null;
	}

	private String relative(Path p) {
		return folder.relativize(p).toString().replace(File.separatorChar, '/');
	}

	private static List<Path> children(Path dir) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			List<Path> l = new ArrayList<>();
			s.sorted().forEach(l::add);
			return l;
		}
	}

	private static String mime(Path p) throws IOException {
		String m = Files.probeContentType(p);
		return m == null ? "application/octet-stream" : m;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void sendFile(HttpExchange ex, Path p) throws IOException {
		long len = Files.size(p);
		ex.getResponseHeaders().set("Content-Type", mime(p));
		ex.sendResponseHeaders(200, len == 0 ? -1 : len);
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(p, out);
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object x : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(x));
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
