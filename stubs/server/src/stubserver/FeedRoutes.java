// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The class feed: listing and publishing tweets, notes, notices, homework and votes, a feed item's
 * detail, praises, votes, comments (list, publish, delete), what relates to a user, and the
 * parent/teacher channels.
 */
class FeedRoutes extends Base {

    static final List<String> TYPES = java.util.Arrays.asList("tweet", "note", "notice", "homework", "vote");

    FeedRoutes(SchoolServer s) {
        super(s);
    }

    @Override
    void register() {
        // every feed list: newest first by id, paged by min/max id or page, filtered by type/class
        get(LEXIN + "feed/{uid}/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String type = r.p("type", "").toLowerCase();
            String classId = r.p("classId", "");
            String ofUser = r.p("ofUid", "");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject f : db.table("feeds")) {
                if (!canSee(f, u)) {
                    continue;
                }
                if (type.length() > 0 && !"all".equals(type) && !type.equals(J.s(f, "type"))) {
                    continue;
                }
                if (classId.length() > 0 && !J.strs(f, "classIds").contains(classId)) {
                    continue;
                }
                if (ofUser.length() > 0 && !ofUser.equals(J.s(f, "uid"))) {
                    continue;
                }
                rows.add(f);
            }
            Collections.sort(rows, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(J.l(b, "id"), J.l(a, "id"));
                }
            });
            int limit = r.i("limit", 15);
            List<JsonObject> picked = new ArrayList<JsonObject>();
            if (r.has("minIdNotIncludeSelf") || r.has("maxIdNotIncludeSelf")) {
                long min = r.has("minIdNotIncludeSelf") ? Long.parseLong(r.p("minIdNotIncludeSelf").trim()) : Long.MIN_VALUE;
                long max = r.has("maxIdNotIncludeSelf") ? Long.parseLong(r.p("maxIdNotIncludeSelf").trim()) : Long.MAX_VALUE;
                for (JsonObject f : rows) {
                    long id = J.l(f, "id");
                    if (id > min && id < max) {
                        picked.add(f);
                    }
                }
                picked = picked.subList(0, Math.min(limit > 0 ? limit : 15, picked.size()));
            } else {
                picked = page(rows, r.i("page", 1), limit);
            }
            JsonArray a = new JsonArray();
            for (JsonObject f : picked) {
                a.add(tweet(f, J.s(u, "id"), r.host));
            }
            return Reply.json(a);
        });
        // one feed item with its comments
        get(LEXIN + "feed/{uid}/view/{feedId}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("feedId"));
            if (f == null || !canSee(f, u)) {
                return Reply.fail("this item no longer exists");
            }
            JsonObject o = tweet(f, J.s(u, "id"), r.host);
            o.addProperty("success", true);
            return Reply.json(o);
        });
        // publish a tweet / note / notice / homework / vote (form or multipart with pictures, voice, files)
        post(LEXIN + "feed/{uid}/publish", r -> publish(r));
        post(LEXIN + "user/{uid}/feed/{feedId}/delete", r -> {
            JsonObject f = db.byId("feeds", r.var("feedId"));
            if (f == null) {
                return Reply.fail("this item no longer exists");
            }
            if (!J.s(f, "uid").equals(r.var("uid"))) {
                return Reply.fail("only the author can delete this item");
            }
            db.remove("feeds", f);
            for (JsonObject c : commentsOf(J.s(f, "id"))) {
                db.remove("comments", c);
            }
            return Reply.json(Reply.okMessage("deleted"));
        });
        // praise toggles
        post(LEXIN + "user/{uid}/feed/{feedId}/praise", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("feedId"));
            if (f == null || !canSee(f, u)) {
                return Reply.fail("this item no longer exists");
            }
            JsonArray praises = J.arr(f, "praises");
            boolean removed = false;
            for (int i = praises.size() - 1; i >= 0; i--) {
                JsonElement e = praises.get(i);
                String pu = e.isJsonObject() ? J.s(e.getAsJsonObject(), "uid") : e.getAsString();
                if (pu.equals(J.s(u, "id"))) {
                    praises.remove(i);
                    removed = true;
                }
            }
            if (!removed && !"false".equals(r.p("love"))) {
                praises.add(J.o("uid", J.s(u, "id"), "dateline", Store.now()));
            }
            JsonObject t = tweet(f, J.s(u, "id"), r.host);
            JsonObject o = Reply.okMessage(removed ? "praise withdrawn" : "praised");
            o.add("love", t.get("love"));
            o.add("praiseCount", t.get("praiseCount"));
            o.add("likeUsers", t.get("likeUsers"));
            return Reply.json(o);
        });
        // UserBuilder: who praised an item (bare array of {id,name,role})
        get(LEXIN + "feed/{feedId}/praises", r -> {
            JsonObject f = db.byId("feeds", r.var("feedId"));
            if (f == null) {
                return Reply.fail("this item no longer exists");
            }
            return Reply.json(tweet(f, null, r.host).get("likeUsers"));
        });
        // a vote's current result (VoteBean)
        get(LEXIN + "user/{uid}/refresh/{voteId}/vote", r -> {
            JsonObject f = db.byId("feeds", r.var("voteId"));
            if (f == null || !f.has("vote")) {
                return Reply.fail("no such vote");
            }
            JsonObject v = vote(f, r.var("uid"));
            v.addProperty("success", true);
            return Reply.json(v);
        });
        // cast a vote: optionIds (comma separated)
        post(LEXIN + "user/{uid}/vote/{voteId}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("voteId"));
            if (f == null || !f.has("vote") || !canSee(f, u)) {
                return Reply.fail("no such vote");
            }
            JsonObject v = J.obj(f, "vote");
            List<String> chosen = J.strs(J.o("x", r.p("optionIds", r.p("optionId", ""))), "x");
            if (chosen.isEmpty()) {
                return Reply.fail("choose an option");
            }
            if (chosen.size() > 1 && !J.b(v, "multiple")) {
                return Reply.fail("choose only one option");
            }
            String uid = J.s(u, "id");
            List<JsonObject> options = new ArrayList<JsonObject>();
            for (JsonElement e : J.arr(v, "options")) {
                options.add(e.getAsJsonObject());
            }
            for (String c : chosen) {
                boolean known = false;
                for (JsonObject opt : options) {
                    known |= c.equals(J.s(opt, "id"));
                }
                if (!known) {
                    return Reply.fail("no such option " + c);
                }
            }
            for (JsonObject opt : options) {
                JsonArray voters = J.arr(opt, "voters");
                J.removeValue(voters, uid);
                if (chosen.contains(J.s(opt, "id"))) {
                    voters.add(uid);
                }
            }
            JsonObject o = Reply.okMessage("vote saved");
            o.add("vote", vote(f, uid));
            return Reply.json(o);
        });

        // comments of an item (bare array, oldest first, page in the path)
        get(LEXIN + "feed/{tweetId}/comments/{page}", r -> {
            JsonObject f = db.byId("feeds", r.var("tweetId"));
            if (f == null) {
                return Reply.fail("this item no longer exists");
            }
            List<JsonObject> all = Store.newestFirst(commentsOf(J.s(f, "id")));
            Collections.reverse(all);
            int pageNo;
            try {
                pageNo = Integer.parseInt(r.var("page"));
            } catch (NumberFormatException e) {
                pageNo = 1;
            }
            JsonArray a = new JsonArray();
            for (JsonObject c : page(all, pageNo, r.i("limit", 20))) {
                JsonObject item = comment(c, r.host);
                if ("1".equals(r.p("noHtml"))) {
                    item.addProperty("content", J.s(item, "content").replaceAll("<[^>]*>", ""));
                }
                a.add(item);
            }
            return Reply.json(a);
        });
        // publish a comment or a reply
        post(LEXIN + "user/{uid}/{tweetId}/feedcomment", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("tweetId"));
            if (f == null || !canSee(f, u)) {
                return Reply.fail("this item no longer exists");
            }
            String msg = r.p("msg", r.p("content", "")).trim();
            if (msg.length() == 0) {
                return Reply.fail("comment must not be empty");
            }
            String replyId = r.p("replyId", "");
            if (replyId.length() > 0) {
                JsonObject parent = db.byId("comments", replyId);
                if (parent == null || !J.s(parent, "feedId").equals(J.s(f, "id"))) {
                    return Reply.fail("the comment you reply to no longer exists");
                }
            }
            JsonObject c = db.insert("comments", J.o("feedId", J.s(f, "id"), "uid", J.s(u, "id"),
                    "content", msg, "replyId", replyId));
            JsonObject o = Reply.okMessage("comment published");
            o.add("comment", comment(c, r.host));
            return Reply.json(o);
        });
        // delete a comment (its author or the item's author)
        get(LEXIN + "user/{uid}/comment/{commentId}/delete", r -> {
            JsonObject c = db.byId("comments", r.var("commentId"));
            if (c == null) {
                return Reply.fail("the comment no longer exists");
            }
            JsonObject f = db.byId("feeds", J.s(c, "feedId"));
            String uid = r.var("uid");
            if (!uid.equals(J.s(c, "uid")) && (f == null || !uid.equals(J.s(f, "uid")))) {
                return Reply.fail("you may delete only your own comments");
            }
            db.remove("comments", c);
            return Reply.json(J.o("success", true, "message", "comment deleted"));
        });

        // what relates to me: comment, comment_like, like, relative (bare array)
        get(LEXIN + "user/{uid}/relateme/{type}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String type = r.var("type");
            List<JsonObject> rows = relateMe(u, type, r.host);
            return Reply.json(J.array(page(rows, r.i("page", 1), r.i("limit", 10))));
        });

        // parent / teacher channel threads (bare array; page 0 or 1 = first page)
        get(LEXIN + "channel/{type}/list", r -> {
            String type = r.var("type");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject t : Store.newestFirst(db.where("threads", "type", type))) {
                JsonObject author = user(J.s(t, "uid"));
                rows.add(J.o("tid", J.s(t, "id"), "id", J.s(t, "id"), "subject", J.s(t, "subject"),
                        "summary", J.s(t, "content").length() > 60 ? J.s(t, "content").substring(0, 60) : J.s(t, "content"),
                        "author", author == null ? "" : J.s(author, "name"), "uid", J.s(t, "uid"),
                        "replies", J.arr(t, "replies").size(), "dateline", J.l(t, "dateline"),
                        "createTime", date(J.l(t, "dateline")),
                        "url", r.host + "forum/bbs/thread/" + J.s(t, "id") + "/index"));
            }
            return Reply.json(J.array(page(rows, r.i("page", 1), r.i("limit", 15))));
        });
    }

    private Reply publish(Req r) throws java.io.IOException {
        JsonObject u = user(r.var("uid"));
        if (u == null) {
            return noUser(r.var("uid"));
        }
        String type = r.p("type", "tweet").toLowerCase();
        if (!TYPES.contains(type)) {
            return Reply.fail("unknown type " + type);
        }
        if (("notice".equals(type) || "homework".equals(type)) && !isTeacher(u)) {
            return Reply.fail("only teachers can publish a " + type);
        }
        String content = r.p("content", r.p("words", r.p("msg", ""))).trim();
        String title = r.p("title", "").trim();
        if (content.length() == 0 && r.files.isEmpty()) {
            return Reply.fail("content must not be empty");
        }
        List<String> classIds = J.strs(J.o("x", r.p("classIds", r.p("classId", ""))), "x");
        if (classIds.isEmpty() && !"note".equals(type)) {
            classIds = classIdsOf(u);
        }
        for (String c : classIds) {
            if (db.byId("classes", c) == null) {
                return Reply.fail("no such class " + c);
            }
        }
        JsonObject f = J.o("type", type, "uid", J.s(u, "id"), "title", title, "content", content,
                "classIds", J.strArray(classIds), "courseId", r.p("courseId", ""), "subjectId", r.p("subjectId", ""),
                "praises", new JsonArray());
        if (r.has("deadline")) {
            f.addProperty("deadline", r.p("deadline"));
        }
        JsonArray pictures = new JsonArray();
        JsonArray attachments = new JsonArray();
        for (String id : saveUploads(r, J.s(u, "id"))) {
            JsonObject file = db.byId("files", id);
            String kind = J.s(file, "kind");
            if ("image".equals(kind)) {
                pictures.add(id);
            } else if ("audio".equals(kind) && !f.has("voice")) {
                f.addProperty("voice", id);
            } else {
                attachments.add(id);
            }
        }
        f.add("pictures", pictures);
        f.add("attachments", attachments);
        if ("vote".equals(type)) {
            List<String> texts = voteOptions(r.p("options", r.p("voteOptions", "")));
            if (texts.size() < 2) {
                return Reply.fail("a vote needs at least two options");
            }
            JsonArray options = new JsonArray();
            for (String t : texts) {
                options.add(J.o("id", db.newId(), "text", t, "voters", new JsonArray()));
            }
            f.add("vote", J.o("multiple", "true".equals(r.p("multiple")) || "1".equals(r.p("multiple")),
                    "endDate", r.p("endDate", ""), "options", options));
        }
        db.insert("feeds", f);
        JsonObject o = Reply.okMessage("published");
        o.addProperty("msg", "published");
        o.addProperty("id", J.s(f, "id"));
        o.add("feed", tweet(f, J.s(u, "id"), r.host));
        return Reply.json(o);
    }

    /** Options given as a JSON array, or separated by new lines or '|'. */
    private static List<String> voteOptions(String raw) {
        List<String> out = new ArrayList<String>();
        String t = raw.trim();
        if (t.startsWith("[")) {
            try {
                for (JsonElement e : JsonParser.parseString(t).getAsJsonArray()) {
                    String s = e.isJsonObject() ? J.s(e.getAsJsonObject(), "text") : e.getAsString();
                    if (s.trim().length() > 0) {
                        out.add(s.trim());
                    }
                }
                return out;
            } catch (Exception e) {
                out.clear();
            }
        }
        for (String s : t.split("[\\n|]")) {
            if (s.trim().length() > 0) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private List<JsonObject> relateMe(JsonObject u, String type, String host) {
        String uid = J.s(u, "id");
        String at = "@" + J.s(u, "name");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        // the app's default tab asks for type null: all kinds
        boolean all = "null".equals(type);
        boolean comments = all || "comment".equals(type) || "comment_like".equals(type);
        boolean likes = all || "like".equals(type) || "comment_like".equals(type);
        boolean mentions = all || "relative".equals(type);
        for (JsonObject f : db.table("feeds")) {
            boolean mine = uid.equals(J.s(f, "uid"));
            if (likes && mine) {
                for (JsonElement e : J.arr(f, "praises")) {
                    if (!e.isJsonObject() || uid.equals(J.s(e.getAsJsonObject(), "uid"))) {
                        continue;
                    }
                    JsonObject p = e.getAsJsonObject();
                    rows.add(relate(f, "like", J.s(p, "uid"), "", J.l(p, "dateline"), host));
                }
            }
            if (mentions && !mine && J.s(f, "content").contains(at) && canSee(f, u)) {
                rows.add(relate(f, "at", J.s(f, "uid"), J.s(f, "content"), J.l(f, "dateline"), host));
            }
        }
        for (JsonObject c : db.table("comments")) {
            if (uid.equals(J.s(c, "uid"))) {
                continue;
            }
            JsonObject f = db.byId("feeds", J.s(c, "feedId"));
            if (f == null) {
                continue;
            }
            JsonObject parent = db.byId("comments", J.s(c, "replyId"));
            boolean toMe = uid.equals(J.s(f, "uid")) || (parent != null && uid.equals(J.s(parent, "uid")));
            if (comments && toMe) {
                rows.add(relate(f, "comment", J.s(c, "uid"), J.s(c, "content"), J.l(c, "dateline"), host));
            } else if (mentions && J.s(c, "content").contains(at)) {
                rows.add(relate(f, "at", J.s(c, "uid"), J.s(c, "content"), J.l(c, "dateline"), host));
            }
        }
        return Store.newestFirst(rows);
    }

    private JsonObject relate(JsonObject f, String kind, String fromUid, String content, long dateline, String host) {
        JsonObject from = user(fromUid);
        return J.o("id", J.s(f, "id") + "-" + kind + "-" + fromUid + "-" + dateline,
                "feedId", J.s(f, "id"), "feedType", J.s(f, "type"), "type", kind,
                "uid", fromUid, "name", from == null ? "" : J.s(from, "name"),
                "role", from == null ? "" : roleName(from), "avatar", host + "account/" + fromUid + "/avatar",
                "content", content, "feedContent", J.s(f, "content"),
                "dateline", dateline, "createTime", date(dateline));
    }
}
