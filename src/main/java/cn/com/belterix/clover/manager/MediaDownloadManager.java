/*
 * Downloads media files (FoxMedia) and voice message files (XmppMsg) in the background over HTTP
 * GET. Both download methods first check for an existing local file and, if it is there, call
 * onMediaAlreadyExist instead of queuing work. Otherwise a Task goes to a lazily created pool of
 * five threads for FoxMedia, or to a lazily created single-thread executor for voice. A Task
 * checks the status code, keeps the file name inside the save directory, streams the body to disk
 * through FileUtils and then calls onMediaDownloaded. stop and destroy shut down only the FoxMedia
 * pool, and destroy also closes the client that was last used.
 */
package cn.com.belterix.clover.manager;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.XmppMsg;

import com.lidroid.xutils.util.LogUtils;
import com.media.FoxMedia;
import com.tools.FileUtils;
import com.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 后台下载附件、头像资源文件的管理类
 */
public class MediaDownloadManager {

    private static final String TAG = "MediaDownloadManager";// log tag

    private ExecutorService pool;// 下载文件异步线程池
    private HttpClient httpClient;// 用来执行下载请求的Client
    /**
     * Raw generic type, so the same listener receives FoxMedia objects from media tasks and
     * XmppMsg objects from voice tasks.
     */
    private OnMediaDownloadListener onMediaDownloadListener;// 下载监听器：下载完成，文件已存在，等
    private FileUtils.OnFileDownloadListener onFileDownloadListener;// 文件下载进度监听器
    private FileUtils.OnFileSaveListener onFileSaveListener;// 文件保存进度监听器
    /**
     * Voice downloads run one at a time, in the order they were submitted; the executor stays null
     * until the first voice download that is not already on disk.
     */
    private ExecutorService singleThread;
    private static MediaDownloadManager mediaDownloadManager;

    //  录音文件下载监听
    private onFilesListener onFilesListener;

    public void setOnFilesListener(onFilesListener onFilesListener) {
        this.onFilesListener = onFilesListener;
    }

    public interface onFilesListener {
        void onFileDownloadStart(String id);
    }

    /**
     * Returns null until download(XmppMsg) has created the executor.
     */
    public ExecutorService getXmppFileLoader() {
        return singleThread;
    }

    private MediaDownloadManager(Context context) {

    }

    public static MediaDownloadManager getInstance(Context context) {
        mediaDownloadManager = new MediaDownloadManager(context);
        return mediaDownloadManager;
    }

    /**
     * Returns null when the message's local file already exists, so callers must handle a null
     * Future; an empty local path always queues a download.
     */
    public Future<?> download(XmppMsg voiceMsg) {
        if (!StringUtils.isEmpty(voiceMsg.getLocalPath())) {
            File file = new File(voiceMsg.getLocalPath());
            if (file.exists()) {
                // 通知文件已存在
                if (null != onMediaDownloadListener) {
                    onMediaDownloadListener.onMediaAlreadyExist(voiceMsg);
                }
                return null;
            }
        }
        if (null == singleThread) {
            singleThread = Executors.newSingleThreadExecutor();
        }
        return singleThread.submit(new Task(voiceMsg));
    }

    /**
     * 下载任务，每次来一条下载任务，就检查SDCard中是否有此文件，有就直接通知文件已存在，没有再执行下载
     */
    public void download(FoxMedia foxMedia) {
        // Must run before the Task is built: getDownloadFile writes the resolved file name back
        // into foxMedia, and the Task constructor reads that name.
        File downloadFile = getDownloadFile(foxMedia);
        if (downloadFile.exists()) {
            // 通知文件已存在
            if (null != onMediaDownloadListener) {
                onMediaDownloadListener.onMediaAlreadyExist(foxMedia);
            }
        } else {
            if (null == pool) {
                pool = Executors.newFixedThreadPool(5);// 最多同时5个下载任务
            }
            pool.submit(new Task(foxMedia));
        }
    }

    public void downloadNoCache(FoxMedia foxMedia) {
        File downloadFile = getDownloadFile(foxMedia);
        // Unlike download, an existing file is deleted and a Task is always submitted, so the
        // listener never gets onMediaAlreadyExist here.
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        if (null == pool) {
            pool = Executors.newFixedThreadPool(5);// 最多同时5个下载任务
        }
        pool.submit(new Task(foxMedia));
    }

