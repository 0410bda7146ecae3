// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shared lookups and reply shapes for the route groups. Shapes follow what the app's Gson models
 * and builders read (see /work/shared/gaps/endpoints.md): user briefs, the login ContactDTO,
 * tweets with comments, praises and votes, files, homework.
 */
abstract class Base {

    static final String LEXIN = "services/lexin/";

    final SchoolServer server;
    final Store db;

    Base(SchoolServer server) {
        this.server = server;
        this.db = server.store;
    }

    abstract void register();

    void get(String pattern, SchoolServer.Handler h) {
        server.get(pattern, h);
    }

    void post(String pattern, SchoolServer.Handler h) {
        server.post(pattern, h);
    }

    // ---- users -------------------------------------------------------------------------------

    JsonObject user(String id) {
        return db.byId("users", id);
    }

    static int roleId(JsonObject u) {
        return J.i(u, "role");
    }

    static String roleName(JsonObject u) {
        switch (roleId(u)) {
        case 4:
            return "teacher";
        case 5:
            return "parent";
        case 6:
            return "student";
        case 7:
            return "admin";
        default:
            return "system";
        }
    }

    static boolean isTeacher(JsonObject u) {
        return roleId(u) == 4 || roleId(u) == 7;
    }

    /** Classes a user belongs to: a teacher's classIds, a student's classId, a parent's children's. */
    List<String> classIdsOf(JsonObject u) {
        Set<String> ids = new LinkedHashSet<String>();
        if (u == null) {
            return new ArrayList<String>();
        }
        ids.addAll(J.strs(u, "classIds"));
        if (J.s(u, "classId").length() > 0) {
            ids.addAll(J.strs(u, "classId"));
        }
        if (roleId(u) == 5) {
            for (String child : J.strs(u, "childIds")) {
                JsonObject c = user(child);
                if (c != null) {
                    ids.addAll(J.strs(c, "classId"));
                }
            }
        }
        return new ArrayList<String>(ids);
    }

