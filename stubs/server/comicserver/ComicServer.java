/*
 * Stand-in for the comic backend and the ad service the online jobs call: a small HTTPS and HTTP
 * server on 127.0.0.1 that answers the paths the app builds from a small catalogue
 * (Catalogue.java) and serves PNG images and ad payloads it makes itself.
 */
package comicserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts connections on one loopback port, hands each to a pool of eight threads, and answers
 * exactly one request per connection before closing it. A first byte of 0x16 (a TLS handshake
 * record) switches that connection to TLS with the key from the PKCS12 key store; any other first
 * byte is put back and the request is read as plain HTTP. Each request path is matched against
 * fixed patterns and answered with JSON, HTML or PNG built from the catalogue or the ad generator,
 * and unmatched paths give 404. Calling stop() closes the listener, every open socket and the
 * pool.
 */
public class ComicServer {

	private static final int MAX_HEAD = 16 * 1024;
	private static final int MAX_BODY = 1024 * 1024;

	private final ServerSocket mServerSocket;
	private final SSLSocketFactory mSslFactory;
	private final ExecutorService mPool = Executors.newFixedThreadPool(8);
	private final Set<Socket> mOpen = ConcurrentHashMap.newKeySet();
	private final Catalogue mCatalogue = new Catalogue();
	private volatile boolean mRunning = true;

	private ComicServer(int port) throws Exception {
		String path = System.getProperty("comicserver.keystore", "target/comicserver.p12");
		char[] pass = "comicserver".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		mSslFactory = ctx.getSocketFactory();
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptor = new Thread(this::acceptLoop, "comicserver-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static ComicServer start(int port) {
		try {
			return new ComicServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("comic server did not start on port " + port, e);
		}
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public void stop() {
		mRunning = false;
		try {
			mServerSocket.close();
		} catch (IOException ignored) {
		}
		for (Socket s : mOpen) {
			closeQuietly(s);
		}
		mPool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		ComicServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("comic server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (mRunning) {
			try {
				Socket s = mServerSocket.accept();
				mOpen.add(s);
				if (!mRunning) {
					// accepted while stop() closed the others: no one would answer it
					closeQuietly(s);
					return;
				}
				mPool.execute(() -> serve(s));
			} catch (Exception e) {
				if (!mRunning) {
					return;
				}
			}
		}
	}

	private void serve(Socket raw) {
		Socket s = raw;
		try {
			raw.setSoTimeout(15000);
			InputStream in = raw.getInputStream();
			int first = in.read();
			if (first < 0) {
				return;
			}
			boolean tls = first == 0x16;
			if (tls) {
				s = mSslFactory.createSocket(new Replay(raw, first), "localhost", raw.getPort(), true);
				((SSLSocket) s).setUseClientMode(false);
				mOpen.add(s);
				in = s.getInputStream();
			} else {
				in = new java.io.SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), in);
			}
			Response resp;
			try {
				Request req = readRequest(in, tls);
				resp = req == null ? Response.text(400, "bad request") : handle(req);
			} catch (NumberFormatException e) {
				resp = Response.text(400, "bad request");
			}
			write(s.getOutputStream(), resp);
		} catch (Exception ignored) {
		} finally {
			closeQuietly(s);
			mOpen.remove(s);
			mOpen.remove(raw);
			closeQuietly(raw);
		}
	}

	static final class Request {
		String method;
		String path;
		String base;
		String api;
		final Map<String, String> params = new HashMap<>();
		final Map<String, String> headers = new HashMap<>();
	}

	static final class Response {
		int status;
		String type;
		byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response text(int status, String text) {
			return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		/** A page, or 404 when there is none. */
		static Response html(String html) {
			return html == null ? text(404, "not found")
					: new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Response json(Object value) {
			return new Response(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Request readRequest(InputStream in, boolean tls) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b, state = 0;
		while (state < 4 && (b = in.read()) >= 0) {
			if (head.size() >= MAX_HEAD) {
				return null;
			}
			head.write(b);
			state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : (b == '\r' ? 1 : 0);
		}
		String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
		String[] first = lines[0].split(" ");
		if (first.length < 3) {
			return null;
		}
		Request req = new Request();
		req.method = first[0];
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c > 0) {
				req.headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
			}
		}
		String target = first[1];
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			parseParams(target.substring(q + 1), req.params);
		}
		String len = req.headers.get("content-length");
		if (len != null) {
			int n = Integer.parseInt(len);
			if (n < 0 || n > MAX_BODY) {
				return null;
			}
			byte[] body = in.readNBytes(n);
			String ct = req.headers.getOrDefault("content-type", "");
			if (ct.startsWith("application/x-www-form-urlencoded")) {
				parseParams(new String(body, StandardCharsets.UTF_8), req.params);
			}
		}
		String host = req.headers.getOrDefault("host", "localhost");
		req.base = (tls ? "https://" : "http://") + host;
		int v = req.path.indexOf('/', 1);
		req.api = req.base + (v < 0 ? req.path : req.path.substring(0, v));
		return req;
	}

