/*
 * Loads one group's albums into a plain list and lets the user pick one. The group and field ids
 * come through the arguments, and load sends them in a single GetGroupAlbumTask request. Its
 * callbacks refill the albums list, which AlbumAdapter and the click handler both read directly. A
 * tap passes the album at that position to the host activity, but only when the host is an
 * ImageGridActivity.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.model.GroupAlbumModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetGroupAlbumTask;
import cn.com.belterix.clover.widget.FoxToast;

import com.elrazo.multiselectalbum.ImageGridActivity;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the albums of a group (group "gId", field "sId") over ImageGridActivity; the chosen one is
 * handed back with ImageGridActivity.selectAlbum, which closes this list.
 */
public class SelectAlbumFragment extends FoxIocFragment {

    /**
     * Sent with the only album request this fragment makes; no further requests follow.
     */
    private static final long ALBUM_LIMIT = 50L;

    /**
     * The header and list views are used right after inflate in onCreateView, so they must be set
     * by then.
     */
    @ViewInject(id = R.id.header_back)
    private View vBack;
    @ViewInject(id = R.id.header_title)
    private TextView tvTitle;
    @ViewInject(id = R.id.select_album_list)
    private ListView listView;
    @ViewInject(id = R.id.view_load_fail)
    private View vEmpty;

    /**
     * Shared state: the task callback replaces its contents, the adapter draws from it, and the
     * click handler indexes into it.
     */
    private final List<GroupAlbumListModel> albums = new ArrayList<GroupAlbumListModel>();
    /**
     * Holds no list of its own; it reads albums, so a notify after changing albums is enough to
     * redraw.
     */
    private final AlbumAdapter adapter = new AlbumAdapter();

    public static SelectAlbumFragment newInstance(long gId, long sId) {
        SelectAlbumFragment fragment = new SelectAlbumFragment();
        Bundle args = new Bundle();
        args.putLong("gId", gId);
        args.putLong("sId", sId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_select_album, null);
        tvTitle.setText(R.string.class_album_select);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's back stack, removing this list from above the grid.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // the list covers the grid below it; taps must not fall through
        root.setClickable(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no headers, so position indexes albums directly; any other host
                // ignores the tap.
                if (getActivity() instanceof ImageGridActivity) {
                    ((ImageGridActivity) getActivity()).selectAlbum(albums.get(position));
                }
            }
        });
        load();
        return root;
    }

    private void load() {
        // Both ids default to -1 when missing from the arguments and are sent as they are.
        long gId = getArguments().getLong("gId", -1L);
        long sId = getArguments().getLong("sId", -1L);
        GetGroupAlbumTask task = new GetGroupAlbumTask(getActivity());
        task.setTaskListener(new BaseTask.TaskListener<GroupAlbumModel>() {
            @Override
            public void onSucess(GroupAlbumModel result) {
                // The reply may come after the fragment left its activity; nothing is touched
                // then.
                if (getActivity() == null) {
                    return;
                }
                // The contents are replaced, not appended; a null list leaves it empty and shows
                // the empty view.
                albums.clear();
                if (result.getList() != null) {
                    albums.addAll(result.getList());
                }
                adapter.notifyDataSetChanged();
                vEmpty.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                if (getActivity() == null) {
                    return;
                }
                // Any failure shows the empty view and a generic network message instead of the
                // exception's text.
                vEmpty.setVisibility(View.VISIBLE);
                FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
            }
        });
        task.execute(gId, sId, 1L, ALBUM_LIMIT);
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and only the album name is bound.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_album, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.select_album_name);
            name.setText(albums.get(position).getName());
            return convertView;
        }
    }
}
