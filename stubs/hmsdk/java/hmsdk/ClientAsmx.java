// Stand-in for the platform's "Client.asmx" SOAP web service, which libhmsdk's sendCmd2Server
// carries over the SDK's server connection: a whole SOAP 1.2 request envelope in, a whole SOAP 1.2
// response envelope out, in the .NET style that ksoap2 parses.
package hmsdk;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The Client.asmx methods that WebServiceConnect calls, answered from the state of the
 * {@link World} for the account of the server session.
 */
public class ClientAsmx {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final int PAGE_SIZE = 10;
	static final int MAX_PATROL_TYPES = 10;

	/** A SOAP request: method name (the body's element), its namespace and its parameters. */
	static class Request {
		String method;
		String namespace;
		Map<String, String> params = new LinkedHashMap<String, String>();

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** An application error, answered as a SOAP fault. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final boolean sender;

		Fault(boolean sender, String reason) {
			super(reason);
			this.sender = sender;
		}
	}

	/**
	 * sendCmd2Server(serverId, method, request envelope, response): 0 with the response envelope
	 * written, -1 when the server handle is not a session or the request is not a SOAP envelope.
	 */
	public static int sendCmd2Server(int serverId, String method, String xml, StringBuilder response) {
		Request req = parse(xml);
		if (req == null || response == null) {
			return -1;
		}
		if (method != null && !method.trim().isEmpty()) {
			req.method = method.trim();
		}
		World w = World.get();
		String answer;
		synchronized (w) {
			Platform.Session s = Platform.session(w, serverId);
			if (s == null) {
				return Platform.fail(w);
			}
			try {
				answer = envelope(req, call(w, s.account, req));
			} catch (Fault f) {
				answer = fault(f.sender, f.getMessage());
			}
		}
		// The whole answer as the platform sends it, XML declaration first.
		response.append(XML_DECLARATION).append(answer);
		return 0;
	}

	/** The result element's content for each method. */
	private static String call(World w, World.Account a, Request req) throws Fault {
		String m = req.method;
		if (m.equals("BindDevice")) {
			String reason = Platform.bind(w, a, req.get("sn"), req.get("pass"), req.get("name"));
			return esc(reason == null ? String.valueOf(w.camera(req.get("sn").trim()).id) : reason);
		} else if (m.equals("GetAlarmHistory")) {
			return getAlarmHistory(w, a, req);
		} else if (m.equals("GetSystemMsg")) {
			return getSystemMsg(w, req);
		} else if (m.equals("ModifyPassword")) {
			return String.valueOf(Platform.modifyPassword(a, req.params.get("oldPass"), req.params.get("newPass")));
		} else if (m.equals("CheckShopPatrolPower")) {
			return a.patrol ? item(null, "Code", "1", "Description", "有巡店权限")
					: item(null, "Code", "0", "Description", "没有巡店权限");
		} else if (m.equals("GetPowerValue")) {
			return String.valueOf((a.patrol ? 0x01 : 0) | (a.vca ? 0x02 : 0));
		} else if (m.equals("GetPatrolTypes")) {
			needPatrol(a);
			StringBuilder sb = new StringBuilder();
			for (World.PatrolType t : a.patrolTypes) {
				sb.append(item("PatrolType", "ID", t.id, "Name", t.name));
			}
			return sb.toString();
		} else if (m.equals("AddPatrolType")) {
			return addPatrolType(w, a, req.get("patrolName").trim());
		} else if (m.equals("RemovePatrolType")) {
			needPatrol(a);
			List<String> ids = Platform.split(req.get("patrolID"));
			boolean removed = false;
			for (int i = a.patrolTypes.size() - 1; i >= 0; i--) {
				if (ids.contains(a.patrolTypes.get(i).id)) {
					a.patrolTypes.remove(i);
					removed = true;
				}
			}
			return removed ? item(null, "Code", "1", "Description", "删除成功")
					: item(null, "Code", "0", "Description", "巡店项不存在");
		} else if (m.equals("GetPatrolHistory")) {
			needPatrol(a);
			List<World.Patrol> list = patrols(w, a, req, true);
			StringBuilder sb = new StringBuilder();
			for (World.Patrol p : page(list, req.getInt("pageIndex", 1))) {
				World.Camera c = w.camera(p.sn);
				String group = a.groupOf(p.sn);
				sb.append(item("PatrolHistory", "ID", p.id, "GroupName", group == null ? "未分组" : group,
						"DeviceName", name(c), "ImageUrl", WebServer.baseUrl() + WebServer.PATROL_PATH + p.id + ".png",
						"PatrolTypes", typeNames(a, p), "Dtime", dtime(p.time)));
			}
			return sb.toString();
		} else if (m.equals("GetPatrolHistoryCount")) {
			needPatrol(a);
			return String.valueOf(patrols(w, a, req, true).size());
		} else if (m.equals("GetPatrolAnalytics")) {
			needPatrol(a);
			List<World.Patrol> list = patrols(w, a, req, false);
			StringBuilder sb = new StringBuilder();
			for (World.PatrolType t : a.patrolTypes) {
				int n = 0;
				for (World.Patrol p : list) {
					if (p.types.contains(t.id)) {
						n++;
					}
				}
				sb.append(item("PatrolAnalytics", "PatrolTypeID", t.id, "PatrolName", t.name, "PatrolCount",
						String.valueOf(n)));
			}
			return sb.toString();
		} else if (m.equals("AddPatrolHistory")) {
			return addPatrolHistory(w, a, req);
		} else if (m.equals("GetVcaAnalytics")) {
			return getVcaAnalytics(w, a, req);
		}
		throw new Fault(true, "未知的方法：" + m);
	}

