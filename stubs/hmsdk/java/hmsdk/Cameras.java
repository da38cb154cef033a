// Stand-in for the camera side of the native SDK libhmsdk: device login (by tree node or on the LAN),
// live video with its render callback, audio, talk, PTZ, arming, snapshots, local recording and local
// playback, remote recordings and their playback, LAN search and sound pairing. The cameras answer
// from their state in hmsdk.World; the handles and running streams live here.
package hmsdk;

import android.os.SystemClock;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.engine.HMMsgDefines;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One static method per camera-side native of HMJniInterface, with the native's parameter list
 * and the callers' meaning of each parameter (shared/notes/core.md §2). Handles are positive;
 * -1 is a failure, 0 a success for status calls. Callbacks (render, OSD, network, LAN search)
 * come from threads of this class, as a real SDK's would; an alarm comes from the thread that
 * raises it.
 */
public final class Cameras {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** Frames a running stream delivers per second. */
	private static final int FPS = 10;
	/** First line of a local recording file. */
	private static final String RECORD_MAGIC = "HMV1";
	/** OpenVideoParam.codeStream: 1 main (HD), 2 sub (SD), 3 FHD. */
	private static final int STREAM_FHD = 3;

	private static final Object LOCK = new Object();
	private static int sNextHandle = 1;
	private static final Map<Integer, Session> sSessions = new HashMap<Integer, Session>();
	private static final Map<Integer, Stream> sStreams = new HashMap<Integer, Stream>();
	private static final Map<Integer, Session> sAudios = new HashMap<Integer, Session>();
	private static final Map<Integer, Session> sTalks = new HashMap<Integer, Session>();
	private static final Map<Integer, AlarmWatch> sAlarms = new HashMap<Integer, AlarmWatch>();
	private static final Map<Integer, Record> sRecords = new HashMap<Integer, Record>();
	private static final Map<Integer, List<HMDefines.RemoteFileInfo>> sFinds = new HashMap<Integer, List<HMDefines.RemoteFileInfo>>();
	private static final Map<Integer, Clock> sRemotePlays = new HashMap<Integer, Clock>();
	private static final Map<Integer, Clock> sLocalPlays = new HashMap<Integer, Clock>();
	private static final Map<Integer, LanSearch> sLanSearches = new HashMap<Integer, LanSearch>();
	/** The threads of the streams and LAN searches: reset stops them and waits for them. */
	private static final List<Thread> sThreads = new ArrayList<Thread>();
	/** PTZ position per "sn/channel": pan (-180..180), tilt (-90..90), zoom (1..10). */
	private static final Map<String, int[]> sPtz = new HashMap<String, int[]>();
	/** Device privacy per serial number (1 = on: the camera sends no video). */
	private static final Map<String, Integer> sPrivacy = new HashMap<String, Integer>();
	/** Device clock minus the phone clock per serial number, in ms (set by syncTime). */
	private static final Map<String, Long> sClockOffset = new HashMap<String, Long>();
	private static HMCallback.RenderCallback sRenderCallback;
	private static HMCallback.OSDCallback sOsdCallback;
	/** The remote playback that getRemoteCurrentTime reports (the last one started). */
	private static int sCurrentRemotePlay;

	private Cameras() {
	}

	/**
	 * The clock of recordings and playbacks: the phone's uptime clock, which under Robolectric is
	 * the one the app's own timers (record time, playback position polling) run on.
	 */
	private static long now() {
		return SystemClock.uptimeMillis();
	}

	/** A device login: the camera, and how it was reached. */
	private static class Session {
		World.Camera camera;
		/** Policy 4: the login reaches the camera's records kept on the NVS. */
		boolean nvs;
		/** Logged in on the LAN by ip/port/sn. */
		boolean lan;
		HMCallback.NetworkCallback networkCallback;
	}

	/** A live stream of one channel; its thread delivers the frames. */
	private static class Stream {
		int id;
		Session session;
		int channel;
		int codeStream;
		volatile boolean running = true;
	}

	private static class Record {
		Stream stream;
		String path;
		/** Wall-clock start, written to the file. */
		long date;
		/** Uptime at start and stop (the length). */
		long start;
		/** 0 while recording. */
		long stop;
	}

	private static class AlarmWatch {
		Session session;
		HMCallback.AlarmCallback callback;
	}

	private static class LanSearch {
		HMDefines.LanSearchParam param;
		HMCallback.LanSearchCallback callback;
		volatile boolean open = true;
		boolean started;
	}

	/** Play position of one playback: advances while playing, stands still while paused. */
	private static class Clock {
		long base;
		/** System time when play (re)started; -1 while paused. */
		long since = now();
		/** Length that can be played, in ms. */
		long limit;

