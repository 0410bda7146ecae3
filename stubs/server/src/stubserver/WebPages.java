// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The web pages the app opens in its web view, built as plain HTML from the same state: report a
 * tweet, a channel thread, the SSO auto-login redirect, the user agreement, a resource's online view,
 * the timetable, a shared feed item, a user's space, the school notice board.
 */
class WebPages extends Base {

    WebPages(SchoolServer s) {
        super(s);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px}li{margin:6px 0}.meta{color:#888;font-size:small}"
                + "table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}</style>"
                + "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    @Override
    void register() {
        // report a tweet: the form, and its submission
        get("report/{tweetId}", r -> {
            JsonObject f = db.byId("feeds", r.var("tweetId"));
            if (f == null) {
                return Reply.html(page("Report", "<p>This item no longer exists.</p>"));
            }
            StringBuilder b = new StringBuilder();
            b.append("<blockquote>").append(esc(J.s(f, "content"))).append("</blockquote>");
            b.append("<form method='post' action='").append(r.host).append("report/").append(J.s(f, "id")).append("'>");
            for (String k : new String[] {"uid", "targetUid", "type"}) {
                b.append("<input type='hidden' name='").append(k).append("' value='").append(esc(r.p(k, ""))).append("'>");
            }
            b.append("<p>Why do you report it?</p>");
            for (String reason : new String[] {"Advertising", "Offensive content", "False information", "Other"}) {
                b.append("<label><input type='radio' name='reason' value='").append(esc(reason)).append("'> ")
                        .append(esc(reason)).append("</label><br>");
            }
            b.append("<textarea name='remark' rows='3' cols='30'></textarea><br><button type='submit'>Report</button></form>");
            return Reply.html(page("Report", b.toString()));
        });
        post("report/{tweetId}", r -> {
            JsonObject f = db.byId("feeds", r.var("tweetId"));
            if (f == null) {
                return Reply.html(page("Report", "<p>This item no longer exists.</p>"));
            }
            if (!r.has("reason")) {
                return Reply.html(page("Report", "<p>Choose a reason.</p>"));
            }
            db.insert("reports", J.o("feedId", J.s(f, "id"), "uid", r.p("uid", ""), "targetUid", r.p("targetUid", ""),
                    "type", r.p("type", ""), "reason", r.p("reason"), "remark", r.p("remark", "")));
            return Reply.html(page("Report", "<p>Thank you, your report was received.</p>"));
        });
        // a channel thread and its replies; a reply is posted to the same address
        get("forum/bbs/thread/{tid}/index", r -> thread(r));
        post("forum/bbs/thread/{tid}/index", r -> {
            JsonObject t = db.byId("threads", r.var("tid"));
            if (t != null && r.has("content") && user(r.p("uid")) != null) {
                J.arr(t, "replies").add(J.o("uid", r.p("uid"), "content", r.p("content"), "dateline", Store.now()));
            }
            return thread(r);
        });
        // SSO: check the user name, then go to forwardUrl (or the user's space)
        get("api/autologin", r -> {
            JsonObject u = null;
            for (JsonObject x : db.table("users")) {
                if (r.p("username", "").equals(J.s(x, "username"))) {
                    u = x;
                }
            }
            if (u == null) {
                return Reply.html(page("Sign-in", "<p>Unknown user.</p>"));
            }
            String forward = r.p("forwardUrl", "space/" + J.s(u, "id") + "/home");
            while (forward.startsWith("/")) {
                forward = forward.substring(1);
            }
            if (forward.startsWith("http://") || forward.startsWith("https://")) {
                return Reply.redirect(forward);
            }
            return Reply.redirect(r.host + forward + (forward.contains("?") ? "&" : "?") + "uid=" + J.s(u, "id"));
        });
        // user agreement
        get("login/useAndPrivacyAgreement", r -> Reply.html(page("User and privacy agreement",
                "<p>" + esc(J.s(db.settings, "agreement")).replace("\n", "</p><p>") + "</p>")));
        // a resource viewed online (TaResourcesView without a file path)
        get("course/{id}/online/view", r -> {
            JsonObject res = db.byId("resources", r.var("id"));
            if (res == null) {
                return Reply.html(page("Resource", "<p>No such resource.</p>"));
            }
            StringBuilder b = new StringBuilder();
            b.append("<p>").append(esc(J.s(res, "resourceName"))).append(J.s(res, "suffix").length() > 0 ? "." + esc(J.s(res, "suffix")) : "")
                    .append("</p>");
            b.append("<div>").append(esc(J.s(res, "text"))).append("</div>");
            JsonObject f = db.byId("files", J.s(res, "fileId"));
            if (f != null) {
                b.append("<p><a href='").append(r.host).append("resource/").append(J.s(f, "id")).append("/download'>Download</a></p>");
            }
            return Reply.html(page(J.s(res, "resourceName"), b.toString()));
        });
        // timetable (Constants.buildLoadTimeWebUrl): the day's lessons and the week
        get("app/courseSchedule", r -> {
            JsonObject u = user(r.p("uid", ""));
            if (u == null) {
                return Reply.html(page("Timetable", "<p>Unknown user.</p>"));
            }
            Date day = StudyRoutes.parseDate(r.p("date", ""));
            String classId = r.p("classId", "");
            StudyRoutes study = new StudyRoutes(server);
            StringBuilder b = new StringBuilder();
            b.append("<p class='meta'>").append(new SimpleDateFormat("yyyy-MM-dd").format(day)).append("</p><ol>");
            for (JsonElement e : study.lessons(u, day, classId)) {
                JsonObject l = e.getAsJsonObject();
                b.append("<li>").append(esc(J.s(l, "start"))).append("-").append(esc(J.s(l, "end"))).append(" ")
                        .append(esc(J.s(l, "subjectName"))).append(" <span class='meta'>").append(esc(J.s(l, "className")))
                        .append(", ").append(esc(J.s(l, "teacherName"))).append(", ").append(esc(J.s(l, "room")))
                        .append("</span></li>");
            }
            b.append("</ol><h3>Week</h3><table><tr><th>#</th>");
            String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri"};
            for (String d : days) {
                b.append("<th>").append(d).append("</th>");
            }
            b.append("</tr>");
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(day);
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1 - StudyRoutes.weekday(day));
            String[][] grid = new String[9][5];
            for (int d = 0; d < 5; d++) {
                for (JsonElement e : study.lessons(u, cal.getTime(), classId)) {
                    JsonObject l = e.getAsJsonObject();
                    int p = J.i(l, "period");
                    if (p >= 1 && p <= 8) {
                        grid[p][d] = (grid[p][d] == null ? "" : grid[p][d] + " / ") + J.s(l, "subjectName");
                    }
                }
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
            }
            for (int p = 1; p <= 8; p++) {
                b.append("<tr><td>").append(p).append("</td>");
                for (int d = 0; d < 5; d++) {
                    b.append("<td>").append(esc(grid[p][d])).append("</td>");
                }
                b.append("</tr>");
            }
            b.append("</table>");
            return Reply.html(page("Timetable", b.toString()));
        });
        // a shared feed item (Constants.buildShareUrl)
        get("feed/share/{feedId}", r -> {
            JsonObject f = db.byId("feeds", r.var("feedId"));
            if (f == null) {
                return Reply.html(page("Shared", "<p>This item no longer exists.</p>"));
            }
            JsonObject t = tweet(f, null, r.host);
            StringBuilder b = new StringBuilder();
            b.append("<p class='meta'>").append(esc(J.s(t, "name"))).append(", ").append(esc(J.s(t, "createTime")))
                    .append("</p><p>").append(esc(J.s(t, "content"))).append("</p>");
            for (JsonElement p : t.getAsJsonArray("pictures")) {
                b.append("<img src='").append(esc(J.s(p.getAsJsonObject(), "thumbUrl"))).append("'> ");
            }
            b.append("<p class='meta'>").append(J.i(t, "praiseCount")).append(" praise(s), ")
                    .append(J.i(t, "commentsCount")).append(" comment(s)</p><ul>");
            for (JsonElement c : t.getAsJsonArray("comments")) {
                JsonObject co = c.getAsJsonObject();
                b.append("<li><b>").append(esc(J.s(co, "name"))).append("</b>: ").append(esc(J.s(co, "content"))).append("</li>");
            }
            b.append("</ul>");
            return Reply.html(page(J.s(t, "title").length() > 0 ? J.s(t, "title") : "Shared", b.toString()));
        });
        // a user's space (the SSO landing page)
        get("space/{uid}/home", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return Reply.html(page("Space", "<p>Unknown user.</p>"));
            }
            StringBuilder b = new StringBuilder();
            b.append("<p><img src='").append(r.host).append("account/").append(J.s(u, "id")).append("/avatar'> ")
                    .append(esc(J.s(u, "status"))).append("</p><p class='meta'>").append(esc(classNames(classIdsOf(u))))
                    .append("</p><ul>");
            for (JsonObject f : Store.newestFirst(db.where("feeds", "uid", J.s(u, "id")))) {
                b.append("<li>").append(esc(J.s(f, "content"))).append(" <span class='meta'>")
                        .append(date(J.l(f, "dateline"))).append("</span></li>");
            }
            b.append("</ul>");
            return Reply.html(page(J.s(u, "name"), b.toString()));
        });
        // the school notice board (an H5 app)
        get("app/notices", r -> {
            JsonObject u = user(r.p("uid", ""));
            StringBuilder b = new StringBuilder("<ul>");
            for (JsonObject f : Store.newestFirst(db.where("feeds", "type", "notice"))) {
                if (u != null && !canSee(f, u)) {
                    continue;
                }
                JsonObject a = user(J.s(f, "uid"));
                b.append("<li><b>").append(esc(J.s(f, "title"))).append("</b><br>").append(esc(J.s(f, "content")))
                        .append("<br><span class='meta'>").append(a == null ? "" : esc(J.s(a, "name"))).append(", ")
                        .append(date(J.l(f, "dateline"))).append("</span></li>");
            }
            b.append("</ul>");
            return Reply.html(page("Notice board", b.toString()));
        });
    }

    private Reply thread(Req r) {
        JsonObject t = db.byId("threads", r.var("tid"));
        if (t == null) {
            return Reply.html(page("Thread", "<p>This thread no longer exists.</p>"));
        }
        JsonObject a = user(J.s(t, "uid"));
        StringBuilder b = new StringBuilder();
        b.append("<p class='meta'>").append(a == null ? "" : esc(J.s(a, "name"))).append(", ")
                .append(date(J.l(t, "dateline"))).append("</p><p>").append(esc(J.s(t, "content"))).append("</p><ul>");
        for (JsonElement e : J.arr(t, "replies")) {
            JsonObject rep = e.getAsJsonObject();
            JsonObject ru = user(J.s(rep, "uid"));
            b.append("<li><b>").append(ru == null ? "" : esc(J.s(ru, "name"))).append("</b>: ")
                    .append(esc(J.s(rep, "content"))).append(" <span class='meta'>").append(date(J.l(rep, "dateline")))
                    .append("</span></li>");
        }
        b.append("</ul>");
        b.append("<form method='post'><input type='hidden' name='uid' value='").append(esc(r.p("uid", "")))
                .append("'><textarea name='content' rows='2' cols='30'></textarea><br><button type='submit'>Reply</button></form>");
        return Reply.html(page(J.s(t, "subject"), b.toString()));
    }
}
