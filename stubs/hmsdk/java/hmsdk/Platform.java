// Stand-in for the cloud platform behind libhmsdk (the login server the SDK talks to): accounts,
// captchas and reset mails, sessions, the device tree of each account, bindings, rights, privacy,
// alarm records, push tokens with push delivery, and upgrade information.
package hmsdk;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.syrovan.api.HMDefines;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The platform side of the stand-in SDK. Every method takes the lock of the current {@link World}.
 */
public class Platform {

	/** Login failure codes written to connectServer's status (LoginActivity.loginFail shows loginfail_N). */
	public static final String ERR_NO_USER = "2";
	public static final String ERR_PASSWORD = "3";
	public static final String ERR_UNREACHABLE = "9";

	/** Rights bits (getDevicePower). */
	static final int RIGHT_DELETE = 0x800;
	static final int RIGHT_ALARM_LIST = 0x400000;
	static final int RIGHT_ADD = 0x800000;
	/** Rights of a newly registered account on its own devices. */
	static final int NEW_ACCOUNT_RIGHTS = 2 | 4 | RIGHT_DELETE | RIGHT_ALARM_LIST | RIGHT_ADD;

	/** Node types of the device tree. */
	static final int NODE_CAMERA = 1, NODE_DVS = 2, NODE_GROUP = 3, NODE_CHANNEL = 4;

	/** Salt of the push registration key (PushSetting.setKey). */
	private static final String PUSH_KEY_SALT = "PUSH_KEY_SALT";

	/** The last captcha "texted" to a phone (printed to the log too). */
	public static volatile String lastCaptcha;
	/** The last mail sent (printed to the log too); a reset mail ends with the line "新密码：<password>". */
	public static volatile String lastMail;

	private static final SecureRandom RANDOM = new SecureRandom();

	static class Session {
		int id;
		World.Account account;
		String model, version;
		String cookie;
		List<Tree> trees = new ArrayList<Tree>();
	}

	static class Tree {
		int id;
		Session session;
		Node root;
		String filter = "";
		boolean sorted;
		/** Node ids stay the same across reloads of the device list. */
		Map<String, Integer> ids = new HashMap<String, Integer>();
		List<Node> all = new ArrayList<Node>();
	}

	static class Node {
		int id;
		int type;
		String name;
		String sn;
		int channel;
		Node parent;
		Tree tree;
		List<Node> children = new ArrayList<Node>();
		/** The children the current filter shows. */
		List<Node> visible = new ArrayList<Node>();
	}

	static void reset() {
		lastCaptcha = null;
		lastMail = null;
	}

	// ------------------------------------------------------------------ server address

	/** The platform answers at 127.0.0.1 (or localhost) on the port of assets/app_config.ini. */
	static boolean reachable(String ip, int port) {
		if (ip == null) {
			return false;
		}
		String host = ip.trim();
		return (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) && (port & 0xffff) == WebServer.port();
	}

	static World.Account findAccount(World w, String user) {
		return user == null ? null : w.account(user.trim());
	}

	// ------------------------------------------------------------------ accounts

	public static boolean isUserExist(String ip, short port, String user) {
		World w = World.get();
		synchronized (w) {
			return reachable(ip, port) && findAccount(w, user) != null;
		}
	}

	public static int requestCaptcha(String ip, short port, String user, String mobile) {
		World w = World.get();
		synchronized (w) {
			if (!reachable(ip, port) || isBlank(mobile)) {
				return fail(w);
			}
			World.Account a = findAccount(w, user);
			// for a known user the code recovers the password and goes to the account's own phone
			if (a != null && !mobile.trim().equals(a.mobile)) {
				return fail(w);
			}
			String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
			w.captchas.put(mobile.trim(), code);
			lastCaptcha = code;
			System.out.println("[短信] 发往 " + mobile.trim() + "：您的验证码是 " + code + "，请勿告诉他人。");
			return 0;
		}
	}

