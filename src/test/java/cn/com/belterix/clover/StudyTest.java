/*
 * Drives the study features end to end: homework answers and attachments, school reports, weike
 * filters and history, channel paging, resource downloads, honours, timetable and exam questions.
 * A small toolkit reads the screen as text: shown flattens the visible TextViews under a view, and
 * rowOf, rowAt and tapRow find adapter rows by that text, so tests match on what a user would
 * read. Screens opened for a result are closed by their own buttons and their result is handed
 * back through answer. Server state is then checked with serverGet once waitFor has let the
 * background work finish.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvirix.R;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.view.ChannelActivity;
import cn.com.belterix.clover.view.ContainFragment;
import cn.com.belterix.clover.view.ExamQuestionView;
import cn.com.belterix.clover.view.FileExp;
import cn.com.belterix.clover.view.HomeWorkStdSubmitActivity;
import cn.com.belterix.clover.view.HonourWallActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.SiftView;
import cn.com.belterix.clover.view.TaResourcesView;
import cn.com.belterix.clover.view.TimeTableActivity;
import cn.com.belterix.clover.view.TweetWeiKeFragmentActivity;
import cn.com.belterix.clover.view.fragment.ClassMembersFragment;
import cn.com.belterix.clover.view.fragment.ExamResultsFragment;
import cn.com.belterix.clover.view.fragment.HomeWeikFragment;
import cn.com.belterix.clover.view.fragment.ScoreResultFragment;
import stubserver.SchoolServer;

/** Study: homework, school report, exams, weike, resources, timetable, honours, class apps. */
public class StudyTest extends JobTestBase {

