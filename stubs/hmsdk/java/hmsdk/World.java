// Stand-in for the cloud platform's and the cameras' stored data behind libhmsdk: the whole state of
// the stand-in world, loaded from stubs/hmsdk/world.json and started afresh for each test.
package hmsdk;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the stand-in world. Every reader and writer synchronizes on the instance that
 * {@link #get()} returns. Fields that are not in world.json are transient: they are what the
 * platform builds while the app runs (sessions, trees, captchas, web sessions).
 */
public class World {

	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static World sWorld;

	// seed data (world.json)
	public List<Account> accounts = new ArrayList<Account>();
	public List<Camera> cameras = new ArrayList<Camera>();
	public List<Alarm> alarms = new ArrayList<Alarm>();
	public List<SysMsg> systemMessages = new ArrayList<SysMsg>();
	public List<Patrol> patrolHistory = new ArrayList<Patrol>();
	public List<VcaRecord> vca = new ArrayList<VcaRecord>();
	public AppVersion newestApp;
	/** Wi-Fi networks the cameras can hear in sound pairing: ssid -> password ("" = open network). */
	public Map<String, String> wifiNetworks = new HashMap<String, String>();

	// what the platform keeps while it runs
	/** Operation-log entries received by clientex.asmx (AddOperationLog). */
	public transient List<OperationLog> operationLogs = new ArrayList<OperationLog>();
	/** Web session cookie value (ASP.NET_SessionId) -> user name, for clientex.asmx and getCookie. */
	public transient Map<String, String> webSessions = new HashMap<String, String>();
	/** Captchas sent by text message: mobile -> code. */
	transient Map<String, String> captchas = new HashMap<String, String>();
	transient Map<Integer, Platform.Session> sessions = new HashMap<Integer, Platform.Session>();
	transient Map<Integer, Platform.Tree> trees = new HashMap<Integer, Platform.Tree>();
	transient Map<Integer, Platform.Node> nodes = new HashMap<Integer, Platform.Node>();
	transient Map<Integer, List<Alarm>> alarmLists = new HashMap<Integer, List<Alarm>>();
	transient int nextHandle = 0x100;
	transient int nextNodeId = 1;
	transient int lastError = 0;

	public static class Account {
		public String user, password, mobile, email;
		/** Device rights (getDevicePower bits): 2 view, 4 playback, 0x800 delete, 0x400000 alarm list, 0x800000 add. */
		public int rights;
		/** Shop patrol right. */
		public boolean patrol;
		/** People counting (VCA) right. */
		public boolean vca;
		/** Non-zero: the account uses the transfer (relay) service. */
		public int transfer;
		/** Folders of the device tree. */
		public List<Group> groups = new ArrayList<Group>();
		/** Serial numbers bound at the root of the tree. */
		public List<String> devices = new ArrayList<String>();
		/** Last privacy state set on the platform (0/1). */
		public int privacy;
		/** Serial numbers under privacy (viewing blocked). */
		public List<String> privacySns = new ArrayList<String>();
		public List<PatrolType> patrolTypes = new ArrayList<PatrolType>();
		/** Push registrations of this account's phones. */
		public List<PushToken> tokens = new ArrayList<PushToken>();

		/** Every serial number in the account's tree, folders included. */
		public List<String> allSns() {
			List<String> sns = new ArrayList<String>(devices);
			for (Group g : groups) {
				g.collect(sns);
			}
			return sns;
		}

		public boolean owns(String sn) {
			return sn != null && allSns().contains(sn);
		}

		/** Name of the folder that holds the serial number, null at the root. */
		public String groupOf(String sn) {
			for (Group g : groups) {
				String name = g.find(sn);
				if (name != null) {
					return name;
				}
			}
			return null;
		}

		/** Takes the serial number out of the tree. */
		public boolean remove(String sn) {
			boolean removed = devices.remove(sn);
			for (Group g : groups) {
				removed |= g.remove(sn);
			}
			privacySns.remove(sn);
			return removed;
		}
	}

	public static class Group {
		public String name;
		public List<String> devices = new ArrayList<String>();
		public List<Group> groups = new ArrayList<Group>();

		void collect(List<String> sns) {
			sns.addAll(devices);
			for (Group g : groups) {
				g.collect(sns);
			}
		}

		String find(String sn) {
			if (devices.contains(sn)) {
				return name;
			}
			for (Group g : groups) {
				String n = g.find(sn);
				if (n != null) {
					return n;
				}
			}
			return null;
		}

		boolean remove(String sn) {
			boolean removed = devices.remove(sn);
			for (Group g : groups) {
				removed |= g.remove(sn);
			}
			return removed;
		}
	}

	public static class Camera {
		/** Platform device id (getDeviceId / unbindDevice / BindDevice answer); given at load when 0. */
		public int id;
		public String sn, key /* device password = bind key = LAN loginKey, 10 chars */, name, ip;
		public int port;
		/** 1 = camera, more = DVS with that many channels. */
		public int channels = 1;
		/** Its channels turn and zoom (PTZ); its channels can be listened to (audio). */
		public boolean ptz, audio;
		public boolean online;
		/** Wi-Fi network it is on; null ssid = waits for sound pairing. */
		public String ssid, wifiPassword;
		/** On the phone's LAN (found by LAN search). */
		public boolean lan;
		public List<Recording> recordings = new ArrayList<Recording>();
		public boolean armed;
	}

	public static class Recording {
		/** "/nvs/..." for NVS records; made from the start time at load when absent. */
		public String fileName;
		/** "yyyy-MM-dd HH:mm:ss"; made from minutesAgo/minutes at load when absent. */
		public String start, stop;
		/** 1, 2, 4 bits. */
		public int type;
		public int channel;
		/** Seed only: start this many minutes before the load, lasting minutes. */
		public int minutesAgo, minutes;
		/** Seed only: a record kept on the NVS. */
		public boolean nvs;
	}

	/** The larger of max and a numeric id (a new record takes the largest id + 1); other ids count as 0. */
	static int idAbove(int max, String id) {
		try {
			return Math.max(max, Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return max;
		}
	}

	public static class Alarm {
		public String id, sn, content;
		/** "yyyy-MM-dd HH:mm:ss"; made from minutesAgo at load when absent. */
		public String time;
		/** 0 unread, 2 read. */
		public int state;
		public int channel;
		public int minutesAgo;
	}

	public static class SysMsg {
		public String id, title, content, time;
		public int minutesAgo;
	}

	public static class PatrolType {
		public String id, name;
	}

	public static class Patrol {
		public String id, sn;
		/** Patrol type ids. */
		public List<String> types = new ArrayList<String>();
		public String time;
		public int minutesAgo;
		/** Picture uploaded with AddPatrolHistory; without it the snapshot is drawn. */
		public transient byte[] picture;
	}

	public static class VcaRecord {
		public String sn;
		/** "yyyy-MM-dd"; made from daysAgo at load when absent. */
		public String day;
		public int daysAgo;
		public int in, out;
	}

	public static class AppVersion {
		/** "vX.Y.Z" */
		public String version;
		/** APK file name served by the web server. */
		public String file;
		public String notes;
	}

	public static class PushToken {
		public String clientId;
		public int status, forAll;
		/** Serial numbers chosen ("SN1,SN2"), used when forAll is 0. */
		public String sns;
		public String startTime, endTime, sound, serverAddr;
		public int serverPort;
	}

	public static class OperationLog {
		public String user;
		public int type;
		public String time;
	}

	public static synchronized World get() {
		if (sWorld == null) {
			sWorld = load();
		}
		return sWorld;
	}

	/** State afresh from world.json (the @Resetter of the shadow calls this). */
	public static synchronized void reset() {
		sWorld = null;
		Platform.reset();
		Cameras.reset();
	}

	public Camera camera(String sn) {
		synchronized (this) {
			for (Camera c : cameras) {
				if (c.sn.equals(sn)) {
					return c;
				}
			}
			return null;
		}
	}

	public Account account(String user) {
		synchronized (this) {
			for (Account a : accounts) {
				if (a.user.equals(user)) {
					return a;
				}
			}
			return null;
		}
	}

	/** The account whose tree holds the serial number, null when it is bound to nobody. */
	public Account ownerOf(String sn) {
		synchronized (this) {
			for (Account a : accounts) {
				if (a.owns(sn)) {
					return a;
				}
			}
			return null;
		}
	}

	static File seedFile() {
		return new File(System.getProperty("user.dir"), "stubs/hmsdk/world.json");
	}

	private static World load() {
		World w;
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(seedFile()), "UTF-8");
			w = new Gson().fromJson(in, World.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + seedFile(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		w.operationLogs = new ArrayList<OperationLog>();
		w.webSessions = new HashMap<String, String>();
		w.captchas = new HashMap<String, String>();
		w.sessions = new HashMap<Integer, Platform.Session>();
		w.trees = new HashMap<Integer, Platform.Tree>();
		w.nodes = new HashMap<Integer, Platform.Node>();
		w.alarmLists = new HashMap<Integer, List<Alarm>>();
		w.nextHandle = 0x100;
		w.nextNodeId = 1;
		w.resolveTimes(System.currentTimeMillis());
		return w;
	}

	/** Seed times are relative to the load, so "the last 24 hours" always holds some records. */
	private void resolveTimes(long now) {
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
		SimpleDateFormat names = new SimpleDateFormat("yyyyMMddHHmmss");
		int id = 1000;
		for (Camera c : cameras) {
			if (c.id == 0) {
				c.id = ++id;
			}
			if (c.recordings == null) {
				c.recordings = new ArrayList<Recording>();
			}
			for (Recording r : c.recordings) {
				if (r.start == null) {
					long start = now - r.minutesAgo * 60000L;
					r.start = f.format(start);
					r.stop = f.format(start + r.minutes * 60000L);
					if (r.fileName == null) {
						r.fileName = (r.nvs ? "/nvs/" : "/record/") + c.sn + "/" + r.channel + "/"
								+ names.format(start) + ".hmv";
					}
				}
			}
		}
		for (Alarm a : alarms) {
			if (a.time == null) {
				a.time = f.format(now - a.minutesAgo * 60000L);
			}
		}
		for (SysMsg m : systemMessages) {
			if (m.time == null) {
				m.time = f.format(now - m.minutesAgo * 60000L);
			}
		}
		for (Patrol p : patrolHistory) {
			if (p.time == null) {
				p.time = f.format(now - p.minutesAgo * 60000L);
			}
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (VcaRecord v : vca) {
			if (v.day == null) {
				v.day = day.format(now - v.daysAgo * 86400000L);
			}
		}
		for (Account a : accounts) {
			if (a.groups == null) a.groups = new ArrayList<Group>();
			if (a.devices == null) a.devices = new ArrayList<String>();
			if (a.privacySns == null) a.privacySns = new ArrayList<String>();
			if (a.patrolTypes == null) a.patrolTypes = new ArrayList<PatrolType>();
			if (a.tokens == null) a.tokens = new ArrayList<PushToken>();
		}
	}
}
