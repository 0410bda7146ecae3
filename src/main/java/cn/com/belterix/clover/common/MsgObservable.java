/*
 * Process-wide observable used as an event bus. Callers send an event type, with an optional
 * payload, as an android.os.Message, and every registered observer receives it.
 */
package cn.com.belterix.clover.common;

import android.os.Message;

import java.util.Observable;

public class MsgObservable extends Observable{
	
	private static volatile MsgObservable instance;
	
	/**
	 * Double-checked locking. The volatile field keeps other threads from seeing a partly built
	 * instance.
	 */
	public static MsgObservable getInstance() {
        if (instance == null) {
            synchronized (MsgObservable.class) {
                if (instance == null) {
                    instance = new MsgObservable();
                }
            }
        }
        return instance;
    }
	
	//家长端公告阅后回执被执行
	public static final int TYPE_RECEIPT_SENDED = 0x04000;
	/**
	 * Each type constant is a distinct single bit, from 0x00001 up to 0x08000.
	 */
	public static final int TYPE_REFRESH_CONTACT_CACHE = 0x08000;

    //处理手签的Handler类
    public static final int TYPE_HANDLER_SIGNATURE = 0x02000;

	//老师端投票结果发生变化，需要刷新投票结果界面
	public static final int TYPE_VOTE_REFRESH = 0x01000;
	//作品上传成功/删除成功
	public static final int TYPE_ACTIVITY_OPUS_UPLOAD_SUCCESS = 0x00040;
	public static final int TYPE_ACTIVITY_OPUS_DELETE_SUCCESS = 0x00080;
	
	public static final int TYPE_RELOAD_CLASSES = 0x00200;
	
	public static final int TYPE_ACTIVITY_EDIT_SUCCESS = 0x00100;
	//微课或成绩已播放
	public static final int TYPE_WEIKE_PLAY = 0x00400;
	//群播被删除
	public static final int TYPE_GROUP_INFO = 0x00800;
	public static final int TYPE_DELETE_FRIEND_SUCCESS = 0x00020;
	public static final int TYPE_HOMEWORK_SUBMIT_SUCCESS = 0x00010;
	public static final int TYPE_FEED_DEL_MSG = 0x00008;
	public static final int TYPE_PRAISE_MSG = 0x00004;
	public static final int TYPE_COMMENT_MSG = 0x00002;
	public static final int TYPE_AD_MSG = 0x00001;

	public final void sendEmptyMessage(int msgType){
		// Takes a Message from the platform pool rather than allocating a new one.
		Message msg = Message.obtain();
		msg.what = msgType;
		notifyMsgObservers(msg);
	}
	
	public final void sendMessage(int msgType,Object obj){
		Message msg = Message.obtain();
		msg.what = msgType;
		msg.obj = obj;
		notifyMsgObservers(msg);
	}

	public void notifyMsgObservers(Message data) {
		// Observable.notifyObservers does nothing unless the changed flag is set. It clears the
		// flag and calls each observer on the current thread.
		setChanged();
		//把data通知给所有观察者
		notifyObservers(data);
	}
	
	public void destory() {
		// Removes every observer. Later sends reach no one until observers register again.
		deleteObservers();
	}
}
