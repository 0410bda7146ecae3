/*
 * Worker loop that takes messages from the manager's send queue one at a time. A message with a
 * content map is synced to a group album or a group file area, and a message without content has
 * its attachment uploaded. Each outcome goes to the manager's observers as FINISHED or ERRED, and
 * failures also set the message's send status to 1. The task is also its own transfer callback, so
 * upload progress becomes percentage RUNNING notifications for the message currently held in item.
 */
package cn.com.belterix.clover.chat;

import android.content.Context;

import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.api.GroupApi;
import cn.com.belterix.clover.album.api.GroupApiImpl;
import cn.com.belterix.clover.album.model.GroupNoticePubModel;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.entity.XmppBean;
import cn.com.belterix.clover.entity.XmppDto;
import cn.com.belterix.clover.manager.chat.ChatMessageServiceImpl;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.lechat.core.service.ChatMessageService;

import com.google.gson.Gson;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.lidroid.xutils.util.LogUtils;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class SendMessageTask implements Runnable, RequestCallBackHandler {

    private static final String TAG = "SendMessageTask";
    private ChatMessageService service = new ChatMessageServiceImpl();
    private Context cxt;
    private MessageManager<XmppMsg> manager;
    private BlockingQueue<XmppMsg> sendQueue;
    /**
     * The message currently being sent. The helpers and the progress callback all read it, and
     * volatile makes each newly taken message visible to any thread that reads it.
     */
    private volatile XmppMsg item;
    /**
     * The last computed percentage. It is kept across messages so observers hear only when the
     * whole-number percent changes.
     */
    private int mProgress;

    public SendMessageTask(Context cxt, MessageManager<XmppMsg> manager) {
        this.cxt = cxt;
        this.manager = manager;
        sendQueue = manager.getSendMsgQueue();
    }

    @Override
    public void run() {
        try {
            // Thread.interrupted() clears the flag. An interrupt while blocked in take() throws
            // instead, and the catch below ends the loop.
            while (!Thread.interrupted()) {
                item = sendQueue.take();
                // A non-null content map marks a group album or file sync. A null map means a
                // plain attachment upload.
                if (item.getContent() != null) {
                    syncFromServer();
                } else {
                    uploadAttachment();
                }
            }
        } catch (InterruptedException e) {
            LogUtils.d("SendMessageTask is interrupted");
        }
    }

    private void uploadAttachment() {
        XmppDto dto = null;
        try {
            dto = service.uploadAttachment(item, cxt, this);
        } catch (Exception e) {
            item.setSendStatus(1);
            manager.notifyObservers(OperatingStatus.ERRED, item);
        }

        // A null result, or one with an empty resource list, counts as a failure. This includes
        // the case where the upload threw and dto stayed null.
        if (dto == null || CollectionUtils.isEmpty(dto.getResourceList())) {
            item.setSendStatus(1);
            manager.notifyObservers(OperatingStatus.ERRED, item);
        } else {
            // Only the first returned resource is stored on the message.
            XmppBean xb = (XmppBean) dto.getResourceList().get(0);
            item.setXmppBean(xb);
        }
        manager.notifyObservers(OperatingStatus.FINISHED, item);
    }

    private void syncFromServer() {
        // Messages whose system type matches the picture value go to the album upload. Every other
        // type is sent as a group file.
        if (SysType.PICTURE.getSysTypeValue().equals(item.getSysType())) {
            syncGroupAlbum();
        } else {
            syncGroupFile();
        }

    }

    private void syncGroupFile() {
        ClassRoomApi service = new ClassRoomApiImpl();
        try {
            HashMap<String, Object> values = item.getContent();
            // The map must hold Long values under forumId and fieldId, plus a list of path strings
            // under localPaths. A missing key, a wrong type or a missing file throws, and the
            // catch reports it as ERRED.
            String forumId = ((Long) values.get("forumId")).toString();
            String fieldId = ((Long) values.get("fieldId")).toString();
            List<File> attachments = new ArrayList<File>();
            fill(attachments);
            service.syncGroupFile(cxt, forumId, fieldId, attachments, this);
            // FINISHED is sent once the call returns without throwing.
            manager.notifyObservers(OperatingStatus.FINISHED, item);
        } catch (Exception e) {
            item.setSendStatus(1);
            manager.notifyObservers(OperatingStatus.ERRED, item);
        }
    }

    private void syncGroupAlbum() {
        GroupApi service = new GroupApiImpl();
        Gson gson = new Gson();

        try {
            HashMap<String, Object> values = item.getContent();
            String forumId = ((Long) values.get("forumId")).toString();
            String fieldId = ((Long) values.get("fieldId")).toString();
            // Album uploads also need a Long albumId and non-null name and description values.
            String albumId = ((Long) values.get("albumId")).toString();
            String name = values.get("name").toString();
            String description = values.get("description").toString();
            List<File> attachments = new ArrayList<File>();
            fill(attachments);
            String result = service.groupUpPicture(cxt, forumId, fieldId, albumId, name, description, attachments,
                    this);
            // A null or empty reply gives a null model. That case and a false isSuccess() both
            // count as failure.
            GroupNoticePubModel model = gson.fromJson(result, GroupNoticePubModel.class);
            if (model == null || !model.isSuccess()) {
                item.setSendStatus(1);
                manager.notifyObservers(OperatingStatus.ERRED, item);
            } else {
                manager.notifyObservers(OperatingStatus.FINISHED, item);
            }
        } catch (Exception e) {
            item.setSendStatus(1);
            manager.notifyObservers(OperatingStatus.ERRED, item);
        }

    }

    private void fill(List<File> attachments) throws FileNotFoundException {
        ArrayList<String> paths = (ArrayList<String>) item.getContent().get("localPaths");
        for (String filePath : paths) {
            File file = new File(filePath);
            // Stops at the first missing path with a localized message. Files gathered before it
            // are dropped, because every caller abandons the send on any exception.
            if (!file.exists()) throw new FileNotFoundException(cxt.getString(R.string.ex_file_not_found));
            attachments.add(file);
        }
    }

    @Override
    public boolean updateProgress(long total, long current, boolean forceUpdateUI) {
        LogUtils.e("updateProgress" + total + "|" + current);
        int mOldProgress = mProgress;
        // For example, total 2000 and current 500 give 500*100/2000 = 25. The product is computed
        // in long before the cast to int.
        mProgress = (int) ((current * 100) / total);
        if (mProgress != mOldProgress) {
            // only message type 3 reports progress to observers
            if (item.getMessageType() == 3) {
                manager.notifyObservers(OperatingStatus.RUNNING, item, mProgress);
            }
        }
		return true;
    }


}