    /** The texts of the visible TextViews under v. */
    static String shown(View v) {
        // A hidden view hides its whole subtree, so text under an invisible parent never counts.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each text is followed by a bar, so a view with TextViews A and B gives A|B|, and a
        // single toast text compares as the text plus a bar.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // AdapterView children are only the rows laid out now, so lists are read through their
        // adapter with rowOf instead.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** The position of the list row showing text, or -1. */
    static int rowOf(AdapterView<?> list, String text) {
        // Each row is built fresh with getView(i, null, list), so rows off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A substring match with the first hit winning, so Class 1 also matches Grade 1 Class
            // 1 but not Grade 1 Class 2.
            if (shown(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the latest (FoxToast) toast. */
    static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getLatestToast() == null ? null : shown(ShadowToast.getLatestToast().getView());
    }

    /** Waits for the list row showing text; its position. */
    int rowAt(final AdapterView<?> list, final String text) {
        // The position is found once inside the wait and again to return it.
        waitFor("row " + text, () -> rowOf(list, text) >= 0);
        return rowOf(list, text);
    }

    void tapRow(AdapterView<?> list, String text) {
        int at = rowAt(list, text);
        // A freshly built row is passed as the clicked view; the idle then runs what the click
        // posted to the main thread.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Main's apps tab, opening the app of that name. */
    void openApp(Main main, int name) {
        click(main, R.id.widget_footer_applications);
        // The label is looked up from the string resource, so the row matches the app's own text.
        tapRow((AdapterView<?> ) main.findViewById(R.id.view_application_apps_list), main.getString(name));
    }

    /** Hands the finished activity's result back to the one that started it. */
    void answer(Activity from, Activity done) {
        // Only a finished screen has a result to hand back.
        assertTrue(done.isFinishing());
        // The result code and data come from what the finished screen set through setResult.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The homework "Fractions worksheet" opened from the study tab. */
    HomeWorkStdSubmitActivity openHomework(String user, String pw) {
        Main main = startAs(user, pw);
        click(main, R.id.widget_footer_classroom);
        tapRow((AdapterView<?>) main.findViewById(R.id.homework_listview), "Fractions worksheet");
        return follow(main, HomeWorkStdSubmitActivity.class);
    }

    /** The answers to homework 6004 the user sees on the server. */
    com.google.gson.JsonArray answers(String uid) {
        // The answers sit in the list array of the reply for homework 6004 as that user sees it.
        return serverGet("services/lexin/homework/" + uid + "/view/6004").getAsJsonObject().getAsJsonArray("list");
    }

    static String page(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next returns the full page.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    void waitShown(final Activity a, final int id, final String text) {
        // The text doubles as the wait's label, and a partial match inside the view's visible
        // texts is enough.
        waitFor(text, () -> shown(a.findViewById(id)).contains(text));
    }

    @Test
    public void studentHandsInHomeworkWithAFileAndTheTeacherSeesIt() throws Exception {
        // The file is written under external storage so the picker can browse to it.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "homework/working.txt");
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write("1/2 + 1/4 = 3/4");
        w.close();
        HomeWorkStdSubmitActivity hw = openHomework("student", "student123");
        waitShown(hw, R.id.hw_content, "Complete the worksheet");

        click(hw, R.id.hw_answer_attach);
        FileExp picker = follow(hw, FileExp.class);
        tapRow((AdapterView<?>) picker.findViewById(R.id.file_exp_list), "homework");
        tapRow((AdapterView<?>) picker.findViewById(R.id.file_exp_list), "working.txt");
        // the header's text back goes up one folder, and the picker stays
        click(picker, R.id.tv_back);
        assertFalse(picker.isFinishing());
        // The header action confirms the chosen file and finishes the picker with its result.
        click(picker, R.id.widget_header_tweet_text_operate);
        answer(hw, picker);
        ((EditText) hw.findViewById(R.id.hw_answer_input)).setText("See my working");
        click(hw, R.id.hw_answer_submit);
        waitShown(hw, R.id.hw_my_answer, "See my working");
        JsonObject a = answers("1002").get(0).getAsJsonObject();
        assertEquals("See my working", a.get("content").getAsString());
        // The answer reaches the server with its text and exactly one attached file.
        assertEquals(1, a.getAsJsonArray("files").size());

        HomeWorkStdSubmitActivity seen = openHomework("teacher", "teacher123");
        // The teacher opens the same homework and sees the student's answer among all answers.
        waitShown(seen, R.id.hw_answers_container, "See my working");
        assertTrue(shown(seen.findViewById(R.id.hw_answers_container)).contains("Zhang Xiao"));
    }

    @Test
    public void schoolReportListsExamsAndOpensAScore() {
        Main main = startAs("student", "student123");
        openApp(main, R.string.school_Report);
        AdapterView<?> list = (AdapterView<?>) fragmentOn(main, ExamResultsFragment.class).getView().findViewById(R.id.listview);
        rowAt(list, "Unit test 3");
        // The click listener sits on the exam panel inside the row, not on the row itself.
        list.getAdapter().getView(rowAt(list, "Mid-term exam"), null, list).findViewById(R.id.exam_panel).performClick();
        AdapterView<?> rows = (AdapterView<?>) fragmentOn(main, ScoreResultFragment.class).getView().findViewById(R.id.listview);
        // The score screen shows the total with the class rank.
        rowAt(rows, "Total 275, rank 1 of 2");
        assertTrue(shown(rows.getAdapter().getView(rowAt(rows, "Chinese"), null, rows)).contains("92"));
    }

    @Test
    public void teacherFiltersTheReportByClass() {
        Main main = startAs("teacher", "teacher123");
        openApp(main, R.string.school_Report);
        View v = fragmentOn(main, ExamResultsFragment.class).getView();
        AdapterView<?> list = (AdapterView<?>) v.findViewById(R.id.listview);
        rowAt(list, "Grade 1 Class 1");
        // The header title opens a popup list of classes, which has no id.
        v.findViewById(R.id.header_title).performClick();
        tapRow(inWindow(ListView.class, View.NO_ID), "Class 2");
        // Once filtered no row contains Class 1, while Grade 1 Class 2 still does not match it.
        waitFor("filtered", () -> rowOf(list, "Class 1") < 0);
        rowAt(list, "Grade 1 Class 2");
        v.findViewById(R.id.header_title).performClick();
        // The show-for-all entry lifts the filter, and the first class's rows come back.
        tapRow(inWindow(ListView.class, View.NO_ID), main.getString(R.string.view_note_publish_visual_for_all));
        rowAt(list, "Grade 1 Class 1");
    }

    /** Main's study tab, opening the app of that name on its apps page. */
    void openStudyApp(Main main, int name) {
        click(main, R.id.widget_footer_classroom);
        tapRow((AdapterView<?>) main.findViewById(R.id.study_apps_grid), main.getString(name));
    }

    @Test
    public void weikeListFiltersBySiftChoice() {
        Main main = startAs("student", "student123");
        openStudyApp(main, R.string.weike_library);
        TweetWeiKeFragmentActivity weike = follow(main, TweetWeiKeFragmentActivity.class);
        AdapterView<?> list = (AdapterView<?>) weike.findViewById(R.id.weike_listview);
        rowAt(list, "Introduction to fractions");
        // The header action opens the sift screen.
        click(weike, R.id.widget_header_tweet_text_operate);
        SiftView sift = follow(weike, SiftView.class);
        click(sift, R.id.rb_subject);
        tapRow((AdapterView<?>) sift.findViewById(R.id.siftList), "English");
        // Confirming finishes the sift screen, and answer then hands its choice back to the list.
        click(sift, R.id.widget_header_tweet_text_operate);
        answer(weike, sift);
        waitFor("filtered", () -> rowOf(list, "Introduction to fractions") < 0);
        rowAt(list, "English greetings");
    }

    @Test
    public void teacherChannelListsItsThreadsAndPagesOnFromAFullFirstPage() throws Exception {
        // 15 more teacher threads, so there are 17: a full first page of 15 and a second of 2
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), "UTF-8")).getAsJsonObject();
        JsonArray threads = seed.getAsJsonArray("threads");
        for (int i = 0; i < 15; i++) {
            // Thread 2 is copied as a template; ids 1710 to 1724 and days ago 20 to 34 make the
            // copies older, so the oldest, Older thread 14, falls on the second page.
            JsonObject t = threads.get(2).getAsJsonObject().deepCopy();
            t.addProperty("id", "17" + (10 + i));
            t.addProperty("subject", "Older thread " + i);
            t.addProperty("daysAgo", 20 + i);
            threads.add(t);
        }
        File seedFile = File.createTempFile("seed", ".json");
        Files.write(seedFile.toPath(), seed.toString().getBytes("UTF-8"));
        // A new SchoolServer with the enlarged seed and a fresh temp folder replaces the inherited
        // server field before the app starts.
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, Files.createTempDirectory("stubserver").toFile(), seedFile);
        Main main = startAs("teacher", "teacher123");
        openStudyApp(main, R.string.channel_teacher_title);
        ChannelActivity channel = follow(main, ChannelActivity.class);
        ListView list = (ListView) channel.findViewById(R.id.listView);
        rowAt(list, "Sharing: fraction games");
        // A full first page brings one footer, the load-more view.
        assertEquals(1, list.getFooterViewsCount());
        // The last adapter position is the footer; clicking it loads the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        rowAt(list, "Older thread 14");
    }

    @Test
    public void aPlayedWeikeIsSavedInTheHistory() {
        Main main = startAs("student", "student123");
        openStudyApp(main, R.string.view_history);
        tapRow((AdapterView<?>) fragmentOn(main, HomeWeikFragment.class).getView().findViewById(R.id.listview), "English greetings");
        // Playing asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
        ContainFragment player = follow(main, ContainFragment.class);
        // Going back finishes the player, whose result answer then returns to Main.
        player.onBackPressed();
        answer(main, player);
        // The played weike must become the first entry of the user's history on the server.
        waitFor("history saved", () -> "5203".equals(serverGet("services/lexin/course/user/1002/micro/view/list")
                .getAsJsonObject().getAsJsonArray("list").get(0).getAsJsonObject().get("id").getAsString()));
    }

    @Test
    public void aResourceDownloadsToDisk() {
        Main main = startAs("teacher", "teacher123");
        openStudyApp(main, R.string.my_resource);
        TaResourcesView res = follow(main, TaResourcesView.class);
        final AdapterView<?> list = (AdapterView<?>) res.findViewById(R.id.listView);
        list.getAdapter().getView(rowAt(list, "Reading list"), null, list).findViewById(R.id.file_button).performClick();
        // The download is saved under its id with a pdf suffix in the folder from
        // Constants.buildFilePath().
        final File saved = new File(Constants.buildFilePath(), "5006.pdf");
        // Done means bytes on disk and the row's button now offering to open the file.
        waitFor("download", () -> saved.length() > 0 && shown(list.getAdapter().getView(rowOf(list, "Reading list"), null, list))
                .contains(res.getString(R.string.classfile_open)));
    }

    @Test
    public void honourWallShowsEarnedAndNotYetEarned() {
        Main main = startAs("student", "student123");
        click(main, R.id.widget_footer_me);
        click(main, R.id.metalView);
        HonourWallActivity wall = follow(main, HonourWallActivity.class);
        AdapterView<?> earned = (AdapterView<?>) wall.findViewById(R.id.honours_listview);
        AdapterView<?> notYet = (AdapterView<?>) wall.findViewById(R.id.un_honours_listview);
        rowAt(earned, "Bookworm");
        rowAt(notYet, "Sports champion");
        // Exactly one honour is earned, and it is not listed again among those not yet earned.
        assertEquals(1, earned.getAdapter().getCount());
        assertEquals(-1, rowOf(notYet, "Bookworm"));
    }

    /** Today's first lesson of the user, as the stand-in server has it. */
    JsonObject firstLessonOf(String uid) {
        // The first entry of the user's scheduled lessons for today.
        return serverGet("services/lexin/u/" + uid + "/today/scheduler").getAsJsonObject().getAsJsonArray("list")
                .get(0).getAsJsonObject();
    }

    @Test
    public void parentClassTabShowsTheChildsSchedule() {
        Main main = startAs("parent", "parent123");
        click(main, R.id.widget_footer_classroom);
        JsonObject lesson = firstLessonOf("1003");
        // The expected subject is read from the server, so the test holds whatever lesson today
        // has.
        waitShown(main, R.id.scheduler_container, lesson.get("subjectName").getAsString());
        assertTrue(shown(main.findViewById(R.id.scheduler_container)).contains("Grade 1 Class 1"));
        // The class apps list includes the attendance entry.
        rowAt((AdapterView<?>) main.findViewById(R.id.class_app_list), "Arrived at school at 07:45");
    }

    @Test
    public void timetableShowsTheDaysLessons() throws Exception {
        Main main = startAs("parent", "parent123");
        click(main, R.id.widget_footer_classroom);
        click(main, R.id.course_footer_text);
        TimeTableActivity table = follow(main, TimeTableActivity.class);
        // The last URL loaded into the timetable's WebView is fetched again over HTTP to read its
        // text.
        String url = shadowOf((WebView) table.findViewById(R.id.time_webview)).getLastLoadedUrl();
        JsonObject l = firstLessonOf("1003");
        // The page shows each lesson as start-end followed by the subject.
        assertTrue(page(url).contains(l.get("start").getAsString() + "-" + l.get("end").getAsString() + " "
                + l.get("subjectName").getAsString()));
    }

    @Test
    public void examQuestionPageShowsAndRecordsAnAnswer() throws Exception {
        HomeWorkStdSubmitActivity hw = openHomework("student", "student123");
        // The exercises button becomes visible only once the homework has loaded.
        waitFor("exercises", () -> hw.findViewById(R.id.hw_exercises).getVisibility() == View.VISIBLE);
        click(hw, R.id.hw_exercises);
        ExamQuestionView exam = follow(hw, ExamQuestionView.class);
        assertTrue(shown(exam.findViewById(R.id.exam_pager)).contains("1/2 + 1/4"));
        // an attachment downloads under the progress window, which opens it once, though the
        // screen hears of the start and the end only after the download
        exam.loadAttachFile("file", "5017", "worksheet-fractions.txt", "txt", null);
        // The first job queued under OPUS_ID is the attachment download just asked for.
        RemoteJob job = app().getRemoteManager().getQueuedRemotes(RemoteJob.OPUS_ID).get(0);
        // The download runs on another thread, so real time passes while its progress is polled.
        while (job.getProgress() < 100) {
            Thread.sleep(20);
        }
        // The queue empties once the job is done and its callbacks have run.
        waitFor("the download done", () -> app().getRemoteManager().getQueuedRemotes(RemoteJob.OPUS_ID).isEmpty());
        // Exactly one screen is started, the one opening the file.
        assertNotNull(shadowOf(exam).getNextStartedActivity());
        assertNull(shadowOf(exam).getNextStartedActivity());
        ((EditText) first(exam.findViewById(R.id.exam_pager), EditText.class, 0, null)).setText("3/4");
        click(exam, R.id.widget_header_tweet_text_operate);
        // Both counts are 1, and the bar comes from shown.
        assertEquals(exam.getString(R.string.exam_handed_in, 1, 1) + "|", toast());
        answer(hw, exam);
        waitShown(hw, R.id.hw_my_answer, "3/4");
        String a = answers("1002").get(0).getAsJsonObject().get("content").getAsString();
        // The stored answer keeps the typed text and a success value of 1; the full answer is the
        // failure message.
        assertTrue(a, a.contains("\"text\":\"3/4\"") && a.contains("\"success\":1"));
    }

    @Test
    public void matchingQuestionIsPairedHandedInAndScored() {
        Main main = startAs("student", "student123");
        click(main, R.id.widget_footer_classroom);
        tapRow((AdapterView<?>) main.findViewById(R.id.homework_listview), "Greetings dialogue");
        HomeWorkStdSubmitActivity hw = follow(main, HomeWorkStdSubmitActivity.class);
        waitFor("exercises", () -> hw.findViewById(R.id.hw_exercises).getVisibility() == View.VISIBLE);
        click(hw, R.id.hw_exercises);
        ExamQuestionView exam = follow(hw, ExamQuestionView.class);
        // Tapping the texts in this order pairs each question with its reply.
        for (String item : new String[] {"Thank you!", "You are welcome.", "How are you?", "Fine, thank you."}) {
            first(exam.findViewById(R.id.exam_pager), TextView.class, 0, item).performClick();
        }
        click(exam, R.id.widget_header_tweet_text_operate);
        assertEquals(exam.getString(R.string.exam_handed_in, 1, 1) + "|", toast());
        answer(hw, exam);
        waitShown(hw, R.id.hw_my_answer, "You are welcome.");
        // All pairs are right, so the server scores the answer 100.
        assertEquals("100", serverGet("services/lexin/homework/1002/view/6007").getAsJsonObject()
                .getAsJsonArray("list").get(0).getAsJsonObject().get("score").getAsString());
    }

    // ---- rules and error paths ----------------------------------------------------------------

    @Test
    public void anEmptyAnswerIsRefusedAndNothingIsSent() {
        HomeWorkStdSubmitActivity hw = openHomework("student", "student123");
        waitShown(hw, R.id.hw_content, "Complete the worksheet");
        click(hw, R.id.hw_answer_submit);
        assertEquals(hw.getString(R.string.homework_answer_empty) + "|", toast());
        // The refused answer never reaches the server.
        assertEquals(0, answers("1002").size());
    }

    @Test
    public void teacherFiltersHomeworkByCourse() {
        Main main = startAs("teacher", "teacher123");
        click(main, R.id.widget_footer_classroom);
        rowAt((AdapterView<?>) main.findViewById(R.id.homework_listview), "Fractions worksheet");
        click(main, R.id.widget_header_sift);
        // The Science filter leaves no homework, and the empty view shows.
        tapRow(inWindow(ListView.class, View.NO_ID), "Science");
        waitFor("no homework", () -> main.findViewById(R.id.homework_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void teacherOpensAStudentsScoreThroughTheClassMembers() {
        Main main = startAs("teacher", "teacher123");
        openApp(main, R.string.school_Report);
        AdapterView<?> list = (AdapterView<?>) fragmentOn(main, ExamResultsFragment.class).getView().findViewById(R.id.listview);
        list.getAdapter().getView(rowAt(list, "Unit test 3"), null, list).findViewById(R.id.exam_panel).performClick();
        // For a teacher the exam panel opens the class members, and a student row opens that
        // student's score.
        tapRow((AdapterView<?>) fragmentOn(main, ClassMembersFragment.class).getView().findViewById(R.id.listview), "Wang Fang");
        rowAt((AdapterView<?>) fragmentOn(main, ScoreResultFragment.class).getView().findViewById(R.id.listview), "Total 78");
    }

    @Test
    public void aResourceWithoutAFileOpensOnline() throws Exception {
        Main main = startAs("teacher", "teacher123");
        openStudyApp(main, R.string.my_resource);
        TaResourcesView res = follow(main, TaResourcesView.class);
        AdapterView<?> list = (AdapterView<?>) res.findViewById(R.id.listView);
        list.getAdapter().getView(rowAt(list, "Multiplication table"), null, list).findViewById(R.id.file_button).performClick();
        // The resource has no file, so tapping opens its URL in a screen, and fetching that URL
        // returns the resource text.
        assertTrue(page(shadowOf(res).getNextStartedActivity().getStringExtra("key_url")).contains("1x1=1"));
    }
}
