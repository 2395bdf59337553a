/*
 * Runs HTTP requests on background executors through HttpURLConnection and hands each result or
 * exception to callbacks, posted through an Android Handler when one is set. A Request carries the
 * URL, method, params or body, headers, an HttpResponseMapper and callbacks. REQUEST submits it to
 * an executor, where executeRequest opens the connection, follows 301/302 redirects by calling
 * itself again, and lets the mapper turn a 200 or 206 response into the result. Ordinary calls
 * share a pool sized from the CPU count, while STREAM work such as bitmap and file downloads goes
 * to a single-thread pool. FileHttpMapper writes a response body into a file under a base
 * directory, placing it at the offset given by Content-Range.
 */
package com.sohu.android.plugin.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.utils.Encoder;
import com.sohu.android.plugin.utils.UrlBuilder;
import com.sohu.android.plugin.utils.UrlParameterMultimap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpClient {

	/**
	 * Hooks that executeRequest calls in a fixed order for each hop: beforeRequest before any
	 * connection is opened, beforeConnect after method and headers are set but before connect(),
	 * and mapEntity only for status 200 or 206.
	 */
	public static abstract class HttpResponseMapper<T> {
		/**
		 * A non-null return is used as the result and no connection is made; on a redirect this is
		 * called again with the new URL.
		 */
		public T beforeRequest(URL url) { //step 1
			return null;
		}

		/**
		 * Runs before connect(), so request properties set here still take effect.
		 */
		public void beforeConnect(HttpURLConnection conn) { //step 2
		}

		/**
		 * Returning null is allowed and is passed to the success callback as the result.
		 */
		public abstract T mapEntity(HttpURLConnection con) throws Exception; //step 3
	}

	public static class JSONObjectMapper extends HttpResponseMapper<JSONObject> {
		@Override
		public JSONObject mapEntity(HttpURLConnection con) throws Exception {
			return new JSONObject(getStringFromCon(con));

		}
	}

	public static class JSONArrayMapper extends HttpResponseMapper<JSONArray> {
		@Override
		public JSONArray mapEntity(HttpURLConnection con) throws Exception {
			return new JSONArray(getStringFromCon(con));

		}
	}

	/**
	 * common request params
	 */
	private Map<String, String> commonParams; 

	private String userAgent;
	private Handler handler;
	/**
	 * Starts as the shared pool; setExecutor replaces it for later REQUEST calls on this instance
	 * only.
	 */
	private Executor executor = cpuExecutor;

	private static Executor cpuExecutor;
	static {
		int cpuCount = Runtime.getRuntime().availableProcessors();
		// The queue bound is Integer.MAX_VALUE, so extra tasks wait in the queue instead of
		// starting threads above the core size of cpuCount + 1. CallerRunsPolicy would run a task
		// on the submitting thread only once that queue is full.
		cpuExecutor = new ThreadPoolExecutor(cpuCount + 1, cpuCount * 2 + 1,
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
						Integer.MAX_VALUE), new ThreadFactory() {
					private final AtomicInteger threadCount = new AtomicInteger();
					public Thread newThread(Runnable r) {
						return new Thread(r,
								"HttpClientThread" + "." + threadCount.getAndIncrement());
					}
				}, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * One thread, so STREAM jobs such as bitmap and file downloads run one at a time in the order
	 * they are submitted.
	 */
	private static Executor streamExecutor = new ThreadPoolExecutor(1, 1, 60L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
					Integer.MAX_VALUE), new ThreadFactory() {
				private final AtomicInteger threadCount = new AtomicInteger();

				public Thread newThread(Runnable r) {
					return new Thread(r,
							"HttpClientStreamThread" + "." + threadCount.getAndIncrement());
				}
			}, new ThreadPoolExecutor.CallerRunsPolicy());

	public BaseHttpClient() {
		// If "http.agent" is not set, the agent becomes just " PluginHostSDK/<version>", with a
		// leading space.
		userAgent = System.getProperty("http.agent");
		if (userAgent == null) {
			userAgent = "";
		}
		userAgent += " PluginHostSDK/" + FrameworkBuild.FRAMEWORK_VERSION;
		commonParams = new HashMap<String, String>();
		commonParams.put("rt", "json");
		commonParams.put("u", "8");
	}

	public void setExecutor(Executor e) {
		executor = e;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Returns a fresh copy on each call, so a caller can add its own parameters to it.
	 */
	public Map<String, String> commonNameValuePairs() {
		return new HashMap<String, String>(commonParams);
	}

	/**
	 * Each map entry is added to the URL through the builder; a null map leaves the URL as given.
	 */
	public URL newUrl(String strUrl, Map<String, String> params) {
		UrlBuilder builder = UrlBuilder.fromString(strUrl);
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.addParameter(entry.getKey(), entry.getValue());
			}
		}
		return builder.toUrl();
	}

	/**
	 * Uses the string as the whole query instead of adding parameters one by one.
	 */
	public URL newUrl(String strUrl, String query) {
		UrlBuilder builder = UrlBuilder.fromString(strUrl);
		if (query != null) {
			builder.withQuery(query);
		}
		return builder.toUrl();
	}

	/**
	 * An inner class because its constructor calls the enclosing client's newUrl.
	 */
	public class Request<T> {
		String method = "GET";
		URL url;
		Map<String, String> params;
		byte[] body;
		Map<String, String> headers;
		HttpResponseMapper<T> mapper;
		HttpSuccessCallBack<T> successCallBack;
		HttpErrorCallBack errorCallBack;
		/**
		 * Holds the URLs already visited while following redirects; executeRequest creates it
		 * lazily and uses it to spot loops.
		 */
		Set<URL> redirectUrls;

		/**
		 * Keeps the URL as given; params and body are stored whatever the method, so for GET they
		 * are ignored when sending, since executeRequest writes no output for GET.
		 */
		Request(URL url, String method, Map<String, String> params,
				byte[] body, Map<String, String> headers,
				HttpResponseMapper<T> mapper,
				HttpSuccessCallBack<T> successCallBack,
				HttpErrorCallBack errorCallBack, Set<URL> redirectUrls) {
			init(url, method, headers, mapper, successCallBack, errorCallBack,
					redirectUrls);
			this.params = params;
			this.body = body;
		}

		Request(String strUrl, String method, Map<String, String> params,
				byte[] body, Map<String, String> headers,
				HttpResponseMapper<T> mapper,
				HttpSuccessCallBack<T> successCallBack,
				HttpErrorCallBack errorCallBack, Set<URL> redirectUrls) {
			// The url field is still null when passed here; the branch below assigns it.
			init(url, method, headers, mapper, successCallBack, errorCallBack,
					redirectUrls);
			if ("GET".equalsIgnoreCase(this.method)) {
				if (body != null) {
					// For GET, a body is decoded with the platform charset and used as the raw
					// query, and params are then ignored. Otherwise params become query
					// parameters. Neither is kept on the request.
					this.url = BaseHttpClient.this.newUrl(strUrl, new String(body));
				} else {
					this.url = BaseHttpClient.this.newUrl(strUrl, params);
				}
			} else {
				try {
					this.url = new URL(strUrl);
				} catch (MalformedURLException e) {
					// A URL that cannot be parsed fails right away, on the caller's thread, as an
					// unchecked exception.
					throw new RuntimeException(e);
				}
				this.params = params;
				this.body = body;
			}
		}

		void init(URL url, String method, Map<String, String> headers,
				HttpResponseMapper<T> mapper,
				HttpSuccessCallBack<T> successCallBack,
				HttpErrorCallBack errorCallBack, Set<URL> redirectUrls) {
			this.url = url;
			this.method = method;
			// A null or empty method falls back to GET.
			if (TextUtils.isEmpty(this.method)) {
				this.method = "GET";
			}
			this.headers = headers;
			this.mapper = mapper;
			this.redirectUrls = redirectUrls;
			this.successCallBack = successCallBack;
			this.errorCallBack = errorCallBack;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}

		public void setBody(byte[] body) {
			this.body = body;
		}

		public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}

		public void setMapper(HttpResponseMapper<T> mapper) {
			this.mapper = mapper;
		}

		public void setSuccessCallBack(HttpSuccessCallBack<T> successCallBack) {
			this.successCallBack = successCallBack;
		}

		public void setErrorCallBack(HttpErrorCallBack errorCallBack) {
			this.errorCallBack = errorCallBack;
		}
	}

	/**
	 * These factories build requests with no mapper or callbacks; set them through the setters
	 * before passing the request to REQUEST.
	 */
	public Request newRequest(String strurl, String method,
			Map<String, String> params) {
		return new Request(strurl, method, params, null, null, null, null,
				null, null);
	}

	public Request newRequest(String strurl, String method, byte[] body) {
		return new Request(strurl, method, null, body, null, null, null, null,
				null);
	}

	public Request newGetRequest(String strurl, Map<String, String> params) {
		return new Request(strurl, "GET", params, null, null, null, null, null,
				null);
	}

	public Request newPostRequest(String strurl, Map<String, String> params) {
		return new Request(strurl, "POST", params, null, null, null, null,
				null, null);
	}

	public Request newPostRequest(String strurl, byte[] body) {
		return new Request(strurl, "POST", null, body, null, null, null, null,
				null);
	}

	/**
	 * Runs on the executor thread. It returns the mapper's result, or null when there is no
	 * mapper, and throws for any status other than 200, 206, 301 or 302.
	 */
	private <T> T executeRequest(final Request<T> request) throws Exception {
		if (request.mapper != null) {
			T t = request.mapper.beforeRequest(request.url); // step 1
			if (t != null)
				return t;
		}
		HttpURLConnection con = ((HttpURLConnection) request.url.openConnection());
		con.setRequestProperty("User-agent", userAgent);
		// Redirects are handled by hand below, so that every hop goes back through the mapper
		// hooks and the loop check.
		con.setInstanceFollowRedirects(false);
		if (request.headers != null) {
			for (Map.Entry<String, String> entry : request.headers
					.entrySet()) {
				con.setRequestProperty(entry.getKey(),
						entry.getValue());
			}
		}
		con.setRequestMethod(request.method);
		byte[] postData = null;
		boolean isGet = "GET".equalsIgnoreCase(request.method);
		if (!isGet) {
			// Only non-GET requests enable output, which is what allows a body to be written after
			// connect().
			con.setDoOutput(true);
			con.setDoInput(true);
		}

		if (request.mapper != null) {
			request.mapper.beforeConnect(con); // step 2
		}
		con.connect();
		if (!isGet) {
			// A raw body takes precedence over params. Params are form-encoded with the platform
			// charset, for example {a=1, b=2} becomes a query string such as "a=1&b=2". With
			// neither, nothing is written.
			if (request.body != null) {
				postData = request.body;
			} else {
				if (request.params != null) {
					Encoder encoder = new Encoder(Charset.defaultCharset());
					UrlParameterMultimap upm = UrlParameterMultimap
							.newMultimap();
					for (Map.Entry<String, String> entry : request.params
							.entrySet()) {
						upm.add(entry.getKey(), entry.getValue());
					}

					postData = encoder.encodeQueryParameters(upm).getBytes();
				}
			}
			if (postData != null) {
				OutputStream os = con.getOutputStream();
				os.write(postData);
				os.flush();
				os.close();
			}
		}

		int statusCode = con.getResponseCode();
		switch (statusCode) {
		// Only 301 and 302 are followed; other 3xx codes reach the default branch and throw.
		case java.net.HttpURLConnection.HTTP_MOVED_PERM:
		case java.net.HttpURLConnection.HTTP_MOVED_TEMP:
			// 连接到一个新的资源
			String location = con.getHeaderField("Location");
			if (request.redirectUrls == null) {
				request.redirectUrls = new HashSet<URL>();
			}
			// The size is checked before the current URL is added, so the 52nd hop throws. A
			// Location that resolves to any URL already visited throws as a loop.
			if (request.redirectUrls.size() > 50) {
				throw new RuntimeException("HttpResponse status error,too many redirect times");
			}
			request.redirectUrls.add(request.url);
			// Resolved against the current URL, so a relative Location such as "/next" keeps the
			// scheme and host. The same method, body and headers are sent again.
			request.url = new URL(request.url, location);
			if (request.redirectUrls.contains(request.url)) {
				throw new RuntimeException("HttpResponse status error,this is a loop redirectUrl");
			}
			con.disconnect();
			return executeRequest(request);
		case java.net.HttpURLConnection.HTTP_OK:
		case java.net.HttpURLConnection.HTTP_PARTIAL:
			T resultT = null;
			if (request.mapper != null) {
				resultT = request.mapper.mapEntity(con); // step 3
			}
			con.disconnect();
			return resultT;
		// Logs the code and throws HttpCodeException, which REQUEST hands to the error callback.
		default:
			Log.e("SHPlugin", "HttpRespose status code:" + statusCode);
			con.disconnect();
			throw new HttpCodeException(statusCode);
		}
	}
	
	/**
	 * HTTP返回错误状态码时抛出的异常
	 */
	public static class HttpCodeException extends Exception {
		private int statusCode;  
		public HttpCodeException(int code) {
			super("HttpResponse status error." + "http status code is:" + code);
			this.statusCode = code;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		
	}

	/**
	 * Exceptions from executeRequest or the mapper never escape the task; they go to the error
	 * callback, or are dropped if it is null. The URL passed to either callback is the final one
	 * after redirects.
	 */
	public <T> void REQUEST(Executor e, final Request<T> request) {
		e.execute(new Runnable() {

			@Override
			public void run() {
				try {
					final T resultT = executeRequest(request);
					if (request.successCallBack == null) {
						return;
					}
					// Without a handler, the callbacks run on the executor thread.
					if (handler == null) {
						request.successCallBack.onResponse(request.url, resultT);
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								request.successCallBack.onResponse(request.url,
										resultT);
							}
						});
					}
				} catch (final Exception e) {
					if (request.errorCallBack == null) {
						return;
					}
					if (handler == null) {
						request.errorCallBack.onException(request.url, e);
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								request.errorCallBack.onException(request.url,
										e);
							}
						});
					}
				}
			}

		});
	}

	public <T> void REQUEST(final Request<T> request) {
		REQUEST(executor, request);
	}

	/**
	 * Wraps an already-built URL with no params, body or headers and runs it on the single-thread
	 * stream pool.
	 */
	public <T> void STREAM(URL url, String method,
			HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(url, method, null, null, null,
				mapper, successCallBack, errorCallBack, null);
		REQUEST(streamExecutor, request);
	}

	/**
	 * The POST and GET helpers below all go through the instance executor; GET encodes params into
	 * the URL, POST sends them form-encoded in the body.
	 */
	public <T> void POST(String strUrl, Map<String, String> params,
			Map<String, String> headers, HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(strUrl, "POST", params, null,
				headers, mapper, successCallBack, errorCallBack, null);
		REQUEST(request);
	}

	public <T> void POST(String strUrl, Map<String, String> params,
			HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(strUrl, "POST", params, null, null,
				mapper, successCallBack, errorCallBack, null);
		REQUEST(request);
	}

	public <T> void REQUEST(String strUrl, String method,
			Map<String, String> params, Map<String, String> headers,
			HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(strUrl, method, params, null,
				headers, mapper, successCallBack, errorCallBack, null);
		REQUEST(request);
	}

	public <T> void GET(String strUrl, Map<String, String> params,
			Map<String, String> headers, HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(strUrl, "GET", params, null,
				headers, mapper, successCallBack, errorCallBack, null);
		REQUEST(request);
	}

	public <T> void GET(String strUrl, Map<String, String> params,
			HttpResponseMapper<T> mapper,
			HttpSuccessCallBack<T> successCallBack,
			HttpErrorCallBack errorCallBack) {
		Request<T> request = new Request<T>(strUrl, "GET", params, null, null,
				mapper, successCallBack, errorCallBack, null);
		REQUEST(request);
	}

	public static interface HttpErrorCallBack {
		public void onException(URL url, Exception e);
	}

	public static interface HttpSuccessCallBack<T> {
		public void onResponse(URL url, T result);
	}
	
	/**
	 * Used by FileHttpMapper. onBegin fires once before any bytes are written; onProgress gets the
	 * total (or -1 if unknown) and the running byte count.
	 */
	public static interface HttpProgressCallBack {
		public void onBegin(URL url,File file,String contentType);
		public void onProgress(long total, long current);
	}

	public void getBitmap(URL url,
			HttpSuccessCallBack<Bitmap> successCallBack,
			HttpErrorCallBack errorCallBack) {
		STREAM(url, "GET", new HttpResponseMapper<Bitmap>() {

			@Override
			public Bitmap mapEntity(HttpURLConnection con) throws Exception {
				int contentLen = con.getContentLength();
				// The limit is 8 * 1024 * 1024 = 8388608 bytes. A missing length reports -1 and
				// passes the check.
				if (contentLen > 8 * 1024 * 1024) {
					throw new RuntimeException(
							"img file size is too large.supporting max size is 8M");
				}
				return BitmapFactory.decodeStream(con.getInputStream());
			}
		}, successCallBack, errorCallBack);
		
	}
	
	public void downloadFileToPath(URL url,String basePath,
			HttpSuccessCallBack<File> successCallBack,
			HttpErrorCallBack errorCallBack) {
		// Passes no progress callback, so only success or error is reported.
		STREAM(url, "GET", new FileHttpMapper(basePath,null), 
				successCallBack, errorCallBack);
		
	}
	
	public static class FileHttpMapper extends HttpResponseMapper<File> {
		
		String basePath;
		BaseHttpClient.HttpProgressCallBack progressCallBack;
		
		public FileHttpMapper(String base,BaseHttpClient.HttpProgressCallBack progressCallBack) {
			this.basePath = base;
			this.progressCallBack = progressCallBack;
		}
		
		/**
		 * Example: with base "/d", host "h" and path "/a/b.apk", the result is "/d/h//a/b.apk",
		 * because the path already starts with a separator.
		 */
		protected String buildFilePath(URL url) {
			return basePath + File.separator + url.getHost() + File.separator + url.getPath();
		}

		@Override
		public File mapEntity(HttpURLConnection con) throws Exception {
			RandomAccessFile raf = null;
			try {
				long contentLen = con.getContentLength();
				String contentRange = con
						.getHeaderField("Content-Range");
				long startRange = 0;
				long endRange = contentLen;
				if (!TextUtils.isEmpty(contentRange)) {
					contentRange = contentRange.trim();
					// For "bytes 100-199/1000" this gives startRange 100 and endRange 1000, the
					// full size after the slash rather than the range end. Writing then begins at
					// offset 100 of a file sized 1000.
					String[] scopes = contentRange.split("bytes ")[1]
							.split("-");
					startRange = Long.valueOf(scopes[0]);
					endRange = Long.valueOf(scopes[1].split("/")[1]);
				}
				InputStream in = con.getInputStream();
				File file = new File(buildFilePath(con.getURL()));
				// Canonical paths resolve ".." segments, so a URL path that would place the file
				// outside basePath throws IOException before anything is written.
				if (!file.getCanonicalPath().startsWith(new File(basePath).getCanonicalPath() + File.separator)) {
					throw new IOException("download path outside " + basePath + ": " + con.getURL());
				}
				File dirFile = file.getParentFile();
				// A missing parent, or one that exists as a plain file, is removed and recreated
				// as a directory.
				if(!dirFile.isDirectory()) {
					dirFile.delete();
					dirFile.mkdirs();
				}
				// "rws" makes each write update both the file content and its metadata on the
				// storage device.
				raf = new RandomAccessFile(file, "rws");
				// Without Content-Length or Content-Range the length is unknown (-1), and the file
				// grows as it is written.
				raf.setLength(endRange < 0 ? startRange : endRange);
				raf.seek(startRange);
				byte[] buf = new byte[4096];
				int len = 0;
				long count = startRange;
				if(progressCallBack != null) {
					final String contentType = con.getContentType();
					progressCallBack.onBegin(con.getURL(),file,contentType);
					progressCallBack.onProgress(endRange, count);
				}
				// The file is returned only after the stream reaches end of input; an IOException
				// propagates, and the finally block still closes the file.
				while ((len = in.read(buf)) >= 0) {
					raf.write(buf, 0, len);
					count += len;
					if(progressCallBack != null) {
						progressCallBack.onProgress(endRange, count);
					}
				}
				return file;
			} catch (IOException e) {
				throw e;
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
	}

	/**
	 * Reads until read() returns 0 or less and always decodes as UTF-8, whatever charset the
	 * response declares.
	 */
	public static String getStringFromCon(URLConnection conn)
			throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		byte[] tmpBuffer = new byte[8192];
		int rd;
		while ((rd = in.read(tmpBuffer)) > 0) {
			bo.write(tmpBuffer, 0, rd);
		}
		return new String(bo.toByteArray(), "UTF-8");
		
	}

	public String getString(URLConnection conn) throws IOException {
		return getStringFromCon(conn);
	}

	/**
	 * Instance versions of getStringFromCon that parse the text as JSON; a malformed body throws
	 * JSONException.
	 */
	public JSONObject getJSONObject(URLConnection conn) throws IOException,JSONException {
		return new JSONObject(this.getString(conn));
	}

	public JSONArray getJsonArray(URLConnection conn)
			throws JSONException, IOException {
		return new JSONArray(this.getString(conn));
	}

}
