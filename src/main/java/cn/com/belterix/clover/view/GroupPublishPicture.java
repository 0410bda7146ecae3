/*
 * Specialises PublishPicture for a group album. onCreate reads the group and, when an album is
 * passed in, preselects its id and name and shows it in the receivers line. loadAlbums lists the
 * group's albums as {id, name} pairs for the base to choose from. upload sends the chosen album's
 * files through GroupApi with the group's id and field id. The forum read in onCreate is the state
 * both network methods share.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;

import cn.com.belterix.clover.album.api.GroupApi;
import cn.com.belterix.clover.album.api.GroupApiImpl;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.model.GroupAlbumModel;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;

import com.google.gson.Gson;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 群相册上传: uploads the picked pictures into an album of a group (extras "key_forum_dto", the
 * group, and optionally "albumItem", the album; otherwise one of the group's albums is chosen).
 */
public class GroupPublishPicture extends PublishPicture {

    /**
     * Set in onCreate and read by loadAlbums and upload; it is null when the intent carries no
     * group.
     */
    private ForumDTO forum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forum = getIntent().getParcelableExtra("key_forum_dto");
        GroupAlbumListModel album = (GroupAlbumListModel) getIntent().getSerializableExtra("albumItem");
        // Without an album extra, albumId and albumName stay as the base class left them.
        if (album != null) {
            albumId = album.getId();
            albumName = album.getName();
            tvReceivers.setText(getString(R.string.publish_picture_album, albumName));
        }
    }

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_GROUP_ALBUM;
    }

    @Override
    protected List<String[]> loadAlbums() throws Exception {
        List<String[]> albums = new ArrayList<String[]>();
        // With no group there is nothing to ask for, so an empty list is returned rather than an
        // error.
        if (forum == null) {
            return albums;
        }
        GroupApi api = new GroupApiImpl();
        GroupAlbumModel model = new Gson().fromJson(api.loadGroupAlbums(this, String.valueOf(forum.getId()),
                String.valueOf(forum.getFieldId()), "1", "50"), GroupAlbumModel.class);
        // A reply that parses to null, or that has no list, also gives an empty list.
        if (model != null && model.getList() != null) {
            for (GroupAlbumListModel a : model.getList()) {
                albums.add(new String[] { a.getId(), a.getName() });
            }
        }
        return albums;
    }

    @Override
    protected String upload(String albumId, String description, List<File> files) throws Exception {
        GroupApi api = new GroupApiImpl();
        return api.groupUpPicture(this, String.valueOf(forum.getId()), String.valueOf(forum.getFieldId()), albumId,
                "", description == null ? "" : description, files, null);
    }
}
