/*
 * Shows the student members of one class in a pull-to-refresh list and opens a score page for the
 * student tapped. newInstance stores the class and exam ids in the arguments, and onCreate reads
 * them back. onCreateView builds the header and the list, then starts a refresh. onRefresh loads
 * the members, keeps only those with ROLE_STUDENT and fills the adapter. The exam id is only
 * passed on to the score page; the member request uses the class id alone.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.view.FoxIocFragment;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A teacher's view of an exam's class: its students (ClassRoomApi.loadClassMembers); a student
 * opens his scores of the exam (ScoreResultFragment). Pushed on Main's stack.
 */
public class ClassMembersFragment extends FoxIocFragment implements IXListViewRefreshListener {

	/** Role id of students in the member list. */
	private static final int ROLE_STUDENT = 6;

	/**
	 * Both ids come from the arguments in onCreate. They stay null when the fragment is made
	 * without newInstance.
	 */
	private String classId;
	private String examId;
	private IXListView listView;
	private View emptyView;
	private TextView title;
	private MemberAdapter adapter;

	/**
	 * Keeping the ids in the arguments lets them survive when Android re-creates the fragment,
	 * unlike plain fields.
	 */
	public static ClassMembersFragment newInstance(String classId, String examId) {
		ClassMembersFragment fragment = new ClassMembersFragment();
		Bundle args = new Bundle();
		args.putString("classId", classId);
		args.putString("examId", examId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			classId = args.getString("classId");
			examId = args.getString("examId");
		}
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.single_ixlistview, null);
		title = (TextView) view.findViewById(R.id.header_title);
		title.setText(R.string.class_members_title);
		// The shared header layout has a plus button that this screen hides.
		view.findViewById(R.id.header_plus).setVisibility(View.GONE);
		view.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		listView = (IXListView) view.findViewById(R.id.listview);
		emptyView = view.findViewById(R.id.empty_view);
		adapter = new MemberAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(this);
		// The members arrive in a single reply, so there is no further page to pull.
		listView.disablePullLoad();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions include the list's header views, so their count is subtracted. A tap
				// on a header or footer gives an index outside the adapter and is ignored; with
				// one header, position 0 gives -1.
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < adapter.getCount()) {
					((Main) getActivity()).addFragmentToStack(
							ScoreResultFragment.newInstance(classId, examId, adapter.getItem(index).id));
				}
			}
		});
		// Leads to onRefresh for the first load.
		listView.startRefresh();
		return view;
	}

	@Override
	public void onRefresh() {
		JsonResultTask<MemberList> task = new JsonResultTask<MemberList>(getActivity(), MemberList.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				return api.loadClassMembers(mContext, classId);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<MemberList>() {
			@Override
			public void onSucess(MemberList result) {
				// Ignores a reply that arrives after the fragment has left its activity.
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				// The title changes from the fixed string to the class name when the reply carries
				// one.
				if (result.className != null) {
					title.setText(result.className);
				}
				List<Member> students = new ArrayList<Member>();
				if (result.list != null) {
					for (Member m : result.list) {
						// Members of any other role are left out, so a class with no students
						// shows the empty view.
						if (m.roleId == ROLE_STUDENT) {
							students.add(m);
						}
					}
				}
				adapter.setList(students);
				emptyView.setVisibility(students.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				// On failure the list keeps what it had. The empty view shows only if nothing was
				// loaded before.
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private class MemberAdapter extends ArrayListAdapter<Member> {

		MemberAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_members, parent, false);
			}
			Member m = getItem(position);
			((TextView) convertView.findViewById(R.id.member_name)).setText(m.name);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.member_avatar);
			// The default avatar is set first, so a recycled row shows it rather than the previous
			// member's picture while the new one loads.
			avatar.setImageResource(R.drawable.default_avatar);
			AppContext.getInstance().getBitmapManager().displayAvatarImage(m.avatar, avatar);
			return convertView;
		}
	}

	/** One member of clazz/{classId}/members. */
	static class Member {
		String id;
		String name;
		/**
		 * Compared with ROLE_STUDENT so that only students are kept.
		 */
		int roleId;
		String avatar;
	}

	static class MemberList extends MsgResult {
		List<Member> list;
		/**
		 * Replaces the screen title when present.
		 */
		String className;
	}
}
