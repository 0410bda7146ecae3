/*
 * Registers the account routes of the stub school server and answers each request from the shared
 * db tables ("users", "captchas", "friends", "schools", "ads", "honours", "activities" and
 * others). Each route is a lambda that reads path variables with r.var and parameters with r.p,
 * where a second argument is the fallback. A route changes rows by calling addProperty on the
 * objects db hands back, with no separate save call. The helpers after register hold the shared
 * rules: login lookup, user creation, friend status, and which ads a role may see. Captchas from
 * register/captcha are consumed by registration and by the mobile password reset.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Accounts: login (cipher path), registration and its checks, school search and joining, base
 * info, profile card, signature, honours, privacy, notice switches and the preload, e-mail change,
 * forgotten password reset, friends, QR activity sign-in.
 */
class AccountRoutes extends Base {

    /**
     * An unseeded generator for captcha codes, mail reset codes and join codes, so these values
     * differ from run to run.
     */
    private final Random random = new Random();

    AccountRoutes(SchoolServer s) {
        super(s);
    }

    /**
     * The notice switches that setNoticeConfig accepts; noticeConfig turns each one on when the
     * user has no value for it.
     */
    static final String[] NOTICE_KEYS = {"isSoundRemind", "isVibrationRemind", "isTweenNotice", "isAtMeNotice",
        "isGroupNotice", "isWeiKeNotice", "isHomeWorkNotice", "isExamNotice", "isInfoNotice"};

