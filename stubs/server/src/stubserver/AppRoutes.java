// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Apps and messages: the H5 app list, app messages with their categories, RSS feeds, letters,
 * groups (forums) to join and their members, with albums and shared files, class albums, and the APK
 * update record.
 */
class AppRoutes extends Base {

    AppRoutes(SchoolServer s) {
        super(s);
    }

    @Override
    void register() {
        // H5 apps of the user's role (bare array of ClassApp)
        get(LEXIN + "user/{uid}/apps", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject app : db.table("apps")) {
                List<String> roles = J.strs(app, "roles");
                if (roles.isEmpty() || roles.contains(roleName(u))) {
                    a.add(J.o("id", J.s(app, "id"), "name", J.s(app, "name"),
                            "url", J.s(app, "url").replace("{host}", r.host).replace("{uid}", J.s(u, "id")),
                            "icon", r.host + "static/images/app/" + J.s(app, "id") + ".png", "status", 0, "progress", 0));
                }
            }
            return Reply.json(a);
        });
        // app messages (AppMsgList: count = unread), filtered by appId
        get(LEXIN + "app/{uid}/msg/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String appId = r.p("appId", r.p("appid", ""));
            List<JsonObject> rows = new ArrayList<JsonObject>();
            int unread = 0;
            for (JsonObject m : Store.newestFirst(db.where("appMsgs", "uid", J.s(u, "id")))) {
                if (appId.length() > 0 && !appId.equals(J.s(m, "appId"))) {
                    continue;
                }
                if (J.i(m, "isRead") == 0) {
                    unread++;
                }
                rows.add(appMsg(db, m, r.host));
            }
            JsonObject o = Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 12))));
            o.addProperty("count", unread);
            o.addProperty("total", rows.size());
            return Reply.json(o);
        });
        // mark an app message read
        get(LEXIN + "app/{uid}/msg/{id}/read", r -> {
            JsonObject m = db.byId("appMsgs", r.var("id"));
            if (m == null || !J.s(m, "uid").equals(r.var("uid"))) {
                return Reply.fail("no such message");
            }
            m.addProperty("isRead", 1);
            JsonObject o = Reply.msgOk(null);
            o.addProperty("message", "read");
            return Reply.json(o);
        });
        // categories with the user's unread count; their child apps
        get(LEXIN + "app/{uid}/category", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject c : db.table("appCategories")) {
                List<String> appIds = new ArrayList<String>();
                for (JsonElement ch : J.arr(c, "children")) {
                    appIds.add(J.s(ch.getAsJsonObject(), "id"));
                }
                int count = 0;
                for (JsonObject m : db.where("appMsgs", "uid", J.s(u, "id"))) {
                    if (J.i(m, "isRead") == 0 && appIds.contains(J.s(m, "appId"))) {
                        count++;
                    }
                }
                a.add(J.o("id", J.s(c, "id"), "text", J.s(c, "text"), "url", J.s(c, "url").replace("{host}", r.host),
                        "icon", r.host + "static/images/app/" + J.s(c, "id") + ".png", "count", count,
                        "sys", J.b(c, "sys"), "deletable", J.b(c, "deletable"), "orderno", J.l(c, "orderno")));
            }
            return Reply.json(Reply.msgOk(a));
        });
        get(LEXIN + "app/{uid}/category/{categoryId}/children", r -> {
            JsonObject c = db.byId("appCategories", r.var("categoryId"));
            if (c == null) {
                return Reply.fail("no such category");
            }
            JsonArray a = new JsonArray();
            for (JsonElement ch : J.arr(c, "children")) {
                JsonObject x = ch.getAsJsonObject();
                JsonObject app = db.byId("apps", J.s(x, "id"));
                a.add(J.o("id", J.s(x, "id"), "NAME", app == null ? J.s(x, "NAME") : J.s(app, "name"),
                        "appType", J.s(x, "appType")));
            }
            return Reply.json(Reply.msgOk(a));
        });

        // RSS feeds (bare array of {id,name}); a feed's items
        get(LEXIN + "rss/{uid}/list", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject f : db.table("rss")) {
                a.add(J.o("id", J.s(f, "id"), "name", J.s(f, "name")));
            }
            return Reply.json(a);
        });
        get(LEXIN + "rss/{rssId}/content/list", r -> {
            JsonObject f = db.byId("rss", r.var("rssId"));
            if (f == null) {
                return Reply.json(J.o("success", false, "message", "no such feed"));
            }
            JsonArray a = new JsonArray();
            for (JsonElement e : J.arr(f, "items")) {
                JsonObject it = e.getAsJsonObject();
                a.add(J.o("title", J.s(it, "title"),
                        "description", J.s(it, "description").replace("{host}", r.host),
                        "image", J.s(it, "image").replace("{host}", r.host),
                        "link", J.s(it, "link").replace("{host}", r.host)));
            }
            return Reply.json(J.o("id", J.s(f, "id"), "name", J.s(f, "name"), "list", a));
        });

        // letters to the user (readed = 0/1 filter); send and read
        get(LEXIN + "pm/get/{uid}/list", r -> {
            String uid = r.var("uid");
            if (user(uid) == null) {
                return noUser(uid);
            }
            int readed = r.i("readed", -1);
            List<JsonObject> rows = new ArrayList<JsonObject>();
            int unread = 0;
            for (JsonObject l : Store.newestFirst(db.where("letters", "toUid", uid))) {
                if (J.i(l, "readed") == 0) {
                    unread++;
                }
                if (readed >= 0 && J.i(l, "readed") != readed) {
                    continue;
                }
                rows.add(letter(l, r.host));
            }
            JsonObject o = Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20))));
            o.addProperty("count", unread);
            return Reply.json(o);
        });
        get(LEXIN + "pm/{uid}/read/{id}", r -> {
            JsonObject l = db.byId("letters", r.var("id"));
            if (l == null || !(J.s(l, "toUid").equals(r.var("uid")) || J.s(l, "fromUid").equals(r.var("uid")))) {
                return Reply.fail("no such letter");
            }
            if (J.s(l, "toUid").equals(r.var("uid"))) {
                l.addProperty("readed", 1);
            }
            JsonObject o = Reply.msgOk(null);
            o.add("letter", letter(l, r.host));
            return Reply.json(o);
        });
        post(LEXIN + "pm/{uid}/send", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> to = J.strs(J.o("x", r.p("toUid", r.p("to", ""))), "x");
            String content = r.p("content", "").trim();
            if (to.isEmpty()) {
                return Reply.fail("choose a receiver");
            }
            if (content.length() == 0) {
                return Reply.fail("the letter is empty");
            }
            JsonArray ids = new JsonArray();
            for (String t : to) {
                if (user(t) == null) {
                    return noUser(t);
                }
            }
            for (String t : to) {
                JsonObject l = db.insert("letters", J.o("fromUid", J.s(u, "id"), "toUid", t,
                        "title", r.p("title", ""), "content", content, "readed", 0));
                ids.add(J.s(l, "id"));
            }
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "sent");
            o.addProperty("message", "sent");
            o.add("ids", ids);
            return Reply.json(o);
        });

        // update record from the server's version setting
        get(LEXIN + "config/{name}", r -> {
            JsonObject s = db.settings;
            String url = J.s(s, "apkUrl");
            if (url.length() == 0) {
                url = r.host + "download/" + (J.s(s, "apkFile").length() > 0 ? J.s(s, "apkFile") : "fleaf.apk");
            }
            return Reply.json(J.o("version", J.s(s, "apkVersion"), "url", url.replace("{host}", r.host),
                    "info", J.s(s, "apkInfo"), "force", J.b(s, "apkForce")));
        });

        registerGroups();
    }

    static JsonObject appMsg(Store db, JsonObject m, String host) {
        JsonObject app = db.byId("apps", J.s(m, "appId"));
        return J.o("id", J.s(m, "id"), "appId", J.s(m, "appId"), "appName", app == null ? "" : J.s(app, "name"),
                "message", J.s(m, "message"), "sendTime", date(J.l(m, "dateline")), "isRead", J.i(m, "isRead"),
                "icon", host + "static/images/app/" + J.s(m, "appId") + ".png",
                "url", J.s(m, "url").replace("{host}", host));
    }

    private JsonObject letter(JsonObject l, String host) {
        JsonObject from = user(J.s(l, "fromUid"));
        return J.o("id", J.s(l, "id"), "fromUid", J.s(l, "fromUid"), "fromName", from == null ? "" : J.s(from, "name"),
                "avatar", host + "account/" + J.s(l, "fromUid") + "/avatar", "toUid", J.s(l, "toUid"),
                "title", J.s(l, "title"), "content", J.s(l, "content"), "readed", J.i(l, "readed"),
                "dateline", J.l(l, "dateline"), "createTime", date(J.l(l, "dateline")));
    }

    // ---- groups and albums -------------------------------------------------------------------

    private void registerGroups() {
        // the user's groups
        get(LEXIN + "forum/{uid}/list", r -> {
            String uid = r.var("uid");
            if (user(uid) == null) {
                return noUser(uid);
            }
            JsonArray a = new JsonArray();
            for (JsonObject f : db.table("forums")) {
                if (J.strs(f, "memberIds").contains(uid)) {
                    a.add(forum(f, r.host));
                }
            }
            return Reply.json(Reply.msgOk(a));
        });
        // joining a group from its QR code
        post(LEXIN + "forum/{uid}/{forumId}/join", r -> {
            JsonObject f = db.byId("forums", r.var("forumId"));
            if (user(r.var("uid")) == null) {
                return noUser(r.var("uid"));
            }
            if (f == null) {
                return Reply.fail("no such group");
            }
            JsonArray members = J.arr(f, "memberIds");
            if (J.contains(members, r.var("uid"))) {
                return Reply.fail("you are a member of " + J.s(f, "name") + " already");
            }
            members.add(r.var("uid"));
            return Reply.json(Reply.okMessage("joined " + J.s(f, "name")));
        });
        // a group's creator (or an admin) adds or removes members; its creator makes or unmakes admins (ids)
        post(LEXIN + "forum/{uid}/{forumId}/members/add", r -> manage(r, "memberIds", true));
        post(LEXIN + "forum/{uid}/{forumId}/members/delete", r -> manage(r, "memberIds", false));
        post(LEXIN + "forum/{uid}/{forumId}/admin/add", r -> manage(r, "adminIds", true));
        post(LEXIN + "forum/{uid}/{forumId}/admin/delete", r -> manage(r, "adminIds", false));
        // a group's albums; create one; upload pictures to one; its pictures
        get(LEXIN + "forum/{uid}/{forumId}/{fieldId}/album/list", r -> {
            JsonObject f = db.byId("forums", r.var("forumId"));
            if (f == null) {
                return Reply.fail("no such group");
            }
            return Reply.json(albumList(db.where("albums", "forumId", J.s(f, "id")), r));
        });
        post(LEXIN + "forum/{uid}/{forumId}/{fieldId}/album/create", r -> {
            JsonObject f = db.byId("forums", r.var("forumId"));
            if (f == null) {
                return Reply.fail("no such group");
            }
            if (!J.strs(f, "memberIds").contains(r.var("uid"))) {
                return Reply.fail("only members add albums");
            }
            return createAlbum(r, J.o("forumId", J.s(f, "id")));
        });
        post(LEXIN + "forum/{uid}/{forumId}/{fieldId}/album/{albumId}/upload", r -> {
            JsonObject a = db.byId("albums", r.var("albumId"));
            if (a == null || !J.s(a, "forumId").equals(r.var("forumId"))) {
                return Reply.fail("no such album");
            }
            return uploadToAlbum(r, a);
        });
        get(LEXIN + "forum/{uid}/{forumId}/{fieldId}/album/{albumId}/pictures", r -> {
            JsonObject a = db.byId("albums", r.var("albumId"));
            if (a == null) {
                return Reply.fail("no such album");
            }
            return Reply.json(Reply.msgOk(J.array(page(picturesOf(a, r.host), r.i("page", 1), r.i("limit", 30)))));
        });
        // group file share; and the group's files
        post(LEXIN + "forum/{uid}/{forumId}/{folderId}/lib/save", r -> {
            JsonObject f = db.byId("forums", r.var("forumId"));
            if (f == null) {
                return Reply.fail("no such group");
            }
            if (r.files.isEmpty()) {
                return Reply.fail("no file in the upload");
            }
            JsonArray saved = new JsonArray();
            for (String id : saveUploads(r, r.var("uid"))) {
                JsonObject file = db.byId("files", id);
                file.addProperty("forumId", J.s(f, "id"));
                file.addProperty("folderId", r.var("folderId"));
                saved.add(fileInfo(file, r.host));
            }
            JsonObject o = Reply.msgOk(saved);
            o.addProperty("message", "shared");
            return Reply.json(o);
        });
        get(LEXIN + "forum/{uid}/{forumId}/{folderId}/lib/list", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject file : Store.newestFirst(db.where("files", "forumId", r.var("forumId")))) {
                rows.add(fileInfo(file, r.host));
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
        });

        // class albums (the class picture view)
        get(LEXIN + "user/{uid}/class/album/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> classes = r.has("classId") ? J.strs(J.o("x", r.p("classId")), "x") : classIdsOf(u);
            List<JsonObject> albums = new ArrayList<JsonObject>();
            for (JsonObject a : db.table("albums")) {
                if (classes.contains(J.s(a, "classId"))) {
                    albums.add(a);
                }
            }
            return Reply.json(albumList(albums, r));
        });
        post(LEXIN + "user/{uid}/class/album/create", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String classId = r.p("classId", classIdsOf(u).isEmpty() ? "" : classIdsOf(u).get(0));
            if (!classIdsOf(u).contains(classId)) {
                return Reply.fail("not a class of yours");
            }
            return createAlbum(r, J.o("classId", classId));
        });
        post(LEXIN + "user/{uid}/class/album/{albumId}/upload", r -> {
            JsonObject u = user(r.var("uid"));
            JsonObject a = db.byId("albums", r.var("albumId"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            if (a == null || !classIdsOf(u).contains(J.s(a, "classId"))) {
                return Reply.fail("no such album");
            }
            return uploadToAlbum(r, a);
        });
        get(LEXIN + "user/{uid}/class/album/{albumId}/pictures", r -> {
            JsonObject a = db.byId("albums", r.var("albumId"));
            if (a == null) {
                return Reply.fail("no such album");
            }
            return Reply.json(Reply.msgOk(J.array(page(picturesOf(a, r.host), r.i("page", 1), r.i("limit", 30)))));
        });
    }

    /** A group with its members {id, name, role}: forum role 2 its creator, 1 an admin, 0 a member. */
    private JsonObject forum(JsonObject f, String host) {
        JsonArray members = new JsonArray();
        for (String id : J.strs(f, "memberIds")) {
            JsonObject u = user(id);
            members.add(J.o("id", id, "name", u == null ? "" : J.s(u, "name"), "role",
                    id.equals(J.s(f, "ownerId")) ? "2" : J.strs(f, "adminIds").contains(id) ? "1" : "0"));
        }
        return J.o("id", J.l(f, "id"), "name", J.s(f, "name"), "total", J.strs(f, "memberIds").size(),
                "fieldId", J.l(f, "fieldId"), "groupId", J.s(f, "groupId"),
                "notice", J.s(f, "notice"), "avatar", host + "forum/" + J.s(f, "id") + "/avatar?default=false",
                "members", members);
    }

    /**
     * Adds the users of ids to the group's list key (memberIds or adminIds) or removes them (a
     * removed member is no admin either). Members are changed by the creator or an admin (not
     * admins, then), admins by the creator; the creator stays, an admin must be a member.
     */
    private Reply manage(Req r, String key, boolean add) {
        JsonObject f = db.byId("forums", r.var("forumId"));
        if (f == null) {
            return Reply.fail("no such group");
        }
        String uid = r.var("uid");
        boolean admins = key.equals("adminIds");
        boolean owner = uid.equals(J.s(f, "ownerId"));
        if (!owner && (admins || !J.strs(f, "adminIds").contains(uid))) {
            return Reply.fail("only the group's creator" + (admins ? "" : " or an admin") + " may do that");
        }
        List<String> ids = Arrays.asList(r.p("ids", "").split(","));
        for (String id : ids) {
            if (user(id) == null || id.equals(J.s(f, "ownerId")) || (admins || !add) && !J.strs(f, "memberIds").contains(id)
                    || !owner && J.strs(f, "adminIds").contains(id)) {
                return Reply.fail("not allowed for " + id);
            }
        }
        for (String id : ids) {
            J.removeValue(J.arr(f, key), id);
            if (add) {
                J.arr(f, key).add(id);
            } else {
                J.removeValue(J.arr(f, "adminIds"), id);
            }
        }
        return Reply.json(Reply.okMessage((add ? "added to " : "removed from ") + (admins ? "the admins of " : "")
                + J.s(f, "name")));
    }

    private JsonObject albumList(List<JsonObject> albums, Req r) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject a : Store.newestFirst(albums)) {
            List<String> pics = J.strs(a, "pictures");
            rows.add(J.o("id", J.s(a, "id"), "name", J.s(a, "name"), "description", J.s(a, "description"),
                    "count", pics.size(), "forumId", J.s(a, "forumId"), "classId", J.s(a, "classId"),
                    "cover", pics.isEmpty() ? "" : r.host + "resource/view/img_thumb/" + pics.get(pics.size() - 1) + "?size=m",
                    "dateline", J.l(a, "dateline")));
        }
        return Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20))));
    }

    private Reply createAlbum(Req r, JsonObject owner) {
        String name = r.p("name", "").trim();
        if (name.length() == 0) {
            return Reply.fail("the album needs a name");
        }
        owner.addProperty("name", name);
        owner.addProperty("description", r.p("description", ""));
        owner.addProperty("uid", r.var("uid"));
        owner.add("pictures", new JsonArray());
        JsonObject a = db.insert("albums", owner);
        JsonObject o = Reply.msgOk(null);
        o.addProperty("message", "album created");
        o.addProperty("id", J.s(a, "id"));
        return Reply.json(o);
    }

    private Reply uploadToAlbum(Req r, JsonObject album) throws java.io.IOException {
        if (r.files.isEmpty()) {
            return Reply.fail("no picture in the upload");
        }
        JsonArray pics = J.arr(album, "pictures");
        int added = 0;
        for (String id : saveUploads(r, r.var("uid"))) {
            JsonObject f = db.byId("files", id);
            if (r.has("name")) {
                f.addProperty("title", r.p("name"));
            }
            if (r.has("description")) {
                f.addProperty("description", r.p("description"));
            }
            pics.add(id);
            added++;
        }
        JsonObject o = Reply.msgOk(null);
        o.addProperty("message", added + " picture(s) uploaded");
        o.addProperty("count", pics.size());
        return Reply.json(o);
    }

    private List<JsonObject> picturesOf(JsonObject album, String host) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        List<String> ids = J.strs(album, "pictures");
        for (int i = ids.size() - 1; i >= 0; i--) {
            JsonObject f = db.byId("files", ids.get(i));
            if (f != null) {
                JsonObject info = fileInfo(f, host);
                info.addProperty("title", J.s(f, "title"));
                info.addProperty("description", J.s(f, "description"));
                rows.add(info);
            }
        }
        return rows;
    }
}