    /** Students (role 6) of a class. */
    List<JsonObject> studentsOf(String classId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : db.table("users")) {
            if (roleId(u) == 6 && J.strs(u, "classId").contains(classId)) {
                out.add(u);
            }
        }
        return out;
    }

    /** Everyone linked to a class: its teachers, students and the students' parents. */
    List<JsonObject> membersOf(String classId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : db.table("users")) {
            if (classIdsOf(u).contains(classId)) {
                out.add(u);
            }
        }
        return out;
    }

    String className(String classId) {
        JsonObject c = db.byId("classes", classId);
        return c == null ? "" : J.s(c, "name");
    }

    String classNames(List<String> classIds) {
        List<String> names = new ArrayList<String>();
        for (String id : classIds) {
            String n = className(id);
            if (n.length() > 0) {
                names.add(n);
            }
        }
        return String.join(",", names);
    }

    String schoolName(String schoolId) {
        JsonObject s = db.byId("schools", schoolId);
        return s == null ? "" : J.s(s, "name");
    }

    String subjectName(String subjectId) {
        JsonObject s = db.byId("subjects", subjectId);
        return s == null ? "" : J.s(s, "name");
    }

    boolean isFriend(String a, String b) {
        for (JsonObject f : db.table("friends")) {
            if ("1".equals(J.s(f, "status"))
                    && ((a.equals(J.s(f, "uid")) && b.equals(J.s(f, "fuid"))) || (b.equals(J.s(f, "uid")) && a.equals(J.s(f, "fuid"))))) {
                return true;
            }
        }
        return false;
    }

    /** {id, uid, userId, name, role, roleId, avatar}. */
    JsonObject brief(JsonObject u, String host) {
        String id = J.s(u, "id");
        return J.o("id", id, "uid", id, "userId", id, "name", J.s(u, "name"), "role", roleName(u),
                "roleId", roleId(u), "avatar", host + "account/" + id + "/avatar");
    }

    /** The unknown-user refusal. */
    static Reply noUser(String uid) {
        return Reply.fail("unknown user " + uid);
    }

    // ---- login record (ContactDTO) ------------------------------------------------------------

    JsonObject contactDTO(JsonObject u, String host) {
        String id = J.s(u, "id");
        String schoolId = J.s(u, "schoolId");
        JsonObject o = J.o(
                "userId", id,
                "id", id,
                "name", J.s(u, "name"),
                "role", roleId(u),
                "roleName", roleName(u),
                "schoolId", schoolId,
                "schoolName", schoolName(schoolId),
                "classId", classIdsOf(u).isEmpty() ? "" : classIdsOf(u).get(0),
                "className", classIdsOf(u).isEmpty() ? "" : className(classIdsOf(u).get(0)),
                "classIds", String.join(",", classIdsOf(u)),
                "apps", J.s(u, "apps"),
                "status", J.s(u, "status"),
                "director", J.i(u, "director"),
                "ecampus", J.i(u, "ecampus"),
                "username", J.s(u, "username"),
                "currDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                "vfsUrl", J.s(db.settings, "vfsUrl"),
                "loadingLatestTime", J.l(db.settings, "loadingLatestTime"),
                "creditGet", J.s(u, "creditGet").length() == 0 ? "0" : J.s(u, "creditGet"),
                "creditLast", J.s(u, "creditLast").length() == 0 ? "0" : J.s(u, "creditLast"),
                "creditLevel", J.s(u, "creditLevel").length() == 0 ? "0" : J.s(u, "creditLevel"),
                "mobile", J.s(u, "mobile"),
                "email", J.s(u, "email"),
                "needConfirmEmail", J.s(u, "needConfirmEmail"),
                "relation", J.s(u, "relation"),
                "avatar", host + "account/" + id + "/avatar");
        JsonObject configs = new JsonObject();
        JsonObject school = db.byId("schools", schoolId);
        JsonElement c = school == null ? null : school.get("configs");
        if (c == null) {
            c = db.settings.get("configs");
        }
        if (c != null && c.isJsonObject()) {
            configs = c.getAsJsonObject().deepCopy();
        }
        o.add("configs", configs);
        return o;
    }

    // ---- files -------------------------------------------------------------------------------

    /** A stored file as an attachment: ids, names, suffix, kind, size and its URLs. */
    JsonObject fileInfo(JsonObject f, String host) {
        String id = J.s(f, "id");
        String suffix = J.s(f, "suffix");
        String kind = J.s(f, "kind");
        return J.o("id", id, "resourceId", id, "resModuleId", id, "resourceModuleId", id,
                "name", J.s(f, "name"), "resName", J.s(f, "name"), "resourceName", J.s(f, "name"),
                "suffix", suffix, "resSuffix", suffix.length() > 0 ? "." + suffix : "",
                "thumbSuffix", ".png", "resPath", "",
                "type", kind, "fileType", kind, "size", J.l(f, "size"),
                "duration", J.l(f, "duration"),
                "dateline", J.l(f, "dateline"),
                "url", host + "resource/" + id + "/download",
                "thumbUrl", host + "resource/view/img_thumb/" + id + "?size=m",
                "srcUrl", host + "resource/view/img_src/" + id);
    }

    JsonArray filesInfo(List<String> ids, String host) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            JsonObject f = db.byId("files", id);
            if (f != null) {
                a.add(fileInfo(f, host));
            }
        }
        return a;
    }

    /** Saves every uploaded part of the request as a file; returns their ids. */
    List<String> saveUploads(Req r, String ownerId) throws java.io.IOException {
        List<String> ids = new ArrayList<String>();
        for (Req.Part p : r.files) {
            JsonObject f = db.saveFile(p.data, p.fileName, p.contentType, ownerId);
            if (r.has("duration")) {
                f.addProperty("duration", r.p("duration"));
            }
            ids.add(J.s(f, "id"));
        }
        return ids;
    }

    // ---- feed --------------------------------------------------------------------------------

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** Feed items a user can see: own ones, ones of their classes, and school-wide ones. */
    boolean canSee(JsonObject feed, JsonObject viewer) {
        if (J.s(feed, "uid").equals(J.s(viewer, "id"))) {
            return true;
        }
        List<String> classes = J.strs(feed, "classIds");
        if (classes.isEmpty()) {
            JsonObject author = user(J.s(feed, "uid"));
            return author != null && J.s(author, "schoolId").equals(J.s(viewer, "schoolId"));
        }
        for (String c : classIdsOf(viewer)) {
            if (classes.contains(c)) {
                return true;
            }
        }
        return false;
    }

    List<JsonObject> commentsOf(String feedId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject c : db.table("comments")) {
            if (feedId.equals(J.s(c, "feedId"))) {
                out.add(c);
            }
        }
        return out;
    }

    JsonObject comment(JsonObject c, String host) {
        JsonObject u = user(J.s(c, "uid"));
        JsonObject reply = J.s(c, "replyId").length() > 0 ? db.byId("comments", J.s(c, "replyId")) : null;
        JsonObject replyUser = reply == null ? null : user(J.s(reply, "uid"));
        return J.o("id", J.s(c, "id"), "content", J.s(c, "content"), "msg", J.s(c, "content"),
                "tweetId", J.s(c, "feedId"), "feedId", J.s(c, "feedId"),
                "parentId", J.s(c, "replyId"), "replyId", J.s(c, "replyId"),
                "replyName", replyUser == null ? "" : J.s(replyUser, "name"),
                "uid", J.s(c, "uid"), "name", u == null ? "" : J.s(u, "name"),
                "role", u == null ? "" : roleName(u),
                "avatar", host + "account/" + J.s(c, "uid") + "/avatar",
                "dateline", J.l(c, "dateline"), "createTime", date(J.l(c, "dateline")));
    }

    JsonObject vote(JsonObject feed, String viewerId) {
        JsonObject v = J.obj(feed, "vote");
        JsonArray options = new JsonArray();
        Set<String> voters = new LinkedHashSet<String>();
        boolean voted = false;
        for (JsonElement e : J.arr(v, "options")) {
            JsonObject opt = e.getAsJsonObject();
            JsonArray vs = J.arr(opt, "voters");
            boolean mine = viewerId != null && J.contains(vs, viewerId);
            voted |= mine;
            for (JsonElement x : vs) {
                voters.add(x.getAsString());
            }
            options.add(J.o("id", J.s(opt, "id"), "text", J.s(opt, "text"), "name", J.s(opt, "text"),
                    "count", vs.size(), "voted", mine));
        }
        for (int i = 0; i < options.size(); i++) {
            JsonObject opt = options.get(i).getAsJsonObject();
            int count = J.i(opt, "count");
            opt.addProperty("percent", voters.isEmpty() ? 0 : Math.round(count * 100.0 / voters.size()));
        }
        return J.o("id", J.s(feed, "id"), "voteId", J.s(feed, "id"), "feedId", J.s(feed, "id"),
                "title", J.s(feed, "title").length() > 0 ? J.s(feed, "title") : J.s(feed, "content"),
                "multiple", J.b(v, "multiple"), "endDate", J.s(v, "endDate"),
                "total", voters.size(), "voted", voted, "options", options);
    }

    /** A feed item (tweet, note, notice, homework, vote) as the app's tweet lists read it. */
    JsonObject tweet(JsonObject f, String viewerId, String host) {
        String id = J.s(f, "id");
        JsonObject author = user(J.s(f, "uid"));
        JsonArray likeUsers = new JsonArray();
        boolean love = false;
        for (JsonElement e : J.arr(f, "praises")) {
            String pu = e.isJsonObject() ? J.s(e.getAsJsonObject(), "uid") : e.getAsString();
            JsonObject liker = user(pu);
            if (liker != null) {
                likeUsers.add(J.o("id", pu, "name", J.s(liker, "name"), "role", roleName(liker)));
            }
            love |= pu.equals(viewerId);
        }
        List<JsonObject> comments = commentsOf(id);
        JsonArray commentItems = new JsonArray();
        for (JsonObject c : comments) {
            commentItems.add(comment(c, host));
        }
        List<String> classIds = J.strs(f, "classIds");
        JsonObject o = J.o("id", id, "feedId", id, "type", J.s(f, "type"), "feedType", J.s(f, "type"),
                "module", J.s(f, "type"), "moduleId", id,
                "uid", J.s(f, "uid"), "name", author == null ? "" : J.s(author, "name"),
                "role", author == null ? "" : roleName(author),
                "avatar", host + "account/" + J.s(f, "uid") + "/avatar",
                "title", J.s(f, "title"), "content", J.s(f, "content"), "words", J.s(f, "content"),
                "dateline", J.l(f, "dateline"), "createTime", date(J.l(f, "dateline")),
                "createDate", date(J.l(f, "dateline")),
                "classIds", String.join(",", classIds), "classesName", classNames(classIds),
                "courseId", J.s(f, "courseId"),
                "praiseCount", likeUsers.size(), "love", love, "likeUsers", likeUsers,
                "commentsCount", comments.size(), "comments", commentItems,
                "pictures", filesInfo(J.strs(f, "pictures"), host),
                "attachments", filesInfo(J.strs(f, "attachments"), host),
                "shareUrl", host + "feed/share/" + id);
        if (J.s(f, "voice").length() > 0) {
            JsonArray v = filesInfo(J.strs(f, "voice"), host);
            if (v.size() > 0) {
                o.add("voice", v.get(0));
            }
        }
        if (f.has("vote")) {
            o.add("vote", vote(f, viewerId));
        }
        return o;
    }

    // ---- paging ------------------------------------------------------------------------------

    /** Page (1-based; 0 or less means 1) of a list. */
    static <T> List<T> page(List<T> all, int page, int limit) {
        if (limit <= 0) {
            limit = 20;
        }
        if (page < 1) {
            page = 1;
        }
        int from = (page - 1) * limit;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + limit)));
    }
}
