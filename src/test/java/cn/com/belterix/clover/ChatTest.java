/*
 * Drives the app end to end under Robolectric against a stub school server and a chat server. Each
 * test signs in through the base class's startAs, walks the screens by tapping shown text and ids,
 * and then checks what other parties receive. Those checks go either through plain XMPP clients
 * opened by other or through the server's REST lists. The helpers at the bottom find shown text in
 * view trees, climb from it to the clickable ancestor or list row, and wait on conditions. Tests
 * that need live chat call loginChat after startAs, because services the app starts are not run on
 * their own. After each test closeChat tears down the extra clients and services.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvirix.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.belterix.clover.service.DaemonService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.view.AddfriendsView;
import cn.com.belterix.clover.view.ChatGroupView;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.GroupInfoActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.view.fragment.AppListFragment;
import cn.com.belterix.clover.view.fragment.ContactsFragment;
import cn.com.belterix.clover.view.fragment.LetterListFragment;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import stubserver.SchoolServer;

/** Conversations, chat, contacts, friends, letters and app messages. */
public class ChatTest extends JobTestBase {

    /**
     * Every extra XMPP client made by other, kept so closeChat can disconnect it.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    /**
     * Service controllers created by loginChat, destroyed after each test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void closeChat() {
        for (XMPPConnection c : others) {
            c.disconnect();
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        // The app's own connection is closed last, after the peers and the services are gone.
        XmppConnectTool.getInstance(app()).closeInvalidConnection();
    }

    // jobs

    @Test
    public void textTypedInTheChatReachesTheOtherUserAndTheConversationList() throws Exception {
        // Signs in as the teacher, whose chat account is uid 1001 in the helpers below.
        Main main = startAs("teacher", "teacher123");
        loginChat();
        XMPPConnection student = other("1002");
        // The collector is created before anything is sent, so no reply can be missed.
        PacketCollector in = inbox(student);
        say(student, "Hello teacher");
        ListView list = main.findViewById(R.id.view_conversation_list);
        // One plain-text message arrived, so the conversation row shows an unread count of 1.
        assertEquals("1", rowIn(list, "Hello teacher").<TextView>findViewById(R.id.item_conversation_count).getText());
        tap(list, "Hello teacher");
        FleafChatView chat = follow(main, FleafChatView.class);
        assertNotNull(find(chat.findViewById(R.id.chat_list), "Hello teacher"));
        send(chat, "Hello Zhang");
        // The app wraps its text in a JSON body under "msg", so the reply is checked as a
        // substring.
        assertTrue(next(in).getBody().contains("\"msg\":\"Hello Zhang\""));

        // Opening the conversation must have cleared its unread badge.
        backToTheList(main, chat, "Hello Zhang");
    }

    @Test
    public void pictureFromTheCameraGoesAndArrives() throws Exception {
        Main main = startAs("teacher", "teacher123");
        loginChat();
        PacketCollector in = inbox(other("1002"));
        View tree = contacts(main);
        openStudent(tree);
        SignatureActivity profile = follow(main, SignatureActivity.class);
        waitFor("send button", () -> profile.findViewById(R.id.settings_profiles_send_bt).isShown());
        // The profile's send button opens the chat with that student.
        click(profile, R.id.settings_profiles_send_bt);
        FleafChatView chat = follow(profile, FleafChatView.class);

        click(chat, R.id.widget_chat_input_show_attachement_box);
        tap(chat.getWindow().getDecorView(), s(R.string.widget_chat_input_attachments_camera));
        // Robolectric records the camera intent instead of starting a camera. The test plays the
        // camera's part by writing an 8 by 8 PNG to the EXTRA_OUTPUT path and returning RESULT_OK.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Nothing has created the output folder here, so it is made before the file is written.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JsonObject got = JsonParser.parseString(next(in).getBody()).getAsJsonObject();
        // The picture message must carry messageType 1.
        assertEquals(1, got.get("messageType").getAsInt());
        HttpURLConnection c = (HttpURLConnection) new URL(got.get("url").getAsString()).openConnection();
        // Downloading the message's url must return exactly as many bytes as the photo file, so
        // the upload reached the server whole.
        assertEquals(photo.length(), c.getInputStream().readAllBytes().length);
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        Main main = startAs("teacher", "teacher123");
        loginChat();
        PacketCollector in = inbox(other("1002"));
        FleafChatView chat = callStudent(main);
        // An empty box is refused with a toast. A whitespace-only box must send nothing within 1.5
        // s and add no chat row.
        send(chat, "");
        assertEquals(s(R.string.ex_msg_has_no_content), lastToast());
        send(chat, "   ");
        assertNull(in.nextResult(1500));
        assertEquals(0, rows(chat.findViewById(R.id.chat_list)));
    }

    @Test
    public void groupMessageReachesTheGroupsMembers() throws Exception {
        Main main = startAs("teacher", "teacher123");
        loginChat();
        // Another user joins the group's room as a plain client. The teacher's occupant, nick
        // 1001, must be present before the room message is sent, or the message would not reach
        // the app.
        MultiUserChat room = new MultiUserChat(other("1004"), "g111@conference.im.example");
        room.join("1004");
        waitFor("the teacher in the room", () -> room.getOccupantPresence("g111@conference.im.example/1001") != null);
        // Group bodies are JSON carrying the sender's display name, which the conversation row
        // puts before the text.
        room.sendMessage("{\"msg\":\"Hello all\",\"userName\":\"Chen Jing\"}");
        ListView list = main.findViewById(R.id.view_conversation_list);
        assertEquals("1", rowIn(list, "Chen Jing: Hello all").<TextView>findViewById(R.id.item_conversation_count).getText());
        GroupInfoActivity info = groupInfo(main);
        click(info, R.id.group_info_send);
        FleafChatView chat = follow(info, FleafChatView.class);
        send(chat, "Meeting at four");
        Message got;
        // The room also delivers other occupants' messages, including this client's own reflected
        // back; only the message from nick 1001 is the app's.
        do {
            got = room.nextMessage(10000);
            assertNotNull(got);
        } while (!"g111@conference.im.example/1001".equals(got.getFrom()));
        assertTrue(got.getBody().contains("\"msg\":\"Meeting at four\""));
        assertNotNull(find(chat.findViewById(R.id.chat_list), "Hello all"));
        // The chat holds the received message and the sent one, so two rows.
        assertEquals(2, rows(chat.findViewById(R.id.chat_list)));
    }

    @Test
    public void creatorAddsAndRemovesGroupMembers() {
        startAs("chen", "chen123");
        // Signing in as the member first records group 111 in the local chat store, so the last
        // check proves its removal rather than a group that never arrived.
        waitFor("Chen's groups", () -> XmppDbTool.getInstance(app()).findGroupById("111") != null);
        GroupInfoActivity info = groupInfo(startAs("teacher", "teacher123"));
        View picker = manage(info, R.string.popup_add_group_member, s(R.string.friends_friends));
        tap(picker, s(R.string.friends_friends));
        // A friend who is already in the group is offered with a disabled checkbox.
        assertFalse(row(picker, "Chen Jing").findViewById(R.id.cb_user_selected).isEnabled());
        tap(picker, s(R.string.view_note_publish_teacher_visual_for_my_student));
        tap(picker, "Grade 1 Class 1");
        tap(picker, "Zhang Xiao");
        tap(picker, "Wang Fang");
        confirm(info);
        // The two picked students bring the count to 5; the single removal below brings it to 4.
        assertEquals("5", info.<TextView>findViewById(R.id.group_info_members_count).getText());
        picker = manage(info, R.string.popup_delete_group_member, s(R.string.group_member));
        tap(picker, s(R.string.group_member));
        assertNotNull(find(picker, "Zhang Xiao"));
        assertNotNull(find(picker, "Wang Fang"));
        tap(picker, "Chen Jing");
        confirm(info);
        assertEquals("4", info.<TextView>findViewById(R.id.group_info_members_count).getText());
        picker = manage(info, R.string.popup_delete_group_member, s(R.string.group_member));
        tap(picker, s(R.string.group_member));
        // The removed member no longer appears in the delete picker.
        assertNull(find(picker, "Chen Jing"));

        // Signing in again as the removed member must drop the group from that account's local
        // chat store.
        startAs("chen", "chen123");
        waitFor("the group gone from Chen's chat store", () -> XmppDbTool.getInstance(app()).findGroupById("111") == null);
    }

    @Test
    public void creatorMakesAMemberAdminAndBack() {
        GroupInfoActivity info = groupInfo(startAs("teacher", "teacher123"));
        View picker = manage(info, R.string.popup_add_admin, s(R.string.group_member));
        tap(picker, s(R.string.group_member));
        tap(picker, "Chen Jing");
        confirm(info);
        picker = manage(info, R.string.popup_delete_admin, s(R.string.group_member));
        tap(picker, s(R.string.group_member));
        tap(picker, "Chen Jing");
        confirm(info);

        info = groupInfo(startAs("chen", "chen123"));
        click(info, R.id.group_info_members);
        // The member window is a separate pop-up, so every window root is searched; for a member
        // who is no longer admin, none may contain the add-members row.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            assertNull(WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.ll_add_group_members));
        }
    }

    @Test
    public void contactsTreeShowsTheClassAndFriendsAndSearchFindsAContact() {
        Main main = startAs("teacher", "teacher123");
        View tree = contacts(main);
        tap(tree, s(R.string.friends_friends));
        assertNotNull(find(tree, "Chen Jing"));
        tap(tree, s(R.string.view_note_publish_teacher_visual_for_my_student));
        tap(tree, "Grade 1 Class 1");
        assertNotNull(find(tree, "Wang Fang"));

        click(main, R.id.contacts_search);
        Dialog search = ShadowDialog.getLatestDialog();
        // The lowercase key must still find the contact.
        search.<TextView>findViewById(R.id.et_search_keyword).setText("wang");
        waitFor("search result", () -> find(search.findViewById(R.id.searchList), "Wang Fang") != null);
        search.<TextView>findViewById(R.id.et_search_keyword).setText("nobody");
        // The no-result view is checked at once, without waiting.
        assertTrue(search.findViewById(R.id.no_result).isShown());
    }

    @Test
    public void friendRequestIsStoredAndTheOtherUserAcceptsIt() {
        AddfriendsView add = addFriend(startAs("teacher", "teacher123"));
        // Searches by uid 1006; the result row holds the add button.
        Dialog search = searchPerson(add, "1006");
        rowIn(search.findViewById(R.id.searchList), "Liu Yang").findViewById(R.id.item_add_friend_btn).performClick();
        note("Your teacher");
        waitFor("request sent", () -> "friend request sent, waiting for confirmation".equals(lastToast()));
        // The server's apply list for the receiver must hold the note as its "script".
        assertTrue(serverGet("services/lexin/1006/friend/apply/list").toString().contains("\"script\":\"Your teacher\""));

        AddfriendsView liu = addFriend(startAs("liu", "liu123"));
        // The receiver accepts from the teacher's row in the apply list; afterwards the teacher's
        // friend list on the server, uid 1001, must include 1006.
        rowIn(liu.findViewById(R.id.add_friend_apply_list), "Li Wei").findViewById(R.id.item_friend_apply_accept).performClick();
        waitFor("accepted", () -> "friend added".equals(lastToast()));
        assertTrue(serverGet("services/lexin/1001/friend/list").toString().contains("\"1006\""));
    }

    @Test
    public void lettersListAndPage() throws Exception {
        // Letters are posted before sign-in, so the first load already has them.
        sendLetters();
        Main main = startAs("teacher", "teacher123");
        click(main, R.id.home_header_letter);
        LetterListFragment letters = fragmentOn(main, LetterListFragment.class);
        ListView list = letters.mListView;
        // The first load shows 12 letter rows; selecting near the end brings up the load-more
        // footer.
        waitFor("first page", () -> rows(list) == 12);
        list.setSelection(list.getCount() - 2);
        waitFor("the list's end", () -> find(list, s(R.string.click_loadmore)) != null);
        // a failed load-more is tried again for the same page
        SchoolServer.stop();
        tap(list, s(R.string.click_loadmore));
        waitFor("load-more failed", () -> find(list, s(R.string.xlistview_footer_hint_failed)) != null);
        // The restarted server gets a new empty directory and is stored back in the base class's
        // server field, which post and serverGet use. The letters are then posted again.
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, Files.createTempDirectory("stubserver").toFile());
        sendLetters();
        tap(list, s(R.string.xlistview_footer_hint_failed));
        // The retry must load the next page: one more row, and no load-more footer after it.
        waitFor("second page", () -> rows(list) == 13);
        assertNull(find(list, s(R.string.click_loadmore)));
        // Opening a letter must show a dialog, and the server's count for the teacher must then
        // reach 11.
        list.performItemClick(null, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("letter read", () -> serverGet("services/lexin/pm/get/1001/list").getAsJsonObject().get("count").getAsInt() == 11);
    }

    private void sendLetters() throws Exception {
        for (int i = 1; i <= 12; i++) {
            post("services/lexin/pm/1009/send", "toUid=1001&title=Letter+" + i + "&content=Text+" + i);
        }
    }

    @Test
    public void appMessagesListAndFilterByCategory() {
        Main main = startAs("parent", "parent123");
        click(main, R.id.home_header_app);
        AppListFragment apps = fragmentOn(main, AppListFragment.class);
        // The parent account starts with two app messages. Picking the category and then one app
        // in it narrows the list to that app's single message.
        waitFor("messages", () -> rows(apps.mListView) == 2);
        // The category menu opens from the fragment's header title.
        apps.getView().findViewById(R.id.header_title).performClick();
        View menu = popup("Study");
        tap(menu, "Study");
        waitFor("apps of the category", () -> find(menu, "Reading club") != null);
        tap(menu, "Reading club");
        waitFor("filtered", () -> rows(apps.mListView) == 1);
        assertNotNull(find(apps.mListView, "The reading club meets on Thursday"));
    }

    // rules and error paths

    @Test
    public void friendRequestNoteIsShortAndTheServersRefusalShows() {
        AddfriendsView add = addFriend(startAs("teacher", "teacher123"));
        Dialog search = searchPerson(add, "1004");
        rowIn(search.findViewById(R.id.searchList), "Chen Jing").findViewById(R.id.item_add_friend_btn).performClick();
        // This note is 26 characters, so a warning toast shows. The short note passes the check,
        // and the server then refuses because the two users are already friends.
        note("a note of more than twenty");
        assertEquals(s(R.string.confirmapplyWarning), lastToast());
        note("Hi");
        waitFor("refused", () -> "you are already friends".equals(lastToast()));
    }

    @Test
    public void messageToTheOpenChatShowsThereAndCountsAsRead() throws Exception {
        Main main = startAs("teacher", "teacher123");
        loginChat();
        XMPPConnection student = other("1002");
        FleafChatView chat = callStudent(main);
        say(student, "Are you in class?");
        waitFor("the message in the chat", () -> find(chat.findViewById(R.id.chat_list), "Are you in class?") != null);
        // A message for the chat on screen must post no notification and leave no unread count.
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        waitFor("no unread chat message", () -> XmppMsgController.msgCounter.get() == 0);
        backToTheList(main, chat, "Are you in class?");
    }

    @Test
    public void textSentWithoutChatLoginIsMarkedFailed() {
        // Without loginChat the chat services never run, so the send cannot go out and the row
        // must show its failed mark.
        FleafChatView chat = callStudent(startAs("teacher", "teacher123"));
        send(chat, "Are you there?");
        waitFor("failed mark", () -> chat.findViewById(R.id.item_chat_failed) != null
                && chat.findViewById(R.id.item_chat_failed).isShown());
    }

    // helpers

    /** Main's DaemonService starts the chat service, which logs in. */
    private void loginChat() {
        Intent next;
        // Robolectric only records started services, so this drains the queue and runs the two
        // chat services by hand. The loop keeps draining, so a service started during
        // DaemonService's startCommand runs too; any other service is skipped.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            String cls = next.getComponent().getClassName();
            if (cls.equals(DaemonService.class.getName())) {
                services.add(Robolectric.buildService(DaemonService.class, next).create().startCommand(0, 0));
            } else if (cls.equals(XmppChatService.class.getName())) {
                services.add(Robolectric.buildService(XmppChatService.class, next).create().startCommand(0, 0));
            }
        }
        // Waits until the app's connection tool reports a chat login.
        waitFor("chat login", () -> XmppConnectTool.getInstance(app()).isXmppLogin());
    }

    /** Another user, as a plain XMPP client. */
    private XMPPConnection other(String uid) throws Exception {
        // Connects as the given uid, with the same default password the app's connection tool
        // uses, under the resource "test".
        XMPPConnection c = new XMPPConnection(new AndroidConnectionConfiguration("im.example", 5222, "im.example"));
        c.connect();
        c.login(uid, XmppConnectTool.DEFAULT_XMPP_PSW, "test");
        others.add(c);
        return c;
    }

    private static PacketCollector inbox(XMPPConnection c) {
        // Collects only one-to-one chat messages, leaving out group traffic and other packets.
        return c.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
    }

    private static Message next(PacketCollector in) {
        // Waits up to ten seconds; a null result fails with "message received".
        Message m = (Message) in.nextResult(10000);
        assertNotNull("message received", m);
        return m;
    }

    /** A chat message of the other user to the teacher. */
    private static void say(XMPPConnection from, String text) {
        // Addressed to uid 1001, the teacher's account, with a plain-text body rather than the
        // app's JSON.
        Message m = new Message("1001@im.example", Message.Type.chat);
        m.setBody(text);
        from.sendPacket(m);
    }

    /** Leaves the chat for the conversation tab, where the conversation shows its last message, read. */
    private void backToTheList(Main main, FleafChatView chat, String last) {
        chat.finish();
        // Switching to another tab and back shows the conversation tab again.
        click(main, R.id.widget_footer_me);
        click(main, R.id.widget_footer_conversation);
        ListView list = main.findViewById(R.id.view_conversation_list);
        // Waits both for the row with the last message and for its unread count to be hidden.
        waitFor(last, () -> find(list, last) != null
                && !row(find(list, last)).findViewById(R.id.item_conversation_count).isShown());
    }

    private void send(FleafChatView chat, String text) {
        chat.<TextView>findViewById(R.id.widget_chat_input_msg_box).setText(text);
        click(chat, R.id.widget_chat_input_send_msg);
    }

    /** MeView's contacts row: the contact tree, once loaded. */
    private View contacts(Main main) {
        click(main, R.id.widget_footer_me);
        click(main, R.id.view_contacts_ll);
        return tree(main);
    }

    private View tree(Main main) {
        View tree = fragmentOn(main, ContactsFragment.class).getView();
        // The friends group label showing marks the tree as loaded.
        waitFor("contacts", () -> find(tree, s(R.string.friends_friends)) != null);
        return tree;
    }

    /** Grade 1 teachers' page, from the contacts' groups, once read from the server. */
    private GroupInfoActivity groupInfo(Main main) {
        // Group 111 must be in the local chat store before the groups branch can list it.
        waitFor("the groups", () -> XmppDbTool.getInstance(app()).findGroupById("111") != null);
        View tree = contacts(main);
        tap(tree, s(R.string.contacts_my_groups));
        tap(tree, "Grade 1 teachers");
        ChatGroupView group = follow(main, ChatGroupView.class);
        click(group, R.id.widget_header_tweet_text_operate);
        GroupInfoActivity info = follow(group, GroupInfoActivity.class);
        // The group notice text shows once the group's details have been read.
        waitFor("the group read", () -> "Share lesson plans here.".equals(
                info.<TextView>findViewById(R.id.group_info_notice).getText().toString()));
        return info;
    }

    /** A row of the group's member window: the contact tree it opens to pick in, once it shows the text. */
    private View manage(GroupInfoActivity info, int row, String shows) {
        click(info, R.id.group_info_members);
        // The member window is a pop-up, so the row is found and tapped in whichever window shows
        // its text.
        tap(popup(s(row)), s(row));
        View picker = fragmentOn(info, ContactsFragment.class).getView();
        waitFor(shows, () -> find(picker, shows) != null);
        return picker;
    }

    /** Confirms the people picked; the group page shows the change once read again. */
    private void confirm(GroupInfoActivity info) {
        // The toast count is read before the click; any later toast is taken as the reply to the
        // change.
        int toasts = ShadowToast.shownToastCount();
        click(info, R.id.header_operate);
        waitFor("the group changed", () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The "+" menu's call entry: a student of the class opens the chat. */
    private FleafChatView callStudent(Main main) {
        // The plus menu's call entry opens the contact tree to pick whom to call.
        plusMenu(main, s(R.string.path_menu_call));
        openStudent(tree(main));
        return follow(main, FleafChatView.class);
    }

    /** Zhang Xiao in the tree: my students, his class. */
    private void openStudent(View tree) {
        tap(tree, s(R.string.view_note_publish_teacher_visual_for_my_student));
        tap(tree, "Grade 1 Class 1");
        tap(tree, "Zhang Xiao");
    }

    private AddfriendsView addFriend(Main main) {
        plusMenu(main, s(R.string.path_menu_add_friend));
        return follow(main, AddfriendsView.class);
    }

    private Dialog searchPerson(AddfriendsView add, String key) {
        click(add, R.id.add_friend_search);
        Dialog search = ShadowDialog.getLatestDialog();
        search.<TextView>findViewById(R.id.et_search_keyword).setText(key);
        // Clicking this button runs the search with the typed key; the dialog is returned for its
        // result list.
        search.findViewById(R.id.btn_cancel_search).performClick();
        return search;
    }

    private void plusMenu(Main main, String entry) {
        click(main, R.id.widget_header_plus);
        tap(popup(entry), entry);
    }

    /** The content of the latest pop-up, once one shows the text. */
    /** The window (pop-up) showing the text, whichever opened last. */
    private View popup(String text) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitFor(text, () -> {
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View root = WindowManagerGlobal.getInstance().getRootView(name);
                // The first root that shows the text is used.
                if (find(root, text) != null) {
                    found[0] = root;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String s(int id) {
        return app().getString(id);
    }

    /** The shown text view with this text, or null. */
    private static View find(View v, String text) {
        // Depth-first, parent before children. Only views on screen count, and the text must match
        // exactly; buttons match too, since they extend TextView.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int rows(View list) {
        ListView l = (ListView) list;
        // The adapter of a ListView with headers or footers counts them too; e.g. a count of 14
        // with one header and one footer gives 12 rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** The list row showing the text, once it shows. */
    private View rowIn(View list, String text) {
        waitFor(text, () -> find(list, text) != null);
        // find runs again after the wait to fetch the view.
        return row(find(list, text));
    }

    /** Writes the note of the confirmation dialog and confirms. */
    private static void note(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.<TextView>findViewById(R.id.dialog_confirm_edit).setText(text);
        // The note dialog is taken to be the latest dialog shown.
        d.findViewById(R.id.dialog_confirm_positive).performClick();
    }

    /** The row of the contact tree showing the text. */
    private static View row(View tree, String text) {
        // Assumes the text view's direct parent is the whole row.
        return (View) find(tree, text).getParent();
    }

    /** The list row holding the view. */
    private static View row(View v) {
        // Climbs until the parent is the list itself; the child reached is the row.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Clicks the text: the first clickable view holding it, or its list row. */
    private void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // Stops at the first ancestor with a click listener, or at a list row. A row without a
        // listener is clicked through its list, so the item listener gets the row's position and
        // id.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        }
        waitFor("tap", () -> true);
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getHost() + path).openConnection();
        // With doOutput set, HttpURLConnection sends a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // Any reply without "success":true fails the test.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"success\":true"));
        }
    }
}
