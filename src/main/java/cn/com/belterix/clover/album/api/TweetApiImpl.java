/*
 * Turns album and profile requests into REST calls. Each public request method first calls
 * initBeans, which fills httpUtils, baseUrl and uid once per instance, then builds a URL from
 * baseUrl or the raw host plus positional params. It sends the call through doGet or doPost and
 * wraps any HttpException in an AlbumConnectException. getSplashImage differs from the others: it
 * downloads a bitmap and writes it to storage, returning whether that worked instead of returning
 * the response body.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.BitmapUtils;
import com.tools.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TweetApiImpl implements TweetApi {
    /**
     * Null until initBeans runs; initBeans checks this field to decide whether baseUrl and uid
     * still need filling.
     */
    private HttpUtils httpUtils;
    private String baseUrl;
    /**
     * Host user id, read once in initBeans and not read again for the life of this instance.
     */
    private String uid;

    @Override
    public String refreshVoteResult(Context context, String... params)
            throws AlbumConnectException {
        // Must run before building the URL, because baseUrl and uid are null until it does.
        initBeans(context);
        // params[0] is required; with uid "42" and params[0] "7" the URL is baseUrl +
        // "/user/42/refresh/7/vote". An empty params array throws ArrayIndexOutOfBoundsException
        // before any request is sent.
        String url = new StringBuilder().append(baseUrl)
                .append("/user/").append(uid)
                .append("/refresh/").append(params[0])
                .append("/vote").toString();
        try {
            return doGet(context, url, null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    @Override
    public String UpdateBackPicture(Context context, File file,
            String... params) throws AlbumConnectException {
        initBeans(context);
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid).append("/cover/upload").toString();
        Map<String, Object> mapParams = new HashMap<String, Object>();
        // "front" is sent only when at least one param is given, while "userId" is always sent.
        if (params != null && params.length > 0) {
            mapParams.put("front", params[0]);
        }
        mapParams.put("userId", uid);
        LinkedHashMap<String, File> attachments = new LinkedHashMap<String, File>();
        // A null or missing file leaves attachments empty, so the post still goes out with form
        // fields only; the part is keyed by the file's name.
        if (file != null && file.exists()) {
            attachments.put(file.getName(), file);
        }
        try {
            return doPost(context, url, mapParams, attachments);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    /**
     * 广告
     * 
     * @param context
     * @param params
     *            params[0]: path segment, params[1]: role
     * @throws AlbumConnectException
     */
    @Override
    public String loadAdInfo(Context context, String... params)
            throws AlbumConnectException {
        initBeans(context);
        // Unlike the other calls, this URL skips the user segment: params[0] is the path segment
        // and params[1] is the role, so both are required.
        String url = new StringBuilder().append(baseUrl).append("/")
                .append(params[0]).append("/advertisement/new").toString();
        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("role", params[1]);
        mapParams.put("version", 1);
        try {
            return doGet(context, url, mapParams);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    @Override
    public boolean getSplashImage(Context context, String... params)
            throws AlbumConnectException {
        boolean success = false;
        initBeans(context);
        // Built from the raw host, not baseUrl. With params "a", "b", "c" the URL is host +
        // "resource/a/mobile/loading/b_c", and params[3] is added as the loadingLatestTime query
        // value, so four params are needed.
        String url = new StringBuilder().append(httpUtils.getHost())
                .append("resource/").append(params[0]).append("/mobile/loading/")
                .append(params[1]).append("_").append(params[2]).toString();
        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("loadingLatestTime", params[3]);
        url = httpUtils.formatUrl(url, mapParams);
        try {
            Bitmap bitmap = httpUtils.getNetBitmap(url);
            if (bitmap != null) {
                // With only four params, the file name comes from the settings manager; a fifth
                // param overrides it. Both paths save at quality 80.
                if (params.length < 5) {
                    BitmapUtils
                            .persistImage(
                                    context,
                                    AppContext.getInstance().getSettingManager()
                                            .getSplashImageName(), bitmap, 80);
                } else {
                    BitmapUtils.persistImage(context, params[4], bitmap, 80);
                }
                // Stays false when the download returns no bitmap, so the caller gets false rather
                // than an exception.
                success = true;
            }
        } catch (Exception e) {
            throw new AlbumConnectException(e);
        }
        return success;
    }

    /**
     * Once httpUtils is set, later calls return at once, so baseUrl and uid keep their first
     * values.
     */
    private void initBeans(Context context) {
        if (httpUtils == null) {
            httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
            baseUrl = httpUtils.getHost() + "services/lexin";
            uid = AppContext.getInstance().getHost().getId();
        }
    }

    public String doGet(Context context, String url,
            Map<String, Object> params) throws HttpException {
        // A null or empty map leaves the URL untouched instead of passing it through formatUrl.
        if (params != null && params.size() > 0) {
            url = httpUtils.formatUrl(url, params);
        }
        return httpUtils.httpGetForString(context, url);
    }

    /**
     * Sends params and files as given, with no URL formatting, and depends on initBeans having set
     * httpUtils first.
     */
    public String doPost(Context context, String url,
            Map<String, Object> params, Map<String, File> files)
            throws HttpException {
        return httpUtils.httpPostForString(context, url, params, files);
    }

}
