/*
 * Declares the local storage operations behind the XMPP features. These cover recent conversations
 * and unread counts, message send, read and receipt status, friend-request messages, and group
 * chat records. Some queries are bounded by a disconnect time or a day count from a start date.
 * Implementations may throw the xUtils DbException on the methods that declare it.
 */
package cn.com.belterix.clover.service.xmpp;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.dto.ForumDTO;

import com.lidroid.xutils.db.DbException;

import java.util.Date;
import java.util.List;

public interface XmppDbEngine {
	/**
	 * Interface fields are implicitly public static final, so this is a shared constant and not
	 * per-implementation state.
	 */
	int PAGE_SIZE = 12;
	/*********************************Recent Contacts**********************************/
	List<XmppMsg> selectConversations(String userId);
	List<XmppMsg> selectRecentConversations(String userId);
	void deleteFriend(String friendId);
	//修改阅读状态
	void updateReadStatus(String clientId) throws DbException;	
	void selectCurrrentContacts(String clientId);
	//移除聊天记录
	void deleteFriendMessage(String friendId);
	boolean selectNotReadMessageCount(String clientId);
	int getRecentMessageCount();
	
	/*************************
	 * Xmpp Operation
	 **************************/
	//更新文件传输数据
	boolean updateXmppMsg(XmppMsg msg) throws DbException;
	//更新消息发送状态
	boolean updateSendMessageStatus(String msgId, 
			String fromId, int status);
	void setInterruptStatus(Date date);
	/**
	 * Returns an int, unlike most other update methods here, which return void or boolean.
	 */
	public int updateAllHistoryReadState(String client,
			String from, String to, int fileId);
	//查询消息发送状态
	int selectMessageSendStatus(String msgId);
	//修改用户的好友请求信息
	boolean transApplyMsg(XmppMsg msg);
	//查找当前用户的好友请求消息
	List<XmppMsg> selectApplyMsgs(String userId, Date time) throws DbException;
	//更新好友请求结果
	void updateApplyRes(String transId, int applyRes);
	//根据id更新阅读状态
	void updateReadStatusById(String id);
	
	void deleleLocalMsg(String txMsgId, String applyId);
	/**
	 * Varargs, so callers can pass any number of ids, including none.
	 */
	void updateReceiptStatus(String... id);
	//查找离线时间段内发送的消息
	List<XmppMsg> selectSCMsg(String clientId, String clientTel,
			Date disconnectTime) throws DbException;
	//插入消息---不生成邀请消息
	 XmppMsg insertInnerMessage(XmppMsg msg);
	 //插入消息
	 void insertOutterMessage(XmppMsg msg);
	 
	 //获取某段时间内的历史消息
	 public List<XmppMsg> selectHistoryMessage(String userId, String userTel,
				String sender, String receiver, int day, Date startDate)
				throws DbException;
	
	/***********************Group Chat***************************/	
	//更新群组数据
	void groupNamesChange(String groupId, String groupName);
	//群组成员数量变化
	void groupOperateMembers(String groupId, String operateType, 
			String opName, SysType type, long time);
	//插入群组列表
	void insertListGroup(List<ForumDTO> groupList);
	//插入单条群聊数据
	void insertSingleGroup(ForumDTO group);
	//查询群聊信息
	List<ForumDTO> getGroupList();
	//根据群组id查询群组信息
	ForumDTO findGroupById(String id);
	//退出群组
	boolean deleteGroupById(String groupId);
	
	boolean clearAllGroups();
	
	int countUnreadMsgByName(String account, String udid);
	int countUnreadPM();
	void updateMediaMessage(XmppMsg message);
	void updateXmppExtras(String msgId, String extras);
	void updateVoicePath(String msgId, String fromId, String path);
	
	void deleteMessageList(List<XmppMsg> messages);
	void deleteOneConversation(XmppMsg message);
	/**
	 * Overloaded below with a user id, which narrows the lookup to that user's copy of the
	 * message.
	 */
	XmppMsg selectOneMessage(String msgId);
	void deleteOneMessage(String msgId); 
	XmppMsg selectOneMessage(String msgId, String userId);
	
}