		long elapsed() {
			long t = base + (since < 0 ? 0 : now() - since);
			return Math.max(0, Math.min(t, limit));
		}

		void pause() {
			if (since >= 0) {
				base = elapsed();
				since = -1;
			}
		}

		void resume() {
			if (since < 0) {
				since = now();
			}
		}

		void seek(long position) {
			base = Math.max(0, Math.min(position, limit));
			if (since >= 0) {
				since = now();
			}
		}
	}

	/** Everything starts afresh (World.reset calls this). Running threads end, and are waited for. */
	public static void reset() {
		List<Thread> threads;
		synchronized (LOCK) {
			for (Stream s : sStreams.values()) {
				s.running = false;
			}
			for (LanSearch l : sLanSearches.values()) {
				l.open = false;
			}
			threads = new ArrayList<Thread>(sThreads);
			sThreads.clear();
			sSessions.clear();
			sStreams.clear();
			sAudios.clear();
			sTalks.clear();
			sAlarms.clear();
			sRecords.clear();
			sFinds.clear();
			sRemotePlays.clear();
			sLocalPlays.clear();
			sLanSearches.clear();
			sPtz.clear();
			sPrivacy.clear();
			sClockOffset.clear();
			sRenderCallback = null;
			sOsdCallback = null;
			sCurrentRemotePlay = 0;
			sNextHandle = 1;
		}
		for (Thread t : threads) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Starts a thread of a camera (daemon, as the SDK's own), known to reset. */
	private static void start(Thread t) {
		t.setDaemon(true);
		synchronized (LOCK) {
			sThreads.add(t);
		}
		t.start();
	}

	private static int newHandle() {
		return sNextHandle++;
	}

	private static boolean isOnline(World.Camera c) {
		World w = World.get();
		synchronized (w) {
			return c.online;
		}
	}

	/** The session of a login handle whose camera is online, or null. */
	private static Session live(int userId) {
		Session s;
		synchronized (LOCK) {
			s = sSessions.get(userId);
		}
		return s != null && isOnline(s.camera) ? s : null;
	}

	private static boolean validChannel(Session s, int channel) {
		return channel >= 0 && channel < Math.max(1, s.camera.channels);
	}

	/** Streams a channel offers: a camera's own sensor gives FHD, HD and SD; a DVS channel HD and SD. */
	private static int streamCount(World.Camera c) {
		return c.channels > 1 ? 2 : 3;
	}

	// ---------------------------------------------------------------- login

	/** Device login on the LAN: (device ip, port, serial number, user, password = the camera's key). */
	public static int login(String ip, short port, String sn, String user, String pwd) {
		World w = World.get();
		World.Camera c = w.camera(sn);
		if (c == null) {
			return -1;
		}
		synchronized (w) {
			if (!c.online || !c.lan || c.ip == null || !c.ip.equals(ip) || c.port != (port & 0xffff)
					|| c.key == null || !c.key.equals(pwd)) {
				return -1;
			}
		}
		Session s = new Session();
		s.camera = c;
		s.lan = true;
		synchronized (LOCK) {
			int id = newHandle();
			sSessions.put(id, s);
			return id;
		}
	}

	/** Device login through the platform by tree node; policy 4 reaches the NVS records. */
	public static int loginEx(int nodeId, int policy) {
		World.Camera c = Platform.cameraOfNode(nodeId);
		if (c == null || !isOnline(c)) {
			return -1;
		}
		Session s = new Session();
		s.camera = c;
		s.nvs = policy == 4;
		synchronized (LOCK) {
			int id = newHandle();
			sSessions.put(id, s);
			return id;
		}
	}

	/** Ends the login and everything that runs on it. */
	public static int logout(int userId) {
		List<Stream> streams = new ArrayList<Stream>();
		synchronized (LOCK) {
			Session s = sSessions.remove(userId);
			if (s == null) {
				return -1;
			}
			for (Stream st : sStreams.values()) {
				if (st.session == s) {
					streams.add(st);
				}
			}
			sAudios.values().removeAll(Collections.singleton(s));
			sTalks.values().removeAll(Collections.singleton(s));
			for (java.util.Iterator<AlarmWatch> it = sAlarms.values().iterator(); it.hasNext();) {
				if (it.next().session == s) {
					it.remove();
				}
			}
		}
		for (Stream st : streams) {
			stopVideo(st.id);
		}
		return 0;
	}

	public static int setDevicePrivacy(int userId, int privacy) {
		Session s = live(userId);
		if (s == null) {
			return -1;
		}
		synchronized (LOCK) {
			sPrivacy.put(s.camera.sn, privacy);
		}
		return 0;
	}

	/**
	 * 1 direct (the phone is on the camera's LAN), 4 relay (NVS, or an account that uses the
	 * transfer service), else 2 NAT traversal.
	 */
	public static int getConnectMode(int userId) {
		Session s;
		synchronized (LOCK) {
			s = sSessions.get(userId);
		}
		if (s == null) {
			return -1;
		}
		World w = World.get();
		synchronized (w) {
			if (s.lan || s.camera.lan) {
				return 1;
			}
		}
		World.Account owner = w.ownerOf(s.camera.sn);
		return s.nvs || (owner != null && owner.transfer != 0) ? 4 : 2;
	}

	public static HMDefines.DeviceInfo getDeviceInfo(int userId) {
		Session s = live(userId);
		if (s == null) {
			return null;
		}
		HMDefines.DeviceInfo info = new HMDefines.DeviceInfo();
		World w = World.get();
		synchronized (w) {
			info.sn = s.camera.sn;
			info.name = s.camera.name;
			info.channelCount = Math.max(1, s.camera.channels);
		}
		return info;
	}

	public static HMDefines.ChannelCapacity[] getChannelCapacity(int userId) {
		Session s = live(userId);
		if (s == null) {
			return null;
		}
		int n = Math.max(1, s.camera.channels);
		HMDefines.ChannelCapacity[] caps = new HMDefines.ChannelCapacity[n];
		for (int i = 0; i < n; i++) {
			HMDefines.ChannelCapacity cap = new HMDefines.ChannelCapacity();
			cap.channel = i;
			cap.streamCount = streamCount(s.camera);
			cap.ptz = s.camera.ptz;
			cap.audio = s.camera.audio;
			// the analog channels of a DVS have no speaker
			cap.talk = s.camera.channels <= 1;
			caps[i] = cap;
		}
		return caps;
	}

	public static boolean getArmingState(int userId) {
		Session s = live(userId);
		if (s == null) {
			return false;
		}
		World w = World.get();
		synchronized (w) {
			return s.camera.armed;
		}
	}

	public static int setNetworkCallback(int userId, HMCallback.NetworkCallback cb) {
		synchronized (LOCK) {
			Session s = sSessions.get(userId);
			if (s == null) {
				return -1;
			}
			s.networkCallback = cb;
			return 0;
		}
	}

	public static void setOSDCallback(HMCallback.OSDCallback cb) {
		synchronized (LOCK) {
			sOsdCallback = cb;
		}
	}

	public static int syncTime(int userId, int time) {
		Session s = live(userId);
		if (s == null) {
			return -1;
		}
		synchronized (LOCK) {
			sClockOffset.put(s.camera.sn, time * 1000L - System.currentTimeMillis());
		}
		return 0;
	}

	// ---------------------------------------------------------------- live video

	public static int startVideo(int userId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
		Session s = live(userId);
		if (s == null || param == null || !validChannel(s, param.channel) || param.codeStream < 1
				|| param.codeStream > streamCount(s.camera)) {
			return -1;
		}
		final Stream st = new Stream();
		synchronized (LOCK) {
			Integer privacy = sPrivacy.get(s.camera.sn);
			if (privacy != null && privacy == 1) {
				return -1;
			}
			st.id = newHandle();
			st.session = s;
			st.channel = param.channel;
			st.codeStream = param.codeStream;
			sStreams.put(st.id, st);
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				runStream(st);
			}
		}, "hmsdk-video-" + st.id);
		start(t);
		return st.id;
	}

