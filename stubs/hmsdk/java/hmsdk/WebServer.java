// Stand-in for the platform's web server (the addresses that are real HTTP in the app): the
// operation-log SOAP service /service/clientex.asmx, alarm and patrol snapshot pictures, and the
// APK download of the newest app version, on 127.0.0.1 at the server_port of assets/app_config.ini.
package hmsdk;

import android.util.Log;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The loopback web server. Started on first need and kept for the rest of the JVM: the server
 * object lives in the system properties, so a later Robolectric sandbox (another class loader)
 * takes it over and points it at its own {@link World}.
 */
public class WebServer {

	public static final String CLIENTEX_PATH = "/service/clientex.asmx";
	public static final String ALARM_PATH = "/snapshot/alarm/";
	public static final String PATROL_PATH = "/snapshot/patrol/";
	public static final String APK_PATH = "/apk/";
	public static final String COOKIE_NAME = "ASP.NET_SessionId";

	private static final String SERVER_KEY = "hmsdk.WebServer.server";
	private static final String OWNER_KEY = "hmsdk.WebServer.handler";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static int sPort;
	private static final HttpHandler HANDLER = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				serve(ex);
			} finally {
				ex.close();
			}
		}
	};
	private static final Map<String, byte[]> APKS = new HashMap<String, byte[]>();
	/** Bytes the app has received from and sent to this server (its traffic counters, see ShadowTrafficStats). */
	private static final AtomicLong RECEIVED = new AtomicLong(), SENT = new AtomicLong();

	public static long receivedByApp() {
		return RECEIVED.get();
	}

	public static long sentByApp() {
		return SENT.get();
	}

	/** server_port of assets/app_config.ini: the port of the platform and of this server. */
	public static synchronized int port() {
		if (sPort == 0) {
			Properties p = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(new File(System.getProperty("user.dir"), "assets/app_config.ini"));
				p.load(in);
				sPort = Integer.parseInt(p.getProperty("server_port").trim());
			} catch (Exception e) {
				throw new IllegalStateException("server_port of assets/app_config.ini", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return sPort;
	}

	/** http://127.0.0.1:port, with the server running. */
	public static String baseUrl() {
		ensureStarted();
		return "http://127.0.0.1:" + port();
	}

	/**
	 * Starts the server on first need; afterwards makes sure it answers from this sandbox's world.
	 * False when the port is taken (by another program): pictures, downloads and the operation log
	 * then fail as a dead server would, and the next need tries again.
	 */
	public static boolean ensureStarted() {
		Properties sys = System.getProperties();
		synchronized (sys) {
			HttpServer server = (HttpServer) sys.get(SERVER_KEY);
			if (server == null) {
				server = start();
				if (server == null) {
					return false;
				}
				sys.put(SERVER_KEY, server);
			}
			if (sys.get(OWNER_KEY) != HANDLER) {
				try {
					server.removeContext("/");
				} catch (IllegalArgumentException e) {
					// no context yet
				}
				server.createContext("/", HANDLER);
				sys.put(OWNER_KEY, HANDLER);
			}
			return true;
		}
	}

	private static HttpServer start() {
		final HttpServer[] server = new HttpServer[1];
		final IOException[] error = new IOException[1];
		// started from a daemon thread, so the server's own threads are daemons and never hold the JVM
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 16);
					s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread th = new Thread(r, "hmsdk-web");
							th.setDaemon(true);
							return th;
						}
					}));
					s.start();
					server[0] = s;
				} catch (IOException e) {
					error[0] = e;
				}
			}
		}, "hmsdk-web-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (server[0] == null) {
			Log.w("hmsdk", "cannot serve on 127.0.0.1:" + port(), error[0]);
		}
		return server[0];
	}

	// ------------------------------------------------------------------ requests

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String length = ex.getRequestHeaders().getFirst("Content-Length");
		// The counters built here stand in for android.net.TrafficStats, but they differ from it:
		// Android counts all network traffic of the app's uid, while these counters add only the
		// HTTP lines, headers and bodies exchanged with this one server, and they count header
		// characters as bytes.
		SENT.addAndGet(headerBytes(method + " " + ex.getRequestURI() + " HTTP/1.1", ex.getRequestHeaders())
				+ (length == null ? 0 : Long.parseLong(length.trim())));
		if (path.equalsIgnoreCase(CLIENTEX_PATH) && method.equals("POST")) {
			clientex(ex);
		} else if (path.startsWith(ALARM_PATH) && method.equals("GET")) {
			alarmPicture(ex, path.substring(ALARM_PATH.length()));
		} else if (path.startsWith(PATROL_PATH) && method.equals("GET")) {
			patrolPicture(ex, path.substring(PATROL_PATH.length()));
		} else if (path.startsWith(APK_PATH) && method.equals("GET")) {
			apk(ex, path.substring(APK_PATH.length()));
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF8));
		}
	}

	/** clientex.asmx: AuthenticateV2(name, pass) gives a session cookie; AddOperationLog(logtype) needs it. */
	private static void clientex(HttpExchange ex) throws IOException {
		ClientAsmx.Request req = ClientAsmx.parse(new String(readAll(ex.getRequestBody()), UTF8));
		if (req == null) {
			send(ex, 400, "application/soap+xml; charset=utf-8",
					(ClientAsmx.XML_DECLARATION + ClientAsmx.fault(true, "请求不是SOAP消息")).getBytes(UTF8));
			return;
		}
		World w = World.get();
		String answer;
		synchronized (w) {
			if (req.method.equals("AuthenticateV2")) {
				World.Account a = Platform.findAccount(w, req.get("name"));
				if (a != null && a.password.equals(req.get("pass"))) {
					String id = Platform.newSessionId();
					w.webSessions.put(id, a.user);
					ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; path=/; HttpOnly");
					answer = ClientAsmx.envelope(req, ClientAsmx.item(null, "Code", "1", "Description", "登录成功"));
				} else {
					answer = ClientAsmx.envelope(req, ClientAsmx.item(null, "Code", "0", "Description", "用户名或密码错误"));
				}
			} else if (req.method.equals("AddOperationLog")) {
				String user = w.webSessions.get(sessionId(ex.getRequestHeaders().getFirst("Cookie")));
				int type = req.getInt("logtype", 0);
				if (user == null) {
					answer = ClientAsmx.envelope(req, ClientAsmx.item(null, "Code", "0", "Description", "未登录"));
				} else if (type < 1 || type > 9) {
					answer = ClientAsmx.envelope(req, ClientAsmx.item(null, "Code", "0", "Description", "未知的操作类型"));
				} else {
					World.OperationLog log = new World.OperationLog();
					log.user = user;
					log.type = type;
					log.time = new SimpleDateFormat(World.TIME_FORMAT).format(new Date());
					w.operationLogs.add(log);
					answer = ClientAsmx.envelope(req, ClientAsmx.item(null, "Code", "1", "Description", "记录成功"));
				}
			} else {
				answer = null;
			}
		}
		if (answer == null) {
			send(ex, 500, "application/soap+xml; charset=utf-8",
					(ClientAsmx.XML_DECLARATION + ClientAsmx.fault(true, "未知的方法：" + req.method)).getBytes(UTF8));
			return;
		}
		send(ex, 200, "application/soap+xml; charset=utf-8", (ClientAsmx.XML_DECLARATION + answer).getBytes(UTF8));
	}

	/** The session id in a Cookie header (the client sends back the whole Set-Cookie value). */
	private static String sessionId(String cookie) {
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			String p = part.trim();
			if (p.startsWith(COOKIE_NAME + "=")) {
				return p.substring(COOKIE_NAME.length() + 1);
			}
		}
		return null;
	}

	private static String stem(String file) {
		int dot = file.lastIndexOf('.');
		return dot < 0 ? file : file.substring(0, dot);
	}

	private static void alarmPicture(HttpExchange ex, String file) throws IOException {
		World w = World.get();
		String id = stem(file);
		byte[] data = null;
		synchronized (w) {
			for (World.Alarm al : w.alarms) {
				if (al.id.equals(id)) {
					data = snapshot(al.sn + "/" + al.channel + "/" + al.time, 320, 180);
				}
			}
		}
		sendPicture(ex, data);
	}

	private static void patrolPicture(HttpExchange ex, String file) throws IOException {
		World w = World.get();
		String id = stem(file);
		byte[] data = null;
		synchronized (w) {
			for (World.Patrol p : w.patrolHistory) {
				if (p.id.equals(id)) {
					data = p.picture != null ? p.picture : snapshot(p.sn + "/patrol/" + p.time, 320, 180);
				}
			}
		}
		sendPicture(ex, data);
	}

	private static void sendPicture(HttpExchange ex, byte[] data) throws IOException {
		if (data == null) {
			send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF8));
		} else {
			boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
			send(ex, 200, jpeg ? "image/jpeg" : "image/png", data);
		}
	}

	/** The APK of the newest version; "Range: bytes=N-" resumes a download. */
	private static void apk(HttpExchange ex, String file) throws IOException {
		World w = World.get();
		World.AppVersion app;
		synchronized (w) {
			app = w.newestApp;
		}
		if (app == null || !file.equals(app.file)) {
			send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF8));
			return;
		}
		byte[] data = apkBytes(app);
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=")) {
			String spec = range.trim().substring(6);
			long from;
			try {
				from = Long.parseLong(spec.substring(0, spec.indexOf('-')).trim());
			} catch (RuntimeException e) {
				from = -1;
			}
			if (from < 0 || from >= data.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
				send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
				return;
			}
			byte[] part = new byte[data.length - (int) from];
			System.arraycopy(data, (int) from, part, 0, part.length);
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			send(ex, 206, "application/vnd.android.package-archive", part);
			return;
		}
		send(ex, 200, "application/vnd.android.package-archive", data);
	}

	/** A zip archive (as an APK is) that carries the version and its notes, about 200 KB. */
	private static byte[] apkBytes(World.AppVersion app) throws IOException {
		synchronized (APKS) {
			String key = app.file + "|" + app.version;
			byte[] data = APKS.get(key);
			if (data == null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(out);
				zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				zip.write(("Manifest-Version: 1.0\r\nVersion-Name: " + app.version + "\r\n\r\n").getBytes(UTF8));
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("assets/release_notes.txt"));
				zip.write((app.notes == null ? "" : app.notes).getBytes(UTF8));
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("classes.dex"));
				byte[] body = new byte[200 * 1024];
				new Random(key.hashCode()).nextBytes(body);
				zip.write(body);
				zip.closeEntry();
				zip.close();
				data = out.toByteArray();
				APKS.put(key, data);
			}
			return data;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		RECEIVED.addAndGet(headerBytes("HTTP/1.1 " + code, ex.getResponseHeaders()) + body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Size of a request or status line and its headers as they go over the wire. */
	private static long headerBytes(String firstLine, Headers headers) {
		long n = firstLine.length() + 4;
		for (Map.Entry<String, List<String>> h : headers.entrySet()) {
			for (String v : h.getValue()) {
				n += h.getKey().length() + v.length() + 4;
			}
		}
		return n;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------ pictures

	/**
	 * A camera picture (PNG) drawn from a key: a sky and floor, a shelf and a figure whose colours and
	 * places follow the key, so each record has its own picture.
	 */
	public static byte[] snapshot(String key, int width, int height) {
		Random r = new Random(key.hashCode());
		int sky = rgb(128 + r.nextInt(48), 150 + r.nextInt(48), 180 + r.nextInt(48));
		int floor = rgb(80 + r.nextInt(32), 88 + r.nextInt(32), 72 + r.nextInt(32));
		int shelf = rgb(96 + r.nextInt(64), 64 + r.nextInt(32), 32 + r.nextInt(32));
		int figure = rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256));
		int sx = r.nextInt(width / 2), sw = width / 4 + r.nextInt(width / 4);
		int fx = r.nextInt(width - width / 10), fw = width / 10, fy = height / 3 + r.nextInt(height / 4);
		int horizon = height / 2 + r.nextInt(height / 6);
		byte[] raw = new byte[height * (1 + width * 3)];
		int i = 0;
		for (int y = 0; y < height; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				int c = y < horizon ? shade(sky, y * 40 / height) : shade(floor, (height - y) * 30 / height);
				if (x >= sx && x < sx + sw && y > horizon - height / 3 && y < horizon + height / 8) {
					c = ((y - horizon) % 12 == 0) ? 0x302010 : shelf;
				}
				if (x >= fx && x < fx + fw && y >= fy && y < fy + height / 2) {
					c = figure;
				}
				raw[i++] = (byte) (c >> 16);
				raw[i++] = (byte) (c >> 8);
				raw[i++] = (byte) c;
			}
		}
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, width);
			writeInt(ihdr, height);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB
			chunk(png, "IHDR", ihdr.toByteArray());
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_SPEED));
			z.write(raw);
			z.close();
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	private static int shade(int rgb, int d) {
		int r = Math.max(0, ((rgb >> 16) & 0xff) - d), g = Math.max(0, ((rgb >> 8) & 0xff) - d),
				b = Math.max(0, (rgb & 0xff) - d);
		return (r << 16) | (g << 8) | b;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(Charset.forName("US-ASCII"));
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