    /**
     * 获取下载文件的信息
     */
    private File getDownloadFile(FoxMedia foxMedia) {
        // The path and name are joined with no separator, so getFilePath must end in one. Example:
        // path "/sdcard/img/", empty name, id "42", suffix "jpg" gives "42.jpg" and the uri
        // "/sdcard/img/42.jpg".
        String currentFileSavePath = foxMedia.getFilePath();
        String currentFileSaveName = foxMedia.getFileName();
        // 文件名为空时使用ID作为文件名，文件名不含后缀时添加后缀
        if (StringUtils.isEmpty(currentFileSaveName)) {
            currentFileSaveName = foxMedia.getId();
        }
        // The suffix is appended only when it appears nowhere in the name, so "photo.jpg" stays as
        // it is.
        if (!currentFileSaveName.contains(foxMedia.suffix)) {
            currentFileSaveName = currentFileSaveName + "." + foxMedia.suffix;
        }
        foxMedia.setFileName(currentFileSaveName);
        foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());

        File downloadFile = new File(foxMedia.getUri());
        return downloadFile;
    }

    /**
     * 取消下载
     */
    public void cancelDownload(int index) {
        destroy();
    }

    /**
     * 重启下载任务服务<br>
     * TODO 未处理
     */
    public void start() {

    }

    /**
     * 下载服务是否暂停
     */
    public boolean isStop() {
        // Reports false if no FoxMedia download has created the pool yet.
        return null != pool && pool.isShutdown();
    }

    /**
     * 暂停下载任务服务
     */
    public void stop() {
        if (null != pool) {
            // shutdown lets queued tasks finish, but the pool field stays set, so the next
            // FoxMedia download is submitted to a shut-down executor; destroy clears the field
            // instead.
            pool.shutdown();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (null != pool) {
            pool.shutdown();
        }
        // Clearing the field lets the next FoxMedia download build a new pool.
        pool = null;
        // httpClient释放资源
        if (null != httpClient) {
            // Only the client stored by the most recently started task is closed; clients from
            // other running tasks are left open.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public void setOnMediaDownloadListener(OnMediaDownloadListener onMediaDownloadListener) {
        this.onMediaDownloadListener = onMediaDownloadListener;
    }

    public MediaDownloadManager setOnFileDownloadListener(FileUtils.OnFileDownloadListener onFileDownloadListener) {
        this.onFileDownloadListener = onFileDownloadListener;
        return this;
    }

    public MediaDownloadManager setOnFileSaveListener(FileUtils.OnFileSaveListener onFileSaveListener) {
        this.onFileSaveListener = onFileSaveListener;
        return this;
    }

    /*
     * 下载任务实体
     */
    class Task implements Runnable {
        /**
         * Selects the object passed back to listeners: foxMedia when 0, voiceMsg when 1.
         */
        private int taskAction;// 任务 0下载图片，1声音
        private String url;
        private String savePath;
        private String saveName;
        private FoxMedia foxMedia;// 当前下载文件的信息实体
        private long totalLength;// 下载文件的长度
        private XmppMsg voiceMsg;// 当前录音文件的信息实体

        public Task(FoxMedia foxMedia) {
            this(foxMedia.getUrl(), foxMedia.getFilePath(), foxMedia.getFileName());
            this.foxMedia = foxMedia;
            this.taskAction = 0;
        }

        public Task(XmppMsg voiceMsg) {
            this(voiceMsg.getSource(), Constants.buildAudioPath(), voiceMsg.getName());
            this.voiceMsg = voiceMsg;
            this.taskAction = 1;
        }

        public Task(String url, String savePath, String saveName) {
            this.url = url;
            this.savePath = savePath;// 文件保存的路径
            this.saveName = saveName;
            // The save directory is created when the task is constructed, on the caller's thread,
            // before the task is queued.
            File path = new File(savePath);
            if (null != path && !path.exists()) {
                path.mkdirs();
            }
        }

        @Override
        public void run() {
            // Fires only for voice tasks, before the request is sent.
            if (onFilesListener != null && voiceMsg != null) {
                onFilesListener.onFileDownloadStart(voiceMsg.getUuid());
            }

            // 创建本次下载请求的HttpClient
            HttpClient client = new DefaultHttpClient();
            // Each run replaces the shared field, so destroy reaches only the latest client.
            httpClient = client;
            HttpGet getFileRquest = new HttpGet(url);
            getFileRquest.addHeader("User-Agent", AppContext.getInstance().getUserAgent());
            HttpResponse response = null;
            try {
                // A network error is logged and ends the task; the same listener-type rule as for
                // a bad status code decides whether anyone hears of it.
                response = client.execute(getFileRquest);
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
                if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
                    OnVoiceDownloadListener voiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
                    if (0 == taskAction) {
                        // 下载图片失败的回调方法
                        voiceDownloadListener.onVoiceDownloadFailed(foxMedia);
                        return;
                    } else {
                        // 进行声音下载
                        voiceDownloadListener.onVoiceDownloadFailed(voiceMsg);
                        return;
                    }
                }
                return;
            }
            // A non-200 response ends the task; only an OnVoiceDownloadListener is told of the
            // failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                // Aborting the request releases its connection before the early return.
                getFileRquest.abort();
                if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
                    OnVoiceDownloadListener voiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
                    if (0 == taskAction) {
                        // 下载图片失败的回调方法
                        voiceDownloadListener.onVoiceDownloadFailed(foxMedia);
                        return;
                    } else {
                        // 进行声音下载
                        voiceDownloadListener.onVoiceDownloadFailed(voiceMsg);
                        return;
                    }
                }
                return;
            }
            HttpEntity file = response.getEntity();
            // HttpEntity reports a negative length when the size is unknown, and that value is
            // passed on unchanged to the progress and save callbacks.
            totalLength = file.getContentLength();// 获取要下载的文件内容长度
            //开启进度条
            if (null != onFileDownloadListener) {
                onFileDownloadListener.onFileDownloading(totalLength);
            }
            try {
                // Checked before any bytes are read; the IOException falls into the catch below
                // and is reported as a failed download.
                if (!isInsideSavePath()) {
                    getFileRquest.abort();
                    throw new IOException("Invalid file name: " + saveName);
                }
                // 读取本次请求的流式内容
                InputStream inputStream = file.getContent();

                if (inputStream == null) {
                    // 某些情况下内容为空
                    if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
                        OnVoiceDownloadListener voiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
                        if (0 == taskAction) {
                            // 下载图片失败的回调方法
                            voiceDownloadListener.onVoiceDownloadFailed(foxMedia);
                            return;
                        } else {
                            // 进行声音下载
                            voiceDownloadListener.onVoiceDownloadFailed(voiceMsg);
                            return;
                        }
                    }
                }

                // 文件流直接保存到创建好的文件中
                if ((voiceMsg != null) && (2 == voiceMsg.getMessageType())) {
                    FileUtils.persistFileToSdCard(savePath, saveName, inputStream, totalLength, null);
                } else {
                    FileUtils.persistFileToSdCard(savePath, saveName, inputStream, totalLength, onFileSaveListener);
                }

            } catch (Exception e) {
                if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
                    OnVoiceDownloadListener voiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
                    if (0 == taskAction) {
                        // 下载图片失败的回调方法
                        voiceDownloadListener.onVoiceDownloadFailed(foxMedia);
                        return;
                    } else {
                        // 进行声音下载
                        voiceDownloadListener.onVoiceDownloadFailed(voiceMsg);
                        return;
                    }
                }
                return;
            }
            // Reached only on success.
            if (null != onMediaDownloadListener) {
                if (0 == taskAction) {
                    onMediaDownloadListener.onMediaDownloaded(foxMedia);
                } else {
                    onMediaDownloadListener.onMediaDownloaded(voiceMsg);
                }

            }

        }

        private boolean isInsideSavePath() {
            // A null name has nothing to escape with, so it passes.
            if (null == saveName) {
                return true;
            }
            try {
                String base = new File(savePath).getCanonicalPath();
                String target = new File(savePath, saveName).getCanonicalPath();
                // Both paths are canonical, which resolves "..". Example: savePath "/sdcard/a"
                // with name "../b.amr" gives "/sdcard/b.amr", which does not start with
                // "/sdcard/a/" and fails. The trailing separator also stops a sibling such as
                // "/sdcard/ab/x" from matching the base "/sdcard/a".
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * T is FoxMedia for media tasks and XmppMsg for voice tasks.
     */
    public interface OnMediaDownloadListener<T> {

        /**
         * 文件已存在，无需重复下载
         */
        void onMediaAlreadyExist(T t);

        /**
         * 文件下载完成
         */
        void onMediaDownloaded(T t);
    }

    /**
     * Failures are reported only when the registered listener implements this subtype; a plain
     * OnMediaDownloadListener is told only of existing and finished downloads.
     */
    public interface OnVoiceDownloadListener<T> extends OnMediaDownloadListener<T> {

        /**
         * 文件下载失败
         */
        void onVoiceDownloadFailed(T t);
    }
}
