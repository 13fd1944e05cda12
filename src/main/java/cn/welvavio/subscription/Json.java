/*
 * Builds and reads org.json values without checked exceptions. Builders turn JSONException into
 * IllegalArgumentException. Readers fall back to a default, an empty object or an empty list when
 * a field is absent or of the wrong type, so callers can chain lookups without null checks.
 */
package cn.welvavio.subscription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small JSON helpers. They never print raw payloads. */
final class Json {
    /**
     * Takes alternating name and value arguments and skips any pair whose value is null, so
     * obj("a", 1, "b", null) yields {"a":1}.
     */
    static JSONObject obj(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                if (pairs[index + 1] != null) value.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
        return value;
    }

    static JSONObject parse(String text) {
        try { return new JSONObject(text); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Only string values count. The result is trimmed, and a blank string or the literal text
     * "null" also gives the fallback, so "  null " returns fallback.
     */
    static String text(JSONObject value, String name, String fallback) {
        Object raw = value.opt(name);
        if (!(raw instanceof String)) return fallback;
        String text = ((String) raw).trim();
        return text.isEmpty() || text.equals("null") ? fallback : text;
    }

    static JSONObject child(JSONObject value, String name) {
        JSONObject item = value.optJSONObject(name);
        // The empty object returned for a missing child is new and not attached to value, so
        // writes to it do not reach value.
        return item == null ? obj() : item;
    }

    static List<JSONObject> items(JSONObject value, String name) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = value.optJSONArray(name);
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        return result;
    }

    static List<String> strings(JSONObject value, String name) {
        List<String> result = new ArrayList<>();
        JSONArray array = value.optJSONArray(name);
        if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    static void put(JSONObject value, String name, Object item) {
        try { value.put(name, item); } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
    }
}