	private static void needPatrol(World.Account a) throws Fault {
		if (!a.patrol) {
			throw new Fault(true, "没有巡店权限");
		}
	}

	private static String getAlarmHistory(World w, World.Account a, Request req) throws Fault {
		if ((a.rights & Platform.RIGHT_ALARM_LIST) == 0) {
			throw new Fault(true, "没有查看报警信息的权限");
		}
		Date from = time(req, "startTime"), to = time(req, "endTime");
		String sn = req.get("SN").trim();
		String type = req.get("alarmType").trim();
		boolean allTypes = type.isEmpty() || type.equals("全部");
		List<World.Alarm> list = new ArrayList<World.Alarm>();
		for (World.Alarm al : Platform.alarmsOf(w, a)) {
			Date t = Platform.parseTime(al.time);
			if (t == null || t.before(from) || t.after(to)) {
				continue;
			}
			if ((!sn.isEmpty() && !sn.equals(al.sn)) || (!allTypes && !al.content.contains(type))) {
				continue;
			}
			list.add(al);
		}
		StringBuilder sb = new StringBuilder();
		for (World.Alarm al : page(list, req.getInt("pageIndex", 1))) {
			World.Camera c = w.camera(al.sn);
			sb.append(item("AlarmHistoryInfo", "ID", al.id,
					"ImageUrl", WebServer.baseUrl() + WebServer.ALARM_PATH + al.id + ".png",
					"Content", al.content, "SN", al.sn, "DeviceName", name(c),
					"State", String.valueOf(al.state), "Dtime", dtime(al.time)));
		}
		return sb.toString();
	}

	private static String getSystemMsg(World w, Request req) {
		List<World.SysMsg> list = new ArrayList<World.SysMsg>(w.systemMessages);
		Collections.sort(list, new Comparator<World.SysMsg>() {
			@Override
			public int compare(World.SysMsg x, World.SysMsg y) {
				return y.time.compareTo(x.time);
			}
		});
		StringBuilder sb = new StringBuilder();
		for (World.SysMsg m : page(list, req.getInt("pageIndex", 1))) {
			String text = m.title == null || m.title.isEmpty() ? m.content : "【" + m.title + "】" + m.content;
			sb.append(item("SystemMessage", "MsgID", m.id, "MsgContent", text, "Dtime", dtime(m.time)));
		}
		return sb.toString();
	}

