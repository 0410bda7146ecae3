/*
 * Checks the data and network layer against the stub SchoolServer: reply builders that turn bodies
 * into models or throw AlbumConnectException, the API classes, tasks from TaskFactory, contact
 * login, and the injection of Main's fields. Most tests log in with startAs first and then read
 * the app through app(). Tests that call SchoolServer.stop do so last, because every later call in
 * that test then fails to connect. run turns a BaseTask's listener callbacks into a plain return
 * value, so a test can treat a task like a blocking call.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.melvirix.R;
import com.tools.HttpUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.api.LettersApiImpl;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.album.api.TweetApiImpl;
import cn.com.belterix.clover.album.api.builder.AdvertisementBuilder;
import cn.com.belterix.clover.album.api.builder.JoinSchoolResultBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.api.builder.ProfileBuilder;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.album.model.HonourWallModle;
import cn.com.belterix.clover.album.model.ProfileModle;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.JoinSchoolResult;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.manager.chat.ContactServiceImpl;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import stubserver.SchoolServer;

/** The data and network layer: reply envelopes, login with the cipher, TaskFactory; and the ioc base. */
public class DataTest extends JobTestBase {

    /**
     * Reads a field by reflection. getDeclaredField looks only at the object's own class, so a
     * field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        // Lifts the access check so that non-public fields can be read.
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs a task and blocks until its listener reports. It returns either the parsed result or
     * the AlbumConnectException passed to onFailed, so when a caller casts a failure it shows up
     * as a ClassCastException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object run(BaseTask task, String... params) {
        // A one-element array lets the anonymous listener store a value that the enclosing method
        // can read, since captured locals must be effectively final.
        final Object[] out = new Object[1];
        task.setTaskListener(new BaseTask.TaskListener() {
            public void onFailed(AlbumConnectException e) {
                out[0] = e;
            }

            public void onSucess(Object result) {
                out[0] = result;
            }
        });
        // The cast makes the params array itself the varargs array handed to execute.
        task.execute((Object[]) params);
        // Null means "no callback yet", so a task that reports a null result through onSucess
        // would never end this wait.
        waitFor("task result", () -> out[0] != null);
        return out[0];
    }

    /** FoxIocActivity fills Main's @Inject beans and @ViewInject views. */
    @Test
    public void iocFillsTheFieldsOfMain() throws Exception {
        // Logging in as the teacher opens Main, whose injected fields are then read by reflection.
        Main main = startAs("teacher", "teacher123");
        // The injected HttpUtils must point at the stub server's host.
        assertEquals(server.getHost(), ((HttpUtils) field(main, "httpUtils")).getHost());
        assertNotNull(field(main, "appService"));
        // assertSame shows that the injected field is the very view found in the layout.
        assertSame(main.findViewById(R.id.widget_footer_tabs), field(main, "llMenus"));
        assertSame(main.findViewById(R.id.app_new_msg_count), field(main, "tvAppNewCount"));
    }

    @Test
    public void taskFactoryIdsGiveTasksThatReadTheirReplies() {
        startAs("teacher", "teacher123");
        // Id 9 must give a CheckAccountTask; only its type is checked and the task is not run.
        assertTrue(TaskFactory.getTaskInstance(app(), 9) instanceof CheckAccountTask);
        // Ids 4 and 5 are run with the argument 1002 and their results are cast to the models; a
        // failed task would surface here as a ClassCastException.
        ProfileModle profile = (ProfileModle) run(TaskFactory.getTaskInstance(app(), 4), "1002");
        assertEquals("Zhang Xiao", profile.getName());
        HonourWallModle honours = (HonourWallModle) run(TaskFactory.getTaskInstance(app(), 5), "1002");
        assertTrue(honours.isSuccess());
        // Passes when at least one of the two lists, getGet or getNo, has entries.
        assertFalse(honours.getGet().isEmpty() && honours.getNo().isEmpty());
    }

    @Test
    public void successRepliesParse() throws Exception {
        startAs("teacher", "teacher123");
        // The raw loadAdInfo reply goes through AdvertisementBuilder; for these arguments the
        // server holds two adverts, and the first is titled Reading week.
        List<Advertisement> ads = new AdvertisementBuilder().build(new TweetApiImpl().loadAdInfo(app(), "1001", "teacher"));
        assertEquals(2, ads.size());
        assertEquals("Reading week", ads.get(0).getTitle());
        // The letters reply is checked twice: once parsed by Gson as a MsgResult envelope, and
        // once as raw text holding a known subject.
        String letters = new LettersApiImpl().loadLetters(1, 10, -1);
        assertTrue(new Gson().fromJson(letters, MsgResult.class).isSuccess());
        assertTrue(letters.contains("Staff meeting"));
    }

    @Test
    public void refusalsCarryTheServersMessage() throws Exception {
        startAs("teacher", "teacher123");
        // The server refuses a blank name. The builder keeps that refusal as a Result carrying the
        // server's own message instead of throwing.
        Result result = new ResultBuilder().build(new ClassRoomApiImpl().perfectPerInfo(app(), " ", null));
        assertFalse(result.isSuccess());
        assertEquals("name must not be empty", result.getMessage());
        // An unknown school id is likewise returned as a failed JoinSchoolResult holding the
        // server's text.
        JoinSchoolResult join = new JoinSchoolResultBuilder().build(new RegisterApiImpl().joinSchoolById(app(), "999"));
        assertFalse(join.isSuccess());
        assertEquals("no such school", join.getMessage());
    }

    @Test
    public void malformedBodyOrNoServerIsAnAlbumConnectException() {
        // Every builder, given a body that is not JSON, must throw AlbumConnectException rather
        // than return a partial model.
        JsonBuilder<?>[] builders = {new ProfileBuilder(), new ResultBuilder(), new JoinSchoolResultBuilder(),
            new AdvertisementBuilder()};
        for (JsonBuilder<?> builder : builders) {
            try {
                builder.build("<html>busy</html>");
                // Reached only if build returned; the message names the builder that did.
                fail(builder.getClass().getSimpleName());
            } catch (AlbumConnectException expected) {
            }
        }
        // This test never calls startAs. With the server stopped, the API call itself must map the
        // failed connection to AlbumConnectException.
        SchoolServer.stop();
        try {
            new TweetApiImpl().loadAdInfo(app(), "1001", "teacher");
            fail("no server");
        } catch (AlbumConnectException expected) {
        }
    }

    @Test
    public void loginSendsTheCredentialsThroughTheCipher() throws Exception {
        // Login is called on a new ContactServiceImpl without startAs; getting back user id 1002
        // shows the student's credentials were accepted.
        ContactServiceImpl service = new ContactServiceImpl();
        assertEquals("1002", service.login("student", "student123", app()).getUserId());
        // A wrong password and an unreachable server must be told apart by the exception message,
        // each taken from its own string resource.
        assertLoginFails(service, "student", "wrong", R.string.ex_login_failed_username_or_password_invalide);
        // The server is stopped only after the wrong-password case, because every call after this
        // one fails to connect.
        SchoolServer.stop();
        assertLoginFails(service, "student", "student123", R.string.ex_login_failed_server_not_response);
    }

    /**
     * Expects ContactLoginException with the resolved text of the given resource id; if the login
     * succeeds, the test fails and names the user.
     */
    private void assertLoginFails(ContactServiceImpl service, String user, String password, int message) {
        try {
            service.login(user, password, app());
            fail("login of " + user + " passed");
        } catch (ContactLoginException e) {
            assertEquals(app().getString(message), e.getMessage());
        }
    }
}
