/*
 * Stands in for the app's servers: the main API (api.<env>.main, its uploads modify.avatar, gzip, upload.share, upload.obd,
 * and publish), the message helper (clq.url), the CRM server (yncrm: API, upload, long poll), the shop and H5 page servers
 * (shop, point), the violation and anti-fake pages the main API names, the about pages (agreement, privacy, violation
 * query and pay), and the sign-in SMS service (codes are printed, not sent). One loopback port, 18080 by default. State
 * in memory, every answer computed from the requests; reference data from data.json beside this file, pages from h5.html,
 * fws.html and about.html; XmppBridge joins the CRM to the XMPP server.
 * Backend.start(18080) in-process, or main(): -Dbackend.port, -Dbackend.xmpp=host:port[:domain]|off (main's default
 * 127.0.0.1:5222, in-process default off), -Dbackend.hold = CRM long-poll hold in ms (default 60000).
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Backend {
	static final ObjectMapper M = new ObjectMapper();
	static final String KEY = "backend.instance", TS = "yyyy-MM-dd HH:mm:ss", U8 = "UTF-8", H5 = "/static/YN/H5/index.html#/";
	static final String[] ROLE = {"", "车主", "司机", "管理员"};

	interface H { Object run(Req r) throws Exception; }

	static class E extends RuntimeException {
		final String code;
		E(String c, String m) { super(m); code = c; }
	}

	static class Req {
		JsonNode d; ObjectNode me, agent; int no = 1, size = 20;
		String s(String k) { return t(d, k); }
	}

	static class Page { List<?> items; int no, size, total, pages; }

	/** A CRM conversation of a customer (uc) with an agent, or with a group of agents once others are added. */
	static class Sess { int sid; String uc, ent; long master; List<Long> members = new ArrayList<>(); boolean group, open = true; }

	/** A CRM chat message: its wire form and its sender (by = agent id, 0 = the customer). */
	static class Chat { ObjectNode w; Sess s; long id, by; boolean readC; Set<Long> readA = new HashSet<>(); String src = "android"; }

	final Object peer;
	HttpServer http;
	ExecutorService pool;
	String base;
	JsonNode ref;
	XmppBridge bridge;
	final Random rnd = new Random();
	long seq = 100000;
	final Map<String, H> api = new HashMap<>(), crm = new HashMap<>(), clq = new HashMap<>();
	final Map<String, ObjectNode> acc = new LinkedHashMap<>(), dev = new LinkedHashMap<>(), books = new LinkedHashMap<>();
	final Map<String, String> tokens = new HashMap<>(), sids = new HashMap<>(), auths = new HashMap<>();
	final Map<String, String[]> sms = new HashMap<>();
	final Map<String, Object[]> files = new HashMap<>();
	final Map<String, Map<String, Integer>> carts = new HashMap<>();
	final Map<String, Integer> fakes = new HashMap<>();
	final List<ObjectNode> msgs = list(), diags = list(), comments = list(), orders = list();
	final Set<String> readM = new HashSet<>(), delM = new HashSet<>();
	final Map<Long, ObjectNode> agents = new LinkedHashMap<>();
	final Map<String, Long> ctok = new HashMap<>();
	final Map<Long, Long> delivered = new HashMap<>();
	final Map<Long, List<ObjectNode>> events = new HashMap<>();
	final List<Sess> sessions = list();
	final List<Chat> chats = list();

	Backend(Object peer) { this.peer = peer; }

	/** Starts the server, or returns the one running in this JVM (also one started by another class loader, e.g. a Robolectric sandbox). */
	public static synchronized Backend start(int port) throws Exception {
		Object o = System.getProperties().get(KEY);
		if (o instanceof Backend) return (Backend) o;
		if (o != null) return new Backend(o);
		Backend b = new Backend(null);
		b.open(port);
		System.getProperties().put(KEY, b);
		return b;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("backend.xmpp") == null) System.setProperty("backend.xmpp", "127.0.0.1:5222");
		System.out.println("[backend] listening on " + start(Integer.getInteger("backend.port", 18080)).base);
		Thread.currentThread().join();
	}

	public synchronized void stop() throws Exception {
		if (peer != null) { peer.getClass().getMethod("stop").invoke(peer); return; }
		http.stop(0);
		pool.shutdownNow();
		if (bridge != null) bridge.close();
		System.getProperties().remove(KEY);
	}

	/** The last SMS code issued to this mobile, or null. */
	public String lastSmsCode(String mobile) throws Exception {
		if (peer != null) return (String) peer.getClass().getMethod("lastSmsCode", String.class).invoke(peer, mobile);
		synchronized (this) { String[] s = sms.get(mobile); return s == null ? null : s[0]; }
	}

	/** A customer's text to an enterprise's service, as the XMPP server hands it to the CRM (tests may call it too). */
	public void customerMessage(String uc, String enterpriseCode, String text) throws Exception {
		if (peer != null) peer.getClass().getMethod("customerMessage", String.class, String.class, String.class).invoke(peer, uc, enterpriseCode, text);
		else fromCustomer(uc, enterpriseCode, "text", text, "", "");
	}

	void open(int port) throws Exception {
		base = "http://127.0.0.1:" + port;
		ref = M.readTree(new String(load("data.json"), U8).replace("\"@/", "\"" + base + "/"));
		for (JsonNode a : ref.path("accounts"))
			newAcct(t(a, "mobile"), t(a, "password")).put("CNiceName", t(a, "niceName")).put("CRealName", t(a, "realName")).put("CGender", t(a, "gender"));
		for (JsonNode d : ref.path("devices")) {
			ObjectNode n = ((ObjectNode) d.deepCopy()).put("CLcnNo", "").put("CType", "").put("CLength", "").put("NWeight", 0).put("CRmk", "")
					.put("total", d.path("mileage").asInt()).put("lastby", 0).put("lastbyTime", "").put("buy", "");
			n.set("param", ref.path("diagnoseParam").deepCopy());
			n.putObject("users");
			n.putObject("apply");
			dev.put(t(d, "CDevCde"), n);
		}
		for (JsonNode n : ref.path("notices")) msg(null, "1", t(n, "CTitle"), t(n, "CCnt"), null, "").put("TCrtTm", fmt("yyyy-MM-dd HH:mm", ago(n.path("ago").asDouble())));
		for (JsonNode a : ref.path("agents")) agents.put(a.path("adminid").asLong(), ((ObjectNode) a.deepCopy()).put("loginstatus", "0"));
		// the app package the version data publishes (@/files/app/enen.apk): a small file standing in for the released apk
		files.put("app/enen.apk", new Object[]{"enen.apk", ("enen " + ref.path("versions").path("1").path("CVersion").asText() + " apk").getBytes(U8)});
		mainApi();
		crmApi();
		clqApi();
		pool = Executors.newCachedThreadPool(r -> { Thread th = new Thread(r, "backend"); th.setDaemon(true); return th; });
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		String x = System.getProperty("backend.xmpp", "off");
		if (!"off".equals(x)) bridge = new XmppBridge(this, x);
	}

	static byte[] load(String name) throws Exception {
		InputStream in = Backend.class.getResourceAsStream(name);
		return read(in != null ? in : new FileInputStream(new File(System.getProperty("backend.dir", "stubs/backend/backend"), name)));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
		in.close();
		return o.toByteArray();
	}

	// ------------------------------------------------------------ helpers
	static String t(JsonNode n, String k) { JsonNode v = n == null ? null : n.get(k); return v == null || v.isNull() ? "" : v.asText(); }

	static ObjectNode o(Object... kv) {
		ObjectNode n = M.createObjectNode();
		for (int i = 0; i + 1 < kv.length; i += 2) n.set((String) kv[i], M.valueToTree(kv[i + 1]));
		return n;
	}

	static <T> List<T> list() { return new ArrayList<>(); }
	static ObjectNode obj(ObjectNode n, String k) { return (ObjectNode) n.get(k); }
	static <T> List<T> newest(List<T> l) { Collections.reverse(l); return l; }

	/** f of each item, nulls left out. */
	static <T> List<Object> each(Iterable<T> items, Function<T, Object> f) {
		List<Object> l = list();
		for (T x : items) { Object v = f.apply(x); if (v != null) l.add(v); }
		return l;
	}
	static String fmt(String p, Date d) { return new SimpleDateFormat(p).format(d); }
	static Date ago(double days) { return new Date(new Date().getTime() - (long) (days * 86400000L)); }
	static String now() { return fmt(TS, new Date()); }
	static String day(int ago) { return LocalDate.now().minusDays(ago).toString(); }
	static double r2(double v) { return Math.round(v * 100) / 100.0; }
	static String d10(String s) { return s.length() > 10 ? s.substring(0, 10) : s; }
	static LocalDate ld(String s) { try { return LocalDate.parse(d10(s)); } catch (Exception e) { return LocalDate.now(); } }
	static long num(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }
	String hex(int n) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16))); return b.toString(); }
	synchronized long next() { return ++seq; }

	/** A JSON array, or a comma-separated text (as form fields carry lists), as strings. */
	static List<String> strs(JsonNode n) {
		List<String> l = list();
		if (n != null && n.isArray()) for (JsonNode x : n) l.add(x.asText());
		else if (n != null && !n.asText().isEmpty()) l.addAll(Arrays.asList(n.asText().split(",")));
		return l;
	}

	static ObjectNode find(JsonNode list, String k, String v) {
		for (JsonNode x : list) if (t(x, k).equals(v)) return (ObjectNode) x;
		return null;
	}

	static Page page(List<?> all, Req r) {
		Page p = new Page();
		p.total = all.size();
		p.size = r.size > 0 ? r.size : Math.max(1, all.size());
		p.no = Math.max(1, r.no);
		p.pages = (p.total + p.size - 1) / p.size;
		int from = Math.min(all.size(), (p.no - 1) * p.size);
		p.items = new ArrayList<>(all.subList(from, Math.min(all.size(), from + p.size)));
		return p;
	}

	static Map<String, String> form(String q) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		if (q != null) for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), U8), URLDecoder.decode(kv.substring(i + 1), U8));
		}
		return m;
	}

	/** multipart/form-data: text parts as String, file parts as Object[]{filename, bytes}. */
	static Map<String, Object> multipart(HttpExchange x, byte[] body) throws Exception {
		String ct = x.getRequestHeaders().getFirst("Content-Type"), iso = "ISO-8859-1";
		Map<String, Object> m = new LinkedHashMap<>();
		for (String part : new String(body, iso).split("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""))) {
			int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (h < 0 || n < 0) continue;
			String head = part.substring(0, h), v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			int f = head.indexOf("filename=\"");
			m.put(head.substring(n + 6, head.indexOf('"', n + 6)),
					f < 0 ? new String(v.getBytes(iso), U8) : new Object[]{head.substring(f + 10, head.indexOf('"', f + 10)), v.getBytes(iso)});
		}
		return m;
	}

	/** Keeps an uploaded file in memory and gives the URL that serves it. */
	synchronized String store(Object[] file) {
		String id = next() + "/" + ((String) file[0]).replaceAll("[^\\w.\\-]", "_");
		files.put(id, file);
		return base + "/files/" + id;
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) x.getResponseBody().write(b);
		x.close();
	}

	// ------------------------------------------------------------ HTTP
	void serve(HttpExchange x) {
		try {
			String p = x.getRequestURI().getPath(), html = "text/html;charset=UTF-8";
			byte[] body = read(x.getRequestBody());
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			Object res;
			if (p.equals("/api") || p.equals("/clq")) res = call(M.readTree(body), p.equals("/clq"));
			else if (p.equals("/crm/ctrl/app_isHasNewMessage")) res = poll(x.getRequestHeaders().getFirst("token"));
			else if (p.equals("/crm/upload")) res = crmUpload(multipart(x, body));
			else if (p.startsWith("/crm/")) res = crmCall(p.substring(p.lastIndexOf('/') + 1), x.getRequestHeaders().getFirst("token"), new String(body, U8).trim());
			else if (p.startsWith("/upload/")) res = upload(p.substring(8), multipart(x, body));
			else if (p.equals("/publish")) res = o("data", ref.path("modules"));
			else if (p.startsWith("/shop/")) res = shop(p, q);
			else if (p.startsWith("/sale/api/")) res = fws(p.substring(10), q);
			else if (p.equals("/violation")) res = violation(q);
			else if (p.startsWith("/sepay/")) res = sepay(p.substring(7), q);
			else {
				Object[] f;
				synchronized (this) { f = files.get(p.replace("/files/", "")); }
				if (f != null) send(x, 200, String.valueOf(URLConnection.guessContentTypeFromName((String) f[0])).replace("null", "application/octet-stream"), (byte[]) f[1]);
				else if (p.startsWith("/img/")) send(x, 200, "image/png", png(p.substring(5)));
				else if (p.startsWith("/sale/")) send(x, 200, html, load("fws.html"));
				else if (p.startsWith("/views/about/")) send(x, 200, html, load("about.html"));
				else if (p.startsWith("/im/") && x.getRequestMethod().equals("PUT")) {
					synchronized (this) { files.put(p.substring(1), new Object[]{p.substring(4), body}); }
					send(x, 200, "text/plain", "ok".getBytes());
				}
				else if (p.endsWith("/index.html")) send(x, 200, html, load("h5.html"));
				else if (p.equals("/antifake")) send(x, 200, html, antifake(form(new String(body, U8)).get("xuliehao")).getBytes(U8));
				else send(x, 404, "text/plain", "not found".getBytes());
				return;
			}
			send(x, 200, "application/json;charset=UTF-8", M.writeValueAsBytes(res));
		} catch (Exception e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain", String.valueOf(e).getBytes(U8)); } catch (Exception ignored) { }
		}
	}

	static byte[] png(String name) throws Exception {
		BufferedImage im = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 255) / 255f, .5f, .8f));
		g.fillRect(0, 0, 160, 90);
		g.setColor(Color.WHITE);
		try { g.drawString(name.replace(".png", ""), 8, 50); } catch (Throwable noFonts) { }
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	/** Main API and message helper: {method, data, access_token?, page_no?, page_size?} -> {status, message, data}. */
	synchronized ObjectNode call(JsonNode rq, boolean helper) {
		String method = t(rq, "method"), tok = t(rq, "access_token");
		Req r = new Req();
		r.d = rq.path("data").isObject() ? rq.get("data") : M.createObjectNode();
		r.no = rq.path("page_no").asInt(r.d.path("page_no").asInt(1));
		r.size = rq.path("page_size").asInt(r.d.path("page_size").asInt(20));
		ObjectNode env = o("status", "0", "message", "成功");
		try {
			if (!tok.isEmpty() && !method.matches("accountBizAction\\.(login|register|checkUserId|issueAuthCode|checkValidCode|resetPassword|checkBindAuthAccount)")) {
				r.me = acc.get(tokens.get(tok));
				if (r.me == null) throw new E("1009", "登录已失效，请重新登录");
			} else if (!r.s("sessionId").isEmpty()) r.me = acc.get(sids.get(r.s("sessionId")));
			H h = (helper ? clq : api).get(method);
			if (h == null) throw new E("404", "未知的方法 " + method);
			Object res = h.run(r);
			if (!(res instanceof Page)) env.set("data", M.valueToTree(res));
			else {
				Page p = (Page) res;
				if (helper) env.set("data", o("pageNo", p.no, "pageSize", p.size, "totalPages", p.pages, "data", p.items));
				else env.put("page_no", p.no).put("pageSize", p.size).put("row_count", p.total).put("totalPages", p.pages).set("data", M.valueToTree(p.items));
			}
		} catch (E e) {
			env.put("status", e.code).put("message", e.getMessage()).putNull("data");
		} catch (Exception e) {
			e.printStackTrace();
			env.put("status", "500").put("message", "服务器错误: " + e).putNull("data");
		}
		return env;
	}

	// ------------------------------------------------------------ accounts
	ObjectNode newAcct(String mobile, String pwd) {
		ObjectNode a = o("CUserId", mobile, "CUcUserId", "u" + mobile, "CRealName", "", "CNiceName", "", "CGender", "Unknown", "CPortrait", "", "pwd", pwd);
		acc.put(mobile, a);
		return a;
	}

	ObjectNode acct(String mobile) {
		ObjectNode a = acc.get(mobile);
		if (a == null) throw new E("2004", "账号不存在");
		return a;
	}

	ObjectNode byUc(String uc) {
		for (ObjectNode a : acc.values()) if (t(a, "CUcUserId").equals(uc) || t(a, "CUserId").equals(uc)) return a;
		return null;
	}

	static ObjectNode wire(ObjectNode a, boolean tok) {
		ObjectNode w = a.deepCopy();
		w.remove(tok ? Arrays.asList("pwd", "invitation") : Arrays.asList("pwd", "invitation", "sessionId", "accessToken"));
		return tok ? w.put("CImPwd", imPwd(t(a, "CUcUserId"))) : w;
	}

	/** The account's chat password, given only to its own logged-in user: keyed on this server's secret, so a user id alone does not give it. */
	static String imPwd(String uc) {
		try {
			return String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(("backend-im-key:" + uc).getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void code(Req r) {
		String[] s = sms.get(r.s("CMobile"));
		if (s == null || !s[0].equals(r.s("CCode")) || new Date().getTime() - Long.parseLong(s[3]) > 600000) throw new E("2005", "验证码错误或已过期");
	}

	ObjectNode login(ObjectNode a) {
		tokens.remove(t(a, "accessToken"));
		sids.remove(t(a, "sessionId"));
		String s = hex(32), k = hex(32);
		a.put("sessionId", s).put("accessToken", k);
		tokens.put(k, t(a, "CUserId"));
		sids.put(s, t(a, "CUserId"));
		return wire(a, true);
	}

	static String name(ObjectNode a) { return t(a, "CNiceName").isEmpty() ? t(a, "CUserId") : t(a, "CNiceName"); }

	// ------------------------------------------------------------ cars
	ObjectNode dv(Req r, String k) {
		ObjectNode d = dev.get(r.s(k));
		if (d == null) throw new E("2007", "终端不存在");
		return d;
	}

	static int role(ObjectNode d, String mobile) { return d.path("users").path(mobile).asInt(0); }

	static List<String> users(ObjectNode d) { List<String> l = list(); d.path("users").fieldNames().forEachRemaining(l::add); return l; }

	static String owner(ObjectNode d) {
		for (String u : users(d)) if (role(d, u) == 1) return u;
		return null;
	}

	List<ObjectNode> carsOf(String mobile) {
		List<ObjectNode> l = list();
		for (ObjectNode d : dev.values()) if (role(d, mobile) > 0) l.add(d);
		return l;
	}

	static ObjectNode rvt(int role) { return o("value", String.valueOf(role), "text", ROLE[role]); }

	ObjectNode vt(String list, String value) { ObjectNode v = find(ref.path(list), "value", value); return v != null ? v : o("value", value, "text", ""); }

	static String plate(ObjectNode d) { return t(d, "CLcnNo").isEmpty() ? t(d, "CDevCde") : t(d, "CLcnNo"); }

	static boolean online(ObjectNode d) { return d.path("pos").path("online").asBoolean(); }

	List<ObjectNode> cars(String mobile) {
		List<ObjectNode> l = list();
		for (ObjectNode d : carsOf(mobile)) {
			ObjectNode c = o("CDevCde", t(d, "CDevCde"), "CLcnNo", t(d, "CLcnNo"), "NBindCount", d.path("users").size(), "CRole", rvt(role(d, mobile)),
					"CType", vt("carTypes", t(d, "CType")), "CLength", vt("carLengths", t(d, "CLength")));
			for (String k : new String[]{"CDevType", "COpenService", "CCarFlowno", "CEngineNo", "CEngineCorp", "CEngineType"}) c.put(k, t(d, k));
			l.add(c);
		}
		return l;
	}

	void checkPwd(ObjectNode d, Req r) { if (!t(d, "password").equals(r.s("password"))) throw new E("2007", "终端编号或密码错误"); }

	void canBind(ObjectNode d, Req r) {
		checkPwd(d, r);
		acct(r.s("CUserId"));
		if (role(d, r.s("CUserId")) > 0) throw new E("2009", "您已绑定该车辆");
		String owner = owner(d);
		if (owner != null) throw new E("2008", "设备" + t(d, "CDevCde") + "已绑定车牌号【" + plate(d) + "】，由账号【"
				+ owner.substring(0, 3) + "****" + owner.substring(owner.length() - 4) + "】管理，您可以向车主申请绑定");
	}

	/** Binds a user; the car's current faults become fault alerts for them. */
	void bind(ObjectNode d, String mobile, int role) {
		obj(d, "users").put(mobile, role);
		obj(d, "apply").remove(mobile);
		JsonNode fs = d.path("faults");
		for (int i = 0; i < fs.size(); i++) msg(mobile, "12", "故障提醒", plate(d) + "：" + t(fault(fs.get(i)), "fault_desc"), d, t(d, "CDevCde") + "-" + i);
	}

	void ownerOnly(Req r, ObjectNode d) {
		if (r.me != null && role(d, t(r.me, "CUserId")) % 2 == 0) throw new E("2013", "只有车主可以进行此操作");
	}

	String userByUc(ObjectNode d, String uc) {
		ObjectNode a = byUc(uc);
		if (a == null || role(d, t(a, "CUserId")) == 0) throw new E("2014", "该用户未绑定此车辆");
		return t(a, "CUserId");
	}

	ObjectNode fault(JsonNode f) {
		for (JsonNode l : ref.path("faultLib")) if (t(l, "spn_code").equals(t(f, "spn")) && t(l, "fmi_code").equals(t(f, "fmi"))) return (ObjectNode) l;
		return o("spn_code", t(f, "spn"), "fmi_code", t(f, "fmi"), "fault_desc", "未知故障");
	}

	static String faultTime(JsonNode f) { return fmt(TS, ago(f.path("ago").asInt() + 0.3)); }

	ObjectNode pos(ObjectNode d) {
		JsonNode p = d.path("pos");
		StringBuilder alarm = new StringBuilder();
		for (JsonNode f : d.path("faults")) alarm.append(alarm.length() > 0 ? "$" : "").append(t(fault(f), "fault_desc"));
		return o("car_id", t(d, "CLcnNo"), "dtu_id", t(d, "CDevCde"), "lon_wgs84", p.path("lon").asDouble(), "lat_wgs84", p.path("lat").asDouble(),
				"altitude", p.path("altitude").asInt(), "speed", p.path("speed").asDouble(), "direction", p.path("direction").asInt(), "alarm_info", alarm.toString(),
				"gps_time", fmt(TS, ago(online(d) ? 0.001 : 1)), "status", online(d) ? "在线" : "离线", "map_addr", t(p, "addr"), "sim_id", t(d, "sim_id"));
	}

	/** A device's driving days within [from, to] (yyyy-MM-dd...), oldest first: date, km, oil (L), secs, beh {behaviour: count}. */
	List<ObjectNode> days(ObjectNode d, String from, String to) {
		List<ObjectNode> l = list();
		for (JsonNode x : d.path("days")) {
			String date = day(x.get(0).asInt());
			if (date.compareTo(d10(from)) >= 0 && (to.isEmpty() || date.compareTo(d10(to)) <= 0))
				l.add(o("date", date, "km", x.get(1).asDouble(), "oil", x.get(2).asDouble(), "secs", x.get(3).asInt(), "beh", x.get(4)));
		}
		l.sort(Comparator.comparing(x -> t(x, "date")));
		return l;
	}

	double[] sum(List<ObjectNode> days) {
		double[] s = new double[3];
		for (ObjectNode x : days) { s[0] += x.path("km").asDouble(); s[1] += x.path("oil").asDouble(); s[2] += x.path("secs").asDouble(); }
		return s;
	}

	/** Average L/100km over the given days (0 without mileage). */
	double wear(List<ObjectNode> days) { double[] s = sum(days); return s[0] == 0 ? 0 : s[1] / s[0] * 100; }

	double avgWear(ObjectNode d) { return wear(days(d, "", "")); }

	/** The share (0-100) of the other demo devices whose average L/100km over [from, to] is higher than w. */
	double beaten(ObjectNode d, double w, String from, String to) {
		int higher = 0;
		for (ObjectNode x : dev.values()) if (x != d && wear(days(x, from, to)) > w) higher++;
		return dev.size() < 2 ? 0 : r2(100.0 * higher / (dev.size() - 1));
	}

	ObjectNode dayRow(ObjectNode d, ObjectNode x) {
		double km = x.path("km").asDouble(), w = km == 0 ? 0 : x.path("oil").asDouble() / km * 100, avg = avgWear(d);
		int secs = x.path("secs").asInt();
		boolean abn = w > avg * 1.05;
		return o("drive_date", t(x, "date"), "total_mileage", km, "avg_oilwear", r2(w), "avg_speed", r2(secs == 0 ? 0 : km / secs * 3600), "drive_time", String.valueOf(secs),
				"oil_comapre", beaten(d, w, t(x, "date"), t(x, "date")), "maybe_abn", abn ? "1" : "0",
				"tip_info", abn ? "当日油耗" + r2(w) + "L/100km，高于平均" + r2(avg) + "L/100km，请检查驾驶习惯与车况" : "");
	}

	List<ObjectNode> behaviours(Req r, String k1, String k2) {
		List<ObjectNode> l = list();
		for (ObjectNode x : days(dv(r, "CDevCde"), r.s("drive_date"), r.s("drive_date")))
			x.path("beh").fields().forEachRemaining(e -> l.add(o(k1, e.getKey(), "frequency", e.getValue().asInt(), k2, 2 * e.getValue().asInt())));
		return l;
	}

	/** A driving day's scores on the ten behaviour axes of data.json, each 10 less its deduction (2 a time), not below 0; none for a day without driving. */
	List<ObjectNode> scores(Req r) {
		List<ObjectNode> l = list();
		for (ObjectNode x : days(dv(r, "CDevCde"), r.s("drive_date"), r.s("drive_date")))
			for (JsonNode b : ref.path("behaviours")) {
				int n = x.path("beh").path(b.asText()).asInt();
				l.add(o("behavior", b.asText(), "frequency", n, "score", Math.max(0, 10 - 2 * n)));
			}
		return l;
	}

	// ------------------------------------------------------------ maintenance
	/** Where a device stands: total and last-maintained mileage, next maintenance by mileage (interval) and date (months). */
	ObjectNode mstate(ObjectNode d) {
		JsonNode m = ref.path("maintain");
		int iv = m.path("interval").asInt(), total = d.path("total").asInt(), lastby = d.path("lastby").asInt(), count = lastby / iv, n = m.path("types").size();
		LocalDate last = ld(t(d, "lastbyTime").isEmpty() ? t(d, "buy") : t(d, "lastbyTime")), next = last.plusMonths(m.path("months").asInt());
		if (!t(d, "nextTime").isEmpty()) next = ld(t(d, "nextTime"));
		int nextKm = d.has("nextMileage") ? d.path("nextMileage").asInt() : lastby + iv;
		return o("total", total, "lastby", lastby, "lastTime", last.toString(), "count", count, "next", next.toString(), "nextKm", nextKm, "remain", nextKm - total,
				"hours", ChronoUnit.HOURS.between(LocalDateTime.now(), next.atStartOfDay()), "nextType", count % n, "lastType", (count + n - 1) % n);
	}

	ObjectNode mtype(int i, String itemsKey) {
		JsonNode ty = ref.path("maintain").path("types").get(i);
		return o("maintain_type", t(ty, "maintain_type"), "maintain_mileage", ref.path("maintain").path("interval").asInt(), itemsKey, ty.path("items"));
	}

	ObjectNode maintain(ObjectNode d) {
		ObjectNode s = mstate(d);
		return o("dtu_id", t(d, "CDevCde"), "car_id", t(d, "CLcnNo"), "cur_mileage", s.get("total"), "last_time", s.get("lastTime"), "next_time", s.get("next"),
				"next_mileage", s.get("nextKm"), "last_mileage", s.get("lastby"), "nextmaintain", mtype(s.path("nextType").asInt(), "Item_list"),
				"lastmaintain", mtype(s.path("lastType").asInt(), "Item_list"));
	}

	/** A maintenance alert to every user of the car when it is due within 1000 km or 30 days. */
	void remind(ObjectNode d) {
		ObjectNode s = mstate(d);
		if (s.path("remain").asInt() <= 1000 || s.path("hours").asLong() <= 720)
			for (String u : users(d))
				msg(u, "11", "保养提醒", plate(d) + "需要进行" + t(mtype(s.path("nextType").asInt(), "x"), "maintain_type") + "，剩余里程" + t(s, "remain") + "km，建议保养日期" + t(s, "next"),
						d, "M" + t(d, "CDevCde"));
	}

	// ------------------------------------------------------------ notifications, stations, bookings
	ObjectNode msg(String to, String type, String title, String cnt, ObjectNode d, String biz) {
		ObjectNode m = o("CMessageId", Long.toString(next()), "CType", type, "CTitle", title, "CCnt", cnt, "TCrtTm", fmt("yyyy-MM-dd HH:mm", new Date()),
				"CDevCde", d == null ? "" : t(d, "CDevCde"), "CLcnNo", d == null ? "" : t(d, "CLcnNo"), "CBusinessId", biz, "CUrl", "").put("to", to);
		msgs.add(m);
		return m;
	}

	String me(Req r) { return r.me == null ? "" : t(r.me, "CUserId"); }

	static double dist(JsonNode s, double lon, double lat) {
		double a = Math.toRadians(s.path("lat").asDouble()), b = Math.toRadians(lat), dl = Math.toRadians(s.path("lon").asDouble() - lon);
		return 6371 * Math.acos(Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(dl)));
	}

	ObjectNode book(String id) {
		ObjectNode b = books.get(id);
		if (b == null || b.path("deleted").asBoolean()) throw new E("3002", "预约不存在");
		return b;
	}

	// ------------------------------------------------------------ main API methods
	void on(String n, H h) { api.put(n, h); }

	void mainApi() {
		// accounts: the protocol agreed with AccountServiceImpl (no account code is evidenced in the app)
		on("accountBizAction.checkUserId", r -> { if (acc.containsKey(r.s("CMobile"))) throw new E("2006", "该手机号已注册"); return null; });
		on("accountBizAction.issueAuthCode", r -> {
			String m = r.s("CMobile"), type = r.s("IType"), c = String.format("%06d", rnd.nextInt(1000000)), id = hex(16);
			if ("1".equals(type)) acct(m);
			sms.put(m, new String[]{c, type, id, Long.toString(new Date().getTime())});
			System.out.println("[backend] SMS code for " + m + " (type " + type + "): " + c);
			return o("msgId", id);
		});
		on("accountBizAction.checkValidCode", r -> { code(r); return o("msgId", sms.get(r.s("CMobile"))[2]); });
		on("accountBizAction.register", r -> {
			String m = r.s("CMobile");
			if (acc.containsKey(m)) throw new E("2006", "该手机号已注册");
			code(r);
			sms.remove(m);
			newAcct(m, r.s("CPassword")).put("invitation", r.s("CInvitationCode"));
			if (!r.s("CUid").isEmpty()) auths.put(r.s("IAuthType") + ":" + r.s("CUid"), m);
			return null;
		});
		on("accountBizAction.login", r -> {
			ObjectNode a;
			String key = r.s("IAuthType") + ":" + r.s("CUid");
			if (!r.s("CUserId").isEmpty()) {
				a = acct(r.s("CUserId"));
				if (!t(a, "pwd").equals(r.s("CPassword"))) throw new E("2003", "密码错误");
				if (!r.s("CUid").isEmpty()) auths.put(key, t(a, "CUserId"));
			} else if (auths.containsKey(key)) a = acc.get(auths.get(key));
			else throw new E("2021", "该第三方账号尚未绑定");
			return login(a);
		});
		on("accountBizAction.autoLogin", r -> {
			if (r.me == null || !me(r).equals(r.s("CUserId"))) throw new E("1009", "登录已失效，请重新登录");
			return wire(r.me, true);
		});
		on("accountBizAction.checkBindAuthAccount", r -> {
			if (!auths.containsKey(r.s("IAuthType") + ":" + r.s("CUid"))) throw new E("2021", "该第三方账号尚未绑定");
			return null;
		});
		on("accountBizAction.getAccountInfo", r -> wire(acct(r.s("CUserId").isEmpty() ? me(r) : r.s("CUserId")), false));
		on("accountBizAction.modifyAccountInfo", r -> {
			ObjectNode a = acct(r.s("CUserId"));
			for (String k : new String[]{"CNiceName", "CRealName", "CGender"}) if (r.d.hasNonNull(k)) a.put(k, r.s(k));
			return wire(a, false);
		});
		on("accountBizAction.resetPassword", r -> {
			ObjectNode a = acct(r.s("CMobile"));
			code(r);
			sms.remove(r.s("CMobile"));
			a.put("pwd", r.s("CPassword"));
			return null;
		});
		on("accountBizAction.changePassword", r -> {
			ObjectNode a = acct(r.s("CUserId"));
			if (!t(a, "pwd").equals(r.s("COldPassword"))) throw new E("2003", "原密码错误");
			a.put("pwd", r.s("CPassword"));
			return null;
		});

		// cars: binding, applications, users
		on("telematicsBizAction.isCanBindCar", r -> { canBind(dv(r, "CDevCde"), r); return null; });
		on("telematicsBizAction.bindCar", r -> {
			ObjectNode d = dv(r, "CDevCde");
			String m = r.s("CUserId");
			if (r.d.has("CLcnNo") && role(d, m) > 0) {
				checkPwd(d, r);
				for (String k : new String[]{"CLcnNo", "CType", "CLength", "CRmk"}) d.put(k, r.s(k));
				d.put("total", r.d.path("totalMileage").asInt()).put("lastby", r.d.path("lastbyMileage").asInt()).put("lastbyTime", r.s("lastbyTime")).put("buy", r.s("buyTime"));
			} else {
				canBind(d, r);
				bind(d, m, 1);
			}
			return rvt(role(d, m));
		});
		on("telematicsBizAction.applyBind", r -> {
			ObjectNode d = dv(r, "CDevCde"), a = acct(r.s("CUserId"));
			checkPwd(d, r);
			String m = r.s("CUserId"), own = owner(d);
			if (role(d, m) > 0) throw new E("2009", "您已绑定该车辆");
			if (own == null) throw new E("2010", "该车辆尚无车主，可直接绑定");
			if (d.path("apply").has(m)) throw new E("2011", "您已提交申请，请等待车主审核");
			obj(d, "apply").put(m, now());
			msg(own, "5", "绑定申请", name(a) + "(" + m + ")申请绑定车辆" + plate(d), d, m);
			return null;
		});
		on("telematicsBizAction.getCurrentUserCarInfo", r -> cars(t(byUc(r.s("CUcUserId")), "CUserId")));
		on("telematicsBizAction.getUserCarInfo", r -> cars(r.s("CUserId")));
		on("telematicsBizAction.unbindCar", r -> {
			ObjectNode d = dv(r, "CDevCde");
			if (role(d, r.s("CUserId")) == 0) throw new E("2014", "您未绑定该车辆");
			obj(d, "users").remove(r.s("CUserId"));
			if (owner(d) == null && d.path("users").size() > 0) obj(d, "users").put(users(d).get(0), 1);
			if (owner(d) == null) obj(d, "apply").removeAll();
			return null;
		});
		on("telematicsBizAction.getApplyBindInfo", r -> {
			List<ObjectNode> l = list();
			String m = r.s("CUserId");
			for (ObjectNode d : carsOf(m))
				if (role(d, m) % 2 == 1) d.path("apply").fieldNames().forEachRemaining(ap -> l.add(o("CUserId", ap, "CDevCde", t(d, "CDevCde"), "CLcnNo", t(d, "CLcnNo"),
						"CCnm", t(acc.get(ap), "CRealName"), "CNickName", t(acc.get(ap), "CNiceName"), "NBindCount", d.path("users").size())));
			return l;
		});
		on("telematicsBizAction.verifyApplyBind", r -> {
			ObjectNode d = dv(r, "CDevCde");
			String m = r.s("CUserId");
			ownerOnly(r, d);
			if (!d.path("apply").has(m)) throw new E("2012", "该申请不存在或已处理");
			obj(d, "apply").remove(m);
			boolean ok = r.d.path("COpt").asInt() == 1;
			if (ok) bind(d, m, 2);
			msg(m, "6", "绑定申请结果", ok ? "车主已同意您绑定车辆" + plate(d) : "车主拒绝了您绑定车辆" + plate(d) + "的申请", d, "");
			return null;
		});
		on("telematicsBizAction.changeCarInfo", r -> {
			ObjectNode d = dv(r, "CDevCde");
			if (role(d, r.s("CUserId")) == 0) throw new E("2014", "您未绑定该车辆");
			if (!r.s("CLcnNo").isEmpty()) d.put("CLcnNo", r.s("CLcnNo"));
			d.put("CType", r.s("CType")).put("CLength", r.s("CLength")).put("NWeight", r.d.path("NWeight").asDouble()).put("CRmk", r.s("CRmk"));
			return null;
		});
		on("telematicsBizAction.getCarInfoDetail", r -> {
			ObjectNode d = dv(r, "CDevCde");
			return o("CLcnNo", t(d, "CLcnNo"), "CType", vt("carTypes", t(d, "CType")), "CLength", vt("carLengths", t(d, "CLength")), "NWeight", d.path("NWeight").asDouble(), "CRmk", t(d, "CRmk"));
		});
		on("telematicsBizAction.getCarBindUserInfo", r -> {
			ObjectNode d = dv(r, "CDevCde");
			return each(users(d), u -> o("CCnm", t(acc.get(u), "CRealName"), "CNickName", t(acc.get(u), "CNiceName"), "CUserId", u, "CRole", rvt(role(d, u))));
		});
		on("telematicsBizAction.getUserImg", r -> o("CImgUrl", t(acct(r.s("CUserId")), "CPortrait")));
		on("telematicsBizAction.getDtusBindInfo", r -> each(strs(r.d.get("CDevCdes")), c -> {
			ObjectNode d = dev.get(c);
			return d == null ? null : o("CDevCde", c, "Users", each(users(d), u -> o("CUcUserId", t(acc.get(u), "CUcUserId"), "CUcUserAccount", u,
					"CBindRole", String.valueOf(role(d, u)), "CMob", u, "CNickName", t(acc.get(u), "CNiceName"), "CCnm", t(acc.get(u), "CRealName"))));
		}));
		on("telematicsBizAction.ownerUnBindCar", r -> {
			ObjectNode d = dv(r, "CDevCde");
			ownerOnly(r, d);
			String m = userByUc(d, r.s("CUcUserId"));
			obj(d, "users").remove(m);
			msg(m, "7", "解绑通知", "车主已解除您与车辆" + plate(d) + "的绑定", d, "");
			return null;
		});
		on("telematicsBizAction.ownerBindTransfer", r -> {
			ObjectNode d = dv(r, "CDevCde");
			ownerOnly(r, d);
			String m = userByUc(d, r.s("CUcUserId")), own = owner(d);
			if (own != null) obj(d, "users").put(own, 2);
			obj(d, "users").put(m, 1);
			msg(m, "23", "车主转让", "您已成为车辆" + plate(d) + "的车主", d, "");
			return null;
		});
		on("telematicsBizAction.ownerBindCar", r -> {
			ObjectNode d = dv(r, "CDevCde");
			ownerOnly(r, d);
			String m = t(acct(r.s("CMob")), "CUserId");
			if (role(d, m) > 0) throw new E("2009", "该用户已绑定此车辆");
			bind(d, m, 2);
			msg(m, "6", "绑定通知", "车主已将您添加为车辆" + plate(d) + "的司机", d, "");
			return null;
		});

		// the device's own data: install state, engines, ECU values, positions, tracks
		on("carBizAction.dtuInstallCheck", r -> {
			ObjectNode d = dv(r, "CDevCde");
			String tm = fmt(TS, ago(online(d) ? 0.002 : 1));
			return o("gather_switch", online(d) ? "1" : "0", "online_time", tm, "gps_time", tm, "gather_time", tm);
		});
		on("telematicsBizAction.getDtusByCarFlowNo", r -> each(dev.values(), d -> !t(d, "CCarFlowno").equals(r.s("carFlowNo")) ? null : o("dtu_id", t(d, "CDevCde"),
				"online_status", online(d) ? 1 : 0, "engine_no", t(d, "CEngineNo"), "manufactor", t(d, "CEngineCorp"), "engine_type", t(d, "CEngineType"),
				"engine_use", t(d, "engine_use"), "product_date", t(d, "product_date"))));
		on("telematicsBizAction.ecuDataMonitor", r -> {
			ObjectNode d = dv(r, "dtuId");
			return ((ObjectNode) d.path("ecu").deepCopy()).put("dtu_id", t(d, "CDevCde")).put("online_status", online(d) ? 1 : 0).put("gather_time", fmt(TS, ago(0.002)));
		});
		on("telematicsBizAction.carOverviewQuery", r -> {
			int cars = 0, fault = 0, due = 0;
			double km = 0, oil = 0;
			for (ObjectNode d : r.me == null ? dev.values() : carsOf(me(r))) {
				cars++;
				fault += d.path("faults").size() > 0 ? 1 : 0;
				due += mstate(d).path("remain").asInt() <= 1000 ? 1 : 0;
				km += d.path("total").asDouble();
				oil += sum(days(d, "", ""))[1];
			}
			return o("total_cars", cars, "fault_cars", fault, "maintain_cars", due, "total_mileage", km, "total_oils", r2(oil), "total_gas", 0);
		});
		on("telematicsBizAction.getCurrentUserCarPositionList", r -> each(carsOf(t(byUc(r.s("CUcUserId")), "CUserId")), d -> {
			String last = "";
			for (JsonNode f : d.path("faults")) if (faultTime(f).compareTo(last) > 0) last = faultTime(f);
			return pos(d).put("is_fault", last.isEmpty() ? 0 : 1).put("last_faulttime", last);
		}));
		on("telematicsBizAction.getCarPositionInfo", r -> pos(dv(r, "CDevCde")));
		on("telematicsBizAction.getCarTrackInfo", r -> {
			ObjectNode d = dv(r, "CDevCde");
			JsonNode tr = d.path("pos").path("track");
			long b = new SimpleDateFormat(TS).parse(r.s("btime")).getTime(), e = new SimpleDateFormat(TS).parse(r.s("etime")).getTime();
			List<ObjectNode> l = list();
			for (int i = 0; i < tr.size(); i++) {
				ObjectNode p = pos(d).put("lon_wgs84", tr.get(i).get(0).asDouble()).put("lat_wgs84", tr.get(i).get(1).asDouble()).put("acc_status", "开")
						.put("gps_time", fmt(TS, new Date(b + (e - b) * i / Math.max(1, tr.size() - 1))));
				p.remove(Arrays.asList("car_id", "status", "map_addr"));
				l.add(p);
			}
			return l;
		});

		// driving and fuel
		on("telematicsBizAction.getCarDriveInfo", r -> behaviours(r, "bad_behavior", "reduce_score"));
		on("telematicsBizAction.getDriveaction", r -> o("drive_date", d10(r.s("drive_date")), "scores", scores(r)));
		on("telematicsBizAction.getOilwearInfoByDate", r -> { ObjectNode d = dv(r, "CDevCde"); return each(days(d, r.s("btime"), r.s("etime")), x -> dayRow(d, x)); });
		on("telematicsBizAction.getCarDriveReport", api.get("telematicsBizAction.getOilwearInfoByDate"));
		on("telematicsBizAction.getOilwearByMonth", r -> {
			ObjectNode d = dv(r, "dtu_id");
			String from = r.s("month") + "-01", to = r.s("month") + "-31";
			List<ObjectNode> m = days(d, from, to);
			double[] s = sum(m);
			double w = wear(m);
			return o("total_mileage", r2(s[0]), "total_oilwear", Math.round(s[1]), "avg_oilwear", r2(w), "oil_rate", beaten(d, w, from, to));
		});
		on("telematicsBizAction.getOilwearInfo", r -> {
			ObjectNode d = dv(r, "CDevCde");
			return each(days(d, r.s("btime"), r.s("etime")), x -> dayRow(d, x).put("begin_time", t(x, "date") + " 08:00:00").put("tot_mileage", x.path("km").asDouble())
					.put("end_time", t(x, "date") + String.format(" %02d:%02d:00", 8 + x.path("secs").asInt() / 3600, x.path("secs").asInt() / 60 % 60)).put("tot_drivetime", t(x, "secs")));
		});
		on("telematicsBizAction.driveOilReport", r -> {
			ObjectNode d = null;
			for (ObjectNode x : dev.values()) if (t(x, "CCarFlowno").equals(r.s("carFlowNo"))) d = x;
			JsonNode tr = d == null ? M.createArrayNode() : d.path("pos").path("track"), a = tr.path(0), b = tr.path(tr.size() - 1);
			return o("report", d == null ? list() : each(days(d, r.s("queryDate"), r.s("queryDate")), x -> o("begin_time", t(x, "date") + " 08:00:00", "end_time", t(x, "date") + " 18:00:00",
					"total_mileage", x.get("km"), "run_time", x.path("secs").asInt() + 1800, "drivie_time", x.get("secs"), "total_oil", x.get("oil"),
					"begin_lon", a.path(0).asDouble(), "begin_lat", a.path(1).asDouble(), "end_lon", b.path(0).asDouble(), "end_lat", b.path(1).asDouble())));
		});

		// diagnosis and faults
		on("carBizAction.getDiagnoseParam", r -> ((ObjectNode) dv(r, "dtu_id").path("param").deepCopy()).put("dtu_id", r.s("dtu_id")));
		on("carBizAction.setDiagnoseParam", r -> {
			ObjectNode d = dv(r, "dtu_id");
			for (String k : new String[]{"auto_switch", "atuo_type", "auto_diagnum", "auto_diagtype", "auto_sampnum", "auto_samptimes"}) if (r.d.has(k)) obj(d, "param").set(k, r.d.get(k));
			return null;
		});
		on("carBizAction.diagnose", r -> {
			ObjectNode d = dv(r, "dtu_id");
			List<ObjectNode> ds = days(d, "", ""), health = list(), eng = list(), fl = list();
			ObjectNode last = ds.isEmpty() ? o("km", 0, "oil", 0, "secs", 0) : ds.get(ds.size() - 1);
			for (JsonNode c : ref.path("checks")) {
				double v = d.path("ecu").path(t(c, "key")).asDouble();
				if (c.has("max") && v > c.path("max").asDouble() || c.has("min") && v < c.path("min").asDouble())
					health.add(o("abn_code", t(c, "abn_code"), "abn_name", t(c, "abn_name"), "judge_cond", t(c, "judge_cond"), "deal_advice", t(c, "deal_advice")));
			}
			for (JsonNode f : d.path("faults")) {
				ObjectNode lib = fault(f);
				eng.add(o("abn_code", t(lib, "fault_code"), "abn_name", t(lib, "fault_desc"), "judge_cond", "SPN " + t(f, "spn") + " FMI " + t(f, "fmi"), "deal_advice", t(lib, "repair_advise")));
				fl.add(o("fault_code", t(lib, "fault_code"), "fault_desc", t(lib, "fault_desc"), "fault_reason", t(lib, "fault_reason"), "deal_advise", t(lib, "repair_advise"),
						"recom_good", t(lib, "recom_good")));
			}
			double km = last.path("km").asDouble(), secs = last.path("secs").asDouble();
			ObjectNode g = o("diagnose_id", Long.toString(next()), "dtu_id", t(d, "CDevCde"), "diagnose_type", "立即诊断", "sample_num", 1, "gather_num", 1, "begin_time", now(),
					"end_time", now(), "tot_mileage", km, "tot_oilwear", last.path("oil").asDouble(), "tot_drivetime", String.valueOf((int) secs),
					"avg_speed", r2(secs == 0 ? 0 : km / secs * 3600), "max_rev", String.valueOf(d.path("ecu").path("ecu_rpm").asInt() + 600), "max_throttle", "85",
					"healthList", health, "enginefaults", eng, "faultList", fl);
			diags.add(g);
			return o("diagnose_id", t(g, "diagnose_id"));
		});
		on("carBizAction.healthReportCreate", r -> {
			// the report the app built from the OBD box; ranked among all reports by fuel use per km and by driving deductions
			ObjectNode g = ((ObjectNode) r.d.deepCopy()).put("diagnose_id", Long.toString(next()));
			g.remove("sessionId");
			for (String k : new String[]{"healthList", "faultList", "enginefaults"}) if (!g.path(k).isArray()) g.putArray(k);
			int bad = 0, oilRank = 1, driveRank = 1, n = 0;
			for (JsonNode x : g.path("driveInfos")) bad += x.path("reduce_score").asInt();
			double km = g.path("tot_mileage").asDouble();
			g.put("bad", bad).put("wear", km == 0 ? 0 : g.path("tot_oilwear").asDouble() / km);
			for (ObjectNode x : diags)
				if (x.has("wear")) {
					n++;
					oilRank += x.path("wear").asDouble() < g.path("wear").asDouble() ? 1 : 0;
					driveRank += x.path("bad").asInt() < bad ? 1 : 0;
				}
			diags.add(g);
			return o("diagnose_id", t(g, "diagnose_id"), "oil_rank", oilRank, "oil_ahead", n == 0 ? 100 : r2(100.0 * (n + 1 - oilRank) / n),
					"drive_rank", driveRank, "drive_ahead", n == 0 ? 100 : r2(100.0 * (n + 1 - driveRank) / n));
		});
		on("carBizAction.getDiagnoseList", r -> {
			List<ObjectNode> l = list();
			for (int i = diags.size() - 1; i >= 0 && l.size() < r.d.path("query_num").asInt(20); i--) if (t(diags.get(i), "dtu_id").equals(r.s("CDevCde"))) l.add(diags.get(i));
			return l;
		});
		on("carBizAction.getDiagnoseInfo", r -> {
			for (ObjectNode g : diags) if (t(g, "diagnose_id").equals(r.s("diagnose_id"))) return g;
			throw new E("2020", "诊断报告不存在");
		});
		on("messageBizAction.queryFaultData", r -> {
			String[] k = r.s("CBusinessId").split("-");
			ObjectNode d = dev.get(k[0]);
			JsonNode f = d == null || k.length < 2 ? null : d.path("faults").get((int) num(k[1]));
			if (f == null) throw new E("2020", "故障记录不存在");
			ObjectNode lib = fault(f).deepCopy().put("update_time", faultTime(f)).put("selectGoodsNum", 1);
			return o("fault_time", faultTime(f), "spn_code", t(f, "spn"), "fmi_code", t(f, "fmi"), "car_id", Collections.singletonList(plate(d)), "faultType", t(lib, "fault_type"),
					"faultInfo", Collections.singletonList(lib));
		});
		on("carBizAction.queryFaultInfo", r -> each(ref.path("faultLib"), x -> t(x, "spn_code").equals(r.s("spn_code")) && t(x, "fmi_code").equals(r.s("fmi_code")) ? x : null));
		on("carBizAction.queryEcudataConfig", r -> list());

		// maintenance
		on("messageBizAction.adjustMaintain", r -> {
			ObjectNode d = dv(r, "CDevCde");
			d.put("total", r.d.path("totalMileage").asInt()).put("lastby", r.d.path("lastbyMileage").asInt()).put("lastbyTime", r.s("lastbyTime")).put("buy", r.s("buyTime"))
					.remove(Arrays.asList("nextTime", "nextMileage"));
			remind(d);
			return null;
		});
		on("messageBizAction.queryMaintain", r -> {
			ObjectNode d = dv(r, "CDevCde");
			return o("total_mileage", d.path("total").asInt(), "lastby_mileage", d.path("lastby").asInt(), "lastby_time", t(d, "lastbyTime"), "buy_date", t(d, "buy"));
		});
		on("messageBizAction.getmaintain", r -> maintain(dv(r, "dtu_id")));
		on("messageBizAction.getmaintainDetail", r -> {
			ObjectNode s = mstate(dv(r, "CDevCde"));
			return o("maintain", mtype(s.path("nextType").asInt(), "item_list").put("maintain_times", s.path("count").asInt()), "remain_mileage", s.get("remain"),
					"remain_hour", s.get("hours"), "next_time", s.get("next"), "next_type", s.path("nextType").asInt() + 1);
		});
		on("messageBizAction.savemaintain", r -> {
			ObjectNode d = dv(r, "dtu_id");
			d.put("lastby", d.path("total").asInt()).put("lastbyTime", r.s("maintain_time")).remove(Arrays.asList("nextTime", "nextMileage"));
			if (r.d.has("next_time")) d.put("nextTime", r.s("next_time"));
			if (r.d.has("next_mileage")) d.put("nextMileage", r.d.path("next_mileage").asInt());
			return null;
		});
		on("messageBizAction.querymaintaintype", r -> each(ref.path("maintain").path("types"), x -> o("maintain_type", t(x, "maintain_type"))));
		on("messageBizAction.getMaintainByMessageId", r -> {
			ObjectNode m = find(M.valueToTree(msgs), "CMessageId", r.s("CMessageId"));
			if (m == null || !dev.containsKey(t(m, "CDevCde"))) throw new E("2020", "消息不存在");
			return maintain(dev.get(t(m, "CDevCde")));
		});
		on("messageBizAction.queryVehicleMaintain", r -> {
			ObjectNode m = find(M.valueToTree(msgs), "CMessageId", r.s("CMessageId"));
			String dc = m != null ? t(m, "CDevCde") : r.s("CDevCde");
			return each(dev.containsKey(dc) ? Collections.singletonList(dev.get(dc)) : carsOf(me(r)), d -> {
				ObjectNode x = maintain(d);
				return o("CLcnNo", t(d, "CLcnNo"), "CDevCde", t(d, "CDevCde"), "CMessageId", t(m, "CMessageId"), "CUserId", me(r), "VCurMileage", t(x, "cur_mileage"),
						"VLastTime", t(x, "last_time"), "VLastMileage", t(x, "last_mileage"), "VLastTypeName", t(x.path("lastmaintain"), "maintain_type"),
						"VNextTime", t(x, "next_time"), "VNextMileage", t(x, "next_mileage"), "VNextTypeName", t(x.path("nextmaintain"), "maintain_type"));
			});
		});

		// notifications: broadcast ones (to = null) and the user's own; read and deleted per user
		on("messageBizAction.getHistoryMessageList", r -> {
			String u = r.s("CUserId");
			List<String> types = strs(r.d.get("CType"));
			return each(msgs, m -> {
				String id = t(m, "CMessageId");
				if (!(m.path("to").isNull() || !u.isEmpty() && u.equals(t(m, "to"))) || !types.contains(t(m, "CType")) || num(id) <= num(r.s("CMessageId")) || delM.contains(id + "|" + u))
					return null;
				ObjectNode w = m.deepCopy().put("BRead", readM.contains(id + "|" + u));
				w.remove("to");
				return w;
			});
		});
		on("messageBizAction.readMessages", r -> { for (String id : strs(r.d.get("CMessageIds"))) readM.add(id + "|" + me(r)); return null; });
		on("messageBizAction.deleteMessages", r -> { for (String id : strs(r.d.get("CMessageIds"))) delM.add(id + "|" + me(r)); return null; });

		// reference data
		for (String[] k : new String[][]{{"oilBizAction.getArea", "areas"}, {"pictureBizAction.getBannerList", "banners"}, {"pictureBizAction.getStartPicture", "startPicture"},
				{"menuBizAction.createMenus", "menus"}, {"telBizAction.getTelList", "tels"}, {"baseCodeBizAction.getCarLength", "carLengths"},
				{"baseCodeBizAction.getCarType", "carTypes"}, {"baseCodeBizAction.getCustomServiceType", "customServiceTypes"}, {"carBizAction.queryEcumonitorVersion", "ecuVersion"}})
			on(k[0], r -> ref.path(k[1]));
		on("oilBizAction.getOilByArea", r -> {
			List<ObjectNode> l = list();
			ref.path("oil").path(r.s("CAreaCde")).fields().forEachRemaining(e -> l.add(o("CType", o("text", e.getKey()), "NPrice", e.getValue().asDouble())));
			return o("oilPriceList", l);
		});
		on("telematicsBizAction.queryResLevelModelByComRelOut", r -> {
			String want = r.s("relCategoryFlag");
			JsonNode h = ref.path("home");
			ObjectNode all = M.createObjectNode();
			List<ObjectNode> ban = list(), bout = list(), spec = list();
			for (JsonNode b : ref.path("banners")) ban.add(o("seq", b.path("NOrder").asInt(), "imageUrl", t(b, "CImgUrl"), "openUrl", t(b, "COutUrl")));
			for (JsonNode g : ref.path("goods"))
				bout.add(o("seq", bout.size() + 1, "imageUrl", t(g, "goods_app_images"), "openUrl", base + H5 + "searchresult/tag?keyword=" + URLEncoder.encode(t(g, "goods_name"), U8),
						"name", t(g, "goods_name"), "sellPrice", g.path("goods_sale_price").asDouble(), "originalPrice", g.path("original").asDouble()));
			for (JsonNode s : h.path("special")) spec.add(((ObjectNode) s.deepCopy()).put("seq", spec.size() + 1));
			if (want.contains("OutHomeBanner")) all.set("OutHomeBanner", o("detail", ban));
			if (want.contains("OutHomeBoutique")) all.set("OutHomeBoutique", o("title", t(h, "boutiqueTitle"), "moreUrl", base + H5 + "main/home", "detail", bout));
			if (want.contains("OutHomeCarOwner")) all.set("OutHomeCarOwner", o("title", t(h, "carOwnerTitle"), "detail", h.path("carOwner")));
			if (want.contains("OutHomeSpecial")) all.set("OutHomeSpecial", o("title", t(h, "specialTitle"), "detail", spec));
			return Collections.singletonList(all);
		});
		on("telBizAction.getTelCCnm", r -> each(strs(r.d.get("imids")), id -> {
			// ServiceName has no Jackson names, so its keys are the bean names (cimId, ccnm, ...); cimId repeats the id asked for
			JsonNode x = find(ref.path("tels"), "CImId", id.split("@")[0]);
			ObjectNode w = M.createObjectNode();
			if (x != null) x.fields().forEachRemaining(e -> w.set(e.getKey().replaceFirst("^[A-Z]+", e.getKey().replaceAll("^([A-Z]+).*", "$1").toLowerCase()), e.getValue()));
			return x == null ? null : w.put("cimId", id);
		}));
		on("telematicsBizAction.getAntifakeURL", r -> o("AntifakeURL", base + "/antifake"));
		on("telematicsBizAction.getViolationURL", r -> Arrays.asList(o("CType", "1", "ViolationURL", base + "/violation"), o("CType", "2", "ViolationURL", base + "/violation")));
		on("appVersionBizAction.getLastVersion", r -> {
			if (!ref.path("versions").has(r.s("CType"))) throw new E("2020", "没有该类型的版本");
			return ref.path("versions").get(r.s("CType"));
		});
		on("telematicsBizAction.getShopURL", r -> o("ShopURL", base + H5 + "main/home"));
		on("telematicsBizAction.getShopOrderInfo", r -> {
			List<ObjectNode> l = list();
			for (int i = orders.size() - 1; i >= 0 && l.size() < 20; i--) {
				ObjectNode od = orders.get(i);
				for (JsonNode it : od.path("apiOrderItems"))
					l.add(o("area_name", t(od.path("receiveInfo"), "address"), "buyer_name", t(od.path("receiveInfo"), "name"), "member_nickname", name(acc.get(t(od, "mobile"))),
							"goods_name", t(it, "goodsName"), "buy_time", od.path("time").asLong() / 1000, "goods_id", t(it, "goodsId"), "goods_num", it.path("goodsNums").asInt()));
			}
			return l;
		});
		on("telematicsBizAction.queryShoppingCartCount", r -> {
			int n = 0;
			for (int c : carts.getOrDefault(me(r), new HashMap<>()).values()) n += c;
			return o("count", r.me == null ? 0 : n);
		});
		on("questionBizAction.getQuestionList", r -> page(M.convertValue(ref.path("questions"), List.class), r));

		// stations and bookings (a station accepts and finishes bookings on the service-point page, fws.html)
		on("carBizAction.searchStation", r -> each(ref.path("stations"), s -> (t(s, "station_name") + t(s, "station_addr") + t(s, "city") + t(s, "area")).contains(r.s("searchtext")) ? s : null));
		on("carBizAction.getNearStationList", r -> {
			double lon = r.d.path("lon").asDouble(), lat = r.d.path("lat").asDouble();
			List<JsonNode> l = list();
			for (JsonNode s : ref.path("stations")) if (dist(s, lon, lat) <= 100) l.add(s);
			l.sort(Comparator.comparingDouble(s -> dist(s, lon, lat)));
			return l;
		});
		on("carBizAction.getNearStationListByArea", r -> each(ref.path("stations"), s -> Arrays.asList("province", "city", "area").stream().allMatch(k -> r.s(k).isEmpty() || r.s(k).equals(t(s, k))) ? s : null));
		on("carBizAction.getAreaList", r -> {
			Map<String, Map<String, List<ObjectNode>>> m = new LinkedHashMap<>();
			for (JsonNode s : ref.path("stations")) {
				List<ObjectNode> as = m.computeIfAbsent(t(s, "province"), k -> new LinkedHashMap<>()).computeIfAbsent(t(s, "city"), k -> list());
				if (as.stream().noneMatch(a -> t(a, "countryName").equals(t(s, "area")))) as.add(o("countryName", t(s, "area")));
			}
			List<ObjectNode> l = list();
			m.forEach((p, cs) -> {
				List<ObjectNode> cl = list();
				cs.forEach((c, as) -> cl.add(o("cityName", c, "country", as)));
				l.add(o("provinceName", p, "city", cl));
			});
			return l;
		});
		on("reservationBizAction.saveReservation", r -> {
			ObjectNode s = find(ref.path("stations"), "station_code", r.s("stationId"));
			if (s == null) s = find(ref.path("stations"), "service_id", r.s("stationId"));
			String who = r.s("reservater").isEmpty() ? me(r) : r.s("reservater");
			if (s == null || r.s("appointmentTime").isEmpty() || who.isEmpty()) throw new E("3001", "预约信息不完整");
			ObjectNode b = ((ObjectNode) r.d.deepCopy()).put("reserveId", Long.toString(next())).put("stationId", t(s, "station_code")).put("stationName", t(s, "station_name"))
					.put("reservater", who).put("status", "NO_ACCEPT").put("currentStatus", "待受理").put("isFinish", false).put("hasComment", false);
			b.remove("sessionId");
			books.put(t(b, "reserveId"), b);
			return null;
		});
		on("reservationBizAction.findReservation", r -> page(newest(each(books.values(), b -> !b.path("deleted").asBoolean() && t(b, "reservater").equals(r.s("reservater"))
				&& (r.s("status").isEmpty() || r.s("status").equals(t(b, "status"))) ? b : null)), r));
		H rate = r -> {
			ObjectNode b = book(r.s(r.d.has("reserveId") ? "reserveId" : "sourceId")), ev = r.d.deepCopy();
			if (!b.path("isFinish").asBoolean()) throw new E("3003", "预约尚未完成，不能评价");
			if (b.path("hasComment").asBoolean()) throw new E("3004", "该预约已评价");
			ev.remove("sessionId");
			b.put("hasComment", true).set("evaluation", ev);
			return null;
		};
		on("reservationBizAction.serviceEvaluation", rate);
		on("serviceStationBizAction.createCommentByReservation", rate);
		on("serviceStationBizAction.logicDeleteReservation", r -> { book(r.s("id")).put("deleted", true); return null; });

		// feedback: the user's messages (no reply is written anywhere, so CommentCCnt stays empty)
		on("replyBizAction.addComment", r -> {
			if (r.s("CCnt").isEmpty()) throw new E("3101", "请填写留言内容");
			ObjectNode ty = find(ref.path("customServiceTypes"), "value", r.s("CType")), c = ((ObjectNode) r.d.deepCopy()).put("CReplyId", Long.toString(next()))
					.put("ReplyTCrtTm", now()).put("CUserId", r.me == null ? r.s("CTel") : me(r)).put("CCnm", ty == null ? r.s("CType") : t(ty, "text")).put("CommentCCnt", "");
			c.remove("sessionId");
			comments.add(0, c);
			return null;
		});
		on("replyBizAction.getUserReplyList", r -> page(each(comments, c -> t(c, "CUserId").equals(r.s("CUserId")) ? c : null), r).items);
	}

	// ------------------------------------------------------------ uploads, shop, pages
	synchronized ObjectNode upload(String kind, Map<String, Object> parts) {
		Object[] f = (Object[]) parts.get("theFile");
		String tok = String.valueOf(parts.get("access_token"));
		ObjectNode a = acc.get(String.valueOf(parts.get("CUserId"))), env = o("status", "0", "message", "成功", "data", null);
		if (f == null) return env.put("status", "3201").put("message", "没有文件");
		if ("avatar".equals(kind)) {
			if (!tok.isEmpty() && !"null".equals(tok) && !tokens.containsKey(tok)) return env.put("status", "1009").put("message", "登录已失效，请重新登录");
			if (a == null) return env.put("status", "2004").put("message", "账号不存在");
			env.set("data", o("CPortrait", a.put("CPortrait", store(f)).get("CPortrait")));
		} else if ("share".equals(kind)) env.set("data", o("CImgUrl", store(f)));
		else if (dev.containsKey(String.valueOf(parts.get("CDevCde")))) dev.get(String.valueOf(parts.get("CDevCde"))).put("installPhoto", store(f));
		else store(f);
		return env;
	}

	synchronized ObjectNode shop(String p, Map<String, String> q) {
		if (p.equals("/shop/")) {
			String k = q.getOrDefault("keyword", "null"), sq = q.getOrDefault("order_seq", "");
			List<Object> l = each(ref.path("goods"), g -> "null".equals(k) || t(g, "goods_name").toLowerCase().contains(k.toLowerCase()) || k.contains(t(g, "goods_name").split(" ")[0])
					? g : null);
			if (q.getOrDefault("order_by", "").contains("price")) l.sort(Comparator.comparingDouble(g -> ((JsonNode) g).path("goods_sale_price").asDouble()));
			if ("1".equals(sq) || "desc".equalsIgnoreCase(sq)) Collections.reverse(l);
			Req r = new Req();
			r.no = (int) num(q.getOrDefault("page_no", "1"));
			r.size = (int) num(q.getOrDefault("page_size", "10"));
			r.size = r.size > 0 ? r.size : 10;
			Page pg = page(l, r);
			return o("data", o("pages", o("total_count", pg.total, "page_no", pg.no, "page_size", pg.size), "list", pg.items));
		}
		// shop API (/shop/newapi/index.php?method=...): carts by session, orders of the signed-in user (never paid here)
		String sid = q.getOrDefault("sessionID", ""), key = sids.containsKey(sid) ? sids.get(sid) : "s:" + sid, method = q.getOrDefault("method", "");
		Map<String, Integer> cart = carts.computeIfAbsent(key, k -> new LinkedHashMap<>());
		JsonNode g = find(ref.path("goods"), "goods_id", q.getOrDefault("item_id", ""));
		ObjectNode ok = o("error_code", 200, "message", "成功"), a = acc.get(key);
		if (method.equals("item.cart.add")) {
			if (g == null) return o("error_code", 2617, "message", "商品不存在");
			int n = cart.getOrDefault(t(g, "goods_id"), 0) + (int) Math.max(1, num(q.getOrDefault("quantity", "1")));
			if (n > g.path("stock").asInt()) return o("error_code", 2618, "message", "库存不足");
			cart.put(t(g, "goods_id"), n);
		} else if (method.equals("item.cart.del")) cart.remove(q.getOrDefault("item_id", ""));
		else if (method.equals("item.cart.list")) ok.set("data", M.valueToTree(cartItems(cart)));
		else if (method.equals("order.list")) ok.set("data", M.valueToTree(newest(each(orders, od -> t(od, "mobile").equals(key) ? od : null))));
		else if (method.equals("order.create")) {
			if (a == null) return o("error_code", 2601, "message", "请先登录");
			if (cart.isEmpty()) return o("error_code", 2619, "message", "购物车是空的");
			double sum = 0;
			List<ObjectNode> items = cartItems(cart);
			for (ObjectNode it : items) sum += it.path("goodsPrice").asDouble() * it.path("goodsNums").asInt();
			ObjectNode od = o("orderSn", fmt("yyyyMMdd", new Date()) + next(), "userid", t(a, "CUcUserId"), "mobile", key, "paymentTime", "", "orderAmount", String.format("%.2f", sum),
					"orderState", "待付款", "shippingCompany", "", "shippingCode", "", "time", new Date().getTime(), "apiOrderItems", items,
					"receiveInfo", o("name", q.getOrDefault("name", ""), "phone", q.getOrDefault("phone", ""), "address", q.getOrDefault("address", "")));
			orders.add(od);
			cart.clear();
			msg(key, "31", "订单通知", "您的订单" + t(od, "orderSn") + "已提交，金额" + t(od, "orderAmount") + "元", null, t(od, "orderSn"));
			ok.set("data", od);
		} else return o("error_code", 2600, "message", "未知的方法 " + method);
		return ok;
	}

	List<ObjectNode> cartItems(Map<String, Integer> cart) {
		List<ObjectNode> l = list();
		cart.forEach((id, n) -> {
			JsonNode g = find(ref.path("goods"), "goods_id", id);
			l.add(o("goodsId", id, "goodsName", t(g, "goods_name"), "goodsPrice", String.format("%.2f", g.path("goods_sale_price").asDouble()), "goodsNums", n,
					"goodsImage", t(g, "goods_app_images"), "goodsUrl", base + H5 + "searchresult/tag?keyword=" + id));
		});
		return l;
	}

	/** The service-point page's calls: stations, a station's bookings, accept / finish a booking (the user is told in a message). */
	synchronized Object fws(String what, Map<String, String> q) {
		if (what.equals("stations")) return ref.path("stations");
		if (what.equals("bookings")) return each(books.values(), b -> !b.path("deleted").asBoolean() && t(b, "stationId").equals(q.get("stationId")) ? b : null);
		try {
			ObjectNode b = book(q.getOrDefault("id", ""));
			boolean accept = "accept".equals(what);
			if (!t(b, "status").equals(accept ? "NO_ACCEPT" : "ACCEPT")) throw new E("3005", "预约当前状态为" + t(b, "currentStatus"));
			b.put("status", accept ? "ACCEPT" : "OVER").put("currentStatus", accept ? "已受理" : "已完成").put("isFinish", !accept);
			msg(t(b, "reservater"), "23", "预约进度", "您在" + t(b, "stationName") + "的预约" + t(b, "currentStatus"), null, t(b, "reserveId"));
			return o("error_code", 200, "data", b);
		} catch (E e) {
			return o("error_code", e.code, "message", e.getMessage());
		}
	}

	/**
	 * The sepay cashier's pay server (SEPayConfig's base URL, shop host + /sepay), a billing stand-in: the pay types and the pay
	 * info of a shop order, in the envelope {code (0 = ok), message, version, data}. No payment ever completes here: nothing
	 * marks an order paid.
	 */
	synchronized ObjectNode sepay(String what, Map<String, String> q) {
		ObjectNode od = null, env = o("code", 0, "message", "成功", "version", "1.0");
		if (what.equals("violation")) return env.put("code", 3).put("message", "违章 " + q.getOrDefault("err_num", "") + " 未缴纳：支付未完成");
		for (ObjectNode x : orders) if (t(x, "orderSn").equals(q.getOrDefault("orderNo", ""))) od = x;
		if (od == null) return env.put("code", 1).put("message", "订单不存在");
		if (what.equals("payTypes")) return env.set("data", M.valueToTree(Arrays.asList(o("payment_type_id", "1", "name", "支付宝", "code", "alipay"),
				o("payment_type_id", "3", "name", "微信支付", "code", "wxpay"))));
		if (!what.equals("payInfo")) return env.put("code", 404).put("message", "未知的接口 " + what);
		String type = q.getOrDefault("payment_type_id", "");
		if (type.equals("1")) {
			String biz = o("out_trade_no", t(od, "orderSn"), "total_amount", t(od, "orderAmount"), "subject", "随车购订单").toString();
			try { biz = URLEncoder.encode(biz, U8); } catch (Exception ignored) { }
			// The sign here is random hex rather than an RSA2 signature over these parameters,
			// which is what Alipay expects for sign_type=RSA2, so Alipay would refuse this order
			// string.
			return env.put("data", "app_id=YOUR_ALIPAY_APP_ID&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
					+ now().replace(" ", "+") + "&version=1.0&sign=" + hex(64));
		}
		// The prepayid and sign are made up here. In WeChat Pay the prepay id comes from its
		// unified-order call and the sign is checked, so this data cannot start a real payment.
		if (type.equals("3")) return env.set("data", o("appid", "YOUR_WECHAT_APP_ID", "partnerid", "YOUR_MCH_ID", "prepayid", "wx" + hex(28), "package", "Sign=WXPay",
				"noncestr", hex(32), "timestamp", Long.toString(new Date().getTime() / 1000), "sign", hex(32)));
		return env.put("code", 2).put("message", "不支持的支付方式");
	}

	ObjectNode violation(Map<String, String> q) {
		String plate = q.getOrDefault("plate_number", "");
		return o("redata", o("erracc", o("err", each(ref.path("violations"), v -> (!plate.isEmpty() ? t(v, "plate").equals(plate) : t(v, "name").equals(q.get("name"))
				&& t(v, "id_number").equals(q.get("id_number"))) ? ((ObjectNode) v.deepCopy()).put("err_time", ago(v.path("ago").asInt()).getTime() / 1000) : null))));
	}

	synchronized String antifake(String code) {
		code = code == null ? "" : code.trim();
		int n = 0;
		for (JsonNode c : ref.path("antifake")) if (c.asText().equals(code)) n = fakes.merge(code, 1, Integer::sum);
		return "<html><body><h3>查询结果</h3><p>序列号 " + code + (n == 0 ? " 不存在，谨防假冒！" : " 为正品。" + (n == 1 ? "您是第一次查询。" : "已被查询" + n + "次，请注意辨别。")) + "</p></body></html>";
	}

	// ------------------------------------------------------------ CRM
	/*
	 * CRM wire (its client ApiInvokerImplWithFrom returns the ROOT object of an answer): success = {"returncode": 0, <payload
	 * keys: adminInfo, data, records, msgs, result, results, seatType, ...>}; error = {"returncode": <code>, "message": <text>},
	 * 4004 = unknown or expired agent token (the agent is signed out). The agent token (ServiceCrm.ucsessionid) travels as the
	 * HTTP header "token", as the long poll sends it; agent calls without a valid one get 4004, customer-side calls need none.
	 * A body may be form fields (a "data" field may hold JSON) or JSON (fields at its root or in its "data" object beside
	 * page_no/page_size). Paged answers put pageNo, pageSize and totalPage at the root. Chat "direct": "1" customer, "2" agent.
	 */
	void cr(String n, H h) { crm.put(n, h); }

	synchronized ObjectNode crmCall(String name, String tok, String s) throws Exception {
		ObjectNode root = M.createObjectNode();
		if (s.startsWith("{")) root = (ObjectNode) M.readTree(s);
		else for (Map.Entry<String, String> e : form(s).entrySet())
			root.set(e.getKey(), e.getKey().equals("data") && e.getValue().startsWith("{") ? M.readTree(e.getValue()) : M.valueToTree(e.getValue()));
		Req r = new Req();
		r.d = root.path("data").isObject() ? root.get("data") : root;
		r.no = root.path("page_no").asInt(1);
		r.size = root.path("page_size").asInt(20);
		Long id = ctok.get(tok == null || tok.isEmpty() ? t(root, "token") : tok);
		r.agent = id == null ? null : agents.get(id);
		try {
			H h = crm.get(name);
			if (h == null) throw new E("404", "未知的接口 " + name);
			ObjectNode res = (ObjectNode) h.run(r), env = o("returncode", 0);
			return res == null ? env : env.setAll(res);
		} catch (E e) {
			return o("returncode", (int) num(e.code), "message", e.getMessage());
		}
	}

	long aid(Req r) {
		if (r.agent == null) throw new E("4004", "客服登录已失效，请重新登录");
		return r.agent.path("adminid").asLong();
	}

	ObjectNode crmWire(ObjectNode a) {
		ObjectNode w = a.deepCopy().put("seq", "S" + t(a, "adminid")).put("jid", t(a, "account") + "@suneeedev").put("photo", base + "/img/" + t(a, "account") + ".png")
				.put("isCanUsed", "1").put("isDisplayApp", true).put("isStaff", true).put("belongToOrganize", t(a, "enterpriseCode")).put("access", "1");
		w.remove(Arrays.asList("password", "seatType", "province", "city"));
		return w.has("ucsessionid") ? w : w.put("ucsessionid", "");
	}

	JsonNode ent(String code) { JsonNode e = find(ref.path("enterprises"), "enterpriseCode", code); return e != null ? e : o("enterpriseCode", code); }

	ObjectNode groupChat(Sess s, int code) {
		return o("returncode", code, "isGroup", s.group, "groupAdminids", s.members, "idtIMSession", s.group ? s.sid : 0, "adminid", s.group ? s.master : 0,
				"groupAdminid", s.group ? s.sid : 0, "customerid", s.uc);
	}

	/** The conversation named by its id (r.d[sidKey] > 0), else the agent's open one with the customer r.d[ucKey]; null or 4104 when none. */
	Sess session(Req r, String sidKey, String ucKey, boolean must) {
		int sid = r.d.path(sidKey).asInt();
		for (Sess s : sessions) if (sid > 0 ? s.sid == sid : s.open && s.uc.equals(r.s(ucKey).split("@")[0]) && s.members.contains(aid(r))) return s;
		if (sid > 0 || must) throw new E("4104", "会话不存在");
		return null;
	}

	Sess newSession(String uc, String ent, long master) {
		Sess s = new Sess();
		s.sid = (int) next();
		s.uc = uc;
		s.ent = ent;
		s.master = master;
		if (master > 0) s.members.add(master);
		sessions.add(s);
		return s;
	}

	Chat chat(Sess s, long by, String type, String content, String filename, String mime, JsonNode extra) {
		Chat c = new Chat();
		String id = Long.toString(c.id = next());
		ObjectNode a = agents.get(c.by = by);
		c.s = s;
		c.readA.add(by);
		c.w = o("messageid", id, "messageId", id, "idtImRecord", id, "adminid", String.valueOf(by > 0 ? by : s.master), "userid", s.uc, "direct", by > 0 ? "2" : "1",
				"type", type, "content", content, "filename", filename, "mineType", mime, "timestamp", now(), "idtIMSession", s.group ? s.sid : 0, "play", false,
				"adminSender", (int) by, "from", by > 0 ? t(a, "name") : s.uc, "sender", by > 0 ? t(a, "account") : s.uc, "newThread", "0", "extra", extra);
		chats.add(c);
		notifyAll();
		return c;
	}

	/** A customer's message: goes to their open conversation with the enterprise, else to its least busy agent (signed-in ones first). */
	synchronized void fromCustomer(String uc, String ent, String type, String content, String filename, String mime) {
		Sess s = null;
		for (Sess x : sessions) if (x.open && x.uc.equals(uc) && x.ent.equals(ent)) s = x;
		if (s == null) {
			long pick = 0, best = Long.MAX_VALUE;
			for (ObjectNode a : agents.values()) {
				long id = a.path("adminid").asLong(), score = "1".equals(t(a, "loginstatus")) ? 0 : 1000;
				for (Sess x : sessions) score += x.open && x.members.contains(id) ? 1 : 0;
				if (t(a, "enterpriseCode").equals(ent) && score < best) { best = score; pick = id; }
			}
			s = newSession(uc, ent, pick);
		}
		chat(s, 0, type, content, filename, mime, null);
	}

	/** Newest first, 20 at most, older than the cursor (a message id) unless it is "0". */
	static List<ObjectNode> history(List<Chat> all, String cursor) {
		List<ObjectNode> l = list();
		for (int i = all.size() - 1; i >= 0 && l.size() < 20; i--) if (num(cursor) <= 0 || all.get(i).id < num(cursor)) l.add(all.get(i).w);
		return l;
	}

	static List<ObjectNode> lastOf(List<Chat> cs) { return cs.isEmpty() ? list() : Collections.singletonList(cs.get(cs.size() - 1).w); }

	boolean pending(long me) {
		for (Chat c : chats) if (c.id > delivered.getOrDefault(me, 0L) && c.by != me && c.s.members.contains(me)) return true;
		return false;
	}

	List<Object> imGroups(Sess s) { return each(s.members, m -> o("sessionGroupId", s.sid + "-" + m, "adminid", String.valueOf(m), "idtIMSession", s.sid)); }

	/** Adds (5004) or removes (5003) group members; the agent hears of it through the long poll. */
	void members(Sess s, JsonNode ids, boolean add) {
		for (String x : strs(ids)) {
			long m = num(x);
			if (agents.containsKey(m) && s.members.contains(m) != add) {
				if (add) s.members.add(m);
				else s.members.remove(m);
				events.computeIfAbsent(m, k -> list()).add(groupChat(s, add ? 5004 : 5003));
			}
		}
		notifyAll();
	}

	/** The long poll: answers at once when something waits for the agent, else holds up to backend.hold ms (counted in slices, not by clock). */
	synchronized ObjectNode poll(String tok) throws InterruptedException {
		Long me = ctok.get(tok);
		for (long left = Long.getLong("backend.hold", 60000); me != null && tok.equals(t(agents.get(me), "ucsessionid")); left -= 200) {
			List<ObjectNode> ev = events.getOrDefault(me, list());
			if (!ev.isEmpty()) return ev.remove(0);
			if (pending(me)) return o("returncode", 2001);
			if (left <= 0) return o("returncode", 2002);
			wait(Math.min(200, left));
		}
		return o("returncode", 4004, "message", "客服登录已失效，请重新登录");
	}

	ObjectNode crmUpload(Map<String, Object> parts) {
		Object[] f = null;
		for (Object v : parts.values()) if (v instanceof Object[]) f = (Object[]) v;
		if (f == null) return o("returncode", 4101, "message", "没有文件");
		String mime = URLConnection.guessContentTypeFromName((String) f[0]);
		return o("returncode", 0, "url", store(f), "filename", f[0], "mimeType", mime == null ? "application/octet-stream" : mime);
	}

	List<String> distinct(String k, String fk, String fv) {
		Set<String> s = new LinkedHashSet<>();
		for (ObjectNode a : agents.values()) if (fk == null || fv.equals(t(a, fk))) s.add(t(a, k));
		return new ArrayList<>(s);
	}

	void crmApi() {
		cr("app_verify_admin", r -> {
			for (ObjectNode a : agents.values())
				if (t(a, "account").equals(r.s("account")) && t(a, "password").equals(r.s("password"))) {
					String tk = hex(32);
					ctok.remove(t(a, "ucsessionid"));
					ctok.put(tk, a.put("ucsessionid", tk).put("loginstatus", "1").put("lastLoginTime", now()).path("adminid").asLong());
					delivered.put(a.path("adminid").asLong(), seq);
					notifyAll();
					return o("adminInfo", crmWire(a));
				}
			throw new E("4003", "账号或密码错误");
		});
		cr("app_admin_logout", r -> {
			aid(r);
			ctok.remove(t(r.agent, "ucsessionid"));
			r.agent.put("ucsessionid", "").put("loginstatus", "0");
			notifyAll();
			return null;
		});
		cr("app_query_customer_list", r -> {
			long me = aid(r);
			List<ObjectNode> l = list();
			for (int i = sessions.size() - 1; i >= 0; i--) {
				Sess s = sessions.get(i);
				if (!s.members.contains(me)) continue;
				List<Chat> cs = list();
				int unread = 0;
				for (Chat c : chats) if (c.s == s) { cs.add(c); unread += c.readA.contains(me) ? 0 : 1; }
				ObjectNode a = byUc(s.uc);
				String n = a == null ? s.uc : name(a);
				l.add(o("customer", o("userId", s.uc, "name", n, "phone", t(a, "CUserId"), "showName", n), "groupchat", groupChat(s, 0),
						"isCustomerLogin", a != null && a.has("accessToken"), "noReadCount", unread, "records", lastOf(cs)));
			}
			return o("data", l);
		});
		cr("app_query_customer_history_message", r -> {
			long me = aid(r);
			Sess s = session(r, "idtIMSession", "customerid", false);
			List<Chat> all = list();
			for (Chat c : chats) if (s != null ? c.s == s : c.s.uc.equals(r.s("customerid")) && c.s.members.contains(me)) { all.add(c); c.readA.add(me); }
			return o("records", history(all, r.s("idtImRecord")));
		});
		cr("app_send_im_message", r -> {
			Sess s = session(r, "idtIMSession", "targetJID", false);
			if (s == null) s = newSession(r.s("targetJID").split("@")[0], t(r.agent, "enterpriseCode"), aid(r));
			JsonNode extra = r.d.path("extra").isTextual() ? M.readTree(r.s("extra")) : r.d.get("extra");
			Chat c = chat(s, aid(r), r.s("type").isEmpty() ? "text" : r.s("type"), r.s("body"), r.s("filename"), r.s("mimeType"), extra);
			if (bridge != null) bridge.send(t(ent(s.ent), "serviceId"), s.uc, c.w);
			return o("messageid", c.id);
		});
		cr("app_get_im_message", r -> {
			long me = aid(r), after = Math.max(num(r.s("messageid")), delivered.getOrDefault(me, 0L));
			List<ObjectNode> l = list();
			for (Chat c : chats)
				if (c.id > after && c.by != me && c.s.members.contains(me)) {
					l.add(c.w);
					if (c.s.uc.equals(r.s("customerid"))) c.readA.add(me);
				}
			delivered.put(me, seq);
			return o("msgs", l);
		});
		cr("app_admin_info", r -> o("data", ((ObjectNode) ent(r.s("enterpriseCode")).deepCopy()).put("seatName", r.s("seatName"))));
		cr("app_audio_status", r -> {
			for (Chat c : chats) if (r.s("idtImRecord").isEmpty() ? t(c.w, "content").equals(r.s("content")) : c.id == num(r.s("idtImRecord"))) c.w.put("play", true);
			return null;
		});
		cr("app_admin_get_common_language", r -> {
			Page p = page(each(ref.path("commonWords"), w -> o("content", w.asText())), r);
			return o("results", o("list", p.items), "pageNo", p.no, "pageSize", p.size, "totalPage", p.pages);
		});
		cr("app_query_group_chat_info", r -> o("result", each(session(r, "idtIMSession", "-", true).members, m -> crmWire(agents.get(m)))));
		cr("app_admin_get_seat_type", r -> o("seatType", distinct("seatType", null, null)));
		cr("app_admin_get_province", r -> o("provinceList", distinct("province", null, null)));
		cr("app_admin_get_city", r -> o("cityList", distinct("city", "province", r.s("provinceName"))));
		cr("app_admin_get_service", r -> o("results", each(agents.values(), a -> a.path("adminid").asLong() != num(r.s("adminid")) && Arrays.asList("seatType", "province", "city")
				.stream().allMatch(k -> { String v = r.s(k.equals("seatType") ? k : k + "Name"); return v.isEmpty() || v.equals(t(a, k)); }) ? crmWire(a) : null)));
		cr("app_admin_tran_service", r -> {
			ObjectNode to = agents.get(num(r.s("nextAdminid")));
			if (to == null) throw new E("4102", "目标客服不存在");
			Sess s = session(r, "-", "targetJID", true);
			s.members.remove(aid(r));
			s.members.remove(s.master = to.path("adminid").asLong());
			s.members.add(s.master);
			s.ent = r.s("nextEnterpriseCode").isEmpty() ? t(to, "enterpriseCode") : r.s("nextEnterpriseCode");
			chat(s, aid(r), "system", t(r.agent, "name") + "将会话转接给" + t(to, "name"), "", "", null);
			return null;
		});
		cr("app_create_group_chat", r -> {
			Sess s = session(r, "-", "customerId", false);
			if (s == null) s = newSession(r.s("customerId"), t(r.agent, "enterpriseCode"), aid(r));
			s.group = true;
			members(s, r.d.get("adminids"), true);
			return o("result", imGroups(s));
		});
		cr("app_delete_group_chat", r -> {
			aid(r);
			Sess s = session(r, "idtIMSession", "-", true);
			members(s, r.d.get("adminids"), false);
			return o("result", imGroups(s));
		});
		cr("app_query_admin_list", r -> o("data", each(ref.path("enterprises"), e -> {
			List<Chat> cs = list();
			int unread = 0;
			boolean online = false;
			for (Chat c : chats) if (c.s.uc.equals(r.s("customerid")) && c.s.ent.equals(t(e, "enterpriseCode"))) { cs.add(c); unread += c.by > 0 && !c.readC ? 1 : 0; }
			for (ObjectNode a : agents.values()) online |= t(a, "enterpriseCode").equals(t(e, "enterpriseCode")) && "1".equals(t(a, "loginstatus"));
			return o("notReadCount", unread, "adminInfo", e, "records", lastOf(cs), "isAdminLogin", online);
		})));
		cr("app_query_admin_history_message", r -> {
			List<Chat> all = list();
			for (Chat c : chats) if (c.s.uc.equals(r.s("customerid")) && c.s.ent.equals(r.s("enterpriseCode"))) all.add(c);
			return o("records", history(all, r.s("idtImRecord")));
		});
		cr("app_message_status", r -> {
			for (Chat c : chats) if (c.by > 0 && c.s.uc.equals(r.s("customerid")) && c.s.ent.equals(r.s("enterpriseCode"))) c.readC = true;
			return null;
		});
		cr("app_release_admin", r -> {
			for (Sess s : sessions) if (s.uc.equals(r.s("customerid"))) s.open = false;
			return null;
		});
		cr("app_query_order", r -> {
			Page p = page(newest(each(orders, od -> t(od, "userid").equals(r.s("userid")) || t(od, "mobile").equals(r.s("userid")) ? od : null)), r);
			return o("orders", p.items, "pageNo", p.no, "pageSize", p.size, "totalPage", p.pages);
		});
	}

	// ------------------------------------------------------------ message helper (clq.url): the CRM chats read as threads
	/** A participant: {customer uc, null} or {null, enterprise code} (a service jid is c_<code> or the enterprise's serviceId). */
	String[] party(String p) {
		String id = p.split("@")[0];
		for (JsonNode e : ref.path("enterprises"))
			if (t(e, "serviceId").equals(id) || ("c_" + t(e, "enterpriseCode")).equalsIgnoreCase(id)) return new String[]{null, t(e, "enterpriseCode")};
		ObjectNode a = byUc(id);
		return new String[]{a == null ? id : t(a, "CUcUserId"), null};
	}

	String[] thread(Req r) {
		String[] a = party(r.s("participant1")), b = party(r.s("participant2"));
		return new String[]{a[0] != null ? a[0] : b[0], a[1] != null ? a[1] : b[1]};
	}

	ObjectNode helperMsg(Chat c) {
		String svc = t(ent(c.s.ent), "serviceId") + "@suneeedev", cus = c.s.uc + "@suneeedev", url = t(c.w, "content"), dir = url.substring(0, url.lastIndexOf('/') + 1);
		boolean file = !t(c.w, "type").matches("text|system");
		return o("id", c.id, "type", file ? "FILE" : "TEXT", "sender", c.by > 0 ? svc : cus, "receiver", c.by > 0 ? cus : svc, "content", url,
				"mimeType", file ? t(c.w, "mineType") : "text/plain", "downloadUrl", file ? dir : "", "prop1", file ? url.substring(dir.length()) : "",
				"fileName", t(c.w, "filename"), "serverReceivedTime", t(c.w, "timestamp"), "sendByCustomer", c.by == 0);
	}

	void clqApi() {
		clq.put("queryThread", r -> {
			String[] th = thread(r);
			List<ObjectNode> l = list();
			for (int i = chats.size() - 1; i >= 0; i--) {
				Chat c = chats.get(i);
				if (c.s.uc.equals(th[0]) && c.s.ent.equals(th[1]) && (num(r.s("lastId")) <= 0 || c.id <= num(r.s("lastId")))) l.add(helperMsg(c));
			}
			return page(l, r);
		});
		clq.put("queryLatestThreads", r -> {
			String[] p = party(r.s("participant"));
			Map<String, ObjectNode> last = new LinkedHashMap<>();
			for (Chat c : chats) if (p[0] != null ? c.s.uc.equals(p[0]) : c.s.ent.equals(p[1])) last.put(c.s.uc + "|" + c.s.ent, helperMsg(c));
			List<ObjectNode> l = new ArrayList<>(last.values());
			Collections.reverse(l);
			return page(l, r);
		});
		clq.put("queryLastSource", r -> {
			String src = "";
			for (Chat c : chats) if (c.s.uc.equals(thread(r)[0]) && (c.by == 0) == r.d.path("query_customer").asBoolean()) src = c.src;
			return src;
		});
	}

	/**
	 * The CRM server's seats on the XMPP server: for each enterprise of data.json it signs in (registering in-band the first
	 * time) as <serviceId>@<domain>, the address the app's customers write to, hands their messages to the CRM and sends the
	 * agents' answers back. The domain defaults to "suneeedev" (the app's jids); the server must allow plain logins.
	 */
	static class XmppBridge {
		final Backend b;
		final String host, domain;
		final int port;
		/** The app's message extra text (a JSON object with the seat name, "seatName"), as the SEIM SDK sends and reads it. */
		static final String EXTRA = "http://www.solveren.com/message-extra";
		static final java.util.regex.Pattern SEAT = java.util.regex.Pattern.compile("seatName(?:\"|&quot;):(?:\"|&quot;)(.*?)(?:\"|&quot;)");
		/** The SDK's file form (SEIMFileTransferInfo.toXML): a picture or file the receiver shows from downloadURL + key. */
		static final String FILE = "http://wwww.solveren.com/file-transfer";
		final Map<String, AbstractXMPPConnection> conns = new ConcurrentHashMap<>();
		/** customer uc|enterprise code -> the seat name of the customer's last message */
		final Map<String, String> seats = new ConcurrentHashMap<>();
		volatile boolean closed;

		XmppBridge(Backend b, String spec) {
			String[] p = spec.split(":");
			this.b = b;
			host = p[0];
			port = p.length > 1 ? Integer.parseInt(p[1]) : 5222;
			domain = p.length > 2 ? p[2] : "suneeedev";
			Thread th = new Thread(this::run, "backend-xmpp");
			th.setDaemon(true);
			th.start();
		}

		void run() {
			boolean told = false;
			while (!closed) {
				for (JsonNode e : b.ref.path("enterprises")) {
					String id = t(e, "serviceId"), code = t(e, "enterpriseCode");
					AbstractXMPPConnection c = conns.get(id);
					if (c != null && c.isAuthenticated()) continue;
					try {
						c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost(host).setPort(port).setServiceName(domain)
								.setUsernameAndPassword(id, "backend-" + id).setResource("crm").setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
						c.connect();
						try {
							AccountManager am = AccountManager.getInstance(c);
							am.sensitiveOperationOverInsecureConnection(true);
							am.createAccount(id, "backend-" + id);
						} catch (XMPPException.XMPPErrorException registered) { }
						c.login();
						c.addAsyncStanzaListener(s -> {
							Message m = (Message) s;
							// the app's control messages (welcome, leave) have an empty body and are no chat text
							if (m.getBody() != null && !m.getBody().isEmpty() && m.getType() != Message.Type.error && m.getFrom() != null) {
								String uc = m.getFrom().split("@")[0];
								ExtensionElement x = m.getExtension("extra", EXTRA), f = m.getExtension("file", FILE);
								java.util.regex.Matcher seat = SEAT.matcher(x == null ? "" : x.toXML());
								if (seat.find()) seats.put(uc + "|" + code, seat.group(1));
								String fx = f == null ? "" : f.toXML().toString(), mime = tag(fx, "type"), status = tag(fx, "status");
								if (f == null) b.fromCustomer(uc, code, "text", m.getBody(), "", "");
								else if (status.equals("ask")) accept(id, m, fx);
								else if (status.equals("offline")) b.fromCustomer(uc, code, mime.startsWith("image/") ? "img" : "file", tag(fx, "downloadURL") + tag(fx, "key"), tag(fx, "name"), mime);
							}
						}, StanzaTypeFilter.MESSAGE);
						conns.put(id, c);
						System.out.println("[backend] XMPP: signed in as " + id + "@" + domain);
					} catch (Exception ex) {
						if (!told) System.out.println("[backend] XMPP " + host + ":" + port + " not reachable (" + ex + "); retrying every 30 s");
						told = true;
					}
				}
				try { Thread.sleep(30000); } catch (InterruptedException ie) { return; }
			}
		}

		/** A customer's offer of a file (the SDK's status "ask"), accepted: the sender puts it at the backend's /im/ under its key (one given here when
		 * the offer has none), then says "offline". */
		void accept(String serviceId, Message offer, String fx) {
			try {
				Message m = new Message(offer.getFrom(), Message.Type.chat);
				m.setBody(offer.getBody());
				DefaultExtensionElement file = new DefaultExtensionElement("file", FILE);
				for (java.util.regex.Matcher v = java.util.regex.Pattern.compile("<(\\w+)>[^<]*</\\1>").matcher(fx); v.find(); ) file.setValue(v.group(1), tag(v.group(), v.group(1)));
				if (tag(fx, "key").isEmpty()) file.setValue("key", b.next() + "-" + tag(fx, "name").replaceAll("[^\\w.\\-]", "_"));
				file.setValue("status", "accept");
				file.setValue("uploadURL", b.base + "/im/");
				file.setValue("downloadURL", b.base + "/files/im/");
				m.addExtension(file);
				conns.get(serviceId).sendStanza(m);
			} catch (Exception e) {
				System.out.println("[backend] XMPP accept failed: " + e);
			}
		}

		/** The text of the child element name in an extension's XML, unescaped; "" when absent. */
		static String tag(String xml, String name) {
			java.util.regex.Matcher v = java.util.regex.Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
			return v.find() ? v.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
		}

		/**
		 * An agent's message (its CRM wire form), from the enterprise's seat to the customer, under the seat name the customer
		 * last wrote to; a picture or file in the SDK's file form.
		 */
		void send(String serviceId, String uc, ObjectNode w) {
			AbstractXMPPConnection c = conns.get(serviceId);
			if (c == null || !c.isAuthenticated()) return;
			try {
				Message m = new Message(uc + "@" + domain, Message.Type.chat);
				String body = t(w, "content");
				m.setBody(body);
				JsonNode e = find(b.ref.path("enterprises"), "serviceId", serviceId);
				DefaultExtensionElement extra = new DefaultExtensionElement("extra", EXTRA);
				extra.setValue("text", M.createObjectNode().put("seatName", seats.getOrDefault(uc + "|" + t(e, "enterpriseCode"), t(e, "roleName"))).toString());
				m.addExtension(extra);
				if (!t(w, "type").equals("text")) {
					DefaultExtensionElement file = new DefaultExtensionElement("file", FILE);
					String dir = body.substring(0, body.lastIndexOf('/') + 1);
					for (String[] kv : new String[][]{{"name", t(w, "filename")}, {"type", t(w, "mineType")}, {"downloadURL", dir}, {"key", body.substring(dir.length())}, {"status", "offline"}})
						file.setValue(kv[0], kv[1]);
					m.addExtension(file);
				}
				c.sendStanza(m);
			} catch (Exception e) {
				System.out.println("[backend] XMPP send failed: " + e);
			}
		}

		public void close() {
			closed = true;
			for (AbstractXMPPConnection c : conns.values()) c.disconnect();
		}
	}
}