	private static void parseParams(String query, Map<String, String> out) {
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int e = pair.indexOf('=');
			out.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void write(OutputStream out, Response r) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		sb.append("Content-Type: ").append(r.type).append("\r\n");
		sb.append("Content-Length: ").append(r.body.length).append("\r\n");
		for (Map.Entry<String, String> h : r.headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(r.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 400: return "Bad Request";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 416: return "Range Not Satisfiable";
		default: return "Error";
		}
	}

	private static final String V = "/v[^/]+";
	private static final Pattern CAT_LIST = Pattern.compile(V + "/index/cat/list/?");
	private static final Pattern CAT_PAGE = Pattern.compile(V + "/index/cat/([^/]+)/page/(-?\\d+)/?");
	private static final Pattern SEARCH = Pattern.compile(V + "/search/?");
	private static final Pattern AUTOCOMPLETE = Pattern.compile(V + "/search/autocomplete/?");
	private static final Pattern COMIC = Pattern.compile(V + "/comics/(\\d+)(/resources)?/?");
	private static final Pattern RECOMMEND = Pattern.compile(V + "/recommend/comic/(\\d+)/?");
	private static final Pattern EPISODES = Pattern.compile(V + "/resources/(\\d+)/episodes/?");
	private static final Pattern SLIDES = Pattern.compile(V + "/resources/(\\d+)/episodes/(\\d+)/slides/?");
	private static final Pattern BANNER = Pattern.compile("/banner/?");
	private static final Pattern ADS = Pattern.compile(V + "/ad_position/([^/]+)/ads/?");
	private static final Pattern AD_PAYLOAD = Pattern.compile("/ad/payload/([a-z_]+)_(\\d+)x(\\d+)\\.zip");
	private static final Pattern AD_PAGE = Pattern.compile("/ad/([a-z_]+)/?");
	private static final Pattern SITE = Pattern.compile("/site/(\\d+)/?");
	/** The app's own site: the About page's link and the user manual. */
	private static final Pattern APP_PAGE = Pattern.compile("/(about|manual)/?");
	private static final Pattern WEB_CHAPTERS = Pattern.compile("/yicha/(\\d+)/?");
	private static final Pattern COVER = Pattern.compile("/img/cover/(\\d+)\\.png");
	private static final Pattern BANNER_IMG = Pattern.compile("/img/banner/(\\d+)\\.png");
	private static final Pattern PAGE_IMG = Pattern.compile("/img/page/(\\d+)/(\\d+)/(\\d+)\\.png");

	private Response handle(Request req) {
		if (!"GET".equals(req.method) && !"POST".equals(req.method)) {
			return Response.text(405, "method not allowed");
		}
		Matcher m;
		Object answer = null;
		byte[] png = null;
		if (CAT_LIST.matcher(req.path).matches()) {
			answer = mCatalogue.categoryList();
		} else if ((m = CAT_PAGE.matcher(req.path)).matches()) {
			answer = mCatalogue.categoryPage(req.base, decode(m.group(1)), Integer.parseInt(m.group(2)),
					intParam(req, "page_size", 30));
		} else if (AUTOCOMPLETE.matcher(req.path).matches()) {
			answer = mCatalogue.autocomplete(req.params.getOrDefault("keyphrase", ""));
		} else if (SEARCH.matcher(req.path).matches()) {
			answer = mCatalogue.search(req.base, req.params.getOrDefault("keyphrase", ""),
					intParam(req, "page_index", 1), intParam(req, "page_size", 20));
		} else if ((m = COMIC.matcher(req.path)).matches()) {
			answer = mCatalogue.comicDetail(req.base, req.api, Integer.parseInt(m.group(1)));
		} else if ((m = RECOMMEND.matcher(req.path)).matches()) {
			answer = mCatalogue.recommend(req.base, Integer.parseInt(m.group(1)));
		} else if ((m = EPISODES.matcher(req.path)).matches()) {
			answer = mCatalogue.episodes(req.api, Integer.parseInt(m.group(1)));
		} else if ((m = SLIDES.matcher(req.path)).matches()) {
			answer = mCatalogue.slides(req.base, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		} else if (BANNER.matcher(req.path).matches()) {
			answer = mCatalogue.banners(req.base);
		} else if ((m = ADS.matcher(req.path)).matches()) {
			answer = Ads.list(req.base, m.group(1), req.params.getOrDefault("pixel", ""),
					req.params.getOrDefault("inch", ""));
		} else if ((m = AD_PAYLOAD.matcher(req.path)).matches()) {
			byte[] zip = Ads.payload(req.base, m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			return zip == null ? Response.text(404, "not found") : withRange(req, new Response(200, "application/zip", zip));
		} else if ((m = AD_PAGE.matcher(req.path)).matches()) {
			return Response.html(Ads.page(m.group(1)));
		} else if ((m = WEB_CHAPTERS.matcher(req.path)).matches()) {
			answer = mCatalogue.webChapters(Integer.parseInt(m.group(1)));
		} else if ((m = SITE.matcher(req.path)).matches()) {
			return Response.html(mCatalogue.sitePage(Integer.parseInt(m.group(1))));
		} else if ((m = APP_PAGE.matcher(req.path)).matches()) {
			String title = "about".equals(m.group(1)) ? "关于" : "使用说明";
			return Response.html("<html><body><h1>" + title + "</h1></body></html>");
		} else if ((m = COVER.matcher(req.path)).matches()) {
			png = mCatalogue.cover(Integer.parseInt(m.group(1)));
		} else if ((m = BANNER_IMG.matcher(req.path)).matches()) {
			png = mCatalogue.bannerImage(Integer.parseInt(m.group(1)));
		} else if ((m = PAGE_IMG.matcher(req.path)).matches()) {
			png = mCatalogue.page(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		}
		if (png != null) {
			return withRange(req, new Response(200, "image/png", png));
		}
		return answer == null ? Response.text(404, "not found") : Response.json(answer);
	}

	private static int intParam(Request req, String name, int def) {
		try {
			return Integer.parseInt(req.params.getOrDefault(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Answers "Range: bytes=N-" (the resumed download) with the tail of the body. */
	private static Response withRange(Request req, Response full) {
		String range = req.headers.get("range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
		if (m == null || !m.matches()) {
			return full;
		}
		long from = Long.parseLong(m.group(1));
		int total = full.body.length;
		if (from >= total) {
			Response r = new Response(416, full.type, new byte[0]);
			r.headers.put("Content-Range", "bytes */" + total);
			return r;
		}
		byte[] part = java.util.Arrays.copyOfRange(full.body, (int) from, total);
		Response r = new Response(206, full.type, part);
		r.headers.put("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
		return r;
	}

	/**
	 * The accepted socket with its first byte put back, for TLS providers (Conscrypt, which
	 * Robolectric installs) that cannot be handed already-read bytes.
	 */
	private static final class Replay extends Socket {
		private final Socket mRaw;
		private final InputStream mIn;

		Replay(Socket raw, int first) throws IOException {
			mRaw = raw;
			mIn = new java.io.SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), raw.getInputStream());
		}

		@Override public InputStream getInputStream() { return mIn; }
		@Override public OutputStream getOutputStream() throws IOException { return mRaw.getOutputStream(); }
		@Override public boolean isConnected() { return mRaw.isConnected(); }
		@Override public boolean isClosed() { return mRaw.isClosed(); }
		@Override public InetAddress getInetAddress() { return mRaw.getInetAddress(); }
		@Override public int getPort() { return mRaw.getPort(); }
		@Override public int getSoTimeout() throws java.net.SocketException { return mRaw.getSoTimeout(); }
		@Override public void setSoTimeout(int t) throws java.net.SocketException { mRaw.setSoTimeout(t); }
		@Override public void close() throws IOException { mRaw.close(); }
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** Writes maps, lists, strings, numbers and booleans as JSON, non-ASCII as \\u escapes. */
	static final class Json {
		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(sb, v);
			return sb.toString();
		}

		@SuppressWarnings("unchecked")
		private static void write(StringBuilder sb, Object v) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(sb, e.getKey());
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				List<Object> list = (List<Object>) v;
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						sb.append(',');
					}
					write(sb, list.get(i));
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				String s = v.toString();
				sb.append('"');
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if (c == '"' || c == '\\') {
						sb.append('\\').append(c);
					} else if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
				sb.append('"');
			}
		}
	}
}
