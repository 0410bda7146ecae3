/*
 * Lets the user tick the classes a notice goes to, loading the candidates in the background into a
 * list with one checkbox per class. Ticked ids live in a set and can be seeded from an incoming
 * comma-separated id extra. "Done" joins the ticked ids and names in list order. It then either
 * returns them to the caller or opens the notice publish screen with them, and closes in both
 * cases.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.tweet.TagService;
import cn.com.belterix.clover.manager.tweet.TagServiceImpl;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tag;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the classes a notice goes to, from the classes the user may send notices to. Started
 * for a result (TweetPubView), it returns RESULT_OK with "classIds" and "classNames" (comma
 * separated); started on its own (the search dialog's "notice" entry, "key_view_type"
 * TWEET_NOTIFIFATION), "done" opens TweetPubView for those classes.
 */
public class ClassCourseChooseActivity extends FoxIocActivity {

    @ViewInject(id = R.id.classcourse_list)
    private ListView listView;
    @ViewInject(id = R.id.view_load_fail)
    private View vEmpty;
    @ViewInject(id = R.id.loading_box)
    private View vLoading;

    private HeaderView headerView;
    private final List<Tag> classes = new ArrayList<Tag>();
    /**
     * Holds class ids as strings, not positions, so ticks survive a reload of the list; preset ids
     * that never appear in the loaded list stay here but are dropped by done().
     */
    private final Set<String> checked = new HashSet<String>();
    private final ChooseAdapter adapter = new ChooseAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_classcourse_choose);
        headerView = new HeaderView(this, ViewType.TWEET_NOTIFIFATION);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.tweet_pub_choose_classes);
        TextView done = headerView.getOperateTextView();
        done.setVisibility(View.VISIBLE);
        done.setText(R.string.finish);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        String preset = getIntent().getStringExtra(BasePublishActivity.EXTRA_CLASS_IDS);
        if (!StringUtils.isEmpty(preset)) {
            // A preset such as "12,15" becomes the ids "12" and "15"; spaces are not trimmed, so "
            // 15" would never match a loaded id.
            checked.addAll(Arrays.asList(preset.split(",")));
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String classId = classes.get(position).getId();
                // Toggles the tick: remove returns false when the id was absent, and only then is
                // it added.
                if (!checked.remove(classId)) {
                    checked.add(classId);
                }
                adapter.notifyDataSetChanged();
            }
        });
        load();
    }

    private void load() {
        vLoading.setVisibility(View.VISIBLE);
        BaseTask<Void, List<Tag>> task = new BaseTask<Void, List<Tag>>(this) {
            @Override
            protected List<Tag> doInBackground(Void... params) {
                try {
                    TagService service = new TagServiceImpl();
                    // Loads the classes the logged-in host may send notices to, using the host id
                    // from the app context.
                    return service.loadNotifacationTags(AppContext.getInstance().getHost().getId(),
                            ClassCourseChooseActivity.this);
                } catch (Exception e) {
                    // The failure is reported through progress and null is returned, so the
                    // listener shows the empty view and a warning rather than the list.
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<List<Tag>>() {
            @Override
            public void onSucess(List<Tag> result) {
                vLoading.setVisibility(View.GONE);
                classes.clear();
                classes.addAll(result);
                adapter.notifyDataSetChanged();
                // The empty view doubles as the "no classes" state when the load succeeds with an
                // empty list.
                vEmpty.setVisibility(classes.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                vLoading.setVisibility(View.GONE);
                vEmpty.setVisibility(View.VISIBLE);
                FoxToast.showWarning(ClassCourseChooseActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private void done() {
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        // Walking the loaded list rather than the set keeps the output in list order and skips
        // unknown ids: with classes A(1), B(2), C(3) and ticks {3, 1, 9}, ids become "1,3" and
        // names "A,C".
        for (Tag tag : classes) {
            if (checked.contains(tag.getId())) {
                if (ids.length() > 0) {
                    ids.append(',');
                    names.append(',');
                }
                ids.append(tag.getId());
                // Falls back to the title when a class has no name, matching the label shown in
                // the list.
                names.append(tag.getName() == null ? tag.getTitle() : tag.getName());
            }
        }
        // Nothing ticked, or only ids absent from the list, keeps the screen open with a warning.
        if (ids.length() == 0) {
            FoxToast.showWarning(this, R.string.ex_tweet_receivers_not_found, Toast.LENGTH_SHORT);
            return;
        }
        // getCallingActivity is non-null only when this screen was started for a result, so a
        // caller gets the ids back instead of a new publish screen.
        if (getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra(BasePublishActivity.EXTRA_CLASS_IDS, ids.toString());
            data.putExtra(BasePublishActivity.EXTRA_CLASS_NAMES, names.toString());
            setResult(RESULT_OK, data);
        } else {
            // Opens the publish screen as a class notice with the school-notice option off,
            // passing the chosen ids and names under the same extras used for the result.
            Intent intent = new Intent(this, TweetPubView.class);
            intent.putExtra("key_tweet_type", ViewType.TWEET_PUB_NOTIFACATION);
            intent.putExtra("hasSchoolNotice", false);
            intent.putExtra(BasePublishActivity.EXTRA_CLASS_IDS, ids.toString());
            intent.putExtra(BasePublishActivity.EXTRA_CLASS_NAMES, names.toString());
            startActivity(intent);
        }
        finish();
    }

    private class ChooseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassCourseChooseActivity.this).inflate(
                        R.layout.item_horizontal_checkbox, parent, false);
            }
            Tag tag = classes.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.choose_item_name);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.choose_item_check);
            name.setText(tag.getName() == null ? tag.getTitle() : tag.getName());
            check.setChecked(checked.contains(tag.getId()));
            return convertView;
        }
    }
}