    @Override
    void register() {
        // login: the cipher of {"username","password"} is the rest of the path.
        get(LEXIN + "login/{rest...}", r -> {
            // The whole rest of the path is the ciphertext. A null plaintext gets the same bare
            // refusal as a wrong password, so the client only ever sees success false.
            String plain = server.cipher.decrypt(r.var("rest"));
            JsonObject refused = J.o("success", false);
            if (plain == null) {
                return Reply.json(refused);
            }
            JsonObject cred;
            // A plaintext that is not a JSON object fails here, whether the parse fails or
            // getAsJsonObject does, and gets the same refusal.
            try {
                cred = JsonParser.parseString(plain).getAsJsonObject();
            } catch (Exception e) {
                return Reply.json(refused);
            }
            // The name is trimmed but the password is compared exactly as sent. findLogin also
            // accepts a mobile number or an e-mail address as the name.
            String name = J.s(cred, "username").trim();
            JsonObject u = findLogin(name);
            if (u == null || !J.s(u, "password").equals(J.s(cred, "password"))) {
                return Reply.json(refused);
            }
            // lastLogin is stamped only after the password matched.
            u.addProperty("lastLogin", Store.now());
            // A successful login returns the user's full contact DTO with success added, rather
            // than a bare flag.
            JsonObject dto = contactDTO(u, r.host);
            dto.addProperty("success", true);
            return Reply.json(dto);
        });

        // registration (student/teacher, or parent)
        post(LEXIN + "register", r -> registerUser(r, false));
        post(LEXIN + "register/parent", r -> registerUser(r, true));
        get(LEXIN + "register/captcha", r -> {
            // The number comes from "mobile", else "phone", else the empty string, which then
            // fails the format check.
            String mobile = r.p("mobile", r.p("phone", ""));
            // Only eleven digits with a leading 1 pass; letters, spaces or a twelfth digit fail.
            if (!mobile.matches("1\\d{10}")) {
                return Reply.fail("invalid mobile number");
            }
            // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 becomes "0042".
            String code = String.format("%04d", random.nextInt(10000));
            // Earlier codes for the number are dropped, so the later db.first lookups find the
            // newest code.
            for (JsonObject c : db.where("captchas", "mobile", mobile)) {
                db.remove("captchas", c);
            }
            db.insert("captchas", J.o("mobile", mobile, "code", code));
            // No SMS here: the stand-in hands the code back so a client can go on.
            JsonObject o = Reply.okMessage("captcha sent to " + mobile);
            // The code goes back in the reply itself, next to the message.
            o.addProperty("captcha", code);
            return Reply.json(o);
        });
        get(LEXIN + "register/validate/mobile", r -> {
            String mobile = r.p("mobile", "");
            if (!mobile.matches("1\\d{10}")) {
                return Reply.fail("invalid mobile number");
            }
            // The taken-number check comes first, so a registered number fails even with a correct
            // captcha.
            for (JsonObject u : db.table("users")) {
                if (mobile.equals(J.s(u, "mobile"))) {
                    return Reply.fail("mobile number already registered");
                }
            }
            // The captcha is optional here. When given, it must equal the stored code after
            // trimming, and the row is only marked verified, not removed, so registration can
            // still check and consume it.
            if (r.has("captcha")) {
                JsonObject c = db.first("captchas", "mobile", mobile);
                if (c == null || !J.s(c, "code").equals(r.p("captcha").trim())) {
                    return Reply.fail("wrong captcha");
                }
                c.addProperty("verified", true);
            }
            return Reply.json(Reply.okMessage("mobile number available"));
        });
        get(LEXIN + "register/validate/username", r -> {
            String name = r.p("username", "").trim();
            // Three to 32 characters from letters, digits and _ . @ -; a 2-character or
            // 33-character name fails.
            if (!name.matches("[A-Za-z0-9_.@-]{3,32}")) {
                return Reply.fail("user name must be 3-32 letters, digits or _ . @ -");
            }
            // findLogin also compares against mobiles and e-mails, so a name equal to another
            // user's mobile number counts as taken.
            if (findLogin(name) != null) {
                return Reply.fail("user name already taken");
            }
            return Reply.json(Reply.okMessage("user name available"));
        });

        // forgotten password: the ways to reset it, by the SMS code of register/captcha, by mail
        get(LEXIN + "passcode/retrieve", r -> {
            // Returns the user's mobile and e-mail so the client can choose between the two reset
            // routes below. It fails only when both are empty.
            JsonObject u = findLogin(r.p("username", "").trim());
            if (u == null) {
                return Reply.fail("no such user");
            }
            if (J.s(u, "mobile").length() == 0 && J.s(u, "email").length() == 0) {
                return Reply.fail("no mobile number or e-mail address set");
            }
            JsonObject o = Reply.msgOk(null);
            o.addProperty("mobile", J.s(u, "mobile"));
            o.addProperty("email", J.s(u, "email"));
            return Reply.json(o);
        });
        post(LEXIN + "passcode/reset/mobile", r -> {
            String mobile = r.p("mobile", "").trim();
            // An empty number gives no user, rather than matching users whose mobile is empty.
            JsonObject u = mobile.length() == 0 ? null : db.first("users", "mobile", mobile);
            JsonObject c = db.first("captchas", "mobile", mobile);
            if (u == null) {
                return Reply.fail("no user with the mobile number " + mobile);
            }
            // The checks run in order: user, then captcha, then password length. The captcha row
            // is removed only after all three pass, so a too-short password leaves the code usable
            // for another try.
            if (c == null || !J.s(c, "code").equals(r.p("captcha", "").trim())) {
                return Reply.fail("wrong captcha");
            }
            if (r.p("password", "").length() < 6) {
                return Reply.fail("password must have at least 6 characters");
            }
            db.remove("captchas", c);
            // The password is stored untrimmed, which matches the untrimmed comparison at login.
            u.addProperty("password", r.p("password"));
            return Reply.json(Reply.okMessage("password changed"));
        });
        post(LEXIN + "passcode/reset/email", r -> {
            String email = r.p("email", "").trim();
            // findLogin matches the value against username and mobile as well as e-mail, and
            // compares only the e-mail without regard to case.
            JsonObject u = email.length() == 0 ? null : findLogin(email);
            if (u == null) {
                return Reply.fail("no user with the e-mail address " + email);
            }
            // No mail goes out: the stand-in keeps it with its reset code.
            db.insert("mails", J.o("to", email, "uid", J.s(u, "id"), "code", String.format("%06d", random.nextInt(1000000))));
            return Reply.json(Reply.okMessage("a reset link was sent to " + email));
        });

        // school search: bare array
        get(LEXIN + "school/search", r -> {
            // The query comes from "name", "keyword" or "search", in that order. An empty query or
            // area matches every school, because contains("") is true.
            String q = r.p("name", r.p("keyword", r.p("search", ""))).trim().toLowerCase();
            String area = r.p("area", "").trim().toLowerCase();
            JsonArray a = new JsonArray();
            for (JsonObject s : db.table("schools")) {
                if (J.s(s, "name").toLowerCase().contains(q) && J.s(s, "area").toLowerCase().contains(area)) {
                    // Each school is sent under both id/schoolId and name/schoolName, so clients
                    // reading either key work.
                    a.add(J.o("id", J.s(s, "id"), "schoolId", J.s(s, "id"), "name", J.s(s, "name"),
                            "schoolName", J.s(s, "name"), "area", J.s(s, "area")));
                }
            }
            return Reply.json(a);
        });
        // join a school
        get(LEXIN + "user/{uid}/join/school/{schoolId}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject s = db.byId("schools", r.var("schoolId"));
            if (s == null) {
                return Reply.fail("no such school");
            }
            // Joining only overwrites the user's schoolId; earlier class or school data is left as
            // it is.
            u.addProperty("schoolId", J.s(s, "id"));
            JsonObject o = Reply.okMessage("joined " + J.s(s, "name"));
            // The text of "message" is copied into "msg" for clients that read that key.
            o.addProperty("msg", J.s(o, "message"));
            o.addProperty("schoolId", J.s(s, "id"));
            o.addProperty("schoolName", J.s(s, "name"));
            return Reply.json(o);
        });
        // complete name and number
        post(LEXIN + "user/{uid}/update/baseinfo", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            // The name must not be empty after trimming. userno is changed only when the parameter
            // is present, and the reply echoes the stored value either way.
            String name = r.p("name", "").trim();
            if (name.length() == 0) {
                return Reply.fail("name must not be empty");
            }
            u.addProperty("name", name);
            if (r.p("userno") != null) {
                u.addProperty("userno", r.p("userno").trim());
            }
            JsonObject o = Reply.okMessage("saved");
            o.addProperty("msg", "saved");
            o.addProperty("name", name);
            o.addProperty("userno", J.s(u, "userno"));
            return Reply.json(o);
        });
        // personal info
        get(LEXIN + "u/{uid}/info", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject o = contactDTO(u, r.host);
            o.addProperty("success", true);
            o.addProperty("msg", "");
            o.addProperty("userno", J.s(u, "userno"));
            JsonArray children = new JsonArray();
            // Child ids that no longer resolve to a user are skipped. Each child gets its class
            // ids joined with commas and its class names.
            for (String c : J.strs(u, "childIds")) {
                JsonObject cu = user(c);
                if (cu != null) {
                    JsonObject b = brief(cu, r.host);
                    b.addProperty("classId", String.join(",", classIdsOf(cu)));
                    b.addProperty("className", classNames(classIdsOf(cu)));
                    children.add(b);
                }
            }
            o.add("children", children);
            return Reply.json(o);
        });

        // profile card (no success/message on a normal reply)
        get(LEXIN + "user/{uid}/profile/{suid}", r -> {
            JsonObject viewer = user(r.var("uid"));
            JsonObject u = user(r.var("suid"));
            // The viewer is checked before the profile owner, so with both missing the viewer's id
            // is reported.
            if (viewer == null) {
                return noUser(r.var("uid"));
            }
            if (u == null) {
                return noUser(r.var("suid"));
            }
            String vid = J.s(viewer, "id");
            String sid = J.s(u, "id");
            if (!vid.equals(sid)) {
                // Views by the owner do not count; another viewer raises viewCount, for example
                // from 3 to 4.
                u.addProperty("viewCount", J.l(u, "viewCount") + 1);
            }
            List<JsonObject> feeds = new ArrayList<JsonObject>();
            for (JsonObject f : db.table("feeds")) {
                // Only the owner's feeds that canSee allows this viewer are kept. "feed" is the
                // content of the newest of them, or empty.
                if (sid.equals(J.s(f, "uid")) && canSee(f, viewer)) {
                    feeds.add(f);
                }
            }
            feeds = Store.newestFirst(feeds);
            // essayCount counts all of the owner's feeds, including ones this viewer cannot see.
            // The mobile is shown only when related() finds a shared class or a parent-child link.
            JsonObject p = J.o("id", sid, "name", J.s(u, "name"), "role", roleName(u),
                    "status", J.s(u, "status"),
                    "essayCount", String.valueOf(countBy("feeds", "uid", sid)),
                    "viewCount", String.valueOf(J.l(u, "viewCount")),
                    "classNames", classNames(classIdsOf(u)),
                    "schoolName", schoolName(J.s(u, "schoolId")),
                    "mobile", related(viewer, u) ? J.s(u, "mobile") : "",
                    "feed", feeds.isEmpty() ? "" : J.s(feeds.get(0), "content"),
                    "feedError", false,
                    "decoration", earnedHonours(u),
                    "decorationError", false,
                    "relativeStatus", related(viewer, u),
                    "creditGet", intString(u, "creditGet"),
                    "creditLevel", J.s(u, "creditLevel").length() == 0 ? "0" : J.s(u, "creditLevel"),
                    "creditLast", intString(u, "creditLast"),
                    "cover", r.host + "space/" + sid + "/frontcover",
                    "avatar", r.host + "account/" + sid + "/avatar");
            String fs = friendStatus(vid, sid);
            // The key is left out when friendStatus is null, which covers both strangers and the
            // owner's own profile.
            if (fs != null) {
                p.addProperty("friendStatus", fs);
            }
            return Reply.json(p);
        });
        // signature text
        post(LEXIN + "user/{uid}/update/sign", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            // The text comes from "sign", "status" or "content". The 140 limit counts Java chars.
            // An empty text is accepted and clears the signature.
            String sign = r.p("sign", r.p("status", r.p("content", "")));
            if (sign.length() > 140) {
                return Reply.fail("signature longer than 140 characters");
            }
            u.addProperty("status", sign);
            JsonObject o = Reply.okMessage("signature saved");
            o.addProperty("status", sign);
            return Reply.json(o);
        });
        // signature and credit of the "Me" tab
        get(LEXIN + "user/{uid}/signature", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            return Reply.json(J.o("success", true, "status", J.s(u, "status"),
                    "creditGet", intString(u, "creditGet"),
                    "creditLevel", J.s(u, "creditLevel").length() == 0 ? "0" : J.s(u, "creditLevel"),
                    "creditLast", intString(u, "creditLast"),
                    "decorationCount", String.valueOf(J.strs(u, "honours").size()),
                    "lbCount", String.valueOf(J.l(u, "lbBalance"))));
        });
        // honour wall
        get(LEXIN + "user/{uid}/honour/{suid}", r -> {
            JsonObject u = user(r.var("suid"));
            if (user(r.var("uid")) == null) {
                return noUser(r.var("uid"));
            }
            if (u == null) {
                return noUser(r.var("suid"));
            }
            JsonArray got = new JsonArray();
            JsonArray no = new JsonArray();
            // Every honour in the table is listed once: under "get" when the owner's list holds
            // its id, else under "no". Each item also carries the same answer as "got".
            List<String> mine = J.strs(u, "honours");
            for (JsonObject h : db.table("honours")) {
                JsonObject item = honour(h, r.host);
                item.addProperty("got", mine.contains(J.s(h, "id")));
                (mine.contains(J.s(h, "id")) ? got : no).add(item);
            }
            JsonObject o = Reply.okMessage("");
            o.add("get", got);
            o.add("no", no);
            return Reply.json(o);
        });

        // privacy
        get(LEXIN + "user/{uid}/privacy", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            return Reply.json(J.o("success", true, "spacePrivacy", J.i(u, "spacePrivacy"),
                    "messagePrivacy", J.i(u, "messagePrivacy")));
        });
        post(LEXIN + "user/{uid}/privacy", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            // At least one of the two keys must be present.
            if (!r.has("spacePrivacy") && !r.has("messagePrivacy")) {
                return Reply.fail("nothing to change");
            }
            // The keys are applied in turn. With a valid spacePrivacy and a bad messagePrivacy,
            // the first is already stored when the failure is returned.
            for (String k : new String[] {"spacePrivacy", "messagePrivacy"}) {
                if (r.has(k)) {
                    try {
                        u.addProperty(k, Integer.parseInt(r.p(k).trim()));
                    } catch (NumberFormatException e) {
                        return Reply.fail("bad value for " + k);
                    }
                }
            }
            JsonObject o = Reply.okMessage("privacy saved");
            o.addProperty("spacePrivacy", J.i(u, "spacePrivacy"));
            o.addProperty("messagePrivacy", J.i(u, "messagePrivacy"));
            return Reply.json(o);
        });
        // notice switches
        get(LEXIN + "{uid}/setNoticeConfig", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            // This GET changes settings. The switches are written to the object noticeConfig
            // returns, after missing keys have been set to true.
            JsonObject cfg = noticeConfig(u);
            int changed = 0;
            for (String k : NOTICE_KEYS) {
                if (r.has(k)) {
                    // parseBoolean gives true only for "true" in any case. Any other value, such
                    // as "1" or "yes", turns the switch off.
                    cfg.addProperty(k, Boolean.parseBoolean(r.p(k).trim()));
                    changed++;
                }
            }
            if (changed == 0) {
                return Reply.fail("no switch given");
            }
            JsonObject o = Reply.okMessage("saved");
            // The reply gets a deep copy, so it shares no object with the stored config.
            o.add("noticeConfig", cfg.deepCopy());
            return Reply.json(o);
        });
        // preload: ads, notice switches, latest unread app message
        get(LEXIN + "user/{uid}/preload", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            // Each part is chosen by a substring test on the types list. By default all three
            // parts are sent.
            String types = r.p("types", "ad,notice_config,notice_center");
            JsonObject o = J.o("success", true);
            if (types.contains("notice_config")) {
                o.add("noticeConfig", noticeConfig(u).deepCopy());
            }
            JsonArray ads = new JsonArray();
            if (types.contains("ad")) {
                for (JsonObject ad : adsFor(u)) {
                    ads.add(ad(ad, r.host));
                }
            }
            // adsList is always present, and stays empty when ads were not asked for.
            o.add("adsList", ads);
            if (types.contains("notice_center")) {
                JsonObject latest = null;
                // Messages are scanned newest first. The first with isRead 0 is the latest unread
                // one, and noticeCenterMap is added only when such a message exists.
                for (JsonObject m : Store.newestFirst(db.where("appMsgs", "uid", J.s(u, "id")))) {
                    if (J.i(m, "isRead") == 0) {
                        latest = m;
                        break;
                    }
                }
                if (latest != null) {
                    o.add("noticeCenterMap", J.o("message", AppRoutes.appMsg(db, latest, r.host)));
                }
            }
            return Reply.json(o);
        });
        // ads of a school or a user, for a role: bare array
        get(LEXIN + "{seg}/advertisement/new", r -> {
            // The segment is a user id or a school id. When no user has that id, it is taken as a
            // school id with the given role. For an existing user, a role above 0 replaces the
            // user's own role, while the user's school is kept.
            JsonObject u = user(r.var("seg"));
            int role = roleCode(r.p("role", ""));
            if (u == null) {
                u = J.o("schoolId", r.var("seg"), "role", role);
            } else if (role > 0) {
                u = J.o("schoolId", J.s(u, "schoolId"), "role", role);
            }
            JsonArray a = new JsonArray();
            for (JsonObject ad : adsFor(u)) {
                a.add(ad(ad, r.host));
            }
            return Reply.json(a);
        });
        // e-mail change
        post(LEXIN + "user/{uid}/update/email", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String email = r.p("email", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
                return Reply.fail("invalid e-mail address");
            }
            for (JsonObject other : db.table("users")) {
                // other != u compares identities, so the user's own current address does not count
                // as in use. Other addresses are compared without regard to case.
                if (other != u && email.equalsIgnoreCase(J.s(other, "email"))) {
                    return Reply.fail("e-mail address already in use");
                }
            }
            u.addProperty("email", email);
            // The new address is stored at once and also kept in needConfirmEmail.
            u.addProperty("needConfirmEmail", email);
            JsonObject o = Reply.okMessage("a confirmation mail was sent to " + email);
            o.addProperty("email", email);
            return Reply.json(o);
        });

        // friend request, remove; accept/refuse/lists for the friends screens
        post(LEXIN + "{uid}/friend/{fuid}/apply", r -> {
            String uid = r.var("uid");
            String fuid = r.var("fuid");
            if (user(uid) == null) {
                return noUser(uid);
            }
            if (user(fuid) == null) {
                return noUser(fuid);
            }
            // The checks run in order: both users exist, not the same user, not already friends.
            if (uid.equals(fuid)) {
                return Reply.fail("you cannot add yourself");
            }
            if (isFriend(uid, fuid)) {
                return Reply.fail("you are already friends");
            }
            JsonObject pending = pendingRequest(uid, fuid);
            // A second request from uid to fuid adds no row. It only replaces the note when a new
            // one is given and succeeds with a different message.
            if (pending != null) {
                pending.addProperty("script", r.p("script", J.s(pending, "script")));
                return Reply.json(Reply.okMessage("friend request already sent, waiting for confirmation"));
            }
            String script = r.p("script", "");
            // The note limit of 20 is checked only for a new request.
            if (script.length() > 20) {
                return Reply.fail("note longer than 20 characters");
            }
            // A new request is stored as status "0" (pending) from uid to fuid.
            db.insert("friends", J.o("uid", uid, "fuid", fuid, "status", "0", "script", script));
            return Reply.json(Reply.okMessage("friend request sent, waiting for confirmation"));
        });
        post(LEXIN + "{uid}/friend/{fuid}/remove", r -> {
            String uid = r.var("uid");
            String fuid = r.var("fuid");
            int removed = 0;
            // Iterates over a copy because rows are removed while looping. Rows in both directions
            // are removed, so pending requests go as well as friendships.
            for (JsonObject f : new ArrayList<JsonObject>(db.table("friends"))) {
                if ((uid.equals(J.s(f, "uid")) && fuid.equals(J.s(f, "fuid")))
                        || (fuid.equals(J.s(f, "uid")) && uid.equals(J.s(f, "fuid")))) {
                    db.remove("friends", f);
                    removed++;
                }
            }
            return removed > 0 ? Reply.json(Reply.okMessage("friend removed")) : Reply.fail("not a friend");
        });
        post(LEXIN + "{uid}/friend/{fuid}/accept", r -> {
            // The path's uid is the one who received the request, so it looks up a pending request
            // from fuid to uid.
            JsonObject req = pendingRequest(r.var("fuid"), r.var("uid"));
            if (req == null) {
                return Reply.fail("no friend request from " + r.var("fuid"));
            }
            req.addProperty("status", "1");
            req.addProperty("acceptDateline", Store.now());
            return Reply.json(Reply.okMessage("friend added"));
        });
        post(LEXIN + "{uid}/friend/{fuid}/refuse", r -> {
            JsonObject req = pendingRequest(r.var("fuid"), r.var("uid"));
            if (req == null) {
                return Reply.fail("no friend request from " + r.var("fuid"));
            }
            // Refusing deletes the request row, so fuid may send a new request later.
            db.remove("friends", req);
            return Reply.json(Reply.okMessage("friend request refused"));
        });
        get(LEXIN + "{uid}/friend/apply/list", r -> {
            String uid = r.var("uid");
            if (user(uid) == null) {
                return noUser(uid);
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject f : Store.newestFirst(db.table("friends"))) {
                // Lists pending requests sent to uid, newest first, with requestId and note.
                // Senders who no longer exist are skipped. Pages start at 1 with 20 per page.
                if ("0".equals(J.s(f, "status")) && uid.equals(J.s(f, "fuid"))) {
                    JsonObject from = user(J.s(f, "uid"));
                    if (from != null) {
                        JsonObject b = brief(from, r.host);
                        b.addProperty("requestId", J.s(f, "id"));
                        b.addProperty("script", J.s(f, "script"));
                        b.addProperty("dateline", J.l(f, "dateline"));
                        rows.add(b);
                    }
                }
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
        });
        get(LEXIN + "{uid}/friend/list", r -> {
            String uid = r.var("uid");
            if (user(uid) == null) {
                return noUser(uid);
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            // Tests every user against isFriend; 50 per page by default.
            for (JsonObject u : db.table("users")) {
                if (isFriend(uid, J.s(u, "id"))) {
                    rows.add(brief(u, r.host));
                }
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 50)))));
        });

        // QR sign-in to a class activity
        post(LEXIN + "activity/{uid}/{activityId}/signin", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject a = db.byId("activities", r.var("activityId"));
            if (a == null) {
                return Reply.fail("no such activity");
            }
            // The user's id is added to the activity's signins array. A second sign-in is refused,
            // and count is the array size after the add.
            JsonArray signed = J.arr(a, "signins");
            if (J.contains(signed, J.s(u, "id"))) {
                return Reply.fail("already signed in to " + J.s(a, "name"));
            }
            signed.add(J.s(u, "id"));
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "signed in to " + J.s(a, "name"));
            o.addProperty("message", "signed in to " + J.s(a, "name"));
            o.addProperty("activityId", J.s(a, "id"));
            o.addProperty("name", J.s(a, "name"));
            o.addProperty("count", signed.size());
            return Reply.json(o);
        });
    }

    // ---- helpers -----------------------------------------------------------------------------

    JsonObject findLogin(String name) {
        // A null or empty name gives null. Otherwise the first user in table order whose username
        // or mobile equals the name, or whose e-mail equals it in any case, wins.
        if (name == null || name.length() == 0) {
            return null;
        }
        for (JsonObject u : db.table("users")) {
            if (name.equals(J.s(u, "username")) || name.equals(J.s(u, "mobile"))
                    || name.equalsIgnoreCase(J.s(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    /**
     * Each field has fallback parameter names. Failures come back as success false with a message,
     * like the login reply, instead of Reply.fail.
     */
    private Reply registerUser(Req r, boolean parent) {
        String username = r.p("username", r.p("userName", r.p("account", ""))).trim();
        String password = r.p("password", r.p("pwd", ""));
        String name = r.p("name", r.p("realName", "")).trim();
        String mobile = r.p("mobile", r.p("phone", "")).trim();
        if (!username.matches("[A-Za-z0-9_.@-]{3,32}")) {
            return Reply.json(J.o("success", false, "message", "user name must be 3-32 letters, digits or _ . @ -"));
        }
        if (findLogin(username) != null) {
            return Reply.json(J.o("success", false, "message", "user name already taken"));
        }
        if (password.length() < 6) {
            return Reply.json(J.o("success", false, "message", "password must have at least 6 characters"));
        }
        // The mobile is optional. When given, it must be well formed and not yet registered.
        if (mobile.length() > 0 && !mobile.matches("1\\d{10}")) {
            return Reply.json(J.o("success", false, "message", "invalid mobile number"));
        }
        for (JsonObject other : db.table("users")) {
            if (mobile.length() > 0 && mobile.equals(J.s(other, "mobile"))) {
                return Reply.json(J.o("success", false, "message", "mobile number already registered"));
            }
        }
        // The captcha is checked only when both a mobile and a captcha are sent. A matching code
        // is then removed, so it cannot be used a second time.
        if (mobile.length() > 0 && r.has("captcha")) {
            JsonObject c = db.first("captchas", "mobile", mobile);
            if (c == null || !J.s(c, "code").equals(r.p("captcha").trim())) {
                return Reply.json(J.o("success", false, "message", "wrong captcha"));
            }
            db.remove("captchas", c);
        }
        // Parents get 5 and everyone else gets student 6, unless the role is "teacher" or "4",
        // which gives 4. The parent route ignores the role parameter.
        int role = parent ? 5 : 6;
        String roleParam = r.p("role", "");
        if (!parent && ("teacher".equals(roleParam) || "4".equals(roleParam))) {
            role = 4;
        }
        // New users start with 0 credit, 100 credit left, level 1 and privacy 0. The join code is
        // J followed by 1000 to 9999, so nextInt giving 234 makes J1234.
        JsonObject u = J.o("username", username, "password", password, "name", name, "role", role,
                "mobile", mobile, "email", r.p("email", ""), "schoolId", r.p("schoolId", ""),
                "status", "", "creditGet", "0", "creditLast", "100", "creditLevel", "1",
                "spacePrivacy", 0, "messagePrivacy", 0, "joinCode", "J" + (1000 + random.nextInt(9000)));
        if (parent) {
            // The child is named by "childCode", "code" or "childUsername" and must be a student
            // whose joinCode or username equals it. When several match, the loop keeps the last.
            String code = r.p("childCode", r.p("code", r.p("childUsername", "")));
            JsonObject child = null;
            for (JsonObject c : db.table("users")) {
                if (roleId(c) == 6 && code.length() > 0
                        && (code.equals(J.s(c, "joinCode")) || code.equals(J.s(c, "username")))) {
                    child = c;
                }
            }
            // A linked parent takes the child's school and a relation that defaults to "parent".
            // When no child is found, the parent is still registered, without a link.
            if (child != null) {
                JsonArray kids = new JsonArray();
                kids.add(J.s(child, "id"));
                u.add("childIds", kids);
                u.addProperty("relation", r.p("relation", "parent"));
                u.addProperty("schoolId", J.s(child, "schoolId"));
            }
        }
        db.insert("users", u);
        JsonObject dto = contactDTO(u, r.host);
        dto.addProperty("success", true);
        return Reply.json(dto);
    }

    private int countBy(String table, String key, String value) {
        return db.where(table, key, value).size();
    }

    /**
     * Reads the value as a long and sends it as text, so a stored number 5 goes out as "5".
     */
    private static String intString(JsonObject u, String k) {
        return String.valueOf(J.l(u, k));
    }

    /** Shares a class, or a parent-child link. */
    private boolean related(JsonObject a, JsonObject b) {
        // A parent-child link counts in either direction; otherwise the two users must share at
        // least one class id.
        if (J.strs(a, "childIds").contains(J.s(b, "id")) || J.strs(b, "childIds").contains(J.s(a, "id"))) {
            return true;
        }
        List<String> ca = classIdsOf(a);
        for (String c : classIdsOf(b)) {
            if (ca.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /** null = not friends, "0" = request pending, "1" = friends. */
    private String friendStatus(String a, String b) {
        // A user's own id gives null. A pending request in either direction gives "0".
        if (a.equals(b)) {
            return null;
        }
        if (isFriend(a, b)) {
            return "1";
        }
        if (pendingRequest(a, b) != null || pendingRequest(b, a) != null) {
            return "0";
        }
        return null;
    }

    /**
     * Direction matters: only a pending row sent by from to to matches, and the first one found is
     * returned.
     */
    private JsonObject pendingRequest(String from, String to) {
        for (JsonObject f : db.table("friends")) {
            if ("0".equals(J.s(f, "status")) && from.equals(J.s(f, "uid")) && to.equals(J.s(f, "fuid"))) {
                return f;
            }
        }
        return null;
    }

    private JsonArray earnedHonours(JsonObject u) {
        JsonArray a = new JsonArray();
        for (String id : J.strs(u, "honours")) {
            JsonObject h = db.byId("honours", id);
            if (h != null) {
                // Honour ids without a row in the honours table are left out.
                a.add(J.o("id", id, "img", J.s(h, "img"), "name", J.s(h, "name")));
            }
        }
        return a;
    }

    private JsonObject honour(JsonObject h, String host) {
        // The description goes out under both "desc" and "description". The url is the host plus
        // the honour image path.
        return J.o("id", J.s(h, "id"), "name", J.s(h, "name"), "img", J.s(h, "img"),
                "desc", J.s(h, "desc"), "description", J.s(h, "desc"),
                "url", host + "static/images/honor/" + J.s(h, "img"));
    }

    private JsonObject noticeConfig(JsonObject u) {
        JsonObject cfg = J.obj(u, "noticeConfig");
        for (String k : NOTICE_KEYS) {
            if (!cfg.has(k)) {
                // Missing switches are set to true, so every notice is on until the user turns it
                // off.
                cfg.addProperty(k, true);
            }
        }
        return cfg;
    }

    /** Ads of the user's school (or for every school) whose role code admits the user. */
    List<JsonObject> adsFor(JsonObject u) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        int role = roleId(u);
        for (JsonObject ad : db.table("ads")) {
            String school = J.s(ad, "schoolId");
            // An ad without a schoolId applies to every school; any other ad must match the user's
            // school.
            if (school.length() > 0 && !school.equals(J.s(u, "schoolId"))) {
                continue;
            }
            if (admits(J.i(ad, "role"), role)) {
                out.add(ad);
            }
        }
        return out;
    }

    /** A role given as a name or a number ("teacher", "4"...), 0 when unknown. */
    static int roleCode(String role) {
        // Role names map to the user role codes 4 to 7. Anything else is parsed as a number after
        // trimming, so " 5 " gives 5, and text that is not a number gives 0.
        if ("teacher".equals(role)) {
            return 4;
        }
        if ("parent".equals(role)) {
            return 5;
        }
        if ("student".equals(role)) {
            return 6;
        }
        if ("admin".equals(role)) {
            return 7;
        }
        try {
            return Integer.parseInt(role.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ad role codes: 0 all, 1 teacher, 2 parent, 3 not student, 4 student, 5 not parent, 6 not teacher. */
    static boolean admits(int code, int role) {
        // Admins (7) count as teachers here. For example, code 3 refuses a student (6) and code 6
        // refuses an admin. Codes 0 and any unknown code admit every role.
        boolean teacher = role == 4 || role == 7;
        switch (code) {
        case 1:
            return teacher;
        case 2:
            return role == 5;
        case 3:
            return role != 6;
        case 4:
            return role == 6;
        case 5:
            return role != 5;
        case 6:
            return !teacher;
        default:
            return true;
        }
    }

    static JsonObject ad(JsonObject ad, String host) {
        // Works on a deep copy, so the stored ad keeps its {host} placeholder and original fields.
        JsonObject o = ad.deepCopy();
        String url = J.s(ad, "url").replace("{host}", host);
        o.addProperty("url", url);
        o.addProperty("isMobileClient", J.i(ad, "isMobileClient"));
        o.addProperty("picSize", J.i(ad, "picSize"));
        o.addProperty("role", J.i(ad, "role"));
        // The picture URL is built from resourceModuleId and the host, and replaces any picUrl the
        // stored ad holds.
        o.addProperty("picUrl", host + "resource/" + J.s(ad, "resourceModuleId") + "/download");
        return o;
    }
}
