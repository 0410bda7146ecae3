/*
 * Builds an expandable list of the students of each class the signed-in user has, all fetched in
 * one background task: the class list first, then one member request per class, keeping only
 * members whose role is "student". The result replaces the shared groups list on the UI thread and
 * every group is expanded; the adapter reads from that same list. An HTTP error ends the whole
 * load with a warning and keeps whatever was shown before; a child tap opens the profile card with
 * the student's id, role and name.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.CCTagDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.manager.tweet.TagServiceImpl;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The students of the user's classes, one group a class (opened from the "Me" tab). The classes
 * come from TagServiceImpl.loadClassroomsOfTeacher, the members of each from
 * ClassRoomApi.loadClassMembers; a tap on a student opens the profile card.
 */
public class StudentsGroupActivity extends FoxIocActivity {

	private HeaderView headerView;
	@ViewInject(id = R.id.students_group_list)
	private ExpandableListView listView;
	@ViewInject(id = R.id.students_group_empty)
	private TextView tvEmpty;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@Inject
	private HttpUtils httpUtils;

	/**
	 * Changed only on the UI thread in onSucess, and read by the adapter and the child click
	 * listener by position, so all three always see the same list.
	 */
	private final List<StudentGroup> groups = new ArrayList<StudentGroup>();
	private GroupAdapter adapter;
	private BitmapManager bitmapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_group_layout);
		headerView = new HeaderView(this, ViewType.STUDENT_GROUP);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.me_student_groups);
		bitmapManager = AppContext.getInstance().getBitmapManager();

		adapter = new GroupAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Student s = groups.get(groupPosition).students.get(childPosition);
				UIhelper.toSinature(StudentsGroupActivity.this, s.id, s.role, s.name);
				return true;
			}
		});
		loadGroups();
	}

	private void loadGroups() {
		vLoading.setVisibility(View.VISIBLE);
		BaseTask<Void, List<StudentGroup>> task = new BaseTask<Void, List<StudentGroup>>() {
			@Override
			protected List<StudentGroup> doInBackground(Void... params) {
				List<StudentGroup> result = new ArrayList<StudentGroup>();
				// Runs off the UI thread; the classes are loaded one after another, so the time
				// grows with the number of classes.
				String uid = AppContext.getInstance().getHost().getId();
				ClassRoomApi api = new ClassRoomApiImpl();
				try {
					List<CCTagDTO> classes = new TagServiceImpl().loadClassroomsOfTeacher(uid, mContext);
					for (CCTagDTO clazz : classes) {
						// classId falls back to the DTO's own id, and a class with neither is
						// skipped, so it never appears as an empty group.
						String classId = StringUtils.isEmpty(clazz.getClassId()) ? clazz.getId() : clazz.getClassId();
						if (StringUtils.isEmpty(classId)) {
							continue;
						}
						StudentGroup group = new StudentGroup();
						group.name = StringUtils.isEmpty(clazz.getClassName()) ? clazz.getName() : clazz.getClassName();
						// A class whose members reply holds no student entries, or cannot be
						// parsed, still gets a group, shown with a count of 0.
						readStudents(api.loadClassMembers(mContext, classId), group.students);
						result.add(group);
					}
				} catch (HttpException e) {
					// The HTTP error is handed to publishProgress wrapped as an
					// AlbumConnectException, and the task returns null instead of a partial list,
					// so classes read before the error are dropped.
					publishProgress(new AlbumConnectException(e.getMessage(), e));
					return null;
				}
				return result;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<StudentGroup>>() {
			@Override
			public void onSucess(List<StudentGroup> result) {
				vLoading.setVisibility(View.GONE);
				// Clearing and refilling in place matters because the adapter and the click
				// listener hold this same list instance.
				groups.clear();
				groups.addAll(result);
				adapter.notifyDataSetChanged();
				for (int i = 0; i < groups.size(); i++) {
					listView.expandGroup(i);
				}
				tvEmpty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				vLoading.setVisibility(View.GONE);
				// The empty text shows only if nothing was loaded before, so a failed reload over
				// shown data leaves that data visible.
				tvEmpty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(StudentsGroupActivity.this, R.string.ex_network_error, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/** The students of a class-members reply ({success, list:[{id, name, role}]}). */
	private static void readStudents(String json, List<Student> into) {
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray list = jo.optJSONArray("list");
			if (list == null) {
				return;
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject m = list.getJSONObject(i);
				// Members with any other role, or none, are left out.
				if (!"student".equals(m.optString("role"))) {
					continue;
				}
				Student s = new Student();
				// The id comes from "id", falling back to "uid" when "id" is absent; a member with
				// neither gets an empty string.
				s.id = m.optString("id", m.optString("uid"));
				s.name = m.optString("name");
				s.role = m.optString("role");
				into.add(s);
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON is logged and yields no more students, leaving any
			// already added in place; the other classes still load.
			LogUtils.e("class members: " + e.getMessage());
		}
	}

	static class StudentGroup {
		String name;
		final List<Student> students = new ArrayList<Student>();
	}

	static class Student {
		String id;
		String name;
		String role;
	}

	private class GroupAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).students.size();
		}

		@Override
		public StudentGroup getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Student getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).students.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds returns false, so the list view does not
			// rely on them across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(StudentsGroupActivity.this).inflate(R.layout.item_member_category,
						parent, false);
			}
			StudentGroup group = getGroup(groupPosition);
			((TextView) convertView.findViewById(R.id.member_category_name)).setText(group.name);
			((TextView) convertView.findViewById(R.id.member_category_count)).setText(String.valueOf(group.students.size()));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(StudentsGroupActivity.this).inflate(R.layout.item_student_group,
						parent, false);
			}
			Student s = getChild(groupPosition, childPosition);
			((TextView) convertView.findViewById(R.id.student_group_name)).setText(s.name);
			// The avatar URL is built from the HTTP host and the student's id, and BitmapManager
			// loads it into the recycled row's image view.
			bitmapManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(), s.id),
					(ImageView) convertView.findViewById(R.id.student_group_avatar));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
