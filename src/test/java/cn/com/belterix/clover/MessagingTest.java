/*
 * Tests the chat engine and the file transfers against a local XMPP server and the stub school
 * server. chatAs starts Main, runs each service the program asks for through startService
 * (DaemonService first, then XmppChatService) and waits for the chat login; the other side is a
 * second XMPPConnection held in other. Messages go out through the app's message manager and are
 * caught by a packet collector keyed on the message id, while stored statuses and unread counts
 * come from XmppDbTool. Every started service controller is kept in services in start order, which
 * is why services.get(1) is the chat service, and closeChat destroys them after each test. Upload
 * and download tests run UploadService and ClassFileTaskService the same way and wait on a toast
 * or an empty queue.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvirix.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.ClassFileTaskService;
import cn.com.belterix.clover.service.DaemonService;
import cn.com.belterix.clover.service.UploadService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.service.xmpp.thread.ReconnectionThread;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.remote.RemoteAuthDbImpl;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.utils.upload.UploadJob;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.tweet.entity.Tweet;
import stubserver.SchoolServer;

/**
 * The chat engine and the transfers as the program joins them: Main starts DaemonService, which starts the
 * chat service (XmppChatService, its LoginTask) against prosody; the other user is a plain smack client.
 */
public class MessagingTest extends JobTestBase {

    /**
     * Appended to user ids to form chat addresses, such as "1002" + DOMAIN.
     */
    private static final String DOMAIN = "@" + XmppConnectTool.DEFAULT_XMPP_SERVERNAME;
    /**
     * Every controller made by startService, in start order, so closeChat can destroy them.
     */
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    /**
     * The other user's connection, made by otherUser or by the conflict test.
     */
    private XMPPConnection other;

