/*
 * Runs one RemoteJob upload as an AsyncTask. onPreExecute announces the start, and doInBackground
 * then calls uploadFile, which picks the file and the target URL, builds a multipart body and
 * posts it with a new DefaultHttpClient. The job is the shared state: it gets the total size
 * before sending, a growing loaded size from CountingOutputStream while bytes go out, and then
 * notifyLoadEnded or notifyErro. A cancelled job ends with no notification at all.
 */
package cn.com.belterix.clover.utils.remote;

import android.os.AsyncTask;

import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;

import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 文件上传核心类: posts one RemoteJob's file (ClassFileDTO.filePath, else savePath + saveName) as
 * multipart to ClassFileDTO.url, or by default to the weike upload (RemoteJob.WEIKE_ID) or the
 * class file upload of its owner. Progress goes through RemoteJob.setLoadedSize; a reply with
 * "success": false counts as a failure.
 */
public class UploadTask extends AsyncTask<Object, Object, Void> {

    private RemoteJob mJob;

    public UploadTask(RemoteJob job) {
        mJob = job;
    }

    @Override
    protected void onPreExecute() {
        mJob.notifyLoadStarted();
    }

    @Override
    protected Void doInBackground(Object... params) {
        uploadFile();
        return null;
    }

    public void uploadFile() {
        ClassFileDTO classFile = mJob.getClassFile();
        // A non-empty filePath wins; otherwise, e.g., savePath /sdcard/clover with saveName a.mp4
        // gives /sdcard/clover/a.mp4.
        File file = classFile.getFilePath() != null && classFile.getFilePath().length() > 0
                ? new File(classFile.getFilePath()) : new File(classFile.getSavePath(), classFile.getSaveName());
        // isFile also rejects directories, and this check runs before any network work.
        if (!file.isFile()) {
            LogUtils.e("upload: no file " + file);
            mJob.notifyErro();
            return;
        }
        String url = classFile.getUrl();
        // An explicit url wins. Otherwise modelId chooses: WEIKE_ID picks the weike endpoint and
        // any other value the class file endpoint, both built from the configured host and the
        // uid.
        if (url == null || url.length() == 0) {
            String host = ((HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U)).getHost();
            url = classFile.getModelId() == RemoteJob.WEIKE_ID
                    ? Constants.buildUpLoadWeikeUrl(host, classFile.getUid())
                    : Constants.buildUpLoadFileUrl(host, classFile.getUid());
        }
        // resName, when set, is sent as the display name; the binary part below keeps the local
        // file name.
        String name = classFile.getResName() != null ? classFile.getResName() : file.getName();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.forName("UTF-8"));
        // Text parts are UTF-8, so non-ASCII names and suffixes keep their characters.
        ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
        builder.addTextBody("uid", String.valueOf(classFile.getUid()), text);
        builder.addTextBody("name", name, text);
        if (classFile.getSuffix() != null) {
            builder.addTextBody("suffix", classFile.getSuffix(), text);
        }
        // size is the file's byte count, while setTotalSize below gets the whole multipart body
        // length, boundaries and text parts included, which is what the counting stream adds up
        // to.
        builder.addTextBody("size", String.valueOf(file.length()), text);
        builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
        HttpEntity entity = builder.build();
        mJob.setTotalSize(entity.getContentLength());

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // The wrapper sends every byte the client writes through CountingOutputStream, leaving the
        // length and headers of the wrapped entity as they are.
        httpPost.setEntity(new HttpEntityWrapper(entity) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                super.writeTo(new CountingOutputStream(out));
            }
        });
        try {
            HttpResponse response = httpClient.execute(httpPost);
            // The reply is read before the cancel check, so a cancel that arrives while waiting
            // for the reply still silences any notification.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (mJob.isCancel()) {
                return;
            }
            // Any non-2xx code fails, e.g. 302 / 100 = 3; a 2xx reply also fails when its JSON
            // says success false.
            if (response.getStatusLine().getStatusCode() / 100 != 2 || !succeeded(body)) {
                LogUtils.e("upload refused: " + response.getStatusLine() + " " + body);
                mJob.notifyErro();
            } else {
                mJob.notifyLoadEnded();
            }
        } catch (IOException e) {
            if (!mJob.isCancel()) {
                LogUtils.e("upload failed: " + e.getMessage());
                mJob.notifyErro();
            }
        } finally {
            // Runs on every path, the cancel return included, and releases the client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * False only for a JSON reply with "success": false.
     */
    private static boolean succeeded(String body) {
        try {
            // optBoolean defaults to true, so a JSON reply without success passes; the catch
            // treats a body that is not a JSON object the same way.
            return new JSONObject(body).optBoolean("success", true);
        } catch (Exception notJson) {
            return true;
        }
    }

    /**
     * Counts what is written into the job's loaded size and stops the upload once it is
     * cancelled.
     */
    private class CountingOutputStream extends FilterOutputStream {

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        /**
         * Overridden so that each chunk is checked and counted once; FilterOutputStream would
         * otherwise split it into single write(int) calls.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Checking before each write stops the body at the next chunk after a cancel, and the
            // exception aborts execute().
            if (mJob.isCancel()) {
                throw new InterruptedIOException("upload cancelled");
            }
            out.write(b, off, len);
            // Only the thread that writes the body updates this count.
            mJob.setLoadedSize(mJob.getLoadedSize() + len);
        }

        @Override
        public void write(int b) throws IOException {
            // Delegates to the array form so that single bytes are counted and cancel-checked too.
            // This depends on the array form being overridden; otherwise the two methods would
            // call each other without end.
            write(new byte[] {(byte) b}, 0, 1);
        }
    }
}
