// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Small helpers to read and build the Gson trees the server keeps its state in. */
final class J {

    private J() {
    }

    /** String value, or "" when absent or null. */
    static String s(JsonObject o, String k) {
        String v = sn(o, k);
        return v == null ? "" : v;
    }

    /** String value, or null when absent or null. */
    static String sn(JsonObject o, String k) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    static long l(JsonObject o, String k) {
        String v = sn(o, k);
        if (v == null || v.length() == 0) {
            return 0;
        }
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int i(JsonObject o, String k) {
        return (int) l(o, k);
    }

    static double d(JsonObject o, String k) {
        String v = sn(o, k);
        if (v == null || v.length() == 0) {
            return 0;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean b(JsonObject o, String k) {
        String v = sn(o, k);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** Array under k, created (and stored) when absent. */
    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            o.add(k, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    /** Object under k, created (and stored) when absent. */
    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonObject()) {
            JsonObject n = new JsonObject();
            o.add(k, n);
            return n;
        }
        return e.getAsJsonObject();
    }

    static List<String> strs(JsonObject o, String k) {
        List<String> out = new ArrayList<String>();
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonNull()) {
                    out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
                }
            }
        } else {
            for (String x : e.getAsString().split(",")) {
                if (x.trim().length() > 0) {
                    out.add(x.trim());
                }
            }
        }
        return out;
    }

    static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.isJsonPrimitive() && e.getAsString().equals(v)) {
                return true;
            }
        }
        return false;
    }

    static void removeValue(JsonArray a, String v) {
        for (int i = a.size() - 1; i >= 0; i--) {
            JsonElement e = a.get(i);
            if (e.isJsonPrimitive() && e.getAsString().equals(v)) {
                a.remove(i);
            }
        }
    }

    /** Builds an object from key/value pairs; values may be String, Number, Boolean, JsonElement or null. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) {
            o.add(k, JsonNull.INSTANCE);
        } else if (v instanceof JsonElement) {
            o.add(k, (JsonElement) v);
        } else if (v instanceof Number) {
            o.add(k, new JsonPrimitive((Number) v));
        } else if (v instanceof Boolean) {
            o.add(k, new JsonPrimitive((Boolean) v));
        } else {
            o.add(k, new JsonPrimitive(String.valueOf(v)));
        }
    }

    static JsonArray strArray(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    static JsonArray array(List<JsonObject> values) {
        JsonArray a = new JsonArray();
        for (JsonObject v : values) {
            a.add(v);
        }
        return a;
    }
}