	private static String addPatrolType(World w, World.Account a, String name) throws Fault {
		needPatrol(a);
		if (name.isEmpty()) {
			throw new Fault(true, "巡店项名称不能为空");
		}
		for (World.PatrolType t : a.patrolTypes) {
			if (t.name.equals(name)) {
				throw new Fault(true, "巡店项已存在");
			}
		}
		if (a.patrolTypes.size() >= MAX_PATROL_TYPES) {
			throw new Fault(true, "巡店项最多" + MAX_PATROL_TYPES + "个");
		}
		int max = 0;
		for (World.Account x : w.accounts) {
			for (World.PatrolType t : x.patrolTypes) {
				max = World.idAbove(max, t.id);
			}
		}
		World.PatrolType t = new World.PatrolType();
		t.id = String.valueOf(max + 1);
		t.name = name;
		a.patrolTypes.add(t);
		return item(null, "ID", t.id, "Name", t.name);
	}

	/** (deviceID = serial number or device id, deviceName, patrolTypeIDs, createTime, imageFile Base64). */
	private static String addPatrolHistory(World w, World.Account a, Request req) throws Fault {
		needPatrol(a);
		String device = req.get("deviceID").trim();
		World.Camera c = w.camera(device);
		if (c == null) {
			try {
				c = Platform.cameraById(w, Integer.parseInt(device));
			} catch (NumberFormatException e) {
			}
		}
		if (c == null || !a.owns(c.sn)) {
			return item(null, "Code", "0", "Description", "设备不存在");
		}
		Date t = Platform.parseTime(req.get("createTime"));
		int max = 0;
		for (World.Patrol p : w.patrolHistory) {
			max = World.idAbove(max, p.id);
		}
		World.Patrol p = new World.Patrol();
		p.id = String.valueOf(max + 1);
		p.sn = c.sn;
		p.types = Platform.split(req.get("patrolTypeIDs"));
		p.time = new SimpleDateFormat(World.TIME_FORMAT).format(t == null ? new Date() : t);
		String image = req.get("imageFile").trim();
		if (!image.isEmpty()) {
			p.picture = java.util.Base64.getMimeDecoder().decode(image);
		}
		w.patrolHistory.add(p);
		return item(null, "Code", "1", "Description", "添加成功");
	}

