// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Contacts and classes: message receivers, the contact tree, essay recipients, the notice /
 * homework tag lookups, a teacher's classes, class members, joining a class or a child's class,
 * the level - grade - class lists of the join wizard, and the classes' activeness of the week.
 */
class ContactRoutes extends Base {

    ContactRoutes(SchoolServer s) {
        super(s);
    }

    @Override
    void register() {
        // receivers split into class mates and friends (ContactDTO lists)
        get(LEXIN + "pm/{uid}/receivers/classify", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray clazz = new JsonArray();
            JsonArray friend = new JsonArray();
            List<String> mine = classIdsOf(u);
            for (JsonObject o : db.table("users")) {
                if (o == u) {
                    continue;
                }
                boolean shared = false;
                for (String c : classIdsOf(o)) {
                    shared |= mine.contains(c);
                }
                if (shared) {
                    clazz.add(contactDTO(o, r.host));
                }
                if (isFriend(J.s(u, "id"), J.s(o, "id"))) {
                    friend.add(contactDTO(o, r.host));
                }
            }
            return Reply.json(J.o("clazz", clazz, "friend", friend));
        });
        // the contact tree by fixed group (2 teachers, 3 parents, 4 students/children, 5 friends, 6 colleagues)
        get(LEXIN + "pm/{uid}/receivers/group/classify", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            return Reply.json(Reply.msgOk(contactTree(u, r.host)));
        });
        // essay recipients: relatives and class teachers (bare array)
        get(LEXIN + "postMessage/essay/{uid}/recipient", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject o : db.table("users")) {
                if (o == u) {
                    continue;
                }
                String relation = null;
                if (J.strs(u, "childIds").contains(J.s(o, "id"))) {
                    relation = "child";
                } else if (J.strs(o, "childIds").contains(J.s(u, "id"))) {
                    relation = J.s(o, "relation").length() > 0 ? J.s(o, "relation") : "parent";
                } else if (isTeacher(o) && !isTeacher(u)) {
                    for (String c : classIdsOf(u)) {
                        if (J.strs(o, "classIds").contains(c)) {
                            relation = "teacher";
                        }
                    }
                }
                if (relation != null) {
                    JsonObject b = brief(o, r.host);
                    b.addProperty("relation", relation);
                    b.addProperty("type", roleId(o));
                    a.add(b);
                }
            }
            return Reply.json(a);
        });

        // admin notice receivers by grade (bare array), with the classes when needClass=1
        get(LEXIN + "admin/{uid}/notice/receiver", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            boolean needClass = r.has("needClass") && !"0".equals(r.p("needClass"));
            JsonArray a = new JsonArray();
            for (JsonObject g : db.table("grades")) {
                if (!J.s(levelOf(g), "schoolId").equals(J.s(u, "schoolId"))) {
                    continue;
                }
                JsonObject item = J.o("id", J.s(g, "id"), "title", J.s(g, "name"), "name", J.s(g, "name"),
                        "level", J.s(g, "levelId"), "levelId", J.s(g, "levelId"), "gradeName", J.s(g, "name"));
                JsonArray clazzs = new JsonArray();
                for (JsonObject c : db.where("classes", "gradeId", J.s(g, "id"))) {
                    clazzs.add(J.o("id", J.s(c, "id"), "classId", J.s(c, "id"), "name", J.s(c, "name"),
                            "className", J.s(c, "name"), "gradeName", J.s(g, "name"),
                            "count", membersOf(J.s(c, "id")).size()));
                }
                if (needClass) {
                    item.add("clazzs", clazzs);
                }
                a.add(item);
            }
            return Reply.json(a);
        });
        // classes a user can send a notice to (TagDTO)
        get(LEXIN + "user/{uid}/class/recipient", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (String c : classIdsOf(u)) {
                a.add(tag(c, className(c)));
            }
            return Reply.json(a);
        });
        // subjects a teacher teaches; with homework=1 the teacher's courses (CCTagDTO)
        get(LEXIN + "user/{uid}/subjects", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            if (r.has("homework")) {
                for (JsonObject c : db.where("courses", "teacherId", J.s(u, "id"))) {
                    a.add(course(c));
                }
            } else {
                List<String> seen = new ArrayList<String>();
                for (JsonObject c : db.where("courses", "teacherId", J.s(u, "id"))) {
                    String s = J.s(c, "subjectId");
                    if (!seen.contains(s)) {
                        seen.add(s);
                        a.add(tag(s, subjectName(s)));
                    }
                }
            }
            return Reply.json(a);
        });
        // a teacher's courses of a subject
        get(LEXIN + "user/{uid}/courses", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject c : db.where("courses", "teacherId", J.s(u, "id"))) {
                if (!r.has("subjectId") || r.p("subjectId").equals(J.s(c, "subjectId"))) {
                    a.add(course(c));
                }
            }
            return Reply.json(a);
        });
        // classes of a course
        get(LEXIN + "course/{courseId}/classes", r -> {
            JsonObject c = db.byId("courses", r.var("courseId"));
            if (c == null) {
                return Reply.fail("no such course");
            }
            JsonArray a = new JsonArray();
            for (String id : J.strs(c, "classIds")) {
                a.add(classTag(db.byId("classes", id)));
            }
            return Reply.json(a);
        });
        // TagService.loadClassroomsOfTeacher: a teacher's classes (bare array)
        get(LEXIN + "teacher/{uid}/classes", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (String id : classIdsOf(u)) {
                JsonObject c = db.byId("classes", id);
                if (c != null) {
                    a.add(classTag(c));
                }
            }
            return Reply.json(a);
        });
        // ClassListBuilder: a teacher's classes with their join codes
        get(LEXIN + "teacher/{uid}/classes/code", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (String id : classIdsOf(u)) {
                JsonObject c = db.byId("classes", id);
                if (c != null) {
                    a.add(J.o("classId", id, "className", J.s(c, "name"), "classCode", J.s(c, "code")));
                }
            }
            return Reply.json(Reply.msgOk(a));
        });
        // members of a class
        get(LEXIN + "clazz/{classId}/members", r -> {
            JsonObject c = db.byId("classes", r.var("classId"));
            if (c == null) {
                return Reply.fail("no such class");
            }
            JsonArray a = new JsonArray();
            for (JsonObject m : membersOf(J.s(c, "id"))) {
                JsonObject b = brief(m, r.host);
                b.addProperty("classId", J.s(c, "id"));
                b.addProperty("className", J.s(c, "name"));
                a.add(b);
            }
            JsonObject o = Reply.msgOk(a);
            o.addProperty("classId", J.s(c, "id"));
            o.addProperty("className", J.s(c, "name"));
            return Reply.json(o);
        });
        // a parent joins a child (student join code) or the child's class (class code)
        get(LEXIN + "user/{uid}/join/{code}/child", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String code = r.var("code");
            for (JsonObject s : db.table("users")) {
                if (roleId(s) == 6 && code.equalsIgnoreCase(J.s(s, "joinCode"))) {
                    JsonArray kids = J.arr(u, "childIds");
                    if (!J.contains(kids, J.s(s, "id"))) {
                        kids.add(J.s(s, "id"));
                    }
                    if (r.has("relation")) {
                        u.addProperty("relation", r.p("relation"));
                    }
                    if (J.s(u, "schoolId").length() == 0) {
                        u.addProperty("schoolId", J.s(s, "schoolId"));
                    }
                    JsonObject o = Reply.okMessage("linked to " + J.s(s, "name"));
                    o.addProperty("msg", J.s(o, "message"));
                    o.addProperty("childId", J.s(s, "id"));
                    o.addProperty("childName", J.s(s, "name"));
                    o.addProperty("classId", J.s(s, "classId"));
                    o.addProperty("className", className(J.s(s, "classId")));
                    return Reply.json(o);
                }
            }
            return joinClass(u, code);
        });
        // JoinClassBuilder: join a class with its code
        get(LEXIN + "user/{uid}/join/class/{code}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            return joinClass(u, r.var("code"));
        });
        // join wizard: levels, grades of a level, classes of a grade (bare arrays)
        get(LEXIN + "school/{schoolId}/levels", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject l : db.where("levels", "schoolId", r.var("schoolId"))) {
                a.add(J.o("id", J.s(l, "id"), "levelId", J.s(l, "id"), "name", J.s(l, "name")));
            }
            return Reply.json(a);
        });
        get(LEXIN + "school/{schoolId}/level/{levelId}/grades", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject g : db.where("grades", "levelId", r.var("levelId"))) {
                a.add(J.o("id", J.s(g, "id"), "gradeId", J.s(g, "id"), "name", J.s(g, "name"),
                        "levelId", J.s(g, "levelId")));
            }
            return Reply.json(a);
        });
        get(LEXIN + "school/{schoolId}/grade/{gradeId}/classes", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : db.where("classes", "gradeId", r.var("gradeId"))) {
                if (J.s(c, "schoolId").equals(r.var("schoolId"))) {
                    a.add(J.o("id", J.s(c, "id"), "classId", J.s(c, "id"), "name", J.s(c, "name"),
                            "className", J.s(c, "name"), "gradeId", J.s(c, "gradeId")));
                }
            }
            return Reply.json(a);
        });

        // class activeness of the week: the school's ranking, a cheer ("power") for a class, its week
        get(LEXIN + "activeness/{uid}/rank", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<JsonObject> rows = ranking(J.s(u, "schoolId"), J.s(u, "id"));
            JsonArray mine = new JsonArray();
            for (JsonObject row : rows) {
                if (classIdsOf(u).contains(J.s(row, "classId"))) {
                    mine.add(row);
                }
            }
            JsonObject o = Reply.msgOk(J.array(rows));
            o.add("myClasses", mine);
            return Reply.json(o);
        });
        post(LEXIN + "activeness/{uid}/class/{classId}/power", r -> {
            JsonObject c = db.byId("classes", r.var("classId"));
            if (user(r.var("uid")) == null) {
                return noUser(r.var("uid"));
            }
            if (c == null) {
                return Reply.fail("no such class");
            }
            for (JsonObject p : powersOf(J.s(c, "id"))) {
                if (r.var("uid").equals(J.s(p, "uid"))) {
                    return Reply.fail("you cheered " + J.s(c, "name") + " this week already");
                }
            }
            db.insert("powers", J.o("classId", J.s(c, "id"), "uid", r.var("uid")));
            JsonObject o = rankOf(c, r.var("uid"));
            o.addProperty("msg", "cheered " + J.s(c, "name"));
            return Reply.json(o);
        });
        get(LEXIN + "activeness/{uid}/class/{classId}/week", r -> {
            JsonObject c = db.byId("classes", r.var("classId"));
            if (c == null) {
                return Reply.fail("no such class");
            }
            JsonArray list = new JsonArray();
            for (JsonObject p : Store.newestFirst(powersOf(J.s(c, "id")))) {
                JsonObject pu = user(J.s(p, "uid"));
                list.add(J.o("uid", J.s(p, "uid"), "uname", pu == null ? "" : J.s(pu, "name"), "dateline", J.l(p, "dateline")));
            }
            JsonObject o = rankOf(c, r.var("uid"));
            o.add("list", list);
            return Reply.json(o);
        });
    }

    /** Points a cheer adds to a class's activeness of the week (seeded "activeness"). */
    private static final double POWER = 5;

    /** Cheers given to a class since this week's Monday. */
    private List<JsonObject> powersOf(String classId) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject p : db.where("powers", "classId", classId)) {
            if (J.l(p, "dateline") >= cal.getTimeInMillis() / 1000) {
                out.add(p);
            }
        }
        return out;
    }

    /** The school's classes by this week's activeness, with dense ranks and whether uid cheered them. */
    private List<JsonObject> ranking(String schoolId, String uid) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : db.where("classes", "schoolId", schoolId)) {
            List<JsonObject> powers = powersOf(J.s(c, "id"));
            boolean cheered = false;
            for (JsonObject p : powers) {
                cheered |= uid.equals(J.s(p, "uid"));
            }
            rows.add(J.o("classId", J.l(c, "id"), "className", J.s(c, "name"),
                    "percent", J.d(c, "activeness") + POWER * powers.size(), "isSupport", cheered));
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(J.d(b, "percent"), J.d(a, "percent"));
            }
        });
        for (int i = 0; i < rows.size(); i++) {
            boolean tie = i > 0 && J.d(rows.get(i), "percent") == J.d(rows.get(i - 1), "percent");
            rows.get(i).addProperty("order", i == 0 ? 1 : J.i(rows.get(i - 1), "order") + (tie ? 0 : 1));
        }
        return rows;
    }

    private JsonObject rankOf(JsonObject c, String uid) {
        for (JsonObject row : ranking(J.s(c, "schoolId"), uid)) {
            if (J.s(c, "id").equals(J.s(row, "classId"))) {
                row.addProperty("success", true);
                row.addProperty("msg", "");
                return row;
            }
        }
        return null;
    }

    private Reply joinClass(JsonObject u, String code) {
        for (JsonObject c : db.table("classes")) {
            if (code.equalsIgnoreCase(J.s(c, "code"))) {
                String id = J.s(c, "id");
                if (roleId(u) == 6) {
                    u.addProperty("classId", id);
                } else {
                    JsonArray ids = J.arr(u, "classIds");
                    if (!J.contains(ids, id)) {
                        ids.add(id);
                    }
                }
                if (J.s(u, "schoolId").length() == 0) {
                    u.addProperty("schoolId", J.s(c, "schoolId"));
                }
                JsonObject o = Reply.okMessage("joined " + J.s(c, "name"));
                o.addProperty("msg", J.s(o, "message"));
                o.addProperty("classId", id);
                o.addProperty("className", J.s(c, "name"));
                o.addProperty("schoolId", J.s(c, "schoolId"));
                return Reply.json(o);
            }
        }
        return Reply.fail("no class or child with the code " + code);
    }

    private JsonObject levelOf(JsonObject grade) {
        JsonObject l = db.byId("levels", J.s(grade, "levelId"));
        return l == null ? new JsonObject() : l;
    }

    static JsonObject tag(String id, String title) {
        return J.o("id", id, "title", title, "name", title);
    }

    JsonObject classTag(JsonObject c) {
        if (c == null) {
            return new JsonObject();
        }
        JsonObject g = db.byId("grades", J.s(c, "gradeId"));
        return J.o("id", J.s(c, "id"), "title", J.s(c, "name"), "name", J.s(c, "name"),
                "classId", J.s(c, "id"), "className", J.s(c, "name"), "classCode", J.s(c, "code"),
                "code", J.s(c, "code"), "level", g == null ? "" : J.s(g, "name"),
                "gradeId", J.s(c, "gradeId"), "gradeName", g == null ? "" : J.s(g, "name"));
    }

    JsonObject course(JsonObject c) {
        List<String> classIds = J.strs(c, "classIds");
        return J.o("id", J.s(c, "id"), "courseId", J.s(c, "id"), "title", J.s(c, "name"), "name", J.s(c, "name"),
                "subjectId", J.s(c, "subjectId"), "subjectName", subjectName(J.s(c, "subjectId")),
                "classId", String.join(",", classIds), "className", classNames(classIds));
    }

    /** Fixed groups per role, members as {userId,name,role,groupId,gname}, per-class sub groups. */
    private JsonArray contactTree(JsonObject u, String host) {
        String uid = J.s(u, "id");
        Map<Long, JsonObject> groups = new LinkedHashMap<Long, JsonObject>();
        List<String> mine = classIdsOf(u);
        int role = roleId(u);
        if (role == 4 || role == 7) {
            group(groups, 5, "friends");
            group(groups, 6, "colleagues");
            group(groups, 4, "my students");
            group(groups, 3, "parents");
        } else if (role == 6) {
            group(groups, 5, "friends");
            group(groups, 2, "my teachers");
            group(groups, 3, "my parents");
            group(groups, 4, "classmates");
        } else {
            group(groups, 2, "class teachers");
            group(groups, 4, "my children");
            group(groups, 3, "parents");
        }
        for (JsonObject o : db.table("users")) {
            String oid = J.s(o, "id");
            if (oid.equals(uid)) {
                continue;
            }
            if (groups.containsKey(5L) && isFriend(uid, oid)) {
                member(groups.get(5L), o, host);
            }
            int orole = roleId(o);
            if (role == 4 || role == 7) {
                if ((orole == 4 || orole == 7) && J.s(o, "schoolId").equals(J.s(u, "schoolId"))) {
                    member(groups.get(6L), o, host);
                }
                for (String c : mine) {
                    if (orole == 6 && J.strs(o, "classId").contains(c)) {
                        member(sub(groups.get(4L), c), o, host);
                    }
                    if (orole == 5 && classIdsOf(o).contains(c)) {
                        member(sub(groups.get(3L), c), o, host);
                    }
                }
            } else if (role == 6) {
                if (J.strs(o, "childIds").contains(uid)) {
                    member(groups.get(3L), o, host);
                }
                for (String c : mine) {
                    if (isTeacher(o) && J.strs(o, "classIds").contains(c)) {
                        member(groups.get(2L), o, host);
                    }
                    if (orole == 6 && J.strs(o, "classId").contains(c)) {
                        member(groups.get(4L), o, host);
                    }
                }
            } else {
                if (J.strs(u, "childIds").contains(oid)) {
                    member(groups.get(4L), o, host);
                }
                for (String c : mine) {
                    if (isTeacher(o) && J.strs(o, "classIds").contains(c)) {
                        member(groups.get(2L), o, host);
                    }
                    if (orole == 5 && classIdsOf(o).contains(c)) {
                        member(sub(groups.get(3L), c), o, host);
                    }
                }
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject g : groups.values()) {
            a.add(g);
        }
        return a;
    }

    private static void group(Map<Long, JsonObject> groups, long id, String name) {
        groups.put(id, J.o("id", id, "groupId", id, "name", name, "gname", name, "list", new JsonArray(),
                "children", new JsonArray()));
    }

    /** Per-class sub group of a fixed group: id classId*10+groupId, parentId = the fixed group. */
    private JsonObject sub(JsonObject parent, String classId) {
        long pid = J.l(parent, "id");
        long id;
        try {
            id = Long.parseLong(classId) * 10 + pid;
        } catch (NumberFormatException e) {
            id = (classId.hashCode() & 0xffff) * 10L + pid;
        }
        for (com.google.gson.JsonElement e : J.arr(parent, "children")) {
            if (J.l(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        String name = className(classId);
        JsonObject g = J.o("id", id, "groupId", id, "name", name, "gname", name, "parentId", pid,
                "pgname", J.s(parent, "name"), "list", new JsonArray());
        J.arr(parent, "children").add(g);
        return g;
    }

    private void member(JsonObject group, JsonObject o, String host) {
        JsonArray list = J.arr(group, "list");
        for (com.google.gson.JsonElement e : list) {
            if (J.s(e.getAsJsonObject(), "userId").equals(J.s(o, "id"))) {
                return;
            }
        }
        list.add(J.o("userId", J.s(o, "id"), "id", J.s(o, "id"), "name", J.s(o, "name"), "role", roleId(o),
                "roleName", roleName(o), "groupId", J.l(group, "id"), "gname", J.s(group, "name"),
                "parentId", J.l(group, "parentId"), "pgname", J.s(group, "pgname"),
                "avatar", host + "account/" + J.s(o, "id") + "/avatar"));
    }
}
