// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server's state: named tables of JSON records (users, classes, feeds, comments...) loaded
 * from seed.json at start and changed by what clients post, plus a file store in the data dir
 * (dataDir/files/{id}.{suffix}) for seeded and uploaded files. Every record has an "id"; ids are
 * unique over all tables, so a download path can resolve an id against files, resources or weike.
 */
class Store {

    final JsonObject settings;
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
    private long nextId = 1;
    final File filesDir;

    Store(File seedFile, File dataDir) throws IOException {
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement s = seed.remove("settings");
        settings = s != null && s.isJsonObject() ? s.getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                if (r.isJsonObject()) {
                    JsonObject row = r.getAsJsonObject();
                    resolveTimes(row);
                    rows.add(row);
                    noteId(J.sn(row, "id"));
                }
            }
            tables.put(e.getKey(), rows);
        }
        filesDir = new File(dataDir, "files");
        if (filesDir.isDirectory()) {
            File[] old = filesDir.listFiles();
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }
        }
        if (!filesDir.isDirectory() && !filesDir.mkdirs()) {
            throw new IOException("cannot create " + filesDir);
        }
        for (JsonObject f : table("files")) {
            materialize(f);
        }
    }

    /**
     * Seed times relative to the start: "daysAgo": n becomes "dateline" (seconds, n days before
     * now), and a string value "today", "today-n" or "today+n" becomes yyyy-MM-dd; nested objects too.
     */
    private static void resolveTimes(JsonObject o) {
        long now = now();
        if (o.has("daysAgo")) {
            double days = o.remove("daysAgo").getAsDouble();
            if (!o.has("dateline")) {
                o.addProperty("dateline", now - (long) (days * 86400));
            }
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                    && v.getAsString().matches("today([+-]\\d+)?")) {
                String t = v.getAsString();
                int shift = t.length() > 5 ? Integer.parseInt(t.substring(5).replace("+", "")) : 0;
                e.setValue(new com.google.gson.JsonPrimitive(new java.text.SimpleDateFormat("yyyy-MM-dd")
                        .format(new java.util.Date((now + shift * 86400L) * 1000))));
            } else if (e.getValue().isJsonObject()) {
                resolveTimes(e.getValue().getAsJsonObject());
            } else if (e.getValue().isJsonArray()) {
                for (JsonElement x : e.getValue().getAsJsonArray()) {
                    if (x.isJsonObject()) {
                        resolveTimes(x.getAsJsonObject());
                    }
                }
            }
        }
    }

    private void noteId(String id) {
        if (id == null) {
            return;
        }
        try {
            long v = Long.parseLong(id);
            if (v >= nextId) {
                nextId = v + 1;
            }
        } catch (NumberFormatException e) {
            // non-numeric ids do not move the sequence
        }
    }

    /** The rows of a table (created empty when the seed has none). */
    List<JsonObject> table(String name) {
        List<JsonObject> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<JsonObject>();
            tables.put(name, t);
        }
        return t;
    }

    JsonObject byId(String table, String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject o : table(table)) {
            if (id.equals(J.sn(o, "id"))) {
                return o;
            }
        }
        return null;
    }

    List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : table(table)) {
            if (value != null && value.equals(J.sn(o, key))) {
                out.add(o);
            }
        }
        return out;
    }

    JsonObject first(String table, String key, String value) {
        List<JsonObject> l = where(table, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    /** Adds the row with a fresh id (unless it has one) and a dateline (seconds) unless it has one. */
    JsonObject insert(String table, JsonObject row) {
        if (J.sn(row, "id") == null) {
            row.addProperty("id", newId());
        } else {
            noteId(J.sn(row, "id"));
        }
        if (!row.has("dateline")) {
            row.addProperty("dateline", now());
        }
        table(table).add(row);
        return row;
    }

    boolean remove(String table, JsonObject row) {
        return table(table).remove(row);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Newest first by dateline, then by id. */
    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<JsonObject>(rows);
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Long.compare(J.l(b, "dateline"), J.l(a, "dateline"));
                return c != 0 ? c : Long.compare(J.l(b, "id"), J.l(a, "id"));
            }
        });
        return out;
    }

    // ---- files -------------------------------------------------------------------------------

    /** Stores uploaded bytes as a new file record and returns it. */
    JsonObject saveFile(byte[] data, String fileName, String contentType, String ownerId) throws IOException {
        String name = fileName == null ? "file" : new File(fileName.replace('\\', '/')).getName();
        String suffix = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            suffix = name.substring(dot + 1).toLowerCase();
            name = name.substring(0, dot);
        }
        String type = typeOf(suffix);
        if ("application/octet-stream".equals(type) && contentType != null && !contentType.startsWith("text/plain")) {
            type = contentType;
        }
        JsonObject f = J.o("name", name, "suffix", suffix, "size", data.length,
                "contentType", type, "ownerId", ownerId, "kind", kindOf(suffix));
        insert("files", f);
        Files.write(fileOf(f).toPath(), data);
        return f;
    }

    File fileOf(JsonObject f) {
        String suffix = J.s(f, "suffix");
        return new File(filesDir, J.s(f, "id") + (suffix.length() > 0 ? "." + suffix : ""));
    }

    byte[] bytesOf(JsonObject f) throws IOException {
        File file = fileOf(f);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /** Writes the content of a seeded file record (generated picture or given text). */
    private void materialize(JsonObject f) throws IOException {
        byte[] data;
        String suffix = J.s(f, "suffix");
        if ("png".equals(suffix) || "jpg".equals(suffix)) {
            f.addProperty("suffix", "png");
            data = Png.stripes(J.i(f, "width") > 0 ? J.i(f, "width") : 320, J.i(f, "height") > 0 ? J.i(f, "height") : 240,
                    Png.color(J.sn(f, "color"), J.s(f, "id")), Png.color(J.sn(f, "color2"), J.s(f, "name")));
        } else {
            data = J.s(f, "text").getBytes(StandardCharsets.UTF_8);
        }
        if (!f.has("contentType")) {
            f.addProperty("contentType", typeOf(J.s(f, "suffix")));
        }
        if (!f.has("kind")) {
            f.addProperty("kind", kindOf(J.s(f, "suffix")));
        }
        f.addProperty("size", data.length);
        Files.write(fileOf(f).toPath(), data);
    }

    static String kindOf(String suffix) {
        String s = suffix == null ? "" : suffix.toLowerCase();
        if (s.matches("png|jpg|jpeg|gif|bmp|webp")) {
            return "image";
        }
        if (s.matches("amr|mp3|wav|wma|aac|m4a|ogg")) {
            return "audio";
        }
        if (s.matches("mp4|3gp|flv|avi|mov|mkv|wmv")) {
            return "video";
        }
        return "file";
    }

    static String typeOf(String suffix) {
        String s = suffix == null ? "" : suffix.toLowerCase();
        if (s.equals("png")) {
            return "image/png";
        }
        if (s.equals("jpg") || s.equals("jpeg")) {
            return "image/jpeg";
        }
        if (s.equals("gif")) {
            return "image/gif";
        }
        if (s.equals("amr")) {
            return "audio/amr";
        }
        if (s.equals("mp3")) {
            return "audio/mpeg";
        }
        if (s.equals("mp4")) {
            return "video/mp4";
        }
        if (s.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        if (s.equals("txt")) {
            return "text/plain; charset=utf-8";
        }
        if (s.equals("html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** A JSON array of the given rows. */
    static JsonArray arr(List<JsonObject> rows) {
        return J.array(rows);
    }
}