    /** One app per test: the singletons drop what they kept of the app of an earlier test. */
    @After
    public void closeChat() {
        // Stays null in tests that never log the other user in.
        if (other != null) {
            other.disconnect();
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        XmppConnectTool.getInstance(app()).closeInvalidConnection();
    }

    @Test
    public void textReachesTheOtherUserAndTheReplyIsStoredAndCounted() throws Exception {
        Main main = chatAs("teacher", "teacher123");
        otherUser("1002");
        // Type 0 carries text, sent in the body's msg field.
        XmppMsg msg = newMessage(0);
        msg.setMessage("hello class");
        Message got = send(msg);
        // The body is JSON, and the text sits in its msg field.
        assertEquals("hello class", JsonParser.parseString(got.getBody()).getAsJsonObject().get("msg").getAsString());
        // the status is stored after the send, which the other user may see first
        waitFor("sent", () -> XmppDbTool.getInstance(app()).selectMessageSendStatus(msg.getMsgId()) == MsgSendStatus.SUCCESS);

        // The reply goes to the teacher's account, 1001.
        final Message reply = new Message("1001" + DOMAIN, Message.Type.chat);
        reply.setBody("hello teacher");
        other.sendPacket(reply);
        final XmppDbTool db = XmppDbTool.getInstance(app());
        waitFor("reply stored and counted", new Callable<Boolean>() {
            public Boolean call() {
                XmppMsg stored = db.selectOneMessage(reply.getPacketID());
                // The reply must be stored, and the in-memory unread counter must equal the stored
                // unread count.
                return stored != null && XmppMsgController.msgCounter.get() == db.countUnreadPM();
            }
        });
        assertEquals("hello teacher", db.selectOneMessage(reply.getPacketID()).getMessage());
        final TextView badge = (TextView) main.findViewById(R.id.conversation_new_msg_icon);
        waitFor("badge", new Callable<Boolean>() {
            public Boolean call() {
                // The badge shows the count from the controller made by the factory.
                return badge.getText().toString().equals("" + XmppMsgController.Factory.create(0).getCount());
            }
        });
    }

    @Test
    public void pictureIsUploadedAndArrives() throws Exception {
        chatAs("teacher", "teacher123");
        otherUser("1002");
        File picture = new File(app().getFilesDir(), "board.png");
        // The content is not a real image; only the bytes are compared.
        Files.write(picture.toPath(), "a picture of the board".getBytes("UTF-8"));
        XmppMsg msg = newMessage(1);
        msg.setLocalPath(picture.getPath());
        Message got = send(msg);
        JsonObject bean = JsonParser.parseString(got.getBody()).getAsJsonObject();
        // Type 1 is the picture type and is sent on as messageType.
        assertEquals(1, bean.get("messageType").getAsInt());
        // The url in the body serves the same bytes that were uploaded.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), bytes(bean.get("url").getAsString()));
        assertEquals(MsgSendStatus.SUCCESS, XmppDbTool.getInstance(app()).selectMessageSendStatus(msg.getMsgId()));
    }

    @Test
    public void fileDownloadLandsOnDiskFinished() throws Exception {
        startAs("teacher", "teacher123");
        final ClassFileDTO file = new ClassFileDTO();
        file.setId("5101");
        file.setSuffix("doc");
        // The URL and the save folder come from Constants, as the app builds them.
        file.setUrl(Constants.buildFileUrl(server.getHost(), file.getId()));
        file.setSavePath(Constants.buildFilePath());
        file.setSaveName(file.getId() + "." + file.getSuffix());
        // A download on the resources queue.
        file.setAction(RemoteJob.ACTION_DOWNLOAD);
        file.setModelId(RemoteJob.RESOURCES_MODE);
        app().getRemoteManager().remoteLoad(file);
        // remoteLoad asks for ClassFileTaskService; startService runs it.
        startService(ClassFileTaskService.class);
        waitFor("download finished", new Callable<Boolean>() {
            public Boolean call() {
                // The job leaves the queue when it ends.
                return app().getRemoteManager().getQueuedRemotes(RemoteJob.RESOURCES_MODE).isEmpty();
            }
        });
        RemoteJob stored = new RemoteAuthDbImpl(app()).getAllRemoteJobs().get(0);
        // A finished download is stored with status 1.
        assertEquals(1, stored.getClassFile().getStatus());
        // The file on disk equals what the server serves at the URL.
        assertArrayEquals(bytes(file.getUrl()), Files.readAllBytes(new File(file.getSavePath(), file.getSaveName()).toPath()));
    }

    @Test
    public void tweetGivenToUploadServiceReachesTheServer() {
        startAs("teacher", "teacher123");
        // Waits for the success toast before the job's status is read.
        UploadJob<Tweet> job = upload(Tweet.TweetType.TWEET, "Sports day is on Friday",
                app().getString(R.string.view_tweet_publish_send_success));
        assertEquals(OperatingStatus.FINISHED, job.getStatus());
        // The server's feed list now contains the words.
        assertTrue(serverGet("services/lexin/feed/1001/list").toString().contains("Sports day is on Friday"));
    }

    @Test
    public void refusedTweetFailsWithTheServersMessage() {
        // A student may not publish a notice; the server's refusal is shown as the toast and the
        // job ends in ERRED.
        startAs("student", "student123");
        UploadJob<Tweet> job = upload(Tweet.TweetType.NOTICE, "No school tomorrow", "only teachers can publish a notice");
        assertEquals(OperatingStatus.ERRED, job.getStatus());
    }

    @Test
    public void attachmentWithoutTheServerIsMarkedFailed() throws Exception {
        chatAs("teacher", "teacher123");
        otherUser("1002");
        File picture = new File(app().getFilesDir(), "board.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // With the server down the attachment upload fails before any chat message is sent.
        SchoolServer.stop();
        final XmppMsg msg = newMessage(1);
        msg.setLocalPath(picture.getPath());
        // The collector is made before sending so nothing that arrives is missed.
        PacketCollector inbox = inbox(msg);
        app().getMessageManager().sendMessage(msg);
        waitFor("upload failed", new Callable<Boolean>() {
            public Boolean call() {
                return XmppDbTool.getInstance(app()).selectMessageSendStatus(msg.getMsgId()) == MsgSendStatus.FAIL;
            }
        });
        // Waits one second after the failure to check that nothing arrived under the message id.
        assertNull("a failed upload was sent", inbox.nextResult(1000));
    }

    @Test
    public void refusedLoginIsRetriedByTheReconnectionThread() throws Exception {
        // Deleting the teacher's chat account makes the server refuse the app's login.
        prosodyctl("deluser", "1001" + DOMAIN);
        try {
            startAs("teacher", "teacher123");
            startService(DaemonService.class);
            final XmppChatService chat = startService(XmppChatService.class);
            waitFor("reconnection after the refusal", new Callable<Boolean>() {
                public Boolean call() {
                    return ReconnectionThread.getInstance(chat).isAlive();
                }
            });
            // The app is still not logged in while it retries.
            assertFalse(XmppConnectTool.getInstance(app()).isXmppLogin());
        } finally {
            // The account is registered again even if the test fails, with the server name and the
            // default password, so later tests can log in.
            prosodyctl("register", "1001", XmppConnectTool.DEFAULT_XMPP_SERVERNAME, XmppConnectTool.DEFAULT_XMPP_PSW);
        }
        // With the account back, the reconnection thread logs in again.
        waitForChatLogin();
    }

    @Test
    public void secondLoginOfTheAccountSendsBackToLoginWithoutANewLogin() throws Exception {
        Main main = chatAs("teacher", "teacher123");
        // another installed app's logout does not reach Main
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "org.example.other";
        shadowOf(app().getPackageManager()).installPackage(foreign);
        // The broadcast comes from another package's context, and Main must not act on it.
        app().createPackageContext(foreign.packageName, 0).sendBroadcast(new Intent("action.main.logout"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        // Index 1 is XmppChatService, the second service chatAs starts.
        XmppChatService chat = (XmppChatService) services.get(1).get();
        other = new XMPPConnection(new AndroidConnectionConfiguration(XmppConnectTool.DEFAULT_XMPP_HOST,
                XmppConnectTool.DEFAULT_XMPP_PORT, XmppConnectTool.DEFAULT_XMPP_SERVERNAME));
        other.connect();
        // Logs in as the same account with the app's resource, so the server ends the app's
        // session with a conflict.
        other.login("1001", XmppConnectTool.DEFAULT_XMPP_PSW, XmppConnectTool.XMPP_RESOURCE);
        LoginView login = follow(main, LoginView.class);
        assertEquals(login.getString(R.string.start_login_conflict),
                ((TextView) login.findViewById(R.id.view_login_msg)).getText().toString());
        assertTrue(main.isFinishing());
        // After a conflict the app does not try to reconnect.
        assertFalse(ReconnectionThread.getInstance(chat).isAlive());
        assertFalse(XmppConnectTool.getInstance(app()).isXmppLogin());
        // The second login keeps its session.
        assertTrue(other.isAuthenticated());
    }

    @Test
    public void connectionLostWithoutAStreamErrorIsRetried() throws Exception {
        chatAs("teacher", "teacher123");
        final XmppChatService chat = (XmppChatService) services.get(1).get();
        // The socket is a private field of smack's XMPPConnection, reached by reflection; closing
        // it drops the connection without a stream error.
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(XmppConnectTool.getInstance(app()).getConnection())).close();
        waitFor("reconnection", new Callable<Boolean>() {
            public Boolean call() {
                return ReconnectionThread.getInstance(chat).isAlive();
            }
        });
        // The reconnection thread logs in again after the drop.
        waitForChatLogin();
    }

    /** Main and the services it starts, up to a chat login with its listeners on. */
    private Main chatAs(String username, String password) {
        Main main = startAs(username, password);
        startService(DaemonService.class);
        startService(XmppChatService.class);
        // Both services are running before the login is waited for.
        waitForChatLogin();
        return main;
    }

    private void waitForChatLogin() {
        // The conversation title shows the login progress text while logging in, so both checks
        // are needed.
        final String logging = app().getString(R.string.login_progress);
        waitFor("chat login", new Callable<Boolean>() {
            public Boolean call() {
                return XmppConnectTool.getInstance(app()).isXmppLogin()
                        && !logging.equals(NativeUtils.getInstance(app()).getConversationTitle());
            }
        });
    }

    /** Creates and starts the service of the class once the program has asked for it. */
    private <S extends Service> S startService(final Class<S> cls) {
        // A one-element array lets the anonymous Callable hand back the intent it found.
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " asked for", new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Drains recorded starts, dropping others, until one for the class appears;
                // polling repeats because the program may ask later.
                while ((next = shadowOf(app()).getNextStartedService()) != null) {
                    if (next.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        // Runs the start with flags 0 and start id 0, then keeps the controller for closeChat.
        ServiceController<S> s = Robolectric.buildService(cls, found[0]).create().startCommand(0, 0);
        services.add(s);
        return s.get();
    }

    /** A message to the other user (1002), as the chat screen makes it. */
    private XmppMsg newMessage(int type) {
        XmppMsg msg = new XmppMsg();
        // The id is also the packet id the app sends under, which inbox filters on.
        msg.setMsgId(UUID.randomUUID().toString());
        msg.setFriendid("1002" + DOMAIN);
        msg.setMessageType(type);
        return msg;
    }

    /** The other user, logged in with a plain smack client. */
    private void otherUser(String id) throws Exception {
        other = new XMPPConnection(new AndroidConnectionConfiguration(XmppConnectTool.DEFAULT_XMPP_HOST,
                XmppConnectTool.DEFAULT_XMPP_PORT, XmppConnectTool.DEFAULT_XMPP_SERVERNAME));
        other.connect();
        other.login(id, XmppConnectTool.DEFAULT_XMPP_PSW, "test");
    }

    /** What the other user receives of the message (the app sends it under its message id). */
    private PacketCollector inbox(XmppMsg msg) {
        // Only messages whose packet id equals the message id are collected.
        return other.createPacketCollector(new AndFilter(new PacketTypeFilter(Message.class),
                new PacketIDFilter(msg.getMsgId())));
    }

    /** Sends the message as the chat screen does; what the other user got of it. */
    private Message send(XmppMsg msg) {
        PacketCollector inbox = inbox(msg);
        app().getMessageManager().sendMessage(msg);
        // Waits up to ten seconds for the message.
        Message got = (Message) inbox.nextResult(10000);
        assertNotNull("nothing arrived", got);
        return got;
    }

    /** A tweet handed to UploadService as the publishers hand it, run until the service tells how it went. */
    private UploadJob<Tweet> upload(Tweet.TweetType type, String words, final String told) {
        Tweet tweet = new Tweet();
        tweet.setType(type);
        tweet.setWords(words);
        tweet.setCreateTime(System.currentTimeMillis());
        // The start is only recorded; startService below finds it and runs the service.
        app().startService(new Intent(app(), UploadService.class).putExtra(UploadService.EXTRA_TWEET_BEAN, tweet));
        startService(UploadService.class);
        // The job just handed in is the first of the upload and waiting jobs.
        UploadJob<Tweet> job = app().getUploadManager().getUploadJobProvider().getUploadAndWaitingJobs().get(0);
        waitFor("toast " + told, new Callable<Boolean>() {
            public Boolean call() {
                // The toast uses a custom view, so its text is read from widget_toast_content.
                return ShadowToast.getLatestToast() != null && told.equals(((TextView) ShadowToast.getLatestToast()
                        .getView().findViewById(R.id.widget_toast_content)).getText().toString());
            }
        });
        return job;
    }

    private static byte[] bytes(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // Reads the whole response body and closes the stream even if reading fails.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Changes prosody's accounts (the server started by stubs/xmpp/start-prosody.sh for the tests). */
    private static void prosodyctl(String... args) throws Exception {
        // The prosody config lies two folders above the truststore named by the
        // clover.xmpp.truststore property.
        File dir = new File(System.getProperty("clover.xmpp.truststore")).getParentFile().getParentFile();
        List<String> cmd = new ArrayList<String>(Arrays.asList("prosodyctl", "--config",
                new File(dir, "prosody.cfg.lua").getPath()));
        cmd.addAll(Arrays.asList(args));
        // inheritIO shows prosodyctl's output; any exit code but 0 fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}