	/** The stream's thread: a frame every 1/FPS s, the OSD text every second, network loss and recovery. */
	private static void runStream(Stream st) {
		SimpleDateFormat f = new SimpleDateFormat(World.TIME_FORMAT);
		boolean lost = false;
		int frame = 0;
		while (st.running) {
			if (!isOnline(st.session.camera)) {
				if (!lost) {
					lost = true;
					notifyNetwork(st.session, false);
				}
			} else {
				if (lost) {
					lost = false;
					notifyNetwork(st.session, true);
				}
				HMCallback.RenderCallback render;
				HMCallback.OSDCallback osd;
				long offset;
				synchronized (LOCK) {
					render = sRenderCallback;
					osd = sOsdCallback;
					Long o = sClockOffset.get(st.session.camera.sn);
					offset = o == null ? 0 : o;
				}
				if (render != null) {
					try {
						render.onRequest();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				if (osd != null && frame % FPS == 0) {
					String name;
					World w = World.get();
					synchronized (w) {
						name = st.session.camera.name;
					}
					if (st.session.camera.channels > 1) {
						name += " CH" + (st.channel + 1);
					}
					try {
						osd.onOSD(name + " " + f.format(System.currentTimeMillis() + offset));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				frame++;
			}
			try {
				Thread.sleep(1000 / FPS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void notifyNetwork(Session s, boolean recovered) {
		HMCallback.NetworkCallback cb;
		synchronized (LOCK) {
			cb = s.networkCallback;
		}
		if (cb != null) {
			try {
				cb.onNetworkChanged(recovered ? HMMsgDefines.MSG_NETWORK_RECOVERY : HMMsgDefines.MSG_NETWORK_ERROR);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public static int stopVideo(int videoId) {
		synchronized (LOCK) {
			Stream st = sStreams.remove(videoId);
			if (st == null) {
				return -1;
			}
			st.running = false;
			// a recording of this stream ends with it
			for (Record r : sRecords.values()) {
				if (r.stream == st && r.stop == 0) {
					r.stop = now();
					writeRecord(r);
				}
			}
			return 0;
		}
	}

	/** (login handle, current video handle, new parameters): a new stream, or -1 with the old one kept. */
	public static int switchHDSD(int userId, int videoId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
		Session s = live(userId);
		synchronized (LOCK) {
			Stream old = sStreams.get(videoId);
			if (s == null || old == null || old.session != s) {
				return -1;
			}
		}
		int id = startVideo(userId, param, res);
		if (id != -1) {
			stopVideo(videoId);
		}
		return id;
	}

	public static void setRenderCallback(HMCallback.RenderCallback cb) {
		synchronized (LOCK) {
			sRenderCallback = cb;
		}
	}

	// Drawing the decoded frame is the renderer's; the stand-in has no decoder to draw from.
	public static void gLInit() {
	}

	public static void gLResize(int width, int height) {
	}

	public static void gLRender() {
	}

	public static void gLUninit() {
	}

	public static void gLResizeMaritx(float[] in) {
	}

	// ---------------------------------------------------------------- audio, talk, PTZ

	public static int startAudio(int userId, HMDefines.OpenAudioParam param, HMDefines.OpenAudioRes res) {
		Session s = live(userId);
		if (s == null || param == null || !validChannel(s, param.channel)) {
			return -1;
		}
		synchronized (LOCK) {
			int id = newHandle();
			sAudios.put(id, s);
			return id;
		}
	}

	public static int stopAudio(int audioId) {
		synchronized (LOCK) {
			return sAudios.remove(audioId) != null ? 0 : -1;
		}
	}

	public static int startTalk(int userId, HMDefines.OpenTalkParam param) {
		Session s = live(userId);
		if (s == null || param == null || !validChannel(s, param.channel) || s.camera.channels > 1) {
			return -1;
		}
		synchronized (LOCK) {
			int id = newHandle();
			sTalks.put(id, s);
			return id;
		}
	}

	public static int stopTalk(int talkId) {
		synchronized (LOCK) {
			return sTalks.remove(talkId) != null ? 0 : -1;
		}
	}

	/**
	 * (login handle, channel, command, speed 1..10). Commands as HMMsgDefines.PTZ_MOVE_*: 0 stop,
	 * 1 up, 2 left, 3 down, 4 right, 5 centre; 6 zoom in, 7 zoom out. Each move turns the camera
	 * by 2 degrees per speed step.
	 */
	public static int ptzControl(int userId, int channel, int cmd, int speed) {
		Session s = live(userId);
		if (s == null || !validChannel(s, channel) || cmd < 0 || cmd > 7) {
			return -1;
		}
		int step = 2 * Math.max(1, Math.min(10, speed));
		synchronized (LOCK) {
			int[] p = ptz(s.camera.sn, channel);
			switch (cmd) {
			case 1: p[1] = Math.min(90, p[1] + step); break;
			case 2: p[0] = Math.max(-180, p[0] - step); break;
			case 3: p[1] = Math.max(-90, p[1] - step); break;
			case 4: p[0] = Math.min(180, p[0] + step); break;
			case 5: p[0] = 0; p[1] = 0; break;
			case 6: p[2] = Math.min(10, p[2] + 1); break;
			case 7: p[2] = Math.max(1, p[2] - 1); break;
			default: break;
			}
		}
		return 0;
	}

	/** Where a channel's camera points now: {pan, tilt, zoom}. */
	public static int[] position(String sn, int channel) {
		synchronized (LOCK) {
			return ptz(sn, channel).clone();
		}
	}

	/** Position of a channel (caller holds LOCK). */
	private static int[] ptz(String sn, int channel) {
		String key = sn + "/" + channel;
		int[] p = sPtz.get(key);
		if (p == null) {
			p = new int[] {0, 0, 1};
			sPtz.put(key, p);
		}
		return p;
	}

	// ---------------------------------------------------------------- alarm and arming

	/** The camera's alarm stream: each alarm the platform records for this camera from now on (see alarmRaised). */
	public static int startAlarm(int userId, HMCallback.AlarmCallback cb) {
		Session s = live(userId);
		if (s == null || cb == null) {
			return -1;
		}
		AlarmWatch watch = new AlarmWatch();
		watch.session = s;
		watch.callback = cb;
		synchronized (LOCK) {
			int id = newHandle();
			sAlarms.put(id, watch);
			return id;
		}
	}

	/** The camera sn raised an alarm (Platform.raiseAlarm): each alarm stream of that camera reports it as it happens. */
	static void alarmRaised(String sn, String content) {
		List<HMCallback.AlarmCallback> watchers = new ArrayList<HMCallback.AlarmCallback>();
		synchronized (LOCK) {
			for (AlarmWatch a : sAlarms.values()) {
				if (a.session.camera.sn.equals(sn)) {
					watchers.add(a.callback);
				}
			}
		}
		for (HMCallback.AlarmCallback cb : watchers) {
			cb.onAlarm(content);
		}
	}

	public static int stopAlarm(int alarmId) {
		synchronized (LOCK) {
			return sAlarms.remove(alarmId) == null ? -1 : 0;
		}
	}

	/** (login handle, area, password): the session is already authenticated, so the password is not asked again. */
	public static int arming(int userId, int areaId, String psw) {
		return setArmed(userId, true);
	}

	public static int disarming(int userId, int areaId, String psw) {
		return setArmed(userId, false);
	}

	private static int setArmed(int userId, boolean armed) {
		Session s = live(userId);
		if (s == null) {
			return -1;
		}
		World w = World.get();
		synchronized (w) {
			s.camera.armed = armed;
		}
		return 0;
	}

	// ---------------------------------------------------------------- snapshot and local recording

	/** The stream of a login that is running now (the engine passes the login handle). */
	private static Stream streamOf(int userId) {
		synchronized (LOCK) {
			Session s = sSessions.get(userId);
			for (Stream st : sStreams.values()) {
				if (st.session == s && st.running) {
					return st;
				}
			}
			return null;
		}
	}

	/** (login handle): the picture of the running stream as PNG bytes, or null without one. */
	public static byte[] localCapture(int userId) {
		Stream st = streamOf(userId);
		if (st == null || !isOnline(st.session.camera)) {
			return null;
		}
		int[] p;
		synchronized (LOCK) {
			p = ptz(st.session.camera.sn, st.channel).clone();
		}
		return WebServer.snapshot(st.session.camera.sn + "/" + st.channel + "/" + p[0] + "," + p[1] + "," + p[2], 320, 180);
	}

	/** (login handle, file path): records the running stream to the file; the folder must exist. */
	public static int startLocalRecord(int userId, String path) {
		Stream st = streamOf(userId);
		if (st == null || path == null) {
			return -1;
		}
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent == null || !parent.isDirectory()) {
			return -1;
		}
		Record r = new Record();
		r.stream = st;
		r.path = path;
		r.start = now();
		r.date = System.currentTimeMillis();
		if (!writeRecord(r)) {
			return -1;
		}
		synchronized (LOCK) {
			int id = newHandle();
			sRecords.put(id, r);
			return id;
		}
	}

	/** Milliseconds recorded so far. */
	public static int getLocalRecordTime(int recordId) {
		synchronized (LOCK) {
			Record r = sRecords.get(recordId);
			if (r == null) {
				return 0;
			}
			return (int) ((r.stop == 0 ? now() : r.stop) - r.start);
		}
	}

	public static int stopLocalRecord(int recordId) {
		synchronized (LOCK) {
			Record r = sRecords.remove(recordId);
			if (r == null) {
				return -1;
			}
			if (r.stop == 0) {
				r.stop = now();
			}
			return writeRecord(r) ? 0 : -1;
		}
	}

	/** The file of a recording: a header naming the camera, the channel, the start and the length. */
	private static boolean writeRecord(Record r) {
		long length = r.stop == 0 ? 0 : r.stop - r.start;
		String text = RECORD_MAGIC + "\nsn=" + r.stream.session.camera.sn + "\nchannel=" + r.stream.channel
				+ "\nstream=" + r.stream.codeStream + "\nstart=" + r.date + "\nlength=" + length + "\n";
		OutputStream out = null;
		try {
			out = new FileOutputStream(r.path);
			out.write(text.getBytes(UTF8));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/** Length in ms of a recording file, -1 when the file is none. */
	private static long recordLength(String path) {
		if (path == null) {
			return -1;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0 && buf.size() < 4096) {
				buf.write(b, 0, n);
			}
			String[] lines = new String(buf.toByteArray(), UTF8).split("\n");
			if (lines.length == 0 || !RECORD_MAGIC.equals(lines[0])) {
				return -1;
			}
			for (String line : lines) {
				if (line.startsWith("length=")) {
					return Long.parseLong(line.substring(7).trim());
				}
			}
			return -1;
		} catch (IOException e) {
			return -1;
		} catch (NumberFormatException e) {
			return -1;
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- local playback

	/** (record file, result): the length comes from the file the recording wrote. */
	public static int startLocalPlayback(String path, HMDefines.LocalPlaybackRes res) {
		long length = recordLength(path);
		if (length < 0) {
			return -1;
		}
		if (res != null) {
			res.recordLength = (int) length;
		}
		Clock c = new Clock();
		c.limit = length;
		synchronized (LOCK) {
			int id = newHandle();
			sLocalPlays.put(id, c);
			return id;
		}
	}

	public static int pauseLocalPlayback(int playerId) {
		synchronized (LOCK) {
			Clock c = sLocalPlays.get(playerId);
			if (c == null) {
				return -1;
			}
			c.pause();
			return 0;
		}
	}

	public static int resumeLocalPlayback(int playerId) {
		synchronized (LOCK) {
			Clock c = sLocalPlays.get(playerId);
			if (c == null) {
				return -1;
			}
			c.resume();
			return 0;
		}
	}

	public static int stopLocalPlayback(int playerId) {
		synchronized (LOCK) {
			return sLocalPlays.remove(playerId) != null ? 0 : -1;
		}
	}

	/** Position in percent (0..100). */
	public static double getLocalPlaybackpostion(int playerId) {
		synchronized (LOCK) {
			Clock c = sLocalPlays.get(playerId);
			if (c == null) {
				return 0;
			}
			return c.limit <= 0 ? 100 : c.elapsed() * 100.0 / c.limit;
		}
	}

	/** Moves to a position in percent. */
	public static int setLocalPlaybackpostion(int playerId, double off) {
		synchronized (LOCK) {
			Clock c = sLocalPlays.get(playerId);
			if (c == null) {
				return -1;
			}
			c.seek((long) (off * c.limit / 100));
			return 0;
		}
	}

	// ---------------------------------------------------------------- remote recordings

	private static long parseTime(String s) {
		if (s == null) {
			return -1;
		}
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String fmt : formats) {
			SimpleDateFormat f = new SimpleDateFormat(fmt);
			f.setLenient(false);
			try {
				return f.parse(s.trim()).getTime();
			} catch (ParseException e) {
				// next format
			}
		}
		return -1;
	}

	/**
	 * (login handle, {startTime, stopTime, recordType bits, channel}): the camera's recordings of
	 * that channel and type that overlap the range, oldest first; an NVS login (policy 4) finds
	 * the records kept on the NVS ("/nvs/..."), a device login the others.
	 */
	public static int OpenFindRemoteFile(int userId, HMDefines.RemoteFindFileParam param) {
		Session s = live(userId);
		if (s == null || param == null) {
			return -1;
		}
		long from = parseTime(param.startTime);
		long to = parseTime(param.stopTime);
		if (from < 0 || to < 0) {
			return -1;
		}
		final List<HMDefines.RemoteFileInfo> found = new ArrayList<HMDefines.RemoteFileInfo>();
		World w = World.get();
		synchronized (w) {
			for (World.Recording r : s.camera.recordings) {
				boolean onNvs = r.fileName != null && r.fileName.startsWith("/nvs/");
				long start = parseTime(r.start);
				long stop = parseTime(r.stop);
				if (onNvs != s.nvs || r.channel != param.channel || (r.type & param.recordType) == 0
						|| stop < from || start > to) {
					continue;
				}
				HMDefines.RemoteFileInfo info = new HMDefines.RemoteFileInfo();
				info.fileName = r.fileName;
				info.startTime = r.start;
				info.stopTime = r.stop;
				info.recordType = r.type;
				found.add(info);
			}
		}
		Collections.sort(found, new Comparator<HMDefines.RemoteFileInfo>() {
			@Override
			public int compare(HMDefines.RemoteFileInfo a, HMDefines.RemoteFileInfo b) {
				return a.startTime.compareTo(b.startTime);
			}
		});
		synchronized (LOCK) {
			int id = newHandle();
			sFinds.put(id, found);
			return id;
		}
	}

	/** The next file found, null at the end. */
	public static HMDefines.RemoteFileInfo findRemoteNextFile(int findId) {
		synchronized (LOCK) {
			List<HMDefines.RemoteFileInfo> l = sFinds.get(findId);
			return l == null || l.isEmpty() ? null : l.remove(0);
		}
	}

	public static int CloseFindRemoteFile(int findId) {
		synchronized (LOCK) {
			return sFinds.remove(findId) != null ? 0 : -1;
		}
	}

	/**
	 * (login handle, {fileName, channel, playbackTime = start offset in s}, result): plays one
	 * recording of the camera; res.continuousTime is its whole length in seconds.
	 */
	public static int startRemotePlayback(int userId, HMDefines.RemotePlaybackParm param, HMDefines.RemotePlaybackRes res) {
		Session s = live(userId);
		if (s == null || param == null || param.fileName == null) {
			return -1;
		}
		long length = -1;
		World w = World.get();
		synchronized (w) {
			for (World.Recording r : s.camera.recordings) {
				if (param.fileName.equals(r.fileName)) {
					length = (parseTime(r.stop) - parseTime(r.start)) / 1000;
					break;
				}
			}
		}
		if (length < 0) {
			return -1;
		}
		if (res != null) {
			res.continuousTime = (int) length;
		}
		Clock c = new Clock();
		c.limit = Math.max(0, length - Math.max(0, param.playbackTime)) * 1000;
		synchronized (LOCK) {
			int id = newHandle();
			sRemotePlays.put(id, c);
			sCurrentRemotePlay = id;
			return id;
		}
	}

	public static int pauseRemotePlayback(int playId) {
		synchronized (LOCK) {
			Clock c = sRemotePlays.get(playId);
			if (c == null) {
				return -1;
			}
			c.pause();
			return 0;
		}
	}

	public static int resumeRemotePlayback(int playId) {
		synchronized (LOCK) {
			Clock c = sRemotePlays.get(playId);
			if (c == null) {
				return -1;
			}
			c.resume();
			return 0;
		}
	}

	public static int stopRemotePlayback(int playId) {
		synchronized (LOCK) {
			if (sRemotePlays.remove(playId) == null) {
				return -1;
			}
			if (sCurrentRemotePlay == playId) {
				sCurrentRemotePlay = 0;
			}
			return 0;
		}
	}

	/** ms played since the start offset of the current remote playback. */
	public static long getRemoteCurrentTime() {
		synchronized (LOCK) {
			Clock c = sRemotePlays.get(sCurrentRemotePlay);
			return c == null ? 0 : c.elapsed();
		}
	}

	// ---------------------------------------------------------------- LAN search and sound pairing

	/** param {lanSearchMode, ipAddress, gateway, mask of the phone}; the search starts with runLanSearch. */
	public static int openLanSearch(HMDefines.LanSearchParam param, HMCallback.LanSearchCallback cb) {
		if (param == null || cb == null) {
			return -1;
		}
		LanSearch l = new LanSearch();
		l.param = param;
		l.callback = cb;
		synchronized (LOCK) {
			int id = newHandle();
			sLanSearches.put(id, l);
			return id;
		}
	}

	/**
	 * Searches until closed, from the search's own thread: a broadcast at once and then every
	 * second of the phone's clock, which each online camera on the phone's LAN (its subnet: phone
	 * address and mask) answers, so every answer reports it again (callers drop repeats), and one
	 * that joins the network while the search runs is found too. A phone without an address on a
	 * LAN finds nothing.
	 */
	public static int runLanSearch(final int searchId) {
		final LanSearch l;
		synchronized (LOCK) {
			l = sLanSearches.get(searchId);
			if (l == null) {
				return -1;
			}
			if (l.started) {
				return 0;
			}
			l.started = true;
		}
		final String phoneIp = l.param.ipAddress;
		if (phoneIp == null || phoneIp.length() == 0 || "0.0.0.0".equals(phoneIp)) {
			return 0;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				World w = World.get();
				long round = 0;
				for (boolean first = true; l.open; first = false) {
					if (!first && now() - round < LAN_SEARCH_ROUND) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					round = now();
					List<HMDefines.LanSearchInfo> found = new ArrayList<HMDefines.LanSearchInfo>();
					synchronized (w) {
						for (World.Camera c : w.cameras) {
							if (c.lan && c.online && c.ssid != null && sameSubnet(c.ip, phoneIp, l.param.mask)) {
								HMDefines.LanSearchInfo info = new HMDefines.LanSearchInfo();
								info.ip = c.ip;
								info.port = c.port;
								info.sn = c.sn;
								info.name = c.name;
								info.channelCount = Math.max(1, c.channels);
								info.loginKey = c.key;
								found.add(info);
							}
						}
					}
					for (HMDefines.LanSearchInfo info : found) {
						if (!l.open) {
							return;
						}
						try {
							l.callback.onLanDeviceFound(searchId, info);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "hmsdk-lansearch-" + searchId);
		start(t);
		return 0;
	}

	/** The LAN search broadcasts once a second (phone clock). */
	private static final long LAN_SEARCH_ROUND = 1000;

	/** True when the two dotted IPv4 addresses are in one subnet of the mask (no mask: one LAN). */
	private static boolean sameSubnet(String a, String b, String mask) {
		long m = ipv4(mask);
		return a != null && (m <= 0 || (ipv4(a) & m) == (ipv4(b) & m));
	}

	private static long ipv4(String dotted) {
		String[] p = dotted == null ? new String[0] : dotted.trim().split("\\.");
		if (p.length != 4) {
			return -1;
		}
		long v = 0;
		for (String part : p) {
			try {
				v = (v << 8) | (Integer.parseInt(part) & 0xff);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return v;
	}

	public static int closeLanSearch(int searchId) {
		synchronized (LOCK) {
			LanSearch l = sLanSearches.remove(searchId);
			if (l == null) {
				return -1;
			}
			l.open = false;
			return 0;
		}
	}

	/**
	 * Plays the Wi-Fi credentials "S:&lt;ssid&gt;\nP:&lt;password&gt;\n" (possibly in quotes) as
	 * sound. Every camera of the world that waits for Wi-Fi (ssid null) hears it; it joins the
	 * network when World.wifiNetworks names that ssid with that password, and is then online on
	 * the phone's LAN. A wrong password leaves it waiting.
	 */
	public static int startBindByAudio(String wifiInfo) {
		if (wifiInfo == null) {
			return -1;
		}
		String text = wifiInfo.trim();
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			text = text.substring(1, text.length() - 1);
		}
		String ssid = null;
		String pwd = "";
		for (String line : text.split("\n")) {
			if (line.startsWith("S:")) {
				ssid = line.substring(2);
			} else if (line.startsWith("P:")) {
				pwd = line.substring(2);
			}
		}
		if (ssid == null) {
			return -1;
		}
		World w = World.get();
		synchronized (w) {
			String expected = w.wifiNetworks == null ? null : w.wifiNetworks.get(ssid);
			if (expected == null || !expected.equals(pwd)) {
				return 0;
			}
			for (int i = 0; i < w.cameras.size(); i++) {
				World.Camera c = w.cameras.get(i);
				if (c.ssid == null) {
					c.ssid = ssid;
					c.wifiPassword = pwd;
					c.lan = true;
					c.online = true;
					if (c.ip == null || c.ip.length() == 0 || "0.0.0.0".equals(c.ip)) {
						c.ip = leaseAddress(w, ssid, i);
					}
				}
			}
		}
		return 0;
	}

	/** The address the network gives a camera that joins it: in the subnet of the cameras already on it. */
	private static String leaseAddress(World w, String ssid, int index) {
		String subnet = "192.168.1.";
		for (World.Camera c : w.cameras) {
			if (ssid.equals(c.ssid) && c.ip != null && c.ip.lastIndexOf('.') > 0 && !"0.0.0.0".equals(c.ip)) {
				subnet = c.ip.substring(0, c.ip.lastIndexOf('.') + 1);
				break;
			}
		}
		return subnet + (200 + index % 50);
	}

	public static int stopBindByAudio() {
		return 0;
	}

	/** The Wi-Fi network the logged-in camera is on. */
	public static HMDefines.WifiConfig getWifiConfig(int userId) {
		Session s = live(userId);
		if (s == null) {
			return null;
		}
		HMDefines.WifiConfig cfg = new HMDefines.WifiConfig();
		World w = World.get();
		synchronized (w) {
			cfg.ssid = s.camera.ssid;
			cfg.password = s.camera.wifiPassword;
		}
		return cfg;
	}

	/** Moves the camera to another network it can hear, with that network's password. */
	public static int setWifiConfig(int userId, HMDefines.WifiConfig wifi) {
		Session s = live(userId);
		if (s == null || wifi == null || wifi.ssid == null) {
			return -1;
		}
		World w = World.get();
		synchronized (w) {
			String expected = w.wifiNetworks == null ? null : w.wifiNetworks.get(wifi.ssid);
			String pwd = wifi.password == null ? "" : wifi.password;
			if (expected == null || !expected.equals(pwd)) {
				return -1;
			}
			s.camera.ssid = wifi.ssid;
			s.camera.wifiPassword = pwd;
		}
		return 0;
	}
}
