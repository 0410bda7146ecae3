package cn.com.belterix.lechat.core.service;

import android.content.Context;

import cn.com.belterix.clover.entity.XmppDto;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.FileNotFoundException;

/**
 * 聊天消息附件上传
 */
public interface ChatMessageService
{
    /**
     * Uploads the voice or picture of a chat message; the handler receives the upload progress.
     */
    XmppDto uploadAttachment(XmppMsg xMsg, Context ctx, RequestCallBackHandler handler)
            throws HttpException, FileNotFoundException;
}
