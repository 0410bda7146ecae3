// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Study: homework and answers, exams and scores, weike (micro lessons) with their filters and play
 * history, teaching resources, class files, courses, today's schedule, growth record, child status,
 * behaviour evaluation, and the learning-bean account.
 */
class StudyRoutes extends Base {

    StudyRoutes(SchoolServer s) {
        super(s);
    }

    @Override
    void register() {
        registerHomework();
        registerExams();
        registerWeike();
        registerResources();
        registerDaily();
        registerCharge();
    }

    // ---- homework ----------------------------------------------------------------------------

    private void registerHomework() {
        // homework list (HomeworkDTO shapes): a teacher's own, else the homework of the user's classes
        get(LEXIN + "homework/{uid}/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject f : Store.newestFirst(db.where("feeds", "type", "homework"))) {
                boolean mine = isTeacher(u) ? J.s(f, "uid").equals(J.s(u, "id")) : canSee(f, u);
                if (mine && (!r.has("courseId") || r.p("courseId").equals(J.s(f, "courseId")))) {
                    rows.add(homework(f, u, r.host));
                }
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
        });
        get(LEXIN + "homework/{uid}/view/{id}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("id"));
            if (f == null || !"homework".equals(J.s(f, "type")) || !canSee(f, u)) {
                return Reply.fail("no such homework");
            }
            JsonObject o = Reply.msgOk(answersFor(f, u, r.host));
            o.add("homework", homework(f, u, r.host));
            return Reply.json(o);
        });
        get(LEXIN + "homework/{uid}/answers/{id}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("id"));
            if (f == null || !"homework".equals(J.s(f, "type"))) {
                return Reply.fail("no such homework");
            }
            return Reply.json(Reply.msgOk(answersFor(f, u, r.host)));
        });
        // a student's answer: content, uuid, files (a new answer replaces the earlier one; exercise answers are scored)
        post(LEXIN + "homework/{uid}/answer/{id}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject f = db.byId("feeds", r.var("id"));
            if (f == null || !"homework".equals(J.s(f, "type")) || !canSee(f, u)) {
                return Reply.fail("no such homework");
            }
            if (roleId(u) != 6) {
                return Reply.fail("only students hand in answers");
            }
            String content = r.p("content", "").trim();
            if (content.length() == 0 && r.files.isEmpty()) {
                return Reply.fail("the answer is empty");
            }
            List<String> fileIds = saveUploads(r, J.s(u, "id"));
            for (JsonObject old : new ArrayList<JsonObject>(db.where("answers", "homeworkId", J.s(f, "id")))) {
                if (J.s(old, "uid").equals(J.s(u, "id"))) {
                    db.remove("answers", old);
                }
            }
            JsonObject a = db.insert("answers", J.o("homeworkId", J.s(f, "id"), "uid", J.s(u, "id"),
                    "content", content, "uuid", r.p("uuid", ""), "files", J.strArray(fileIds)));
            if (f.has("questions")) {
                a.addProperty("score", exerciseScore(J.arr(f, "questions"), content));
            }
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "answer handed in");
            o.addProperty("message", "answer handed in");
            o.add("answer", answer(a, r.host));
            return Reply.json(o);
        });
        // a teacher marks an answer
        post(LEXIN + "homework/{uid}/correct/{answerId}", r -> {
            JsonObject u = user(r.var("uid"));
            JsonObject a = db.byId("answers", r.var("answerId"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            if (a == null) {
                return Reply.fail("no such answer");
            }
            JsonObject f = db.byId("feeds", J.s(a, "homeworkId"));
            if (f == null || !J.s(f, "uid").equals(J.s(u, "id"))) {
                return Reply.fail("only the homework's teacher marks its answers");
            }
            a.addProperty("corrected", 1);
            a.addProperty("score", r.p("score", ""));
            a.addProperty("remark", r.p("remark", ""));
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "marked");
            o.add("answer", answer(a, r.host));
            return Reply.json(o);
        });
    }

    /**
     * The share (in %) of the questions that exercise answers (a JSON list of {id, answer}, as the exam
     * screen hands them in) get right: an answer is right when its {text, value} pairs are the question's.
     * "" for an answer of another form.
     */
    private static String exerciseScore(JsonArray questions, String content) {
        int right = 0;
        try {
            for (JsonElement g : JsonParser.parseString(content).getAsJsonArray()) {
                for (JsonElement q : questions) {
                    if (J.s(q.getAsJsonObject(), "id").equals(J.s(g.getAsJsonObject(), "id"))
                            && pairs(q).equals(pairs(g))) {
                        right++;
                    }
                }
            }
            return String.valueOf(100 * right / questions.size());
        } catch (Exception e) {
            return "";
        }
    }

    private static Set<String> pairs(JsonElement answered) {
        Set<String> pairs = new HashSet<String>();
        for (JsonElement p : J.arr(answered.getAsJsonObject(), "answer")) {
            pairs.add(J.s(p.getAsJsonObject(), "text") + "\n" + J.s(p.getAsJsonObject(), "value"));
        }
        return pairs;
    }

    private JsonObject homework(JsonObject f, JsonObject viewer, String host) {
        JsonObject author = user(J.s(f, "uid"));
        JsonArray res = new JsonArray();
        for (String id : J.strs(f, "pictures")) {
            addRes(res, id, host);
        }
        for (String id : J.strs(f, "voice")) {
            addRes(res, id, host);
        }
        for (String id : J.strs(f, "attachments")) {
            addRes(res, id, host);
        }
        JsonArray targets = new JsonArray();
        for (String c : J.strs(f, "classIds")) {
            targets.add(J.o("id", c, "name", className(c)));
        }
        int handedIn = db.where("answers", "homeworkId", J.s(f, "id")).size();
        boolean done = false;
        for (JsonObject a : db.where("answers", "homeworkId", J.s(f, "id"))) {
            done |= J.s(a, "uid").equals(J.s(viewer, "id"));
        }
        JsonObject hw = J.o("id", J.s(f, "id"), "courseId", J.s(f, "courseId"), "questionId", J.s(f, "id"),
                "title", author == null ? "" : J.s(author, "name"),
                "name", J.s(f, "title").length() > 0 ? J.s(f, "title") : J.s(f, "content"),
                "content", J.s(f, "content"), "dateline", J.l(f, "dateline"),
                "deadline", J.s(f, "deadline"), "subjectName", subjectName(J.s(f, "subjectId")),
                "notificationId", J.s(f, "id"), "released", 1, "resList", res, "shareTargets", targets,
                "answerCount", handedIn, "done", done, "uid", J.s(f, "uid"));
        if (f.has("questions")) {
            // exercise items of the homework (ExamCourseDTO)
            hw.add("questions", f.get("questions").deepCopy());
        }
        return hw;
    }

    private void addRes(JsonArray res, String fileId, String host) {
        JsonObject file = db.byId("files", fileId);
        if (file == null) {
            return;
        }
        JsonObject i = fileInfo(file, host);
        i.addProperty("image", "image".equals(J.s(file, "kind")));
        i.addProperty("audio", "audio".equals(J.s(file, "kind")));
        res.add(i);
    }

    private JsonArray answersFor(JsonObject f, JsonObject viewer, String host) {
        boolean teacher = J.s(f, "uid").equals(J.s(viewer, "id"));
        List<String> children = J.strs(viewer, "childIds");
        JsonArray a = new JsonArray();
        for (JsonObject ans : Store.newestFirst(db.where("answers", "homeworkId", J.s(f, "id")))) {
            String by = J.s(ans, "uid");
            if (teacher || by.equals(J.s(viewer, "id")) || children.contains(by)) {
                a.add(answer(ans, host));
            }
        }
        return a;
    }

    private JsonObject answer(JsonObject a, String host) {
        JsonObject u = user(J.s(a, "uid"));
        return J.o("id", J.s(a, "id"), "homeworkId", J.s(a, "homeworkId"), "uid", J.s(a, "uid"),
                "name", u == null ? "" : J.s(u, "name"), "content", J.s(a, "content"), "uuid", J.s(a, "uuid"),
                "files", filesInfo(J.strs(a, "files"), host), "corrected", J.i(a, "corrected"),
                "score", J.s(a, "score"), "remark", J.s(a, "remark"),
                "dateline", J.l(a, "dateline"), "createTime", date(J.l(a, "dateline")));
    }

    // ---- exams -------------------------------------------------------------------------------

    private void registerExams() {
        // exam list (ExamResultList), filtered by classId (comma separated), page/limit
        get(LEXIN + "clazz/{uid}/exam/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> classes = classIdsOf(u);
            List<String> wanted = J.strs(J.o("x", r.p("classId", "")), "x");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject e : examsByDate()) {
                String c = J.s(e, "classId");
                if (!classes.contains(c) || (!wanted.isEmpty() && !wanted.contains(c))) {
                    continue;
                }
                String student = studentFor(u, r.p("studentUid"));
                String sum;
                if (student != null) {
                    double t = total(e, student);
                    sum = t < 0 ? "" : fmt(t);
                } else {
                    sum = fmt(classAverage(e));
                }
                rows.add(J.o("id", J.s(e, "id"), "name", J.s(e, "name"), "classId", c, "className", className(c),
                        "date", J.s(e, "date"), "subjects", subjectNames(e), "sum", sum));
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
        });
        // score detail of an exam: per subject for a student, or the class list for a teacher
        get(LEXIN + "clazz/{uid}/exam/{classId}/view/{examId}", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject e = db.byId("exams", r.p("id", r.var("examId")));
            if (e == null) {
                return Reply.fail("no such exam");
            }
            if (!classIdsOf(u).contains(J.s(e, "classId"))) {
                return Reply.fail("this exam is not of your class");
            }
            String student = studentFor(u, r.p("studentUid"));
            JsonObject o;
            if (student != null) {
                o = Reply.msgOk(studentScores(e, student));
                JsonObject s = user(student);
                o.addProperty("studentUid", student);
                o.addProperty("studentName", s == null ? "" : J.s(s, "name"));
                double t = total(e, student);
                o.addProperty("sum", t < 0 ? "" : fmt(t));
                o.addProperty("rank", rank(e, student));
            } else {
                o = Reply.msgOk(classScores(e));
                o.addProperty("average", fmt(classAverage(e)));
            }
            o.addProperty("examId", J.s(e, "id"));
            o.addProperty("examName", J.s(e, "name"));
            o.addProperty("date", J.s(e, "date"));
            o.addProperty("classId", J.s(e, "classId"));
            o.addProperty("className", className(J.s(e, "classId")));
            o.addProperty("count", J.obj(e, "scores").size());
            return Reply.json(o);
        });
        // classes of an exam (or of all the user's exams when id is blank)
        get(LEXIN + "course/{uid}/examStds/{id}/class", r -> examClasses(r, r.var("id")));
        get(LEXIN + "course/{uid}/examStds/class", r -> examClasses(r, ""));
        // exam filters
        get(LEXIN + "exam/{uid}/sift", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> subjects = new ArrayList<String>();
            List<String> grades = new ArrayList<String>();
            for (JsonObject e : db.table("exams")) {
                JsonObject c = db.byId("classes", J.s(e, "classId"));
                if (c == null || !J.s(c, "schoolId").equals(J.s(u, "schoolId"))) {
                    continue;
                }
                addOnce(grades, J.s(c, "gradeId"));
                for (String s : J.obj(e, "subjects").keySet()) {
                    addOnce(subjects, s);
                }
            }
            List<String> teachers = new ArrayList<String>();
            for (JsonObject t : db.table("users")) {
                if (isTeacher(t) && J.s(t, "schoolId").equals(J.s(u, "schoolId"))) {
                    teachers.add(J.s(t, "id"));
                }
            }
            return Reply.json(siftMap(grades, subjects, teachers));
        });
    }

    private Reply examClasses(Req r, String examId) {
        JsonObject u = user(r.var("uid"));
        if (u == null) {
            return noUser(r.var("uid"));
        }
        List<String> ids = new ArrayList<String>();
        for (JsonObject e : examsByDate()) {
            if ((examId.length() == 0 || examId.equals(J.s(e, "id"))) && classIdsOf(u).contains(J.s(e, "classId"))) {
                addOnce(ids, J.s(e, "classId"));
            }
        }
        JsonArray a = new JsonArray();
        for (String id : ids) {
            JsonObject c = db.byId("classes", id);
            JsonObject g = c == null ? null : db.byId("grades", J.s(c, "gradeId"));
            a.add(J.o("id", Long.parseLong(id), "classId", id, "name", className(id), "className", className(id),
                    "level", g == null ? "" : J.s(g, "name")));
        }
        return Reply.json(Reply.msgOk(a));
    }

    private List<JsonObject> examsByDate() {
        List<JsonObject> rows = new ArrayList<JsonObject>(db.table("exams"));
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = J.s(b, "date").compareTo(J.s(a, "date"));
                return c != 0 ? c : Long.compare(J.l(b, "id"), J.l(a, "id"));
            }
        });
        return rows;
    }

    /** The student whose scores a user sees: self, the asked child, the first child; null for teachers. */
    private String studentFor(JsonObject u, String asked) {
        if (roleId(u) == 6) {
            return J.s(u, "id");
        }
        List<String> kids = J.strs(u, "childIds");
        if (roleId(u) == 5) {
            if (asked != null && kids.contains(asked)) {
                return asked;
            }
            return kids.isEmpty() ? null : kids.get(0);
        }
        return asked != null && asked.length() > 0 ? asked : null;
    }

    private String subjectNames(JsonObject e) {
        List<String> names = new ArrayList<String>();
        for (String s : J.obj(e, "subjects").keySet()) {
            names.add(subjectName(s));
        }
        return String.join(",", names);
    }

    /** Total of a student, or -1 when the student has no scores. */
    private double total(JsonObject e, String student) {
        JsonElement s = J.obj(e, "scores").get(student);
        if (s == null || !s.isJsonObject()) {
            return -1;
        }
        double t = 0;
        for (Map.Entry<String, JsonElement> x : s.getAsJsonObject().entrySet()) {
            t += x.getValue().getAsDouble();
        }
        return t;
    }

    private double classAverage(JsonObject e) {
        JsonObject scores = J.obj(e, "scores");
        if (scores.size() == 0) {
            return 0;
        }
        double t = 0;
        for (String st : scores.keySet()) {
            t += total(e, st);
        }
        return t / scores.size();
    }

    private int rank(JsonObject e, String student) {
        double mine = total(e, student);
        if (mine < 0) {
            return 0;
        }
        int rank = 1;
        for (String st : J.obj(e, "scores").keySet()) {
            if (total(e, st) > mine) {
                rank++;
            }
        }
        return rank;
    }

    private JsonArray studentScores(JsonObject e, String student) {
        JsonArray a = new JsonArray();
        JsonElement mine = J.obj(e, "scores").get(student);
        for (Map.Entry<String, JsonElement> subj : J.obj(e, "subjects").entrySet()) {
            String sid = subj.getKey();
            double max = 0;
            double sum = 0;
            int n = 0;
            for (Map.Entry<String, JsonElement> st : J.obj(e, "scores").entrySet()) {
                JsonElement v = st.getValue().getAsJsonObject().get(sid);
                if (v != null) {
                    max = Math.max(max, v.getAsDouble());
                    sum += v.getAsDouble();
                    n++;
                }
            }
            JsonElement v = mine == null ? null : mine.getAsJsonObject().get(sid);
            a.add(J.o("subjectId", sid, "subjectName", subjectName(sid), "score", v == null ? "" : fmt(v.getAsDouble()),
                    "fullScore", subj.getValue().getAsString(), "classAverage", n == 0 ? "" : fmt(sum / n),
                    "classMax", fmt(max)));
        }
        return a;
    }

    private JsonArray classScores(JsonObject e) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonElement> st : J.obj(e, "scores").entrySet()) {
            JsonObject s = user(st.getKey());
            JsonObject per = new JsonObject();
            for (Map.Entry<String, JsonElement> x : st.getValue().getAsJsonObject().entrySet()) {
                per.addProperty(subjectName(x.getKey()), fmt(x.getValue().getAsDouble()));
            }
            rows.add(J.o("studentUid", st.getKey(), "name", s == null ? "" : J.s(s, "name"),
                    "sum", fmt(total(e, st.getKey())), "rank", rank(e, st.getKey()), "scores", per));
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(J.i(a, "rank"), J.i(b, "rank"));
            }
        });
        return J.array(rows);
    }

    static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private static void addOnce(List<String> l, String v) {
        if (v.length() > 0 && !l.contains(v)) {
            l.add(v);
        }
    }

    /** The old-style filter map: gradLevelList, subjectList, teacherList. */
    private JsonObject siftMap(List<String> gradeIds, List<String> subjectIds, List<String> teacherIds) {
        JsonArray grades = new JsonArray();
        for (String g : gradeIds) {
            JsonObject grade = db.byId("grades", g);
            if (grade != null) {
                JsonObject level = db.byId("levels", J.s(grade, "levelId"));
                grades.add(J.o("levelId", J.s(grade, "levelId"), "grade", g, "gradeId", g,
                        "levelGradeName", (level == null ? "" : J.s(level, "name") + " ") + J.s(grade, "name")));
            }
        }
        JsonArray subjects = new JsonArray();
        for (String s : subjectIds) {
            subjects.add(J.o("subjectId", s, "subjectName", subjectName(s)));
        }
        JsonArray teachers = new JsonArray();
        for (String t : teacherIds) {
            JsonObject tu = user(t);
            teachers.add(J.o("teacherId", t, "authorName", tu == null ? "" : J.s(tu, "name")));
        }
        return J.o("success", true, "gradLevelList", grades, "subjectList", subjects, "teacherList", teachers);
    }

    // ---- weike -------------------------------------------------------------------------------

    private void registerWeike() {
        // the user's watch history (HomeWeike)
        get(LEXIN + "course/user/{uid}/micro/view/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject h : Store.newestFirst(db.where("plays", "uid", J.s(u, "id")))) {
                JsonObject w = db.byId("weike", J.s(h, "weikeId"));
                if (w != null) {
                    JsonObject item = weike(w, r.host);
                    item.addProperty("startDateline", String.valueOf(J.l(h, "dateline")));
                    item.addProperty("seconds", J.i(h, "seconds"));
                    rows.add(item);
                }
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 12)))));
        });
        // new-structure list and old list: filters, search, page
        get(LEXIN + "course/micro/{uid}/struct/list", r -> weikeList(r, "gradeId"));
        get(LEXIN + "courseMicro/{uid}/list", r -> weikeList(r, "grade"));
        // open-weike filter cascade; exam/weike cascade
        get(LEXIN + "course/micro/{uid}/sift/open", r -> newSift(r, true));
        get(LEXIN + "course/micro/{uid}/sift", r -> newSift(r, false));
        // old weike filters (mine=true: the teacher's own weike)
        get(LEXIN + "course/micro/{uid}/sift/old", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            boolean mine = "true".equals(r.p("mine")) || "1".equals(r.p("mine"));
            List<String> grades = new ArrayList<String>();
            List<String> subjects = new ArrayList<String>();
            List<String> teachers = new ArrayList<String>();
            for (JsonObject w : db.table("weike")) {
                if (mine && !J.s(w, "teacherId").equals(J.s(u, "id"))) {
                    continue;
                }
                addOnce(grades, J.s(w, "gradeId"));
                addOnce(subjects, J.s(w, "subjectId"));
                addOnce(teachers, J.s(w, "teacherId"));
            }
            return Reply.json(siftMap(grades, subjects, teachers));
        });
        // play history
        get(LEXIN + "resource/saveVideoPlayHistory", r -> {
            JsonObject u = user(r.p("uid"));
            if (u == null) {
                return noUser(r.p("uid"));
            }
            String res = r.p("resourceModuleId", "");
            JsonObject w = null;
            for (JsonObject x : db.table("weike")) {
                if (res.equals(J.s(x, "resourceId")) || res.equals(J.s(x, "id"))) {
                    w = x;
                }
            }
            if (w == null) {
                return Reply.fail("no such video");
            }
            JsonObject h = null;
            for (JsonObject x : db.where("plays", "uid", J.s(u, "id"))) {
                if (J.s(x, "weikeId").equals(J.s(w, "id"))) {
                    h = x;
                }
            }
            if (h == null) {
                h = db.insert("plays", J.o("uid", J.s(u, "id"), "weikeId", J.s(w, "id")));
            }
            h.addProperty("seconds", r.i("seconds", 0));
            h.addProperty("uuid", r.p("uuid", ""));
            h.addProperty("dateline", Store.now());
            w.addProperty("views", J.l(w, "views") + 1);
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "saved");
            return Reply.json(o);
        });
        // play address of a resource
        post(LEXIN + "course/play/yoya/{resid}/{uid}", r -> {
            JsonObject f = db.byId("files", r.var("resid"));
            if (f == null) {
                return Reply.fail("no such resource");
            }
            JsonObject o = Reply.msgOk(null);
            o.addProperty("url", r.host + "micro/play?id=" + J.s(f, "id"));
            o.addProperty("name", J.s(f, "name"));
            return Reply.json(o);
        });
        // weike upload (Constants.buildUpLoadWeikeUrl): multipart with the video and its tags
        post(LEXIN + "course/{uid}/uploadSmallClass", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            if (!isTeacher(u)) {
                return Reply.fail("only teachers upload weike");
            }
            if (r.files.isEmpty()) {
                return Reply.fail("no file in the upload");
            }
            List<String> ids = saveUploads(r, J.s(u, "id"));
            JsonObject file = db.byId("files", ids.get(0));
            JsonObject w = db.insert("weike", J.o("name", r.p("name", r.p("title", J.s(file, "name"))),
                    "type", "video", "resourceId", ids.get(0), "teacherId", J.s(u, "id"), "schoolId", J.s(u, "schoolId"),
                    "subjectId", r.p("subjectId", ""), "levelId", r.p("levelId", ""), "gradeId", r.p("gradeId", r.p("grade", "")),
                    "versionId", r.p("versionId", ""), "seconds", r.i("seconds", 0), "isVip", 0, "moduleType", "micro"));
            JsonObject o = Reply.msgOk(null);
            o.addProperty("msg", "uploaded");
            o.addProperty("message", "uploaded");
            o.addProperty("id", J.s(w, "id"));
            o.add("weike", weike(w, r.host));
            return Reply.json(o);
        });
    }

    private JsonObject weike(JsonObject w, String host) {
        JsonObject t = user(J.s(w, "teacherId"));
        return J.o("id", J.s(w, "id"), "name", J.s(w, "name"), "type", J.s(w, "type"),
                "resourceId", J.s(w, "resourceId"), "startDateline", String.valueOf(J.l(w, "dateline")),
                "isVip", J.i(w, "isVip"), "seconds", J.i(w, "seconds"), "moduleType", J.s(w, "moduleType"),
                "teacherId", J.s(w, "teacherId"), "authorName", t == null ? "" : J.s(t, "name"),
                "subjectId", J.s(w, "subjectId"), "subjectName", subjectName(J.s(w, "subjectId")),
                "gradeId", J.s(w, "gradeId"), "levelId", J.s(w, "levelId"), "versionId", J.s(w, "versionId"),
                "views", J.l(w, "views"),
                "thumbUrl", host + "resource/view/img_thumb/" + J.s(w, "resourceId") + "?size=m",
                "playUrl", host + "micro/play?id=" + J.s(w, "resourceId"));
    }

    private Reply weikeList(Req r, String gradeParam) {
        JsonObject u = user(r.var("uid"));
        if (u == null) {
            return noUser(r.var("uid"));
        }
        String search = r.p("searchParam", "").toLowerCase();
        // the app sends its own id as teacherId: a teacher's own weike, all of them for the others
        boolean mine = isTeacher(u);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject w : Store.newestFirst(db.table("weike"))) {
            String school = J.s(w, "schoolId");
            if (school.length() > 0 && !school.equals(J.s(u, "schoolId")) && !J.b(w, "open")) {
                continue;
            }
            if (!matches(r, "levelId", w, "levelId") || !matches(r, "subjectId", w, "subjectId")
                    || !matches(r, "versionId", w, "versionId") || !matches(r, gradeParam, w, "gradeId")
                    || (mine && !matches(r, "teacherId", w, "teacherId"))) {
                continue;
            }
            if (search.length() > 0 && !J.s(w, "name").toLowerCase().contains(search)) {
                continue;
            }
            rows.add(weike(w, r.host));
        }
        return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
    }

    private static boolean matches(Req r, String param, JsonObject row, String field) {
        return !r.has(param) || r.p(param).trim().equals(J.s(row, field));
    }

    /** NewSiftDTO: each list holds the values left once the other choices are applied. */
    private Reply newSift(Req r, boolean open) {
        JsonObject u = user(r.var("uid"));
        if (u == null) {
            return noUser(r.var("uid"));
        }
        Map<String, List<String>> seen = new LinkedHashMap<String, List<String>>();
        for (String k : new String[] {"levelId", "subjectId", "versionId", "gradeId", "schoolId"}) {
            seen.put(k, new ArrayList<String>());
        }
        String action = r.p("action", "");
        boolean exams = action.toLowerCase().contains("exam");
        if (exams) {
            for (JsonObject e : db.table("exams")) {
                JsonObject c = db.byId("classes", J.s(e, "classId"));
                if (c == null) {
                    continue;
                }
                JsonObject g = db.byId("grades", J.s(c, "gradeId"));
                JsonObject row = J.o("levelId", g == null ? "" : J.s(g, "levelId"), "gradeId", J.s(c, "gradeId"),
                        "schoolId", J.s(c, "schoolId"), "versionId", "");
                for (String s : J.obj(e, "subjects").keySet()) {
                    row.addProperty("subjectId", s);
                    collect(r, row, seen);
                }
            }
        } else {
            for (JsonObject w : db.table("weike")) {
                if (open && !J.b(w, "open")) {
                    continue;
                }
                collect(r, w, seen);
            }
        }
        JsonObject o = J.o("success", true);
        o.add("levelList", siftList("levels", seen.get("levelId")));
        if (open) {
            JsonArray gl = new JsonArray();
            for (String id : seen.get("levelId")) {
                JsonObject l = db.byId("levels", id);
                gl.add(J.o("id", id, "name", l == null ? "" : J.s(l, "name"), "levelId", id,
                        "levelName", l == null ? "" : J.s(l, "name")));
            }
            o.add("gradLevelList", gl);
        }
        o.add("subjectList", siftList("subjects", seen.get("subjectId")));
        o.add("versionList", siftList("versions", seen.get("versionId")));
        o.add("gradeList", siftList("grades", seen.get("gradeId")));
        o.add("schoolList", siftList("schools", seen.get("schoolId")));
        return Reply.json(o);
    }

    /** Adds a row's value of each field when the row satisfies every other chosen filter. */
    private static void collect(Req r, JsonObject row, Map<String, List<String>> seen) {
        for (String field : seen.keySet()) {
            boolean ok = true;
            for (String other : seen.keySet()) {
                if (!other.equals(field) && !matches(r, other, row, other)) {
                    ok = false;
                }
            }
            if (ok) {
                addOnce(seen.get(field), J.s(row, field));
            }
        }
    }

    private JsonArray siftList(String table, List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            JsonObject x = db.byId(table, id);
            if (x != null) {
                a.add(J.o("id", id, "name", J.s(x, "name")));
            }
        }
        return a;
    }

    // ---- resources, class files, courses -----------------------------------------------------

    private void registerResources() {
        // a teacher's resources (TaResources): uid, page, limit, search
        post(LEXIN + "course/user/{uid}/resource", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String search = r.p("search", "").toLowerCase();
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject res : Store.newestFirst(db.where("resources", "ownerId", J.s(u, "id")))) {
                if (search.length() > 0 && !J.s(res, "resourceName").toLowerCase().contains(search)) {
                    continue;
                }
                rows.add(resource(res));
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 15)))));
        });
        // class file upload (Constants.buildUpLoadFileUrl): multipart, classId
        post(LEXIN + "user/{uid}/class/lib/save", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            if (r.files.isEmpty()) {
                return Reply.fail("no file in the upload");
            }
            String classId = r.p("classId", classIdsOf(u).isEmpty() ? "" : classIdsOf(u).get(0));
            JsonArray saved = new JsonArray();
            for (String id : saveUploads(r, J.s(u, "id"))) {
                JsonObject f = db.byId("files", id);
                f.addProperty("classId", classId);
                f.addProperty("classFile", true);
                if (isTeacher(u)) {
                    db.insert("resources", J.o("id", db.newId(), "ownerId", J.s(u, "id"), "fileId", id,
                            "resourceName", J.s(f, "name"), "suffix", J.s(f, "suffix"), "size", J.l(f, "size")));
                }
                saved.add(classFile(f, r.host));
            }
            JsonObject o = Reply.msgOk(saved);
            o.addProperty("msg", "uploaded");
            o.addProperty("message", "uploaded");
            return Reply.json(o);
        });
        // class files of a class (or of all the user's classes)
        get(LEXIN + "user/{uid}/class/lib/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> classes = r.has("classId") ? J.strs(J.o("x", r.p("classId")), "x") : classIdsOf(u);
            String kind = r.p("kind", "");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject f : Store.newestFirst(db.table("files"))) {
                if (J.b(f, "classFile") && classes.contains(J.s(f, "classId"))
                        && (kind.length() == 0 || kind.equals(J.s(f, "kind")))) {
                    rows.add(classFile(f, r.host));
                }
            }
            return Reply.json(Reply.msgOk(J.array(page(rows, r.i("page", 1), r.i("limit", 20)))));
        });
        // a user's courses at a glance
        get(LEXIN + "course/{uid}/overview", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            List<String> classes = classIdsOf(u);
            for (JsonObject c : db.table("courses")) {
                boolean mine = J.s(c, "teacherId").equals(J.s(u, "id"));
                for (String cl : J.strs(c, "classIds")) {
                    mine |= !isTeacher(u) && classes.contains(cl);
                }
                if (!mine) {
                    continue;
                }
                int homework = 0;
                for (JsonObject f : db.where("feeds", "type", "homework")) {
                    if (J.s(f, "courseId").equals(J.s(c, "id"))) {
                        homework++;
                    }
                }
                int weike = 0;
                for (JsonObject w : db.table("weike")) {
                    if (J.s(w, "teacherId").equals(J.s(c, "teacherId")) && J.s(w, "subjectId").equals(J.s(c, "subjectId"))) {
                        weike++;
                    }
                }
                JsonObject t = user(J.s(c, "teacherId"));
                a.add(J.o("id", J.s(c, "id"), "name", J.s(c, "name"), "subjectId", J.s(c, "subjectId"),
                        "subjectName", subjectName(J.s(c, "subjectId")), "teacherName", t == null ? "" : J.s(t, "name"),
                        "className", classNames(J.strs(c, "classIds")), "homeworkCount", homework, "weikeCount", weike,
                        "resourceCount", db.where("resources", "ownerId", J.s(c, "teacherId")).size()));
            }
            return Reply.json(Reply.msgOk(a));
        });
    }

    private JsonObject resource(JsonObject res) {
        String fileId = J.s(res, "fileId");
        JsonObject f = fileId.length() == 0 ? null : db.byId("files", fileId);
        // id is the download id (resource/{id}/download): the file's id when there is a file
        String id = f != null ? fileId : J.s(res, "id");
        return J.o("id", id, "resourceId", J.s(res, "id"), "resourceName", J.s(res, "resourceName"),
                "suffix", J.s(res, "suffix"), "filepath", f == null ? "" : "files/" + db.fileOf(f).getName(),
                "dateline", String.valueOf(J.l(res, "dateline")), "size", f == null ? J.l(res, "size") : J.l(f, "size"));
    }

    private JsonObject classFile(JsonObject f, String host) {
        JsonObject o = fileInfo(f, host);
        JsonObject u = user(J.s(f, "ownerId"));
        o.addProperty("uid", J.s(f, "ownerId"));
        o.addProperty("authorName", u == null ? "" : J.s(u, "name"));
        o.addProperty("classId", J.s(f, "classId"));
        o.addProperty("filePath", "files/" + db.fileOf(f).getName());
        o.addProperty("dateline", String.valueOf(J.l(f, "dateline")));
        return o;
    }

    // ---- schedule, growth, status, behaviour -------------------------------------------------

    private void registerDaily() {
        // today's lessons (date=yyyy-MM-dd optional)
        get(LEXIN + "u/{uid}/today/scheduler", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            Date day = parseDate(r.p("date", ""));
            JsonObject o = Reply.msgOk(lessons(u, day, r.p("classId", "")));
            o.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(day));
            o.addProperty("weekday", weekday(day));
            return Reply.json(o);
        });
        // growth record of a child (uid param = the student), by year
        get(LEXIN + "course/user/{uid}/view/child/record", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            String student = studentFor(u, r.p("uid"));
            if (student == null) {
                return Reply.fail("no child linked to this account");
            }
            String year = r.p("year", "");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject g : Store.newestFirst(db.where("growth", "studentId", student))) {
                String gy = date(J.l(g, "dateline")).substring(0, 4);
                String gm = date(J.l(g, "dateline")).substring(5, 7);
                if (year.length() == 0 || year.equals(gy)) {
                    rows.add(J.o("id", J.s(g, "id"), "year", gy, "month", gm,
                            "title", J.s(g, "title"), "content", J.s(g, "content"), "dateline", J.l(g, "dateline")));
                }
            }
            JsonObject o = Reply.msgOk(J.array(rows));
            JsonObject s = user(student);
            o.addProperty("studentUid", student);
            o.addProperty("studentName", s == null ? "" : J.s(s, "name"));
            return Reply.json(o);
        });
        // the child's status items, newest first, paged by id
        get(LEXIN + "course/user/{uid}/child/status/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<String> students = roleId(u) == 6 ? java.util.Collections.singletonList(J.s(u, "id")) : J.strs(u, "childIds");
            long min = r.has("minIdNotIncludeSelf") ? Long.parseLong(r.p("minIdNotIncludeSelf").trim()) : Long.MIN_VALUE;
            long max = r.has("maxIdNotIncludeSelf") ? Long.parseLong(r.p("maxIdNotIncludeSelf").trim()) : Long.MAX_VALUE;
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject s : db.table("situations")) {
                long id = J.l(s, "id");
                if (students.contains(J.s(s, "studentId")) && id > min && id < max) {
                    JsonObject st = user(J.s(s, "studentId"));
                    rows.add(J.o("id", J.s(s, "id"), "studentId", J.s(s, "studentId"),
                            "studentName", st == null ? "" : J.s(st, "name"), "type", J.s(s, "type"),
                            "content", J.s(s, "content"), "dateline", J.l(s, "dateline"),
                            "createTime", date(J.l(s, "dateline"))));
                }
            }
            Collections.sort(rows, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(J.l(b, "id"), J.l(a, "id"));
                }
            });
            int limit = r.i("limit", 20);
            return Reply.json(Reply.msgOk(J.array(rows.subList(0, Math.min(rows.size(), limit)))));
        });
        // a student's behaviour evaluations on a date (yyyy-MM-dd, or a yyyy-MM prefix)
        get(LEXIN + "behavior/user/{uid}/evaluate/{studentId}/list", r -> {
            String student = r.p("studentId", r.var("studentId"));
            String date = r.p("date", "");
            JsonArray a = new JsonArray();
            int sum = 0;
            for (JsonObject b : db.where("behaviors", "studentId", student)) {
                if (J.s(b, "date").startsWith(date)) {
                    a.add(J.o("id", J.s(b, "id"), "bName", J.s(b, "bName"), "score", J.i(b, "score"),
                            "resName", J.s(b, "resName"), "resPath", J.s(b, "resPath"), "resSuffix", J.s(b, "resSuffix"),
                            "date", J.s(b, "date")));
                    sum += J.i(b, "score");
                }
            }
            JsonObject o = Reply.msgOk(a);
            o.addProperty("total", sum);
            return Reply.json(o);
        });
        // ranking of a class by behaviour score (studentId carries the class id)
        get(LEXIN + "behavior/{uid}/class/{classId}/ranking", r -> {
            String classId = r.var("classId");
            String date = r.p("date", "");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject s : studentsOf(classId)) {
                int sum = 0;
                for (JsonObject b : db.where("behaviors", "studentId", J.s(s, "id"))) {
                    if (J.s(b, "date").startsWith(date)) {
                        sum += J.i(b, "score");
                    }
                }
                rows.add(J.o("studentId", J.s(s, "id"), "name", J.s(s, "name"), "score", sum,
                        "avatar", r.host + "account/" + J.s(s, "id") + "/avatar"));
            }
            Collections.sort(rows, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Integer.compare(J.i(b, "score"), J.i(a, "score"));
                }
            });
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).addProperty("rank", i + 1);
            }
            JsonObject o = Reply.msgOk(J.array(rows));
            o.addProperty("classId", classId);
            o.addProperty("className", className(classId));
            return Reply.json(o);
        });
    }

    static Date parseDate(String s) {
        if (s != null && s.length() >= 10) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s.substring(0, 10));
            } catch (Exception e) {
                // today
            }
        }
        return new Date();
    }

    /** 1 = Monday ... 7 = Sunday. */
    static int weekday(Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    /** Lessons of a day for the user's classes (or one class), in period order. */
    JsonArray lessons(JsonObject u, Date day, String classId) {
        int wd = weekday(day);
        List<String> classes = classId.length() > 0 ? java.util.Collections.singletonList(classId) : classIdsOf(u);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject l : db.table("lessons")) {
            if (J.i(l, "weekday") != wd || !classes.contains(J.s(l, "classId"))) {
                continue;
            }
            if (isTeacher(u) && classId.length() == 0 && !J.s(l, "teacherId").equals(J.s(u, "id"))) {
                continue;
            }
            JsonObject t = user(J.s(l, "teacherId"));
            rows.add(J.o("period", J.i(l, "period"), "start", J.s(l, "start"), "end", J.s(l, "end"),
                    "subjectId", J.s(l, "subjectId"), "subjectName", subjectName(J.s(l, "subjectId")),
                    "teacherId", J.s(l, "teacherId"), "teacherName", t == null ? "" : J.s(t, "name"),
                    "classId", J.s(l, "classId"), "className", className(J.s(l, "classId")), "room", J.s(l, "room")));
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Integer.compare(J.i(a, "period"), J.i(b, "period"));
                return c != 0 ? c : J.s(a, "classId").compareTo(J.s(b, "classId"));
            }
        });
        return J.array(rows);
    }

    // ---- learning beans ----------------------------------------------------------------------

    private void registerCharge() {
        get(LEXIN + "charge/{uid}/lb/config", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonArray a = new JsonArray();
            for (JsonObject c : db.table("lbConfigs")) {
                a.add(c.deepCopy());
            }
            JsonObject o = Reply.msgOk(a);
            o.addProperty("balance", J.l(u, "lbBalance"));
            return Reply.json(o);
        });
        get(LEXIN + "charge/{uid}/lb/record/list", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            int latest = r.i("latest", 0);
            String ym = r.has("year") ? r.p("year") + "-" + String.format("%02d", r.i("month", 1)) : null;
            for (JsonObject rec : Store.newestFirst(db.where("lbRecords", "uid", J.s(u, "id")))) {
                String d = date(J.l(rec, "dateline"));
                if (latest <= 0 && ym != null && !d.startsWith(ym)) {
                    continue;
                }
                rows.add(J.o("id", J.s(rec, "id"), "amount", J.l(rec, "amount"), "type", J.s(rec, "type"),
                        "memo", J.s(rec, "memo"), "dateline", J.l(rec, "dateline"), "createTime", d));
            }
            if (latest > 0) {
                rows = rows.subList(0, Math.min(latest, rows.size()));
            }
            JsonObject o = Reply.msgOk(J.array(latest > 0 ? rows : page(rows, r.i("page", 1), r.i("limit", 20))));
            o.addProperty("balance", J.l(u, "lbBalance"));
            return Reply.json(o);
        });
        post(LEXIN + "charge/{uid}/lb/recharge", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject option = db.byId("lbConfigs", r.p("id"));
            if (option == null) {
                return Reply.fail("no such recharge option");
            }
            String payBy = r.p("payBy", "");
            if (payBy.length() == 0) {
                return Reply.fail("choose a way to pay");
            }
            JsonObject t = db.insert("trades", J.o("uid", J.s(u, "id"), "optionId", J.s(option, "id"),
                    "payBy", payBy, "status", "unpaid", "beans", J.l(option, "beans"), "price", J.s(option, "price")));
            t.addProperty("tradeNo", "T" + J.s(t, "id") + J.l(t, "dateline"));
            JsonObject o = Reply.msgOk(null);
            o.addProperty("tradeNo", J.s(t, "tradeNo"));
            o.addProperty("id", J.s(t, "id"));
            o.addProperty("price", J.s(t, "price"));
            o.addProperty("beans", J.l(t, "beans"));
            return Reply.json(o);
        });
        // the payment service is not reachable from here: a trade stays unpaid
        get(LEXIN + "charge/{uid}/lb/check/{id}/recharge", r -> {
            JsonObject u = user(r.var("uid"));
            if (u == null) {
                return noUser(r.var("uid"));
            }
            JsonObject t = db.byId("trades", r.var("id"));
            if (t == null) {
                t = db.first("trades", "tradeNo", r.var("id"));
            }
            if (t == null || !J.s(t, "uid").equals(J.s(u, "id"))) {
                return Reply.fail("no such recharge");
            }
            boolean paid = "paid".equals(J.s(t, "status"));
            JsonObject o = J.o("success", paid, "msg", paid ? "recharged" : "payment not received",
                    "status", J.s(t, "status"), "paid", paid, "balance", J.l(u, "lbBalance"));
            return Reply.json(o);
        });
    }
}
