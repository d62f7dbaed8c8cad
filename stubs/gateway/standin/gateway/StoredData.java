/*
 * Part of the stand-in for the home gateway (which commands the house's Z-Wave devices and is not
 * rebuilt here): how jsonsetall, jsondel and jsonrename change the data that /get.dat returns.
 * Lists are keyed as the app keys them: title (rooms, scenes, macros, schedules), token
 * (registeredDevices), camera uid (cameras) and {dev,if,ch} (targets, comps, triggers).
 */
package standin.gateway;

import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class StoredData {
	private static final Set<String> KEYED = Set.of("rooms", "scenes", "macros", "schedules",
			"registeredDevices", "cameras", "targets", "comps", "triggers");
	/* elements of these lists are leaves: a jsondel naming one removes it */
	private static final Set<String> LEAVES = Set.of("targets", "comps", "triggers");
	/* fields that name an item, never deleted as parts of it */
	private static final Set<String> NAMES = Set.of("title", "token", "uid");

	private StoredData() {
	}

	/* jsonsetall: objects merge field by field, keyed lists merge by element key, the rest is replaced */
	static void setAll(JsonObject dst, JsonObject src) {
		for (Map.Entry<String, JsonElement> e : src.entrySet()) {
			String k = e.getKey();
			JsonElement v = e.getValue(), d = dst.get(k);
			if (v.isJsonObject() && d != null && d.isJsonObject()) {
				setAll(d.getAsJsonObject(), v.getAsJsonObject());
			} else if (v.isJsonArray() && d != null && d.isJsonArray() && KEYED.contains(k)) {
				for (JsonElement item : v.getAsJsonArray()) {
					JsonElement old = find(d.getAsJsonArray(), k, key(k, item));
					// a comp added without a value gets 0: get.dat always carries one
					if (old == null && k.equals("comps") && item.isJsonObject() && !item.getAsJsonObject().has("value"))
						item.getAsJsonObject().addProperty("value", 0);
					if (old != null && item.isJsonObject())
						setAll(old.getAsJsonObject(), item.getAsJsonObject());
					else
						d.getAsJsonArray().add(filled(k, item.deepCopy()));
				}
			} else {
				dst.add(k, filled(k, v.deepCopy()));
			}
		}
	}

	/* the gateway keeps whole records: what the app leaves out when it sets a comp ("value" 0), a
	 * trigger ("field" "sensorvalue"), a scene or a macro (empty texts, 0) is filled in, as the app
	 * reads every field back (NetworkManager.composeMacroInfo) */
	private static JsonElement filled(String k, JsonElement v) {
		if (v.isJsonArray())
			for (JsonElement item : v.getAsJsonArray())
				filled(k, item);
		else if (v.isJsonObject()) {
			JsonObject o = v.getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : o.entrySet())
				filled(e.getKey(), e.getValue());
			if (k.equals("comps") && !o.has("value"))
				o.addProperty("value", 0);
			if (k.equals("triggers") && !o.has("field"))
				o.addProperty("field", "sensorvalue");
			if (k.equals("scene") || k.equals("macro") || k.equals("macros"))
				for (String name : new String[] {"title", "icon", "icon_name"})
					if (!o.has(name))
						o.addProperty(name, "");
			if (k.equals("scene") && !o.has("comps"))
				o.add("comps", new JsonArray());
			if (k.equals("macro") || k.equals("macros"))
				for (String name : new String[] {"enabled", "priority", "duration", "user_notification_message"})
					if (!o.has(name) && name.startsWith("user"))
						o.addProperty(name, "");
					else if (!o.has(name))
						o.addProperty(name, 0);
		}
		return v;
	}

	/* jsondel: list items named by key alone go, others lose the parts named; object keys go */
	static void delete(JsonObject data, JsonObject req) {
		for (Map.Entry<String, JsonElement> e : req.entrySet()) {
			String k = e.getKey();
			JsonElement v = e.getValue(), d = data.get(k);
			if (d == null)
				continue;
			if (v.isJsonArray() && d.isJsonArray())
				deleteItems(k, d.getAsJsonArray(), v.getAsJsonArray());
			else if (v.isJsonObject() && d.isJsonObject())
				for (String name : v.getAsJsonObject().keySet())
					d.getAsJsonObject().remove(name);
			else
				data.remove(k);
		}
	}

	/* jsonrename: ["rooms"|"scenes"|"macros"|"schedules", oldTitle, newTitle] */
	static void rename(JsonObject data, JsonArray req) {
		String list = req.get(0).getAsString();
		JsonElement items = data.get(list);
		if (items == null || !items.isJsonArray())
			return;
		JsonElement item = find(items.getAsJsonArray(), list, req.get(1).getAsString());
		if (item != null)
			item.getAsJsonObject().addProperty("title", req.get(2).getAsString());
	}

	private static void deleteItems(String list, JsonArray items, JsonArray req) {
		for (JsonElement r : req) {
			JsonElement item = find(items, list, key(list, r));
			if (item == null)
				continue;
			if (LEAVES.contains(list) || r.getAsJsonObject().size() == 1)
				items.remove(item);
			else
				deleteParts(item.getAsJsonObject(), r.getAsJsonObject());
		}
	}

	/* an object holding only plain values (e.g. "scene":{"title":..}) removes the whole field */
	private static void deleteParts(JsonObject item, JsonObject req) {
		for (Map.Entry<String, JsonElement> e : req.entrySet()) {
			String k = e.getKey();
			JsonElement v = e.getValue(), d = item.get(k);
			if (d == null || NAMES.contains(k))
				continue;
			if (v.isJsonArray() && d.isJsonArray())
				deleteItems(k, d.getAsJsonArray(), v.getAsJsonArray());
			else if (v.isJsonObject() && d.isJsonObject() && hasParts(v.getAsJsonObject()))
				deleteParts(d.getAsJsonObject(), v.getAsJsonObject());
			else
				item.remove(k);
		}
	}

	private static boolean hasParts(JsonObject o) {
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (!e.getValue().isJsonPrimitive())
				return true;
		return false;
	}

	private static JsonElement find(JsonArray items, String list, String key) {
		if (key == null)
			return null;
		for (JsonElement e : items)
			if (key.equals(key(list, e)))
				return e;
		return null;
	}

	private static String key(String list, JsonElement e) {
		if (!e.isJsonObject())
			return null;
		JsonObject o = e.getAsJsonObject();
		switch (list) {
		case "registeredDevices":
			return text(o, "token");
		case "cameras":
			return text(o, "uid");
		case "targets":
			return target(o);
		case "comps":
		case "triggers":
			return o.get("target") instanceof JsonObject ? target(o.getAsJsonObject("target")) : null;
		default:
			return text(o, "title");
		}
	}

	private static String target(JsonObject t) {
		return text(t, "dev") + "." + text(t, "if") + "." + text(t, "ch");
	}

	private static String text(JsonObject o, String k) {
		JsonElement v = o.get(k);
		return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
	}
}