	/** Takes the captcha sent to the mobile when the code matches. */
	private static boolean useCaptcha(World w, String mobile, String code) {
		if (isBlank(mobile) || isBlank(code)) {
			return false;
		}
		String sent = w.captchas.get(mobile.trim());
		if (sent == null || !sent.equals(code.trim())) {
			return false;
		}
		w.captchas.remove(mobile.trim());
		return true;
	}

	public static int registerByMobile(String ip, short port, String user, String pwd, String mobile, String captcha) {
		World w = World.get();
		synchronized (w) {
			if (!reachable(ip, port) || isBlank(user) || isBlank(pwd) || findAccount(w, user) != null) {
				return fail(w);
			}
			if (!useCaptcha(w, mobile, captcha)) {
				return fail(w);
			}
			World.Account a = newAccount(user.trim(), pwd);
			a.mobile = mobile.trim();
			w.accounts.add(a);
			return 0;
		}
	}

	public static int registerByEmail(String ip, short port, String user, String pwd, String email) {
		World w = World.get();
		synchronized (w) {
			if (!reachable(ip, port) || isBlank(user) || isBlank(pwd) || isBlank(email)
					|| findAccount(w, user) != null) {
				return fail(w);
			}
			World.Account a = newAccount(user.trim(), pwd);
			a.email = email.trim();
			w.accounts.add(a);
			return 0;
		}
	}

	private static World.Account newAccount(String user, String pwd) {
		World.Account a = new World.Account();
		a.user = user;
		a.password = pwd;
		a.rights = NEW_ACCOUNT_RIGHTS;
		return a;
	}

	public static int resetPasswordByEmail(String ip, short port, String user, String email) {
		World w = World.get();
		synchronized (w) {
			World.Account a = findAccount(w, user);
			if (!reachable(ip, port) || a == null || isBlank(email) || a.email == null
					|| !a.email.equalsIgnoreCase(email.trim())) {
				return fail(w);
			}
			String pwd = newPassword();
			a.password = pwd;
			String mail = "[邮件] 发往 " + a.email + "：" + a.user + "，您好！您的密码已重置。\n新密码：" + pwd;
			lastMail = mail;
			System.out.println(mail);
			return 0;
		}
	}

	public static int resetPasswordByMobile(String ip, short port, String user, String newPwd, String mobile,
			String captcha) {
		World w = World.get();
		synchronized (w) {
			World.Account a = findAccount(w, user);
			if (!reachable(ip, port) || a == null || isBlank(newPwd) || isBlank(mobile)
					|| !mobile.trim().equals(a.mobile)) {
				return fail(w);
			}
			if (!useCaptcha(w, mobile, captcha)) {
				return fail(w);
			}
			a.password = newPwd;
			return 0;
		}
	}

	private static String newPassword() {
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** ModifyPassword (Client.asmx): the old password must be right. */
	static boolean modifyPassword(World.Account a, String oldPass, String newPass) {
		if (oldPass == null || !oldPass.equals(a.password) || isBlank(newPass)) {
			return false;
		}
		a.password = newPass;
		return true;
	}

	// ------------------------------------------------------------------ sessions

	public static int connectServer(HMDefines.LoginServerInfo info, StringBuilder status) {
		World w = World.get();
		int id;
		synchronized (w) {
			if (info == null || !reachable(info.ip, info.port)) {
				return fail(w, status, ERR_UNREACHABLE);
			}
			World.Account a = findAccount(w, info.user);
			if (a == null) {
				return fail(w, status, ERR_NO_USER);
			}
			if (info.password == null || !info.password.equals(a.password)) {
				return fail(w, status, ERR_PASSWORD);
			}
			Session s = new Session();
			s.id = w.nextHandle++;
			s.account = a;
			s.model = info.model;
			s.version = info.version;
			w.sessions.put(s.id, s);
			id = s.id;
		}
		// after a login the app signs in to clientex.asmx and loads pictures from the web server
		WebServer.ensureStarted();
		return id;
	}

	static Session session(World w, int serverId) {
		return w.sessions.get(serverId);
	}

	/** The account of a live session, null when the handle is not one. */
	static World.Account accountOf(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			return s == null ? null : s.account;
		}
	}

