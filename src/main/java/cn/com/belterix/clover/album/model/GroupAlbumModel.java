/*
 * Filled by Gson in GetGroupAlbumTask; list is null when the reply has no list key, so isSuccess
 * and a null check come first.
 */
package cn.com.belterix.clover.album.model;

import java.util.List;

/**
 * The albums of a group (GetGroupAlbumTask): {success, msg, list:[GroupAlbumListModel]}.
 */
public class GroupAlbumModel {

    private boolean success;
    private String msg;
    private List<GroupAlbumListModel> list;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public List<GroupAlbumListModel> getList() {
        return list;
    }
}
