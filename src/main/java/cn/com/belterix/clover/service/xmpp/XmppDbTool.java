/*
 * Keeps one SQLite database with three tables: messages, groups, and each user's last disconnect
 * time. Writes go through fillDefaults and toValues, reads through query and fromCursor, and
 * counts through count and longValue. Every method that can change what is unread ends with
 * recountUnread, which resets all XmppMsgController counters from the store. A row is unread while
 * it is incoming (isOut 0) with status SUCCESS; reading sets COMPLETE, hiding sets DELETE, and
 * local lines use LOCAL, which is never unread.
 */
package cn.com.belterix.clover.service.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.XmppBean;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.status.MsgSendStatus;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The local chat store (Constants.DB_NAME_CHAT): the messages and system events of each user, the
 * groups they are in and when their connection last ended. Rows belong to the user whose id
 * NativeUtils.getHost() gives, unless a method names the user.
 */
public class XmppDbTool implements XmppDbEngine {

    /**
     * One row per stored message, chat message or system event.
     */
    private static final String TB_MSG = "tb_xmpp_msg";
    /**
     * The groups a user is in, one row per (userId, forumId), with the group's JSON in data.
     */
    private static final String TB_GROUP = "tb_xmpp_group";
    /**
     * One row per user, holding the time their connection last ended.
     */
    private static final String TB_STATE = "tb_xmpp_state";

    /**
     * Friend request types; a friend keeps only the newest row of these.
     */
    private static final String[] APPLY_TYPES = {SysType.NEW_APPLY.getSysTypeValue(),
            SysType.APPLY_SUCCESS.getSysTypeValue(), SysType.APPLY_FAIL.getSysTypeValue()};

    /** An incoming message not read yet. */
    private static final String UNREAD = "isOut = 0 AND sendStatus = " + MsgSendStatus.SUCCESS;

    /**
     * The shared instance, rebuilt whenever getInstance is given a different application context.
     */
    private static XmppDbTool instance;

    private final Context context;
    /**
     * Opens, creates and upgrades the database; there is one helper per instance.
     */
    private final ChatDbHelper helper;
    private final Gson gson = new Gson();

    private XmppDbTool(Context context) {
        this.context = context;
        helper = new ChatDbHelper(context);
    }

