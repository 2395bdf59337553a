// Stand-in for the plugin update server (sdkupgrade.go) and the crash-report server (crash/v2/upload.go).
// Used by tests and runnable on its own (see main); it serves a folder of plugin jars named
// <pluginName>-<versionCode>.jar and computes every answer from those files.
package com.sohu.android.plugin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StubServer {

	/** A crash report as received: URL-decoded query parameters and the raw request body. */
	public static class Report {
		public final Map<String, String> query;
		public final String body;

		public Report(Map<String, String> query, String body) { this.query = query; this.body = body; }

		/** The URL-decoded value of the {@code crash} form field of the body, or null. */
		public String crashJson() { return parseQuery(body).get("crash"); }
	}

	/** What the server knows about one jar of the folder. */
	static class Jar { String pluginName, versionName; int versionCode; File file; }

	private final File pluginDir;
	private HttpServer server;
	private ExecutorService executor;
	private final List<Map<String, String>> upgradeQueries = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Report> crashReports = new CopyOnWriteArrayList<Report>();
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private final Set<String> rollbacks = ConcurrentHashMap.newKeySet();
	private volatile int statusOverride;
	private volatile String rawBody;
	private volatile boolean redirect;
	private volatile boolean chunked;

	public StubServer(File pluginDir) { this.pluginDir = pluginDir; }

	public void start() throws IOException { start(0); }

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

	/** Decoded query of every sdkupgrade.go request received (a redirected request counts twice). */
	public List<Map<String, String>> getUpgradeQueries() { return Collections.unmodifiableList(upgradeQueries); }

	public List<Report> getCrashReports() { return Collections.unmodifiableList(crashReports); }

	/** The Range header of every file request that had one. */
	public List<String> getRanges() { return Collections.unmodifiableList(ranges); }

	/** When set, a request for this plugin is answered {"pluginName":..,"rollback":1} whatever the versions. */
	public void setRollback(String pluginName, boolean rollback) {
		if (rollback) rollbacks.add(pluginName); else rollbacks.remove(pluginName);
	}

	/** When above 0, sdkupgrade.go (with no body) and crash uploads are answered with this status. */
	public void setStatusOverride(int code) { statusOverride = code; }

	public void setRawBody(String body) { rawBody = body; }

	/** When set, sdkupgrade.go answers 301 with a relative Location under /moved. */
	public void setRedirect(boolean redirect) { this.redirect = redirect; }

	/** When set, whole files are sent chunked, with no Content-Length. */
	public void setChunked(boolean chunked) { this.chunked = chunked; }

	private void dispatch(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		String method = ex.getRequestMethod();
		if ("GET".equals(method) && path.endsWith("/sdkupgrade.go")) {
			upgradeQueries.add(parseQuery(rawQuery));
			if (statusOverride > 0) {
				send(ex, statusOverride, "text/plain", null);
			} else if (redirect && !path.startsWith("/moved/")) {
				ex.getResponseHeaders().set("Location", "/moved" + path + (rawQuery == null ? "" : "?" + rawQuery));
				send(ex, HttpURLConnection.HTTP_MOVED_PERM, "text/plain", null);
			} else {
				String body = rawBody != null ? rawBody : upgradeAnswer(parseQuery(rawQuery).get("plugins")).toString();
				send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", body.getBytes("UTF-8"));
			}
		} else if ("POST".equals(method) && path.endsWith("/crash/v2/upload.go")) {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			crashReports.add(new Report(parseQuery(rawQuery), body));
			send(ex, statusOverride > 0 ? statusOverride : HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes("UTF-8"));
		} else if ("GET".equals(method) && path.startsWith("/files/")) {
			serveFile(ex, new File(pluginDir, path.substring("/files/".length())));
		} else {
			send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", null);
		}
	}

	/** One element per requested plugin with a newer jar in the folder, or with the rollback flag set. */
	private JSONArray upgradeAnswer(String plugins) throws Exception {
		JSONArray answer = new JSONArray();
		JSONArray requested = new JSONArray(plugins == null ? "[]" : plugins);
		Map<String, Jar> newest = scanJars();
		for (int i = 0; i < requested.length(); i++) {
			JSONObject req = requested.getJSONObject(i);
			String name = req.getString("pluginName");
			int have = req.optInt("pluginVer", 0);
			JSONObject item = new JSONObject();
			item.put("pluginName", name);
			if (rollbacks.contains(name)) {
				item.put("rollback", 1);
				answer.put(item);
				continue;
			}
			Jar jar = newest.get(name);
			if (jar == null || jar.versionCode <= have) continue;
			item.put("rollback", 0);
			item.put("verCode", jar.versionCode);
			item.put("verName", jar.versionName);
			item.put("netType", 0);
			item.put("minSdkVer", 0);
			item.put("url", getBaseUrl() + "/files/" + jar.file.getName());
			item.put("md5", md5(jar.file));
			item.put("fileSize", jar.file.length());
			answer.put(item);
		}
		return answer;
	}

	/** Highest version jar of each plugin in the folder, read afresh on every call. */
	private Map<String, Jar> scanJars() throws IOException {
		Map<String, Jar> result = new LinkedHashMap<String, Jar>();
		File[] files = pluginDir.listFiles();
		if (files == null) return result;
		for (File f : files) {
			String fileName = f.getName();
			int dash = fileName.lastIndexOf('-');
			if (!f.isFile() || !fileName.endsWith(".jar") || dash <= 0) continue;
			Jar jar = new Jar();
			try {
				jar.versionCode = Integer.parseInt(fileName.substring(dash + 1, fileName.length() - 4));
			} catch (NumberFormatException e) {
				continue;
			}
			jar.pluginName = fileName.substring(0, dash);
			jar.file = f;
			jar.versionName = readVersionName(f, String.valueOf(jar.versionCode));
			Jar old = result.get(jar.pluginName);
			if (old == null || old.versionCode < jar.versionCode) result.put(jar.pluginName, jar);
		}
		return result;
	}

	private static String readVersionName(File jar, String fallback) {
		try (ZipFile zip = new ZipFile(jar)) {
			ZipEntry e = zip.getEntry("deploy_plugin.properties");
			if (e == null) return fallback;
			Properties p = new Properties();
			try (InputStream in = zip.getInputStream(e)) { p.load(in); }
			return p.getProperty("deploy.plugin.versionName", fallback);
		} catch (IOException e) {
			return fallback;
		}
	}

	private void serveFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(pluginDir.getCanonicalPath() + File.separator)) {
			send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", null);
			return;
		}
		long total = f.length(), start = 0, end = total - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) ranges.add(range);
		boolean partial = range != null && range.trim().startsWith("bytes=");
		if (partial) {
			String[] bounds = range.trim().substring(6).split("-", 2);
			start = Long.parseLong(bounds[0].trim());
			if (bounds.length > 1 && bounds[1].trim().length() > 0) end = Math.min(end, Long.parseLong(bounds[1].trim()));
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				send(ex, 416, "text/plain", null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
		}
		long len = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(partial ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, chunked && !partial ? 0 : len == 0 ? -1 : len);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(start);
			byte[] buf = new byte[8192];
			int rd;
			while (len > 0 && (rd = raf.read(buf, 0, (int) Math.min(buf.length, len))) > 0) {
				out.write(buf, 0, rd);
				len -= rd;
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		}
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				map.put(pair, "");
			}
		}
		return map;
	}

	static String md5(File f) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: StubServer <pluginDir> [port]");
			System.exit(2);
		}
		StubServer server = new StubServer(new File(args[0]));
		server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(server.getBaseUrl());
		Thread.currentThread().join();
	}
}