	public static int disconnectServer(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = w.sessions.remove(serverId);
			if (s == null) {
				return fail(w);
			}
			for (Tree t : new ArrayList<Tree>(s.trees)) {
				dropTree(w, t);
			}
			w.alarmLists.remove(serverId);
			return 0;
		}
	}

	/** uninit: the SDK lets go of every session. */
	public static void closeAll() {
		World w = World.get();
		synchronized (w) {
			w.sessions.clear();
			w.trees.clear();
			w.nodes.clear();
			w.alarmLists.clear();
		}
	}

	public static int getLastSDKError() {
		World w = World.get();
		synchronized (w) {
			return w.lastError;
		}
	}

	public static HMDefines.UserInfo getUserInfo(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null) {
				fail(w);
				return null;
			}
			HMDefines.UserInfo info = new HMDefines.UserInfo();
			info.useTransferService = s.account.transfer;
			return info;
		}
	}

	public static int getTransferInfo(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			return s == null || s.account.transfer == 0 ? fail(w) : 0;
		}
	}

	/** The session's cookie for the web API; the web server knows it as this user's. */
	public static String getCookie(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null) {
				fail(w);
				return null;
			}
			if (s.cookie == null) {
				String id = newSessionId();
				w.webSessions.put(id, s.account.user);
				s.cookie = WebServer.COOKIE_NAME + "=" + id;
			}
			return s.cookie;
		}
	}

	static String newSessionId() {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	// ------------------------------------------------------------------ device tree

	/** Reloads the account's device list into the session's trees. */
	public static int getDeviceList(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null) {
				return fail(w);
			}
			for (Tree t : s.trees) {
				build(w, t);
			}
			return 0;
		}
	}

	public static int getTree(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null) {
				return fail(w);
			}
			Tree t = new Tree();
			t.id = w.nextHandle++;
			t.session = s;
			s.trees.add(t);
			w.trees.put(t.id, t);
			build(w, t);
			return t.id;
		}
	}

	public static int releaseTree(int treeId) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			if (t == null) {
				return fail(w);
			}
			dropTree(w, t);
			return 0;
		}
	}

	private static void dropTree(World w, Tree t) {
		for (Node n : t.all) {
			w.nodes.remove(n.id);
		}
		t.all.clear();
		w.trees.remove(t.id);
		t.session.trees.remove(t);
	}

	/** (Re)builds the tree from the account's folders and devices; ids of known nodes stay. */
	private static void build(World w, Tree t) {
		for (Node n : t.all) {
			w.nodes.remove(n.id);
		}
		t.all.clear();
		World.Account a = t.session.account;
		t.root = node(w, t, null, "root", NODE_GROUP, a.user, null, 0);
		for (World.Group g : a.groups) {
			addGroup(w, t, t.root, g, "g:" + g.name);
		}
		for (String sn : a.devices) {
			addDevice(w, t, t.root, sn);
		}
		if (t.sorted) {
			sort(t.root);
		}
		refreshView(t);
	}

	private static void addGroup(World w, Tree t, Node parent, World.Group g, String key) {
		Node n = node(w, t, parent, key, NODE_GROUP, g.name, null, 0);
		for (World.Group sub : g.groups) {
			addGroup(w, t, n, sub, key + "/" + sub.name);
		}
		for (String sn : g.devices) {
			addDevice(w, t, n, sn);
		}
	}

	private static void addDevice(World w, Tree t, Node parent, String sn) {
		World.Camera c = w.camera(sn);
		if (c == null) {
			return;
		}
		if (c.channels > 1) {
			Node dvs = node(w, t, parent, "d:" + sn, NODE_DVS, c.name, sn, 0);
			for (int ch = 0; ch < c.channels; ch++) {
				node(w, t, dvs, "c:" + sn + ":" + ch, NODE_CHANNEL, "通道" + (ch + 1), sn, ch);
			}
		} else {
			node(w, t, parent, "d:" + sn, NODE_CAMERA, c.name, sn, 0);
		}
	}

	private static Node node(World w, Tree t, Node parent, String key, int type, String name, String sn, int channel) {
		Integer id = t.ids.get(key);
		if (id == null) {
			id = w.nextNodeId++;
			t.ids.put(key, id);
		}
		Node n = new Node();
		n.id = id;
		n.type = type;
		n.name = name;
		n.sn = sn;
		n.channel = channel;
		n.parent = parent;
		n.tree = t;
		if (parent != null) {
			parent.children.add(n);
		}
		t.all.add(n);
		w.nodes.put(id, n);
		return n;
	}

	public static int sortTree(int treeId) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			if (t == null) {
				return fail(w);
			}
			t.sorted = true;
			sort(t.root);
			refreshView(t);
			return 0;
		}
	}

	/** Folders first, then DVS, then cameras, each by name (Chinese collation); channels keep their order. */
	private static void sort(Node n) {
		final Collator collator = Collator.getInstance(Locale.CHINA);
		if (n.type != NODE_DVS) {
			Collections.sort(n.children, new Comparator<Node>() {
				@Override
				public int compare(Node a, Node b) {
					if (a.type != b.type) {
						return b.type - a.type;
					}
					return collator.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
				}
			});
		}
		for (Node c : n.children) {
			sort(c);
		}
	}

	public static int filterTree(int treeId, String key) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			if (t == null) {
				return fail(w);
			}
			t.filter = key == null ? "" : key.trim();
			refreshView(t);
			return 0;
		}
	}

	private static void refreshView(Tree t) {
		view(t.root, t.filter.toLowerCase(Locale.ROOT), t.filter.isEmpty());
	}

	/** A device shows when its name or serial number holds the keyword, a folder when its name does or something below it shows. */
	private static void view(Node n, String key, boolean all) {
		n.visible = new ArrayList<Node>();
		for (Node c : n.children) {
			boolean show;
			if (all || c.type == NODE_CHANNEL) {
				view(c, key, true);
				show = true;
			} else if (c.type == NODE_GROUP) {
				boolean match = contains(c.name, key);
				view(c, key, match);
				show = match || !c.visible.isEmpty();
			} else {
				show = contains(c.name, key) || contains(c.sn, key);
				view(c, key, true);
			}
			if (show) {
				n.visible.add(c);
			}
		}
	}

	private static boolean contains(String text, String key) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(key);
	}

	static Node node(World w, int nodeId) {
		return w.nodes.get(nodeId);
	}

	public static int getRoot(int treeId) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			return t == null || t.root == null ? 0 : t.root.id;
		}
	}

	public static int getChildrenCount(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null ? 0 : n.visible.size();
		}
	}

	public static int getChildAt(int nodeId, int index) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			if (n == null || index < 0 || index >= n.visible.size()) {
				return fail(w);
			}
			return n.visible.get(index).id;
		}
	}

	public static int getParentId(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null || n.parent == null ? 0 : n.parent.id;
		}
	}

	public static int getNodeType(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null ? 0 : n.type;
		}
	}

	public static String getNodeName(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			if (n == null) {
				return null;
			}
			if (n.type == NODE_CAMERA || n.type == NODE_DVS) {
				// a rename shows at once
				World.Camera c = w.camera(n.sn);
				if (c != null && c.name != null) {
					return c.name;
				}
			}
			return n.name;
		}
	}

	/** Serial number of a camera or DVS, and of the DVS a channel belongs to; "" for folders. */
	public static String getDeviceSn(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			if (n == null) {
				return null;
			}
			return n.sn == null ? "" : n.sn;
		}
	}

	public static boolean isOnline(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n != null && online(w, n);
		}
	}

	private static boolean online(World w, Node n) {
		if (n.type == NODE_GROUP) {
			for (Node c : n.visible) {
				if (online(w, c)) {
					return true;
				}
			}
			return false;
		}
		World.Camera c = w.camera(n.sn);
		return c != null && c.online;
	}

	public static HMDefines.ChannelInfo getChannelInfo(int nodeId) {
		World w = World.get();
		synchronized (w) {
			HMDefines.ChannelInfo info = new HMDefines.ChannelInfo();
			Node n = node(w, nodeId);
			if (n == null) {
				fail(w);
				return info;
			}
			info.index = n.channel;
			info.status = n.type != NODE_GROUP && online(w, n) ? 1 : 0;
			return info;
		}
	}

	/** DVS: its channels; folder: the cameras and DVS below it (as the current filter shows them). */
	public static int getOnlineCount(int nodeId, HMDefines.NodeCount count) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			if (n == null || count == null) {
				return fail(w);
			}
			int[] c = new int[2];
			if (n.type == NODE_DVS || n.type == NODE_CAMERA) {
				for (Node ch : n.visible) {
					c[0]++;
					if (online(w, ch)) {
						c[1]++;
					}
				}
			} else {
				countDevices(w, n, c);
			}
			count.totalCount = c[0];
			count.onlineCount = c[1];
			return 0;
		}
	}

	private static void countDevices(World w, Node n, int[] c) {
		for (Node d : n.visible) {
			if (d.type == NODE_GROUP) {
				countDevices(w, d, c);
			} else if (d.type == NODE_CAMERA || d.type == NODE_DVS) {
				c[0]++;
				if (online(w, d)) {
					c[1]++;
				}
			}
		}
	}

	/** Every camera and DVS of the tree (the filter does not apply), in tree order. */
	private static List<Node> devices(Tree t) {
		List<Node> list = new ArrayList<Node>();
		collectDevices(t.root, list);
		return list;
	}

	private static void collectDevices(Node n, List<Node> list) {
		for (Node c : n.children) {
			if (c.type == NODE_CAMERA || c.type == NODE_DVS) {
				list.add(c);
			} else if (c.type == NODE_GROUP) {
				collectDevices(c, list);
			}
		}
	}

	public static int getAllDeviceCount(int treeId) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			return t == null ? 0 : devices(t).size();
		}
	}

	public static int getAllDeviceAt(int treeId, int index) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			if (t == null) {
				return fail(w);
			}
			List<Node> list = devices(t);
			return index < 0 || index >= list.size() ? fail(w) : list.get(index).id;
		}
	}

	public static int findDeviceBySn(int treeId, String sn) {
		World w = World.get();
		synchronized (w) {
			Tree t = w.trees.get(treeId);
			if (t != null && sn != null) {
				for (Node n : devices(t)) {
					if (sn.equals(n.sn)) {
						return n.id;
					}
				}
			}
			return fail(w);
		}
	}

	public static int getDeviceId(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			World.Camera c = n == null ? null : w.camera(n.sn);
			return c == null ? fail(w) : c.id;
		}
	}

	public static int getDevicePower(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null ? 0 : n.tree.session.account.rights;
		}
	}

	public static int getServerPrivacy(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			if (n == null || n.sn == null) {
				return 0;
			}
			return n.tree.session.account.privacySns.contains(n.sn) ? 1 : 0;
		}
	}

	/** (serverId, "SN1,SN2", 0/1): privacy on or off for those of the account's devices. */
	public static int setServerPrivacy(int serverId, String sns, int state) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null || (state != 0 && state != 1)) {
				return fail(w);
			}
			World.Account a = s.account;
			for (String sn : split(sns)) {
				if (!a.owns(sn)) {
					continue;
				}
				a.privacySns.remove(sn);
				if (state == 1) {
					a.privacySns.add(sn);
				}
			}
			a.privacy = state;
			return 0;
		}
	}

	/** For the camera side: the camera a node stands for (a channel's DVS), null for folders or unknown ids. */
	public static World.Camera cameraOfNode(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null || n.sn == null ? null : w.camera(n.sn);
		}
	}

	/** For the camera side: the channel index of a channel node, 0 for a camera or DVS, -1 when unknown. */
	public static int channelOfNode(int nodeId) {
		World w = World.get();
		synchronized (w) {
			Node n = node(w, nodeId);
			return n == null ? -1 : n.channel;
		}
	}

	// ------------------------------------------------------------------ bindings

	/**
	 * Binds the camera to the account: null when bound, else the reason. The account needs the right
	 * to add devices, the key must be the camera's and no other account may hold it.
	 */
	static String bind(World w, World.Account a, String sn, String key, String name) {
		World.Camera c = sn == null ? null : w.camera(sn.trim());
		if ((a.rights & RIGHT_ADD) == 0) {
			return "没有添加设备的权限";
		}
		if (c == null) {
			return "设备不存在";
		}
		if (key == null || !key.trim().equals(c.key)) {
			return "设备密码错误";
		}
		World.Account owner = w.ownerOf(c.sn);
		if (owner == a) {
			return "设备已在您的设备列表中";
		}
		if (owner != null) {
			return "设备已被其他账号绑定";
		}
		a.devices.add(c.sn);
		if (!isBlank(name)) {
			c.name = name.trim();
		}
		return null;
	}

	public static int bindDevice(int serverId, String sn, String key) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null || bind(w, s.account, sn, key, null) != null) {
				return fail(w);
			}
			return w.camera(sn.trim()).id;
		}
	}

	static World.Camera cameraById(World w, int deviceId) {
		for (World.Camera c : w.cameras) {
			if (c.id == deviceId) {
				return c;
			}
		}
		return null;
	}

	public static int unbindDevice(int serverId, int deviceId) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			World.Camera c = cameraById(w, deviceId);
			if (s == null || c == null || (s.account.rights & RIGHT_DELETE) == 0 || !s.account.remove(c.sn)) {
				return fail(w);
			}
			return 0;
		}
	}

	// ------------------------------------------------------------------ alarms

	/** The account's alarm records, newest first. */
	static List<World.Alarm> alarmsOf(World w, World.Account a) {
		List<World.Alarm> list = new ArrayList<World.Alarm>();
		List<String> sns = a.allSns();
		for (World.Alarm al : w.alarms) {
			if (sns.contains(al.sn)) {
				list.add(al);
			}
		}
		Collections.sort(list, new Comparator<World.Alarm>() {
			@Override
			public int compare(World.Alarm x, World.Alarm y) {
				return y.time.compareTo(x.time);
			}
		});
		return list;
	}

	/** The session of an account that may see the alarm list, else null. */
	private static Session alarmSession(World w, int serverId) {
		Session s = session(w, serverId);
		return s == null || (s.account.rights & RIGHT_ALARM_LIST) == 0 ? null : s;
	}

	public static int getAlarmHistoryUnreadCount(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = alarmSession(w, serverId);
			if (s == null) {
				return fail(w);
			}
			int n = 0;
			for (World.Alarm al : alarmsOf(w, s.account)) {
				if (al.state == 0) {
					n++;
				}
			}
			return n;
		}
	}

	public static int markAlarmHistoryRead(int serverId, String alarmId) {
		World w = World.get();
		synchronized (w) {
			Session s = alarmSession(w, serverId);
			if (s != null && alarmId != null) {
				for (World.Alarm al : alarmsOf(w, s.account)) {
					if (alarmId.trim().equals(al.id)) {
						al.state = 2;
						return 0;
					}
				}
			}
			return fail(w);
		}
	}

	public static int markAllAlarmHistoryRead(int serverId) {
		World w = World.get();
		synchronized (w) {
			Session s = alarmSession(w, serverId);
			if (s == null) {
				return fail(w);
			}
			for (World.Alarm al : alarmsOf(w, s.account)) {
				al.state = 2;
			}
			return 0;
		}
	}

	/** (serverId, startTime, endTime, startIndex): loads the account's alarms of that span; returns how many. */
	public static int getAlarmHistoryList(int serverId, String start, String end, int startIndex) {
		World w = World.get();
		synchronized (w) {
			Session s = alarmSession(w, serverId);
			Date from = parseTime(start), to = parseTime(end);
			if (s == null || from == null || to == null) {
				return fail(w);
			}
			List<World.Alarm> list = new ArrayList<World.Alarm>();
			for (World.Alarm al : alarmsOf(w, s.account)) {
				Date t = parseTime(al.time);
				if (t != null && !t.before(from) && !t.after(to)) {
					list.add(al);
				}
			}
			list = list.subList(Math.min(Math.max(startIndex, 0), list.size()), list.size());
			w.alarmLists.put(serverId, new ArrayList<World.Alarm>(list));
			return list.size();
		}
	}

	public static int getAlarmHistoryCount(int serverId) {
		World w = World.get();
		synchronized (w) {
			List<World.Alarm> list = w.alarmLists.get(serverId);
			return list == null ? fail(w) : list.size();
		}
	}

	public static HMDefines.AlarmHistoryInfo getAlarmHistoryAt(int serverId, int index) {
		World w = World.get();
		synchronized (w) {
			List<World.Alarm> list = w.alarmLists.get(serverId);
			if (list == null || index < 0 || index >= list.size()) {
				fail(w);
				return null;
			}
			return new HMDefines.AlarmHistoryInfo();
		}
	}

	/**
	 * A device event: the camera raises an alarm. Its alarm streams report it; the platform records it (unread) and pushes it to
	 * every phone of the owning account whose push registration wants it: push on, the camera chosen
	 * (or all cameras), and now within the time window. Returns the new alarm's id.
	 */
	public static String raiseAlarm(String sn, String content) {
		World w = World.get();
		List<String> clients = new ArrayList<String>();
		byte[] payload;
		String id;
		Cameras.alarmRaised(sn, content);
		synchronized (w) {
			World.Camera c = w.camera(sn);
			if (c == null) {
				throw new IllegalArgumentException("no camera " + sn);
			}
			int max = 0;
			for (World.Alarm al : w.alarms) {
				max = World.idAbove(max, al.id);
			}
			World.Alarm al = new World.Alarm();
			al.id = String.valueOf(max + 1);
			al.sn = c.sn;
			al.content = content;
			al.channel = 0;
			al.state = 0;
			al.time = new SimpleDateFormat(World.TIME_FORMAT).format(new Date());
			w.alarms.add(al);
			id = al.id;

			World.Account owner = w.ownerOf(c.sn);
			if (owner == null) {
				return id;
			}
			for (World.PushToken t : owner.tokens) {
				if (wants(t, c.sn)) {
					clients.add(t.clientId);
				}
			}
			payload = payload(al, c, owner);
		}
		if (!clients.isEmpty()) {
			Context context = RuntimeEnvironment.getApplication();
			for (String client : clients) {
				PushManager.deliver(context, client, payload);
			}
		}
		return id;
	}

	/** The push payload: JSON text (UTF-8) with the alarm's message, time, sn, channel, type and user. */
	static byte[] payload(World.Alarm al, World.Camera c, World.Account owner) {
		StringBuilder sb = new StringBuilder("{");
		json(sb, "message", (c.name == null ? c.sn : c.name) + "：" + al.content).append(',');
		json(sb, "time", al.time).append(',');
		json(sb, "sn", al.sn).append(',');
		sb.append("\"channel\":").append(al.channel).append(',');
		json(sb, "type", al.content).append(',');
		json(sb, "user", owner.user).append(',');
		json(sb, "id", al.id);
		sb.append('}');
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}

	private static StringBuilder json(StringBuilder sb, String key, String value) {
		sb.append('"').append(key).append("\":\"");
		for (char ch : (value == null ? "" : value).toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"');
	}

	// ------------------------------------------------------------------ push registration

	/** Stores the phone's push registration for the session's account, after checking its key. */
	public static int saveToken(int serverId, HMDefines.DeviceToken token) {
		World w = World.get();
		synchronized (w) {
			Session s = session(w, serverId);
			if (s == null || token == null || isBlank(token.deviceToken) || !s.account.user.equals(token.userName)) {
				return fail(w);
			}
			String key = md5(token.userName + token.deviceToken + token.status + token.forAll + token.timestamp
					+ PUSH_KEY_SALT);
			if (token.key == null || !token.key.equalsIgnoreCase(key)) {
				return fail(w);
			}
			// one phone belongs to one account at a time
			for (World.Account a : w.accounts) {
				for (Iterator<World.PushToken> it = a.tokens.iterator(); it.hasNext();) {
					if (it.next().clientId.equals(token.deviceToken)) {
						it.remove();
					}
				}
			}
			World.PushToken t = new World.PushToken();
			t.clientId = token.deviceToken;
			t.status = token.status;
			t.forAll = token.forAll;
			t.sns = token.sn;
			t.startTime = token.startTime;
			t.endTime = token.endTime;
			t.sound = token.sound;
			t.serverAddr = token.serverAddr;
			t.serverPort = token.serverPort;
			s.account.tokens.add(t);
			return 0;
		}
	}

	/** On, the camera chosen (or all), and now within the daily window. */
	static boolean wants(World.PushToken t, String sn) {
		if (t.status != 1) {
			return false;
		}
		if (t.forAll != 1 && !split(t.sns).contains(sn)) {
			return false;
		}
		int from = secondOfDay(t.startTime, false), to = secondOfDay(t.endTime, true);
		if (from < 0 || to < 0) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		int sec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		return from <= to ? sec >= from && sec <= to : sec >= from || sec <= to;
	}

	/** Time of day of "HH:mm", "HH:mm:ss" or a date-time with 'T' or a space; -1 when none. "HH:mm" ends at :59 as an end. */
	static int secondOfDay(String time, boolean end) {
		if (isBlank(time)) {
			return -1;
		}
		String t = time.trim();
		int cut = Math.max(t.indexOf('T'), t.indexOf(' '));
		if (cut >= 0) {
			t = t.substring(cut + 1);
		}
		String[] p = t.split(":");
		try {
			int h = Integer.parseInt(p[0].trim());
			int m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
			int s = p.length > 2 ? Integer.parseInt(p[2].trim().split("\\.")[0]) : (end ? 59 : 0);
			return h * 3600 + m * 60 + s;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------------ upgrade

	/** (upgrade server address, port): the newest version it holds; the app decides whether it is newer. */
	public static HMDefines.APKUpgradeInfo getAPKUpgradeInfo(String addr, short port) {
		World w = World.get();
		HMDefines.APKUpgradeInfo info;
		synchronized (w) {
			World.AppVersion app = w.newestApp;
			if (!reachable(addr, port) || app == null) {
				fail(w);
				return null;
			}
			info = new HMDefines.APKUpgradeInfo();
			info.packageVersion = app.version;
			info.downloadpath = "http://" + addr.trim() + ":" + (port & 0xffff) + WebServer.APK_PATH + app.file;
			info.releaseNotes = app.notes;
		}
		WebServer.ensureStarted();
		return info;
	}

	// ------------------------------------------------------------------ helpers

	static int fail(World w) {
		w.lastError = -1;
		return -1;
	}

	private static int fail(World w, StringBuilder status, String code) {
		if (status != null) {
			status.append(code);
		}
		w.lastError = Integer.parseInt(code);
		return -1;
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static List<String> split(String list) {
		List<String> r = new ArrayList<String>();
		if (list != null) {
			for (String p : Arrays.asList(list.split(","))) {
				if (!p.trim().isEmpty()) {
					r.add(p.trim());
				}
			}
		}
		return r;
	}

	/** Date-times as the app sends them: "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd HH:mm:ss". */
	static Date parseTime(String text) {
		if (isBlank(text)) {
			return null;
		}
		String t = text.trim().replace('T', ' ');
		int dot = t.indexOf('.');
		if (dot > 0) {
			t = t.substring(0, dot);
		}
		try {
			return new SimpleDateFormat(World.TIME_FORMAT).parse(t);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(t);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format(Locale.US, "%02x", x & 0xff));
		}
		return sb.toString();
	}
}