	private static String getVcaAnalytics(World w, World.Account a, Request req) throws Fault {
		if (!a.vca) {
			throw new Fault(true, "没有客流统计权限");
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String from = day.format(time(req, "startTime")), to = day.format(time(req, "endTime"));
		List<String> sns = devicesOf(a, req.get("SN").trim());
		TreeMap<String, int[]> days = new TreeMap<String, int[]>();
		for (World.VcaRecord v : w.vca) {
			if (!sns.contains(v.sn) || v.day.compareTo(from) < 0 || v.day.compareTo(to) > 0) {
				continue;
			}
			int[] sum = days.get(v.day);
			if (sum == null) {
				sum = new int[2];
				days.put(v.day, sum);
			}
			sum[0] += v.in;
			sum[1] += v.out;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, int[]> e : days.entrySet()) {
			sb.append(item("VcaAnalytics", "Dtime", e.getKey() + "T00:00:00", "InValue", String.valueOf(e.getValue()[0]),
					"OutValue", String.valueOf(e.getValue()[1])));
		}
		return sb.toString();
	}

	/** The account's serial numbers, or the one asked for when it is the account's ("" = all). */
	private static List<String> devicesOf(World.Account a, String sn) {
		List<String> all = a.allSns();
		if (sn.isEmpty()) {
			return all;
		}
		List<String> one = new ArrayList<String>();
		if (all.contains(sn)) {
			one.add(sn);
		}
		return one;
	}

	/** Patrol records of the account in the time span and device, newest first; optionally of the listed types. */
	private static List<World.Patrol> patrols(World w, World.Account a, Request req, boolean byType) throws Fault {
		Date from = time(req, "startTime"), to = time(req, "endTime");
		List<String> sns = devicesOf(a, req.get("SN").trim());
		List<String> types = Platform.split(req.get("patrolTypeIDs"));
		List<World.Patrol> list = new ArrayList<World.Patrol>();
		for (World.Patrol p : w.patrolHistory) {
			Date t = Platform.parseTime(p.time);
			if (!sns.contains(p.sn) || t == null || t.before(from) || t.after(to)) {
				continue;
			}
			if (byType && !types.isEmpty() && Collections.disjoint(types, p.types)) {
				continue;
			}
			list.add(p);
		}
		Collections.sort(list, new Comparator<World.Patrol>() {
			@Override
			public int compare(World.Patrol x, World.Patrol y) {
				return y.time.compareTo(x.time);
			}
		});
		return list;
	}

	private static String name(World.Camera c) {
		return c.name == null || c.name.isEmpty() ? c.sn : c.name;
	}

	private static String typeNames(World.Account a, World.Patrol p) {
		StringBuilder sb = new StringBuilder();
		for (World.PatrolType t : a.patrolTypes) {
			if (p.types.contains(t.id)) {
				sb.append(sb.length() == 0 ? "" : "，").append(t.name);
			}
		}
		return sb.length() == 0 ? "无" : sb.toString();
	}

	private static Date time(Request req, String name) throws Fault {
		Date d = Platform.parseTime(req.get(name));
		if (d == null) {
			throw new Fault(true, "参数 " + name + " 不是时间");
		}
		return d;
	}

	private static <T> List<T> page(List<T> list, int pageIndex) {
		int from = (Math.max(pageIndex, 1) - 1) * PAGE_SIZE;
		if (from >= list.size()) {
			return new ArrayList<T>();
		}
		return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
	}

	/** .NET DateTime text: "yyyy-MM-ddTHH:mm:ss". */
	private static String dtime(String time) {
		return time.replace(' ', 'T');
	}

	// ------------------------------------------------------------------ XML

	/** Parses a SOAP request envelope; null when it is not one. */
	static Request parse(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			Element body = null;
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "Body".equals(localName(n))) {
					body = (Element) n;
				}
			}
			if (body == null) {
				return null;
			}
			Request req = new Request();
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					req.method = localName(n);
					req.namespace = n.getNamespaceURI();
					for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling()) {
						if (p instanceof Element) {
							req.params.put(localName(p), p.getTextContent());
						}
					}
					return req;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String localName(Node n) {
		String name = n.getLocalName();
		if (name == null) {
			name = n.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
		}
		return name;
	}

	/** &lt;MethodResponse xmlns=ns&gt;&lt;MethodResult&gt;result&lt;/MethodResult&gt;&lt;/MethodResponse&gt; in a SOAP 1.2 envelope. */
	static String envelope(Request req, String result) {
		String ns = req.namespace == null ? "" : " xmlns=\"" + esc(req.namespace) + "\"";
		return head() + "<soap:Body><" + req.method + "Response" + ns + "><" + req.method + "Result>" + result
				+ "</" + req.method + "Result></" + req.method + "Response></soap:Body></soap:Envelope>";
	}

	static String fault(boolean sender, String reason) {
		return head() + "<soap:Body><soap:Fault><soap:Code><soap:Value>" + (sender ? "soap:Sender" : "soap:Receiver")
				+ "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"zh-CN\">" + esc(reason)
				+ "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>";
	}

	/** The XML declaration that starts every answer (the envelopes themselves have none). */
	static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	private static String head() {
		return "<soap:Envelope xmlns:soap=\"" + SOAP12
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	}

	/** One element with named children (name null = the children alone, for an object result). */
	static String item(String name, String... pairs) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append('<').append(name).append('>');
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append('<').append(pairs[i]).append('>').append(esc(pairs[i + 1])).append("</").append(pairs[i])
					.append('>');
		}
		if (name != null) {
			sb.append("</").append(name).append('>');
		}
		return sb.toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
