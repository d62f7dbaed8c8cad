/*
 * A stand-in for the home gateway (which commands the house's Z-Wave devices and is not rebuilt
 * here): a plain HTTP server answering the API the app calls - /network.cgi text and JSON
 * commands, /sdk.cgi?json=... control commands, GET /get.dat and POST /send.dat - with Basic auth
 * admin/<password> on challenge. Its state lives in memory; the devices come from devices.json
 * (class path root, else stubs/gateway/devices.json), all on interface uid 256.
 * Run: java standin.gateway.GatewayStandIn 127.0.0.2 8080 888888
 */
package standin.gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStandIn {
	public static final int IFACE = 256;
	/* sdk.cgi commands that MacroFragment/ScheduleFragment send with a credential-less client */
	private static final Set<String> OPEN_SDK = Set.of("switch", "simpleAVcontrol",
			"thermostatfan", "thermostatmode", "thermostattemp");
	/* network.cgi commands that only act (setting(name) counts how often) */
	private static final Set<String> ACTIONS = Set.of("reboot", "wificommit", "ntpcommit",
			"pppoecommit", "p2paccountcommit");
	private static final String[] CHANNEL_INTS = {"chid", "functype", "basicvalue", "sensorvalue",
			"sensorunit", "sensorstate", "ctrltype", "mainscene", "lowbattnotify", "tampernotify",
			"mutichannelassociation"};
	private static final String[] CHANNEL_TEXTS = {"name", "lastbeattime", "astbeattime"};

	private final String host;
	private volatile String auth;
	private final HttpServer server;
	private final ExecutorService pool;
	private volatile boolean answering = true;
	private volatile String garbled;

	private final JsonArray devices;
	private final JsonObject includeTemplate;
	private JsonObject data = new JsonObject();
	private JsonObject backup;
	private final JsonObject checkbox = new JsonObject();
	/* network.cgi set<x>=v / get<x> (also pppoeenable, doscenemode) */
	private final Map<String, String> settings = new HashMap<>();
	/* "<uid>/<key>" -> config value */
	private final Map<String, String> config = new HashMap<>();
	/* "<uid>/<group>" -> [{"uid","chid"}] */
	private final Map<String, JsonArray> groups = new HashMap<>();
	/* "<uid>/<userID>" -> [{"code"} x4] */
	private final Map<String, JsonArray> userCodes = new HashMap<>();
	private final List<JsonObject> events = new ArrayList<>();
	private int sequence;
	private long dataTs = System.currentTimeMillis() / 1000;
	private int updatePolls;
	private int firmwareUpdate;
	/* doscene: the next event poll reports the scene running, the one after it done */
	private int scenePolls, sceneDevices;
	/* include counts up; abort or a newer include ends the inclusion mode of an earlier one */
	private int inclusions;
	/* interfaces listed before IFACE */
	private final List<Integer> interfaces = new ArrayList<>();

	private GatewayStandIn(String host, int port, String password) throws IOException {
		this.host = host;
		this.auth = "Basic " + Base64.getEncoder()
				.encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
		JsonObject file = load();
		devices = file.getAsJsonArray("device");
		for (JsonElement d : devices)
			complete(d.getAsJsonObject());
		includeTemplate = file.getAsJsonObject("include");
		for (String k : new String[] {"pro_scene", "pro_macro", "pro_room", "pro_schedule",
				"clear_all", "user_lock", "siren"})
			checkbox.addProperty(k, 0);
		String[][] defaults = {{"platform", "PSC03"}, {"swversion", "1.80"}, {"doscenemode", "0"},
				{"wifimode", "STA"}, {"stassid", "HomeWiFi"}, {"stapwd", "12345678"},
				{"apssid", "PSC03-AP"}, {"appwd", "12345678"}, {"ntpserver", "tock.stdtime.gov.tw"},
				{"ntpsynctime", "60"}, {"timezone", "31"}, {"pppoeenable", "0"},
				{"pppoeusername", ""}, {"pppoepassword", ""}, {"p2ppwd", password}};
		for (String[] d : defaults)
			settings.put(d[0], d[1]);
		event(IFACE, 0, 1020, null); // gateway started: the app's first poll then sees a sequence
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gateway-stand-in");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static GatewayStandIn start(String host, int port, String password) {
		try {
			return new GatewayStandIn(host, port, password);
		} catch (IOException e) {
			throw new IllegalStateException("gateway stand-in cannot start on " + host + ":" + port, e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		GatewayStandIn gateway = start(args[0], Integer.parseInt(args[1]), args[2]);
		System.out.println("Gateway stand-in listening on " + gateway.url());
		Thread.currentThread().join();
	}

	// ---- accessors for tests ----

	/** http://host:port */
	public String url() {
		return "http://" + host + ":" + server.getAddress().getPort();
	}

	/** A copy of the stored data that /get.dat returns. */
	public synchronized JsonObject data() {
		return data.deepCopy();
	}

	/** A copy of {"checkbox":{...}} as jsongetuserdata returns it. */
	public synchronized JsonObject userData() {
		JsonObject o = new JsonObject();
		o.add("checkbox", checkbox.deepCopy());
		return o;
	}

	/** A copy of the device list as getdevice for interface 256 returns it. */
	public synchronized JsonArray devices() {
		return devices.deepCopy();
	}

	/** A copy of one device, or null. */
	public synchronized JsonObject device(int uid) {
		JsonObject d = find(uid);
		return d == null ? null : d.deepCopy();
	}

	/** A copy of the event log, oldest first. */
	public synchronized JsonArray events() {
		JsonArray a = new JsonArray();
		for (JsonObject e : events)
			a.add(e.deepCopy());
		return a;
	}

	/** A value kept by network.cgi set commands, e.g. "wifimode", "stassid", "timezone"; for an
	 * action ("reboot", "wificommit", ...) how often it was done. */
	public synchronized String setting(String name) {
		return settings.get(name);
	}

	/** A config value as getconfig answers it. */
	public synchronized String config(int uid, String key) {
		return configValue(uid, key);
	}

	/** Sets a config value without an event, e.g. setConfig(uid, "26", "1") for "IR key learned". */
	public synchronized void setConfig(int uid, String key, String value) {
		config.put(uid + "/" + key, value);
	}

	/** The device reports a change: basicvalue of the channel becomes value, event 5002. */
	public synchronized void setDeviceValue(int uid, int chid, int value) {
		JsonObject ch = existing(uid, chid);
		ch.addProperty("basicvalue", value);
		event(uid, chid, 5002, ch);
	}

	/** Adds an event with the channel's current values, e.g. 4102 door open, 4101 PIR, 4403 key. */
	public synchronized void addEvent(int uid, int chid, int code) {
		event(uid, chid, code, existing(uid, chid));
	}

	/** The device reports a new reading with an event: sensorvalue of the channel becomes value. */
	public synchronized void addEvent(int uid, int chid, int code, int value) {
		JsonObject ch = existing(uid, chid);
		ch.addProperty("sensorvalue", value);
		event(uid, chid, code, ch);
	}

	private JsonObject existing(int uid, int chid) {
		JsonObject ch = channel(find(uid), chid);
		if (ch == null)
			throw new IllegalArgumentException("no channel " + chid + " on device " + uid);
		return ch;
	}

	/** What checkupdate answers: above 0 a newer firmware is offered, 0 (the start value) none. */
	public synchronized void setFirmwareUpdate(int number) {
		firmwareUpdate = number;
	}

	/** false: every request gets its connection closed without a reply; true: answers again. */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/** This sdk.cgi or network.cgi command is answered with a plain-text error page instead of its reply. */
	public void setGarbled(String command) {
		garbled = command;
	}

	/** A gateway without this get command, e.g. "platform": get<name> answers "get<name> doesn't exist". */
	public synchronized void drop(String name) {
		settings.remove(name);
	}

	/** getinterface lists an interface with this uid (and no devices) before the Z-Wave one. */
	public synchronized void addInterface(int uid) {
		interfaces.add(uid);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!answering) {
				ex.close();
				return;
			}
			boolean authorized = auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.equals("/network.cgi")) {
				String cmd = query == null ? "" : query;
				int eq = cmd.indexOf('=');
				String name = eq < 0 ? cmd : cmd.substring(0, eq);
				String value = eq < 0 ? null : decode(cmd.substring(eq + 1));
				if (!authorized && !name.equals("checkupdate"))
					challenge(ex);
				else if (name.equals(garbled))
					send(ex, 200, "<html>Error</html>");
				else
					send(ex, 200, network(name, value));
			} else if (path.equals("/sdk.cgi")) {
				JsonObject control = JsonParser.parseString(decode(param(query, "json"))).getAsJsonObject()
						.getAsJsonObject("control");
				if (!authorized && !OPEN_SDK.contains(text(control, "cmd")))
					challenge(ex);
				else if (text(control, "cmd").equals(garbled))
					send(ex, 200, "<html>Error</html>");
				else
					send(ex, 200, sdk(control).toString());
			} else if (!authorized) {
				challenge(ex);
			} else if (path.equals("/get.dat")) {
				send(ex, 200, getDat());
			} else if (path.equals("/send.dat") && ex.getRequestMethod().equals("POST")) {
				String json = URLDecoder.decode(param(new String(body, StandardCharsets.UTF_8), "json"),
						StandardCharsets.UTF_8);
				sendDat(JsonParser.parseString(decode(json)).getAsJsonObject());
				send(ex, 200, "OK");
			} else {
				send(ex, 404, "404 Not Found");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "500 " + e);
		}
	}

	private static void challenge(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PSC03\"");
		send(ex, 401, "401 Unauthorized");
	}

	/* UTF-8 with Content-Type text/html and no charset */
	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/* percent-decoding that keeps '+' (the app encodes spaces as %20) */
	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/* the raw value of name=... in a query or form body */
	private static String param(String query, String name) {
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith(name + "="))
					return p.substring(name.length() + 1);
		throw new IllegalArgumentException("no " + name + " parameter");
	}

	// ---- /network.cgi ----

	private synchronized String network(String name, String value) {
		switch (name) {
		case "jsongetevent":
			return eventReply(value == null ? 0 : Integer.parseInt(value.trim()));
		case "jsonsetall":
			StoredData.setAll(data, JsonParser.parseString(value).getAsJsonObject());
			changed();
			return "OK<br>";
		case "jsondel":
			StoredData.delete(data, JsonParser.parseString(value).getAsJsonObject());
			changed();
			return "OK<br>";
		case "jsonrename":
			StoredData.rename(data, JsonParser.parseString(value).getAsJsonArray());
			changed();
			return "OK<br>";
		case "jsongetuserdata":
			return userData().toString();
		case "jsonsetuserdata":
			StoredData.setAll(checkbox, JsonParser.parseString(value).getAsJsonObject()
					.getAsJsonObject("checkbox"));
			return "OK<br>";
		case "checkupdate":
			return firmwareUpdate + "<br>";
		case "update":
			updatePolls = 2;
			return "OK<br>";
		case "getupdatestatus":
			// "" means done; any other text is shown and polled again
			if (updatePolls == 0)
				return "";
			updatePolls--;
			return "Updating<br>";
		case "doscene":
			settings.put("doscene", value);
			sceneDevices = 0;
			for (JsonElement s : data.has("scenes") ? data.getAsJsonArray("scenes") : new JsonArray())
				if (value.equals(text(s.getAsJsonObject(), "title")))
					sceneDevices = s.getAsJsonObject().getAsJsonArray("comps").size()
							+ (s.getAsJsonObject().has("buildinSiren") ? 1 : 0);
			scenePolls = 2;
			return "OK<br>";
		case "getssidlist":
			// the app drops a 16-character trailer after the last <br>
			return "HomeWiFi<br>Office<br>Guest<br>" + "END_OF_SSID_LIST";
		case "backupappconfig":
			backup = data.deepCopy();
			return "OK<br>";
		case "restoreappconfig":
			if (backup != null) {
				data = backup.deepCopy();
				changed();
			}
			return "OK<br>";
		}
		if (name.equals("p2paccountcommit")) // the committed P2P password becomes the login password
			auth = "Basic " + Base64.getEncoder().encodeToString(("admin:" + settings.get("p2ppwd"))
					.getBytes(StandardCharsets.UTF_8));
		if (ACTIONS.contains(name)) {
			settings.merge(name, "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1)); // times done
			return "OK<br>";
		}
		if (value != null && (name.startsWith("set") || name.equals("pppoeenable")
				|| name.equals("doscenemode"))) {
			settings.put(name.startsWith("set") ? name.substring(3) : name, value);
			return "OK<br>";
		}
		String kept = name.startsWith("get") ? settings.get(name.substring(3)) : null;
		return kept != null ? kept + "<br>" : name + " doesn't exist";
	}

	private String eventReply(int from) {
		JsonArray log = new JsonArray();
		for (JsonObject e : events)
			if (e.get("sequence").getAsInt() >= from)
				log.add(e);
		JsonObject o = new JsonObject();
		o.add("eventLog", log);
		o.addProperty("send.dat_ts", dataTs);
		o.addProperty("scene_exec_check_enable", scenePolls == 2 ? 1 : 0);
		o.addProperty("scene_success", scenePolls == 1 ? 1 : 0);
		o.addProperty("scene_device_number_total", scenePolls > 0 ? sceneDevices : 0);
		o.addProperty("scene_device_success_number", scenePolls == 1 ? sceneDevices : 0);
		if (scenePolls > 0)
			scenePolls--;
		o.addProperty("gateway_app_star", 0);
		return o.toString();
	}

	// ---- /get.dat, /send.dat ----

	private synchronized String getDat() {
		return data.size() == 0 ? "(null)" : data.toString();
	}

	private synchronized void sendDat(JsonObject all) {
		data = all;
		changed();
	}

	private void changed() {
		dataTs = Math.max(dataTs + 1, System.currentTimeMillis() / 1000);
	}

	// ---- /sdk.cgi ----

	private synchronized JsonObject sdk(JsonObject c) {
		String cmd = text(c, "cmd");
		int uid = num(c, "uid");
		JsonObject reply = new JsonObject(), control = new JsonObject();
		reply.add("control", control);
		control.addProperty("cmd", cmd);
		control.addProperty("uid", uid);
		control.addProperty("respcode", 100);
		control.addProperty("respmsg", "OK");
		JsonObject dev = find(uid), ch;
		String group = uid + "/" + num(c, "associategroup");
		switch (cmd) {
		case "getinterface":
			JsonObject iface = new JsonObject();
			iface.addProperty("uid", IFACE);
			iface.addProperty("protocol", 1);
			iface.addProperty("version", settings.get("swversion"));
			iface.addProperty("panid", "E1A5");
			JsonArray ifaces = new JsonArray();
			for (int u : interfaces) {
				JsonObject other = iface.deepCopy();
				other.addProperty("uid", u);
				ifaces.add(other);
			}
			ifaces.add(iface);
			reply.add("iface", ifaces);
			return reply;
		case "getdevice":
			JsonArray list = new JsonArray();
			if (uid == IFACE)
				list = devices.deepCopy();
			else if (dev != null)
				list.add(dev.deepCopy());
			reply.add("device", list);
			return reply;
		case "include":
			// inclusion mode: the new device presses its button two seconds later, unless aborted
			int inclusion = ++inclusions;
			pool.execute(() -> join(inclusion));
			return reply;
		case "exclude":
			if (devices.size() > 0)
				remove(devices.get(devices.size() - 1).getAsJsonObject());
			return reply;
		case "removefailnode":
			if (dev != null)
				remove(dev);
			return reply;
		case "resethw":
			while (devices.size() > 0)
				devices.remove(0);
			return reply;
		case "switch":
			if ((ch = channel(dev, num(c, "chid"))) == null)
				return error(control, "no channel " + num(c, "chid") + " on device " + uid);
			ch.addProperty("basicvalue", num(c, "val"));
			event(uid, num(c, "chid"), 5002, ch);
			return reply;
		case "thermostatfan":
		case "thermostatmode":
		case "thermostattemp":
			int type = cmd.equals("thermostatfan") ? 0x20 : cmd.equals("thermostatmode") ? 0x21 : 0x22;
			if ((ch = channelOfType(dev, type)) == null)
				return error(control, "no thermostat channel on device " + uid);
			if (type == 0x22) {
				ch.addProperty("sensorvalue", c.has("temp") ? num(c, "temp") : num(c, "val") * 10);
				ch.addProperty("sensorunit", c.has("unit") ? num(c, "unit") : 1);
			} else {
				ch.addProperty("sensorvalue", num(c, "val"));
			}
			event(uid, num(ch, "chid"), 4901 + type - 0x20, ch); // 4901 fan, 4902 mode, 4903 temp
			return reply;
		case "setconfig":
			if (dev == null)
				return error(control, "no device " + uid);
			ch = c.has("chid") ? channel(dev, num(c, "chid")) : firstChannel(dev);
			for (JsonElement d : c.getAsJsonArray("datas")) {
				String key = text(d.getAsJsonObject(), "key"), val = text(d.getAsJsonObject(), "val");
				if (!key.equals("26")) // the IR learn status is the device's: the app's write only asks
					config.put(uid + "/" + key, val);
				if (key.equals("3") && num(ch, "functype") == 0x0E) // PIR sensitivity
					ch.addProperty("sensorvalue", Integer.parseInt(val.trim()));
			}
			event(uid, num(ch, "chid"), 5002, ch);
			return reply;
		case "getconfig":
			String key = text(c.getAsJsonArray("datas").get(0).getAsJsonObject(), "key");
			JsonObject pair = new JsonObject();
			pair.addProperty("key", key);
			pair.addProperty("val", configValue(uid, key));
			JsonArray datas = new JsonArray();
			datas.add(pair);
			control.add("datas", datas);
			return reply;
		case "getassociate":
		case "mutichgetassociate":
			JsonArray members = groups.getOrDefault(group, new JsonArray()).deepCopy();
			JsonObject max = new JsonObject();
			max.addProperty("maxnumber", "5"); // the last entry carries the group size
			members.add(max);
			control.addProperty("associategroup", num(c, "associategroup"));
			control.add("datas", members);
			return reply;
		case "setassociate":
		case "mutichsetassociate":
		case "removeassociate":
		case "mutichremoveassociate":
			JsonObject member = new JsonObject();
			member.addProperty("uid", num(c, "assciateuid"));
			member.addProperty("chid", num(c, "chid"));
			JsonArray kept = groups.computeIfAbsent(group, g -> new JsonArray());
			kept.remove(member);
			if (cmd.endsWith("setassociate"))
				kept.add(member);
			return reply;
		case "getgroupnumber":
			JsonObject number = new JsonObject();
			number.addProperty("val", "3");
			JsonArray numbers = new JsonArray();
			numbers.add(number);
			control.add("datas", numbers);
			return reply;
		case "usercodeget":
			control.add("datas", userCodes.getOrDefault(uid + "/" + num(c, "userID"), new JsonArray()).deepCopy());
			return reply;
		case "usercodeset":
			JsonArray codes = new JsonArray();
			for (int i = 1; i <= 4; i++) {
				JsonObject code = new JsonObject();
				code.addProperty("code", num(c, "code" + i));
				codes.add(code);
			}
			userCodes.put(uid + "/" + num(c, "userID"), codes);
			return reply;
		case "usercoderemove":
			userCodes.remove(uid + "/" + num(c, "userID"));
			return reply;
		case "setmainscene":
		case "settampernotify":
		case "setlowbattnotify":
			if ((ch = channel(dev, num(c, "chid"))) == null)
				return error(control, "no channel " + num(c, "chid") + " on device " + uid);
			ch.addProperty(cmd.substring(3), num(c, "val"));
			return reply;
		case "abort":
			inclusions++;
			return reply;
		case "savedata":
		case "zwnosecure":
		case "syssound":
		case "simpleAVcontrol":
		case "getswitch":
			return reply;
		default:
			return error(control, cmd + " doesn't exist");
		}
	}

	private static JsonObject error(JsonObject control, String msg) {
		control.addProperty("respcode", 101);
		control.addProperty("respmsg", msg);
		JsonObject reply = new JsonObject();
		reply.add("control", control);
		return reply;
	}

	private String configValue(int uid, String key) {
		String v = config.get(uid + "/" + key);
		if (v != null)
			return v;
		switch (key) {
		case "3": // PIR sensitivity
			return "50";
		case "29": // IR port
			return "1";
		default:
			return "0";
		}
	}

	// ---- devices and events ----

	private void remove(JsonObject dev) {
		devices.remove(dev);
		event(num(dev, "uid"), 0, 1003, firstChannel(dev));
	}

	private void join(int inclusion) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			if (inclusion != inclusions)
				return;
			int newUid = 2;
			for (JsonElement d : devices)
				newUid = Math.max(newUid, num(d.getAsJsonObject(), "uid") + 1);
			JsonObject added = new JsonObject();
			added.addProperty("uid", newUid);
			for (Map.Entry<String, JsonElement> e : includeTemplate.entrySet())
				added.add(e.getKey(), e.getValue().deepCopy());
			devices.add(complete(added));
			event(newUid, 0, 1001, firstChannel(added));
			event(newUid, 0, 1002, firstChannel(added));
		}
	}

	private void event(int uid, int chid, int code, JsonObject ch) {
		JsonObject e = new JsonObject();
		e.addProperty("timeStamp", System.currentTimeMillis() / 1000);
		e.addProperty("uid", uid);
		e.addProperty("channelID", chid);
		e.addProperty("eventCode", code);
		e.addProperty("msg", "");
		e.addProperty("sequence", ++sequence);
		e.addProperty("basicValue", num(ch, "basicvalue"));
		e.addProperty("sensorValue", num(ch, "sensorvalue"));
		e.addProperty("dataUnit", num(ch, "sensorunit"));
		e.addProperty("funcType", num(ch, "functype"));
		if (code == 4804) {
			JsonObject meter = ch != null && ch.has("meter") ? ch.getAsJsonObject("meter").deepCopy()
					: new JsonObject();
			for (String k : new String[] {"kwh", "current", "pf", "voltage", "watt"})
				if (!meter.has(k))
					meter.addProperty(k, 0);
			e.add("meter", meter);
		}
		events.add(e);
		if (events.size() > 500)
			events.remove(0);
	}

	private JsonObject find(int uid) {
		for (JsonElement d : devices)
			if (num(d.getAsJsonObject(), "uid") == uid)
				return d.getAsJsonObject();
		return null;
	}

	private static JsonObject channel(JsonObject dev, int chid) {
		if (dev != null)
			for (JsonElement c : dev.getAsJsonArray("channel"))
				if (num(c.getAsJsonObject(), "chid") == chid)
					return c.getAsJsonObject();
		return null;
	}

	private static JsonObject channelOfType(JsonObject dev, int functype) {
		if (dev != null)
			for (JsonElement c : dev.getAsJsonArray("channel"))
				if (num(c.getAsJsonObject(), "functype") == functype)
					return c.getAsJsonObject();
		return null;
	}

	/* the first channel with a functype (channel 0 of a multi-channel device has none) */
	private static JsonObject firstChannel(JsonObject dev) {
		for (JsonElement c : dev.getAsJsonArray("channel"))
			if (num(c.getAsJsonObject(), "functype") != 0)
				return c.getAsJsonObject();
		return dev.getAsJsonArray("channel").get(0).getAsJsonObject();
	}

	/* fills the keys Channel parses that the data file leaves out */
	private static JsonObject complete(JsonObject dev) {
		if (!dev.has("code"))
			dev.addProperty("code", "");
		if (!dev.has("battery"))
			dev.addProperty("battery", 255);
		for (JsonElement c : dev.getAsJsonArray("channel")) {
			JsonObject ch = c.getAsJsonObject();
			for (String k : CHANNEL_INTS)
				if (!ch.has(k))
					ch.addProperty(k, 0);
			for (String k : CHANNEL_TEXTS)
				if (!ch.has(k))
					ch.addProperty(k, "");
		}
		return dev;
	}

	private static JsonObject load() throws IOException {
		InputStream in = GatewayStandIn.class.getResourceAsStream("/devices.json");
		if (in == null)
			in = new FileInputStream("stubs/gateway/devices.json");
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	private static int num(JsonObject o, String k) {
		return o != null && o.has(k) ? o.get(k).getAsInt() : 0;
	}

	private static String text(JsonObject o, String k) {
		return o != null && o.has(k) ? o.get(k).getAsString() : "";
	}
}
