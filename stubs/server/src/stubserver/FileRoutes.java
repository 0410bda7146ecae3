// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Files: chat attachment uploads, cover and avatar uploads, and the binary paths the app loads
 * pictures, audio, files, the splash picture and the APK from.
 */
class FileRoutes extends Base {

    FileRoutes(SchoolServer s) {
        super(s);
    }

    @Override
    void register() {
        // chat voice / picture upload: XmppDto {resourceList:[...]}
        post(LEXIN + "resource/user/{uid}/upload", r -> {
            if (user(r.var("uid")) == null) {
                return noUser(r.var("uid"));
            }
            JsonArray list = new JsonArray();
            for (String id : saveUploads(r, r.var("uid"))) {
                JsonObject info = fileInfo(db.byId("files", id), r.host);
                info.addProperty("sys", 0);
                info.addProperty("msg", "");
                list.add(info);
            }
            return Reply.json(J.o("success", list.size() > 0, "resourceList", list));
        });
        // cover picture (form front, userId; one file)
        post(LEXIN + "user/{uid}/cover/upload", r -> setPicture(r, "coverFileId", "cover",
                r.host + "space/" + r.var("uid") + "/frontcover"));
        post(LEXIN + "user/{uid}/avatar/upload", r -> setPicture(r, "avatarFileId", "avatar",
                r.host + "account/" + r.var("uid") + "/avatar"));

        // avatars, group avatars, covers, honour icons, app icons
        get("account/{uid}/avatar", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return Reply.notFound("account " + r.var("uid"));
            }
            JsonObject f = db.byId("files", J.s(u, "avatarFileId"));
            if (f != null) {
                return file(f);
            }
            int size = "big".equals(r.p("size")) ? 200 : 80;
            return Reply.bytes(Png.stripes(size, size, Png.color(J.sn(u, "color"), J.s(u, "id")), 0xffffff), "image/png");
        });
        get("forum/{forumId}/avatar", r -> {
            JsonObject f = db.byId("forums", r.var("forumId"));
            if (f == null) {
                return Reply.notFound("forum " + r.var("forumId"));
            }
            return Reply.bytes(Png.stripes(80, 80, Png.color(J.sn(f, "color"), J.s(f, "name")), 0xeeeeee), "image/png");
        });
        get("space/{uid}/frontcover", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return Reply.notFound("space " + r.var("uid"));
            }
            JsonObject f = db.byId("files", J.s(u, "coverFileId"));
            if (f != null) {
                return file(f);
            }
            return Reply.bytes(Png.stripes(640, 320, Png.color(J.sn(u, "color"), J.s(u, "id")), 0xdddddd), "image/png");
        });
        get("static/images/honor/{img}", r -> {
            String img = r.var("img");
            for (JsonObject h : db.table("honours")) {
                if (img.equals(J.s(h, "img"))) {
                    return Reply.bytes(Png.stripes(96, 96, Png.color(J.sn(h, "color"), img), 0xffd700), "image/png");
                }
            }
            return Reply.notFound("honour " + img);
        });
        get("static/images/app/{img}", r -> {
            String id = r.var("img").replaceAll("\\.png$", "");
            JsonObject app = db.byId("apps", id);
            if (app == null) {
                app = db.byId("appCategories", id);
            }
            if (app == null) {
                return Reply.notFound("app " + id);
            }
            return Reply.bytes(Png.stripes(72, 72, Png.color(J.sn(app, "color"), id), 0xffffff), "image/png");
        });

        // thumbnails, originals
        get("resource/view/img_thumb/{id}", r -> picture(r.var("id"), "big".equals(r.p("size")) ? 480 : 160));
        get("resource/view/img_src/{id}", r -> picture(r.var("id"), 0));
        get("resource/view/fl_file/{id}", r -> picture(r.var("id"), 0));
        // downloads (files, resources, weike, ad pictures all resolve to a stored file)
        get("resource/{id}/download", r -> {
            JsonObject f = resolveFile(r.var("id"));
            return f == null ? Reply.notFound("resource " + r.var("id")) : file(f);
        });
        // splash picture of a school, at the screen size asked (w_h)
        get("resource/{schoolId}/mobile/loading/{size}", r -> {
            JsonObject s = db.byId("schools", r.var("schoolId"));
            if (s == null) {
                return Reply.notFound("school " + r.var("schoolId"));
            }
            String[] wh = r.var("size").split("_");
            int w = 360;
            int h = 640;
            try {
                w = Math.max(1, Math.min(1440, Integer.parseInt(wh[0])));
                h = Math.max(1, Math.min(2560, Integer.parseInt(wh[1])));
            } catch (Exception e) {
                // keep the default size
            }
            return Reply.bytes(Png.stripes(w, h, Png.color(J.sn(s, "color"), J.s(s, "name")), 0xffffff), "image/png");
        });
        // buildVideoPlayUrl: the video bytes
        get("micro/play", r -> {
            JsonObject f = resolveFile(r.p("id", ""));
            return f == null ? Reply.notFound("video " + r.p("id")) : file(f);
        });
        // the APK and other downloads by name
        get("download/{name}", r -> {
            String name = r.var("name");
            for (JsonObject f : db.table("files")) {
                if (name.equals(J.s(f, "download"))) {
                    return file(f);
                }
            }
            return Reply.notFound("download " + name);
        });
    }

    private Reply setPicture(Req r, String field, String what, String url) throws java.io.IOException {
        JsonObject u = user(r.var("uid"));
        if (u == null) {
            return noUser(r.var("uid"));
        }
        if (r.files.isEmpty()) {
            return Reply.fail("no picture in the upload");
        }
        List<String> ids = saveUploads(r, J.s(u, "id"));
        JsonObject f = db.byId("files", ids.get(0));
        if (!"image".equals(J.s(f, "kind"))) {
            return Reply.fail("the " + what + " must be a picture");
        }
        u.addProperty(field, ids.get(0));
        if (r.has("front")) {
            u.addProperty(what + "Front", r.p("front"));
        }
        JsonObject o = Reply.okMessage(what + " changed");
        o.addProperty("msg", J.s(o, "message"));
        o.addProperty("url", url);
        o.addProperty("resourceId", ids.get(0));
        return Reply.json(o);
    }

    /** A stored file for an id of a file, a resource, a weike item or an ad. */
    JsonObject resolveFile(String id) {
        JsonObject f = db.byId("files", id);
        if (f != null) {
            return f;
        }
        JsonObject res = db.byId("resources", id);
        if (res != null) {
            return db.byId("files", J.s(res, "fileId"));
        }
        JsonObject w = db.byId("weike", id);
        if (w != null) {
            return db.byId("files", J.s(w, "resourceId"));
        }
        JsonObject ad = db.byId("ads", id);
        if (ad != null) {
            return db.byId("files", J.s(ad, "resourceModuleId"));
        }
        return null;
    }

    private Reply picture(String id, int size) throws java.io.IOException {
        JsonObject f = resolveFile(id);
        if (f == null) {
            return Reply.notFound("picture " + id);
        }
        if ("image".equals(J.s(f, "kind"))) {
            return file(f);
        }
        // a video or file has a drawn thumbnail
        int s = size <= 0 ? 480 : size;
        return Reply.bytes(Png.stripes(s, s * 3 / 4, Png.color(null, J.s(f, "name")), 0x202020), "image/png");
    }

    private Reply file(JsonObject f) throws java.io.IOException {
        return Reply.bytes(db.bytesOf(f), J.s(f, "contentType").length() > 0 ? J.s(f, "contentType")
                : Store.typeOf(J.s(f, "suffix")));
    }
}
