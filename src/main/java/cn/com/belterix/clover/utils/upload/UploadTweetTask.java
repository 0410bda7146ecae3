/*
 * Called by UploadJob.start on that method's thread. It builds the form values and the file map
 * from the job's Tweet, posts them through the shared HttpUtils, and turns a refusal into an
 * exception that carries the server's message. Cancellation is polled through the progress
 * callback and again after the reply, and a cancelled upload returns normally.
 */
package cn.com.belterix.clover.utils.upload;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.tweet.entity.Tweet;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.melvirix.R;
import com.tools.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one tweet to {host}services/lexin/feed/{uid}/publish: its fields as form values, its
 * pictures and voice as files (multipart). The upload stops once the job is cancelled.
 */
public class UploadTweetTask {

    private final UploadJob<Tweet> job;

    public UploadTweetTask(UploadJob<Tweet> job) {
        this.job = job;
    }

    /**
     * Throws when a file is missing, the post fails or the server refuses the tweet (with its
     * message).
     */
    public void upload() throws Exception {
        AppContext app = AppContext.getInstance();
        Tweet tweet = job.getData();
        HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
        // A tweet without its own uid is posted under the logged-in host's id.
        String uid = tweet.getUid() != null ? tweet.getUid() : app.getHost().getId();
        String url = httpUtils.getHost() + "services/lexin/feed/" + uid + "/publish";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        // Locale.US keeps the lowercased enum name independent of the device language; a missing
        // type is sent as tweet.
        params.put("type", tweet.getType() == null ? "tweet" : tweet.getType().name().toLowerCase(Locale.US));
        put(params, "title", tweet.getTitle());
        put(params, "content", tweet.getWords());
        put(params, "classIds", tweet.getClassIds());
        put(params, "courseId", tweet.getCourseId());

        // Insertion order keeps picture0, picture1, and so on in the order of the tweet's paths.
        Map<String, File> files = new LinkedHashMap<String, File>();
        List<String> pictures = tweet.getPicturePaths();
        for (int i = 0; i < pictures.size(); i++) {
            // A missing picture aborts the whole tweet before anything is sent.
            files.put("picture" + i, existing(app, pictures.get(i)));
        }
        if (tweet.getVoicePath() != null && tweet.getVoicePath().length() > 0) {
            files.put("voice", existing(app, tweet.getVoicePath()));
            // duration is sent only together with a voice file.
            params.put("duration", tweet.getVoiceDuration());
        }

        String reply = httpUtils.httpPostForString(app, url, params, files, new RequestCallBackHandler() {
            @Override
            public boolean updateProgress(long total, long current, boolean forceUpdateUI) {
                // Returning false once the job is cancelled tells HttpUtils to stop sending.
                return !job.isCancel();
            }
        });
        // Returns without throwing; UploadJob.start sees the cancel flag and reports a cancel
        // either way.
        if (job.isCancel()) {
            return;
        }
        JSONObject result;
        try {
            result = new JSONObject(reply);
        } catch (JSONException e) {
            throw new Exception(app.getString(R.string.ex_response_illegal));
        }
        // Here success must be present and true. For example, {"success":false,"message":"too
        // long"} has no msg key, so the message falls back to "too long".
        if (!result.optBoolean("success", false)) {
            String message = result.optString("msg", result.optString("message", ""));
            throw new Exception(message.length() > 0 ? message : app.getString(R.string.ex_response_illegal));
        }
    }

    /**
     * Null or empty values are left out rather than sent as blank fields.
     */
    private static void put(Map<String, Object> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    private static File existing(AppContext app, String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(app.getString(R.string.ex_file_not_found));
        }
        return file;
    }
}
