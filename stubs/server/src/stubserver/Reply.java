// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What a handler answers: a status, a content type and the bytes. Application errors go back as
 * HTTP 200 with a JSON error body (the app treats any other status as a transport failure).
 */
public class Reply {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String contentType;
    final byte[] body;
    final String location;

    private Reply(int status, String contentType, byte[] body, String location) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.location = location;
    }

    static Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8",
                GSON.toJson(e).getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, contentType, data, null);
    }

    static Reply redirect(String url) {
        return new Reply(302, "text/plain", new byte[0], url);
    }

    static Reply notFound(String what) {
        return new Reply(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(StandardCharsets.UTF_8), null);
    }

    // ---- envelopes -------------------------------------------------------------------------

    /** MsgResult envelope {"success":true,"msg":"","list":[...]} (list may be null: omitted). */
    static JsonObject msgOk(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("msg", "");
        if (list != null) {
            o.add("list", list);
        }
        return o;
    }

    /** Refusal in both envelope spellings: {"success":false,"msg":m,"message":m}. */
    static Reply fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("msg", message);
        o.addProperty("message", message);
        return json(o);
    }

    /** success/message envelope {"success":true,"message":m}. */
    static JsonObject okMessage(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }
}