    public static synchronized XmppDbTool getInstance(Context context) {
        // The application context is kept, so an Activity passed in is not held by the singleton;
        // a context that has no application context is used as given.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new XmppDbTool(app);
        }
        return instance;
    }

    private static class ChatDbHelper extends SQLiteOpenHelper {

        ChatDbHelper(Context context) {
            super(context, Constants.DB_NAME_CHAT, null, Constants.DB_VERSION_CHAT);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // chatId names the conversation a row belongs to and drives the conversation, read and
            // history queries; bean holds the received XmppBean as JSON.
            db.execSQL("CREATE TABLE " + TB_MSG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT,"
                    + " uuid TEXT, userId TEXT, friendid TEXT, chatId TEXT, groupId TEXT, groupName TEXT,"
                    + " userName TEXT, message TEXT, messageType INTEGER, sys INTEGER, sysType TEXT,"
                    + " extras TEXT, source TEXT, name TEXT, localPath TEXT, length INTEGER,"
                    + " sendStatus INTEGER, isOut INTEGER, time INTEGER, receiptStatus INTEGER,"
                    + " transId TEXT, applyRes INTEGER, bean TEXT)");
            // Serves the per-user, per-conversation queries ordered by time.
            db.execSQL("CREATE INDEX idx_xmpp_msg_user ON " + TB_MSG + " (userId, chatId, time)");
            // Most updates and deletes find their row by msgId.
            db.execSQL("CREATE INDEX idx_xmpp_msg_id ON " + TB_MSG + " (msgId)");
            db.execSQL("CREATE TABLE " + TB_GROUP + " (userId TEXT, forumId TEXT, groupId TEXT,"
                    + " name TEXT, data TEXT, PRIMARY KEY (userId, forumId))");
            db.execSQL("CREATE TABLE " + TB_STATE + " (userId TEXT PRIMARY KEY, interruptTime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all three tables, so raising DB_VERSION_CHAT empties the
            // store.
            db.execSQL("DROP TABLE IF EXISTS " + TB_MSG);
            db.execSQL("DROP TABLE IF EXISTS " + TB_GROUP);
            db.execSQL("DROP TABLE IF EXISTS " + TB_STATE);
            onCreate(db);
        }
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the database open and hands back the same object each time,
        // creating or upgrading it on first use.
        return helper.getWritableDatabase();
    }

    /** The current user's id. */
    private String owner() {
        // Rows of users who logged in earlier stay in the tables but fall outside every query
        // scoped by this id.
        return NativeUtils.getInstance(context).getHost().getId();
    }

    private static String bare(String id) {
        // Ids given by callers go through XmppMsg.bareId before they are compared with userId or
        // chatId.
        return XmppMsg.bareId(id);
    }

    /*********************************Recent Contacts**********************************/

    /**
     * The newest message of each of the user's conversations, newest first.
     */
    @Override
    public List<XmppMsg> selectConversations(String userId) {
        return conversations(userId, -1);
    }

    /**
     * As selectConversations, the PAGE_SIZE newest conversations only.
     */
    @Override
    public List<XmppMsg> selectRecentConversations(String userId) {
        return conversations(userId, PAGE_SIZE);
    }

    /**
     * SQLite fills the other selected columns of an aggregate row from the row that holds
     * MAX(time), so each chat gives its newest message. Example: chat "a" with times 5 and 9 and
     * chat "b" with time 7 give a@9, then b@7. Hidden (DELETE) rows and rows without a chatId are
     * left out, so a chat hidden by deleteFriendMessage disappears until a new message arrives.
     */
    private List<XmppMsg> conversations(String userId, int limit) {
        String sql = "SELECT *, MAX(time) AS latest FROM " + TB_MSG
                + " WHERE userId = ? AND sendStatus <> ? AND chatId IS NOT NULL"
                + " GROUP BY chatId ORDER BY latest DESC LIMIT ?";
        // SQLite takes a negative LIMIT as none
        return query(sql, bare(userId), String.valueOf(MsgSendStatus.DELETE), String.valueOf(limit));
    }

    /**
     * Removes all the user has stored of this friend: the chat and the friend requests.
     */
    @Override
    public void deleteFriend(String friendId) {
        // chatId is compared with the bare id and friendid with the id as given; groupId IS NULL
        // keeps this person's group messages.
        db().delete(TB_MSG, "userId = ? AND groupId IS NULL AND (chatId = ? OR friendid = ?)",
                new String[] {owner(), bare(friendId), friendId});
        // The removed rows may have been unread, so the counters are set again.
        recountUnread();
    }

    /**
     * Marks all incoming messages of the conversation (friend, group or system event type) read.
     */
    @Override
    public void updateReadStatus(String clientId) throws DbException {
        try {
            ContentValues values = new ContentValues();
            // Only incoming SUCCESS rows change; sent, local and hidden rows keep their status.
            values.put("sendStatus", MsgSendStatus.COMPLETE);
            db().update(TB_MSG, values, "userId = ? AND chatId = ? AND " + UNREAD,
                    new String[] {owner(), bare(clientId)});
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
        // Runs only when the update succeeded, since the exception leaves the method before this
        // line.
        recountUnread();
    }

    /**
     * The conversation with clientId is now being looked at: its messages count as read.
     */
    @Override
    public void selectCurrrentContacts(String clientId) {
        try {
            updateReadStatus(clientId);
        } catch (DbException e) {
            // A failure is logged instead of thrown, so opening the conversation goes on.
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Hides the chat with this friend (the messages are marked DELETE).
     */
    @Override
    public void deleteFriendMessage(String friendId) {
        ContentValues values = new ContentValues();
        values.put("sendStatus", MsgSendStatus.DELETE);
        // sys < 1 keeps system events. The rows stay in the table, so selectOneMessage still finds
        // them.
        db().update(TB_MSG, values, "userId = ? AND groupId IS NULL AND sys < 1 AND chatId = ?",
                new String[] {owner(), bare(friendId)});
        recountUnread();
    }

    /**
     * Sets the unread counters (XmppMsgController) from the store for the user with this JID or
     * id; true when anything is unread.
     */
    @Override
    public boolean selectNotReadMessageCount(String clientId) {
        // The answer also covers system events whose type has a counter; types without one are not
        // part of it.
        return recountUnread(bare(clientId)) > 0;
    }

    /**
     * Unread chat messages (one-to-one and group).
     */
    @Override
    public int getRecentMessageCount() {
        // Only reads; the counters are not changed.
        return count("SELECT COUNT(*) FROM " + TB_MSG + " WHERE userId = ? AND sys < 1 AND " + UNREAD,
                owner());
    }

    private void recountUnread() {
        recountUnread(owner());
    }

    /**
     * One recount at a time: a count read before another thread marks messages read must not be
     * set after that thread's own recount.
     */
    private synchronized int recountUnread(String userId) {
        // Chat messages, one-to-one and group together, all go to msgCounter.
        int chats = count("SELECT COUNT(*) FROM " + TB_MSG + " WHERE userId = ? AND sys < 1 AND " + UNREAD,
                userId);
        // Keyed by counter, so if two system types give the same counter, their counts add up.
        // Example: 3 unread chat rows, plus two types that both give noticeCounter with 1 and 2
        // rows, set msgCounter to 3 and noticeCounter to 3, and return 6.
        Map<AtomicInteger, Integer> counts = new HashMap<AtomicInteger, Integer>();
        counts.put(XmppMsgController.msgCounter, chats);
        int total = chats;
        Cursor c = db().rawQuery("SELECT sysType, COUNT(*) FROM " + TB_MSG
                + " WHERE userId = ? AND sys >= 1 AND " + UNREAD + " GROUP BY sysType", new String[] {userId});
        try {
            while (c.moveToNext()) {
                AtomicInteger counter = XmppMsgController.counterOf(c.getString(0));
                // A type without a counter counts neither in a counter nor in the total.
                if (counter != null) {
                    Integer before = counts.get(counter);
                    counts.put(counter, (before == null ? 0 : before) + c.getInt(1));
                    total += c.getInt(1);
                }
            }
        } finally {
            c.close();
        }
        // Every counter is set, and those without unread rows are set to 0, so counts raised by
        // ListenerManager or left over from an earlier user are overwritten.
        for (AtomicInteger counter : new AtomicInteger[] {XmppMsgController.msgCounter,
                XmppMsgController.letterCounter, XmppMsgController.appMsgCounter,
                XmppMsgController.tweetCounter, XmppMsgController.noticeCounter,
                XmppMsgController.zuoyCounter, XmppMsgController.ceyCounter,
                XmppMsgController.chengjdCounter, XmppMsgController.weikCounter,
                XmppMsgController.classAlbumCounter, XmppMsgController.classfileCounter,
                XmppMsgController.relativeCounter}) {
            Integer n = counts.get(counter);
            counter.set(n == null ? 0 : n);
        }
        return total;
    }

    /*************************
     * Xmpp Operation
     **************************/

    /**
     * Stores the message, or updates the stored one with the same id; true when it was not stored
     * before.
     */
    @Override
    public boolean updateXmppMsg(XmppMsg msg) throws DbException {
        try {
            // Filled first, so userId and msgId are never null in the where arguments below.
            fillDefaults(msg);
            ContentValues values = toValues(msg);
            int updated = db().update(TB_MSG, values, "userId = ? AND msgId = ?",
                    new String[] {msg.getUserId(), msg.getMsgId()});
            // An existing row keeps its _id and takes every column from the message.
            if (updated > 0) {
                return false;
            }
            // insertOrThrow turns a failed insert into an SQLException, which becomes a
            // DbException below.
            db().insertOrThrow(TB_MSG, null, values);
            return true;
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Sets the status of a message fromId (the sender, by default the current user) sent.
     */
    @Override
    public boolean updateSendMessageStatus(String msgId, String fromId, int status) {
        ContentValues values = new ContentValues();
        values.put("sendStatus", status);
        // Returns false when no stored message of that sender has the id.
        return db().update(TB_MSG, values, "userId = ? AND msgId = ?",
                new String[] {fromId != null ? bare(fromId) : owner(), msgId}) > 0;
    }

    /**
     * Remembers when the current user's connection ended (selectSCMsg starts there).
     */
    @Override
    public void setInterruptStatus(Date date) {
        ContentValues values = new ContentValues();
        values.put("userId", owner());
        values.put("interruptTime", date == null ? System.currentTimeMillis() : date.getTime());
        // REPLACE on the userId key keeps a single row per user; a null date stores the current
        // time.
        db().insertWithOnConflict(TB_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks read the messages client received from "from" or "to" (friends or groups); fileId
     * limits it to one message type, below 0 to none. Gives the number of messages marked.
     */
    @Override
    public int updateAllHistoryReadState(String client, String from, String to, int fileId) {
        ContentValues values = new ContentValues();
        values.put("sendStatus", MsgSendStatus.COMPLETE);
        // The first argument, client, is the owning user; from and to are the two chat ids
        // allowed.
        String where = "userId = ? AND chatId IN (?, ?) AND " + UNREAD;
        String[] args;
        // fileId 2, for example, marks only the messages whose messageType is 2.
        if (fileId >= 0) {
            where += " AND messageType = ?";
            args = new String[] {bare(client), bare(from), bare(to), String.valueOf(fileId)};
        } else {
            args = new String[] {bare(client), bare(from), bare(to)};
        }
        int n = db().update(TB_MSG, values, where, args);
        recountUnread();
        return n;
    }

    /**
     * The status of the message; DELETE when it is not stored.
     */
    @Override
    public int selectMessageSendStatus(String msgId) {
        Cursor c = db().rawQuery("SELECT sendStatus FROM " + TB_MSG + " WHERE userId = ? AND msgId = ?",
                new String[] {owner(), msgId});
        try {
            // An unknown id answers DELETE, the same as a hidden message.
            return c.moveToFirst() ? c.getInt(0) : MsgSendStatus.DELETE;
        } finally {
            c.close();
        }
    }

    /**
     * Stores a friend request (or its answer) in place of the earlier ones of the same friend.
     */
    @Override
    public boolean transApplyMsg(XmppMsg msg) {
        fillDefaults(msg);
        SQLiteDatabase db = db();
        // The delete and the insert share one transaction, so readers see either the old requests
        // or the new one, never both and never neither.
        db.beginTransaction();
        try {
            db.delete(TB_MSG, "userId = ? AND friendid = ? AND sysType IN (?, ?, ?)",
                    new String[] {msg.getUserId(), msg.getFriendid(), APPLY_TYPES[0], APPLY_TYPES[1],
                            APPLY_TYPES[2]});
            long row = db.insert(TB_MSG, null, toValues(msg));
            db.setTransactionSuccessful();
            // SQLiteDatabase.insert returns -1 on failure instead of throwing.
            return row != -1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The user's friend requests and answers since time (all when null), newest first.
     */
    @Override
    public List<XmppMsg> selectApplyMsgs(String userId, Date time) throws DbException {
        try {
            // A null time becomes 0 and so selects every request.
            return query("SELECT * FROM " + TB_MSG + " WHERE userId = ? AND sysType IN (?, ?, ?)"
                    + " AND time >= ? ORDER BY time DESC", bare(userId), APPLY_TYPES[0], APPLY_TYPES[1],
                    APPLY_TYPES[2], String.valueOf(time == null ? 0 : time.getTime()));
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    @Override
    public void updateApplyRes(String transId, int applyRes) {
        ContentValues values = new ContentValues();
        values.put("applyRes", applyRes);
        // Every row of the user that carries this transId gets the result.
        db().update(TB_MSG, values, "userId = ? AND transId = ?", new String[] {owner(), transId});
    }

    @Override
    public void updateReadStatusById(String id) {
        ContentValues values = new ContentValues();
        values.put("sendStatus", MsgSendStatus.COMPLETE);
        // Rows that are already read, or that were sent, are left as they are.
        db().update(TB_MSG, values, "userId = ? AND msgId = ? AND " + UNREAD, new String[] {owner(), id});
        recountUnread();
    }

    /**
     * Removes the message txMsgId and the rows of the friend request applyId.
     */
    @Override
    public void deleleLocalMsg(String txMsgId, String applyId) {
        // String.valueOf turns a null id into the text "null", so a null argument is still bound
        // as a string.
        db().delete(TB_MSG, "userId = ? AND (msgId = ? OR transId = ?)",
                new String[] {owner(), String.valueOf(txMsgId), String.valueOf(applyId)});
        recountUnread();
    }

    /**
     * Marks the messages as having had their receipt sent.
     */
    @Override
    public void updateReceiptStatus(String... id) {
        ContentValues values = new ContentValues();
        values.put("receiptStatus", 1);
        SQLiteDatabase db = db();
        String user = owner();
        // One transaction makes the many updates a single write; an empty id list updates nothing.
        db.beginTransaction();
        try {
            for (String msgId : id) {
                db.update(TB_MSG, values, "userId = ? AND msgId = ?", new String[] {user, msgId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Messages the user (by id or by phone number) received since disconnectTime; with no time,
     * since the connection last ended (setInterruptStatus). Oldest first.
     */
    @Override
    public List<XmppMsg> selectSCMsg(String clientId, String clientTel, Date disconnectTime) throws DbException {
        try {
            String user = bare(clientId);
            long since;
            if (disconnectTime != null) {
                since = disconnectTime.getTime();
            } else {
                // With no stored disconnect time, longValue gives 0 and every incoming message is
                // returned.
                since = longValue("SELECT interruptTime FROM " + TB_STATE + " WHERE userId = ?", user);
            }
            // Rows stored under the phone number are included; without a phone number the id is
            // bound twice.
            String tel = clientTel == null ? user : bare(clientTel);
            return query("SELECT * FROM " + TB_MSG + " WHERE userId IN (?, ?) AND isOut = 0 AND time >= ?"
                    + " ORDER BY time", user, tel, String.valueOf(since));
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Stores a message (in place of a stored one with the same id) and gives it back.
     */
    @Override
    public XmppMsg insertInnerMessage(XmppMsg msg) {
        insert(msg);
        return msg;
    }

    /**
     * Stores a message (in place of a stored one with the same id).
     */
    @Override
    public void insertOutterMessage(XmppMsg msg) {
        insert(msg);
    }

    private void insert(XmppMsg msg) {
        fillDefaults(msg);
        SQLiteDatabase db = db();
        // Deleting and then inserting in one transaction replaces a stored row with the same
        // (userId, msgId); the new row gets a new _id.
        db.beginTransaction();
        try {
            db.delete(TB_MSG, "userId = ? AND msgId = ?", new String[] {msg.getUserId(), msg.getMsgId()});
            db.insert(TB_MSG, null, toValues(msg));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A page (PAGE_SIZE) of the conversation between sender and receiver (the one that is not the
     * user is the friend or group), older than startDate (now when null) and, when day is above 0,
     * not older than day days before it. Oldest first.
     */
    @Override
    public List<XmppMsg> selectHistoryMessage(String userId, String userTel, String sender, String receiver,
            int day, Date startDate) throws DbException {
        try {
            String user = bare(userId);
            String tel = userTel == null ? user : bare(userTel);
            // Whichever of sender and receiver is not the user names the conversation. User "u"
            // with sender "f" and receiver "u" gives chatId "f"; user "u" with sender "u" and
            // receiver "g1" gives "g1".
            String chatId = user.equals(bare(receiver)) || tel.equals(bare(receiver)) ? bare(sender) : bare(receiver);
            long start = startDate == null ? System.currentTimeMillis() : startDate.getTime();
            // day 7 gives from = start − 604800000 ms; a day of 0 or less gives 0, which means no
            // lower bound.
            long from = day > 0 ? start - day * 24L * 60 * 60 * 1000 : 0;
            // time < start is strict, so passing the time of a page's oldest message fetches the
            // page before it without repeating that message.
            List<XmppMsg> page = query("SELECT * FROM " + TB_MSG + " WHERE userId IN (?, ?) AND chatId = ?"
                    + " AND sendStatus <> ? AND time < ? AND time >= ? ORDER BY time DESC LIMIT " + PAGE_SIZE,
                    user, tel, chatId, String.valueOf(MsgSendStatus.DELETE), String.valueOf(start),
                    String.valueOf(from));
            // The query takes the newest PAGE_SIZE messages before start; reversing them puts them
            // oldest first.
            Collections.reverse(page);
            return page;
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /***********************Group Chat***************************/

    @Override
    public void groupNamesChange(String groupId, String groupName) {
        ForumDTO group = findGroupById(groupId);
        // The group's stored JSON is updated only when the group is known, but every message of
        // the group gets the new name either way.
        if (group != null) {
            group.setName(groupName);
            insertSingleGroup(group);
        }
        ContentValues values = new ContentValues();
        values.put("groupName", groupName);
        db().update(TB_MSG, values, "userId = ? AND groupId = ?", new String[] {owner(), groupId});
    }

    /**
     * Puts a line into the group's conversation that opName joined, left or was removed
     * (operateType), of the kind type, at time.
     */
    @Override
    public void groupOperateMembers(String groupId, String operateType, String opName, SysType type, long time) {
        XmppMsg msg = new XmppMsg();
        msg.setGroupId(groupId);
        ForumDTO group = findGroupById(groupId);
        if (group != null) {
            msg.setGroupName(group.getName());
        }
        msg.setSys(1);
        msg.setSysType(type == null ? null : type.getSysTypeValue());
        msg.setMessage(opName);
        msg.setUserName(opName);
        msg.setExtras(operateType);
        msg.setTime(time);
        // LOCAL never matches UNREAD, so the line is shown but never counted. insert gives it a
        // random msgId and the current user, and a time of 0 becomes the current time.
        msg.setSendStatus(MsgSendStatus.LOCAL);
        insert(msg);
    }

    @Override
    public void insertListGroup(List<ForumDTO> groupList) {
        SQLiteDatabase db = db();
        // insertSingleGroup calls db(), which returns this same database, so its writes on this
        // thread join this transaction and commit together.
        db.beginTransaction();
        try {
            for (ForumDTO group : groupList) {
                insertSingleGroup(group);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void insertSingleGroup(ForumDTO group) {
        ContentValues values = new ContentValues();
        values.put("userId", owner());
        // The forum id is the key, so a group stored again replaces its row, whatever groupId it
        // now has.
        values.put("forumId", String.valueOf(group.getId()));
        values.put("groupId", group.getGroupId());
        values.put("name", group.getName());
        // The whole DTO is kept as JSON; getGroupList and findGroupById read only this column.
        values.put("data", gson.toJson(group));
        db().insertWithOnConflict(TB_GROUP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<ForumDTO> getGroupList() {
        List<ForumDTO> groups = new ArrayList<ForumDTO>();
        // The groups come back ordered by name, as new objects built from the stored JSON.
        Cursor c = db().rawQuery("SELECT data FROM " + TB_GROUP + " WHERE userId = ? ORDER BY name",
                new String[] {owner()});
        try {
            while (c.moveToNext()) {
                groups.add(gson.fromJson(c.getString(0), ForumDTO.class));
            }
        } finally {
            c.close();
        }
        return groups;
    }

    /**
     * The group with this forum id or group id.
     */
    @Override
    public ForumDTO findGroupById(String id) {
        // The same value is tried as a forum id and as a group id; if it matches several groups,
        // the first row found is returned.
        Cursor c = db().rawQuery("SELECT data FROM " + TB_GROUP + " WHERE userId = ? AND (forumId = ? OR groupId = ?)",
                new String[] {owner(), String.valueOf(id), String.valueOf(id)});
        try {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), ForumDTO.class) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean deleteGroupById(String groupId) {
        // Deletes by either id; true when a row was removed.
        return db().delete(TB_GROUP, "userId = ? AND (forumId = ? OR groupId = ?)",
                new String[] {owner(), String.valueOf(groupId), String.valueOf(groupId)}) > 0;
    }

    @Override
    public boolean clearAllGroups() {
        // Always true, even when the user had no groups.
        db().delete(TB_GROUP, "userId = ?", new String[] {owner()});
        return true;
    }

    /**
     * Unread chat messages from the person named account, in the group udid (one-to-one when
     * null).
     */
    @Override
    public int countUnreadMsgByName(String account, String udid) {
        if (udid == null) {
            // A null udid means one-to-one messages only; a null account is compared as the text
            // "null".
            return count("SELECT COUNT(*) FROM " + TB_MSG + " WHERE userId = ? AND sys < 1 AND groupId IS NULL"
                    + " AND userName = ? AND " + UNREAD, owner(), String.valueOf(account));
        }
        return count("SELECT COUNT(*) FROM " + TB_MSG + " WHERE userId = ? AND sys < 1 AND groupId = ?"
                + " AND userName = ? AND " + UNREAD, owner(), udid, String.valueOf(account));
    }

    /**
     * Unread one-to-one chat messages.
     */
    @Override
    public int countUnreadPM() {
        // Group messages and system events are left out.
        return count("SELECT COUNT(*) FROM " + TB_MSG + " WHERE userId = ? AND sys < 1 AND groupId IS NULL AND "
                + UNREAD, owner());
    }

    /**
     * Stores what the message now knows of its attachment and its state.
     */
    @Override
    public void updateMediaMessage(XmppMsg message) {
        // Only these columns change; the ids, sender, time and receipt fields keep their stored
        // values.
        ContentValues values = new ContentValues();
        values.put("message", message.getMessage());
        values.put("source", message.getSource());
        values.put("name", message.getName());
        values.put("localPath", message.getLocalPath());
        values.put("length", message.getLength());
        values.put("sendStatus", message.getSendStatus());
        values.put("extras", message.getExtras());
        values.put("bean", message.getXmppBean() == null ? null : gson.toJson(message.getXmppBean()));
        // A message without a userId is taken as the current user's.
        db().update(TB_MSG, values, "userId = ? AND msgId = ?",
                new String[] {message.getUserId() != null ? message.getUserId() : owner(), message.getMsgId()});
    }

    @Override
    public void updateXmppExtras(String msgId, String extras) {
        ContentValues values = new ContentValues();
        values.put("extras", extras);
        db().update(TB_MSG, values, "userId = ? AND msgId = ?", new String[] {owner(), msgId});
    }

    /**
     * Sets where the voice of message msgId (sent by fromId, or to it) was saved.
     */
    @Override
    public void updateVoicePath(String msgId, String fromId, String path) {
        ContentValues values = new ContentValues();
        values.put("localPath", path);
        // fromId is matched as given against friendid, or in bare form against chatId or userId,
        // so it may name the friend, the conversation or the user; the row must still belong to
        // the current user.
        db().update(TB_MSG, values, "userId = ? AND msgId = ? AND (friendid = ? OR chatId = ? OR userId = ?)",
                new String[] {owner(), msgId, String.valueOf(fromId), String.valueOf(bare(fromId)),
                        String.valueOf(bare(fromId))});
    }

    @Override
    public void deleteMessageList(List<XmppMsg> messages) {
        SQLiteDatabase db = db();
        String user = owner();
        // All the deletes run in one transaction, followed by a single recount for them all.
        db.beginTransaction();
        try {
            for (XmppMsg message : messages) {
                db.delete(TB_MSG, "userId = ? AND msgId = ?", new String[] {user, message.getMsgId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        recountUnread();
    }

    /**
     * Removes every message of the conversation the message belongs to.
     */
    @Override
    public void deleteOneConversation(XmppMsg message) {
        // Removes every row of that chatId: chat messages, system events and local lines alike,
        // hidden ones too.
        db().delete(TB_MSG, "userId = ? AND chatId = ?", new String[] {owner(), message.getChatId()});
        recountUnread();
    }

    @Override
    public XmppMsg selectOneMessage(String msgId) {
        return selectOneMessage(msgId, owner());
    }

    @Override
    public void deleteOneMessage(String msgId) {
        db().delete(TB_MSG, "userId = ? AND msgId = ?", new String[] {owner(), msgId});
        recountUnread();
    }

    @Override
    public XmppMsg selectOneMessage(String msgId, String userId) {
        // Hidden (DELETE) rows are found too.
        List<XmppMsg> found = query("SELECT * FROM " + TB_MSG + " WHERE userId = ? AND msgId = ?", bare(userId),
                msgId);
        return found.isEmpty() ? null : found.get(0);
    }

    /********************************* rows **********************************/

    private void fillDefaults(XmppMsg msg) {
        // The message passed in is changed, so the caller sees the generated id and time.
        if (msg.getUserId() == null) {
            msg.setUserId(owner());
        }
        if (msg.getMsgId() == null) {
            msg.setMsgId(UUID.randomUUID().toString());
        }
        // A time of 0 means unset and becomes the current time.
        if (msg.getTime() == 0) {
            msg.setTime(System.currentTimeMillis());
        }
    }

    private ContentValues toValues(XmppMsg msg) {
        // Fills every column except _id, which SQLite assigns; null fields are stored as NULL.
        ContentValues v = new ContentValues();
        v.put("msgId", msg.getMsgId());
        v.put("uuid", msg.getUuid());
        v.put("userId", msg.getUserId());
        v.put("friendid", msg.getFriendid());
        v.put("chatId", msg.getChatId());
        v.put("groupId", msg.getGroupId());
        v.put("groupName", msg.getGroupName());
        v.put("userName", msg.getUserName());
        v.put("message", msg.getMessage());
        v.put("messageType", msg.getMessageType());
        v.put("sys", msg.getSys());
        v.put("sysType", msg.getSysType());
        v.put("extras", msg.getExtras());
        v.put("source", msg.getSource());
        v.put("name", msg.getName());
        v.put("localPath", msg.getLocalPath());
        v.put("length", msg.getLength());
        v.put("sendStatus", msg.getSendStatus());
        v.put("isOut", msg.isOut() ? 1 : 0);
        v.put("time", msg.getTime());
        v.put("receiptStatus", msg.getReceiptStatus());
        v.put("transId", msg.getTransId());
        v.put("applyRes", msg.getApplyRes());
        v.put("bean", msg.getXmppBean() == null ? null : gson.toJson(msg.getXmppBean()));
        return v;
    }

    private XmppMsg fromCursor(Cursor c) {
        XmppMsg msg = new XmppMsg();
        // getColumnIndexOrThrow fails on a missing column, so every query read through here must
        // select all columns.
        msg.setMsgId(c.getString(c.getColumnIndexOrThrow("msgId")));
        msg.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
        msg.setUserId(c.getString(c.getColumnIndexOrThrow("userId")));
        msg.setFriendid(c.getString(c.getColumnIndexOrThrow("friendid")));
        msg.setGroupId(c.getString(c.getColumnIndexOrThrow("groupId")));
        msg.setGroupName(c.getString(c.getColumnIndexOrThrow("groupName")));
        msg.setUserName(c.getString(c.getColumnIndexOrThrow("userName")));
        msg.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
        msg.setMessageType(c.getInt(c.getColumnIndexOrThrow("messageType")));
        msg.setSys(c.getInt(c.getColumnIndexOrThrow("sys")));
        msg.setSysType(c.getString(c.getColumnIndexOrThrow("sysType")));
        msg.setExtras(c.getString(c.getColumnIndexOrThrow("extras")));
        msg.setSource(c.getString(c.getColumnIndexOrThrow("source")));
        msg.setName(c.getString(c.getColumnIndexOrThrow("name")));
        msg.setLocalPath(c.getString(c.getColumnIndexOrThrow("localPath")));
        msg.setLength(c.getLong(c.getColumnIndexOrThrow("length")));
        msg.setSendStatus(c.getInt(c.getColumnIndexOrThrow("sendStatus")));
        msg.setOut(c.getInt(c.getColumnIndexOrThrow("isOut")) == 1);
        msg.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
        msg.setReceiptStatus(c.getInt(c.getColumnIndexOrThrow("receiptStatus")));
        msg.setTransId(c.getString(c.getColumnIndexOrThrow("transId")));
        msg.setApplyRes(c.getInt(c.getColumnIndexOrThrow("applyRes")));
        // The bean is rebuilt from the JSON that toValues wrote; a row without one leaves the
        // message's bean unset.
        String bean = c.getString(c.getColumnIndexOrThrow("bean"));
        if (bean != null) {
            msg.setXmppBean(gson.fromJson(bean, XmppBean.class));
        }
        return msg;
    }

    private List<XmppMsg> query(String sql, String... args) {
        List<XmppMsg> list = new ArrayList<XmppMsg>();
        // The cursor is closed in finally, even when reading a row throws.
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private int count(String sql, String... args) {
        // The long is narrowed to int, which holds any row count here.
        return (int) longValue(sql, args);
    }

    /** The first column of the first row, 0 when there is none. */
    private long longValue(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
