/*
 * Each public call runs initBeans and builds a path from baseUrl, a fixed segment, the current
 * host uid and the item id. It sends the path through doGet or doPost and wraps any HttpException
 * in AlbumConnectException. Reads (feed detail, album list, album pictures) are GETs with page and
 * limit as query parameters. Changes (praise, vote, delete, create, upload) are POSTs with form
 * fields. httpUtils and baseUrl are loaded once, but the uid is not cached: uid() asks AppContext
 * on every call.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：班级圈条目与班级相册的API。Feed items (detail, praise, vote, delete) and class albums (list,
 * create, upload, pictures); every call returns the server's raw JSON.
 */
public class FeedApiImpl {
    /**
     * Both fields are set on the first initBeans call and never reset. baseUrl is the host
     * followed by services/lexin.
     */
    private HttpUtils httpUtils;
    private String baseUrl;

    //一条动态的详情（含评论）
    public String loadFeed(Context context, String feedId) throws AlbumConnectException {
        initBeans();
        // Example: with uid 7 and feedId 99, the path is baseUrl/feed/7/view/99. Unlike the other
        // calls here, it has no /user/ segment.
        String url = new StringBuilder().append(baseUrl).append("/feed/")
                .append(uid()).append("/view/").append(feedId).toString();
        try {
            return doGet(context, url, null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //点赞/取消点赞, love: true to praise, false to withdraw
    public String praise(Context context, String feedId, boolean love) throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/feed/").append(feedId).append("/praise").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        // Sent as a Boolean form value; the same URL serves both praise and withdrawal.
        params.put("love", love);
        try {
            return doPost(context, url, params, null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //投票, optionIds: the chosen options, comma separated
    public String vote(Context context, String voteId, String optionIds) throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/vote/").append(voteId).toString();
        Map<String, Object> params = new HashMap<String, Object>();
        // optionIds is sent unchanged, so the caller must join the ids, e.g. "3,5".
        params.put("optionIds", optionIds);
        try {
            return doPost(context, url, params, null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //删除自己的动态
    public String deleteFeed(Context context, String feedId) throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/feed/").append(feedId).append("/delete").toString();
        try {
            // An empty map is passed rather than null, so the POST carries no form fields.
            return doPost(context, url, new HashMap<String, Object>(), null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //班级相册列表
    public String loadClassAlbums(Context context, int page, int limit) throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/class/album/list").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        params.put("limit", limit);
        try {
            return doGet(context, url, params);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //新建班级相册
    public String createClassAlbum(Context context, String name, String description) throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/class/album/create").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        // A null description is left out of the form, but an empty one is still sent.
        if (description != null) {
            params.put("description", description);
        }
        try {
            return doPost(context, url, params, null);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //上传图片到班级相册
    public String uploadClassPictures(Context context, String albumId, String description, List<File> pictures)
            throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/class/album/").append(albumId).append("/upload").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        // Here both a null and an empty description are left out.
        if (description != null && description.length() > 0) {
            params.put("description", description);
        }
        LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
        // Part names follow list order: three files become picture0, picture1 and picture2, and
        // LinkedHashMap keeps that order. An empty list sends no file parts. pictures must not be
        // null.
        for (int i = 0; i < pictures.size(); i++) {
            files.put("picture" + i, pictures.get(i));
        }
        try {
            return doPost(context, url, params, files);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    //班级相册的图片
    public String loadClassAlbumPictures(Context context, String albumId, int page, int limit)
            throws AlbumConnectException {
        initBeans();
        String url = new StringBuilder().append(baseUrl).append("/user/")
                .append(uid()).append("/class/album/").append(albumId).append("/pictures").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        params.put("limit", limit);
        try {
            return doGet(context, url, params);
        } catch (HttpException e) {
            throw new AlbumConnectException(e);
        }
    }

    /**
     * Only httpUtils and baseUrl are cached here; the uid comes from uid().
     */
    private void initBeans() {
        if (httpUtils == null) {
            httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
            baseUrl = httpUtils.getHost() + "services/lexin";
        }
    }

    /** The host user, read on each call (the account may change while the app runs). */
    private String uid() {
        return AppContext.getInstance().getHost().getId();
    }

    public String doGet(Context context, String url, Map<String, Object> params) throws HttpException {
        // Query parameters are added only when there are some.
        if (params != null && params.size() > 0) {
            url = httpUtils.formatUrl(url, params);
        }
        return httpUtils.httpGetForString(context, url);
    }

    /**
     * files is null for a plain form post, as in every call here except the upload.
     */
    public String doPost(Context context, String url, Map<String, Object> params, Map<String, File> files)
            throws HttpException {
        return httpUtils.httpPostForString(context, url, params, files);
    }
}
