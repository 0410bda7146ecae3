/*
 * Builds two ViewPager pages for each view: a paged homework list loaded from the server, and a
 * grid of study apps built locally. The pager, the header's study radio group and currentItem are
 * kept in step. A swipe updates currentItem and checks the matching button, and checking a button
 * moves the pager. Homework loads go from onRefresh and onLoadMore into loadHomework, which reads
 * page and courseId; a teacher's choice in the course popup sets courseId and refreshes. The
 * header controls belong to Main and are set up only while this tab is current, while homeworks,
 * currentItem and the course cache outlive the view.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.PopupListWindow;
import cn.com.belterix.clover.entity.ClassApp;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.ChannelActivity;
import cn.com.belterix.clover.view.ClassFileView;
import cn.com.belterix.clover.view.HomeWorkStdSubmitActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.PublishWeike;
import cn.com.belterix.clover.view.TaResourcesView;
import cn.com.belterix.clover.view.TweetWeiKeFragmentActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.view.FoxIocFragment;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab 1 of Main for students and teachers. Two pages, switched with the header's study radio
 * group or by swiping: 0 the homework of the user's classes (a teacher: the homework he gave, which
 * the header's sift button filters by course), 1 the study apps (weike history and library, class
 * files; teachers also publishing weike, their resources and the teachers' channel).
 */
public class StudyFragment extends FoxIocFragment implements IXListViewRefreshListener, IXListViewLoadMore {

	/**
	 * Pager positions; Main also passes them to setCurrentItem.
	 */
	public static final int PAGE_HOMEWORK = 0;
	public static final int PAGE_APPS = 1;

	/**
	 * Page size sent as limit; a reply shorter than this ends pull-to-load.
	 */
	private static final int PAGE_LIMIT = 20;

	/**
	 * Local app ids, handled by openApp next to the Constants ids.
	 */
	private static final String APP_WEIKE_HISTORY = "weike_history";
	private static final String APP_WEIKE_PUBLISH = "weike_publish";

	/**
	 * Used on the task's background thread in loadHomework for the host, the URL formatting and
	 * the GET.
	 */
	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	/**
	 * The host activity, cast to Main in onCreate; any other host fails there with a
	 * ClassCastException.
	 */
	private Main mainActivity;

	private ViewPager mPager;
	private View homeworkPage;
	private View appsPage;
	private IXListView homeworkListView;
	private View homeworkEmpty;
	private HomeworkAdapter homeworkAdapter;
	private ClassAppAdapter appAdapter;
	/**
	 * The grid entries, padded with blank ClassApps to a multiple of four.
	 */
	private List<ClassApp> apps = new ArrayList<ClassApp>();

	/**
	 * Kept across view rebuilds, so a new view shows it without fetching again.
	 */
	private List<Homework> homeworks = new ArrayList<Homework>();
	/**
	 * 1-based page of the current request; onLoadMore raises it and a failed load-more lowers it
	 * again.
	 */
	private int page = 1;
	/** The course the teacher filters the homework by; null = all. */
	private String courseId;
	/**
	 * Null until the teacher first opens the filter; then "all" plus his courses, never reloaded.
	 */
	private List<Course> courses;
	private PopupListWindow courseWindow;

	/**
	 * Kept across view rebuilds and restored to the pager in onCreateView.
	 */
	private int currentItem = PAGE_HOMEWORK;
	/**
	 * Set on the first onCreateView; later views reuse homeworks instead of fetching again.
	 */
	private boolean homeworkLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
		mainActivity = (Main) getActivity();
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_study, null);
		LayoutInflater plain = LayoutInflater.from(getActivity());

		// Both pages are plain views kept in fields; the pager adapter only adds and removes them
		// and never rebuilds them.
		homeworkPage = plain.inflate(R.layout.homework_list_layout, null);
		homeworkListView = (IXListView) homeworkPage.findViewById(R.id.homework_listview);
		homeworkEmpty = homeworkPage.findViewById(R.id.homework_empty);
		homeworkAdapter = new HomeworkAdapter(getActivity());
		homeworkListView.setAdapter(homeworkAdapter);
		homeworkListView.setPullRefreshEnable(this);
		homeworkListView.setPullLoadEnable(this);
		homeworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position minus the header count gives the index into homeworks; the range check
				// drops taps outside the data rows.
				int index = position - homeworkListView.getHeaderViewsCount();
				if (index >= 0 && index < homeworks.size()) {
					openHomework(homeworks.get(index));
				}
			}
		});
		homeworkEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty view retries through the refresh path.
				homeworkListView.startRefresh();
			}
		});

		appsPage = plain.inflate(R.layout.class_app_student_layout, null);
		GridView grid = (GridView) appsPage.findViewById(R.id.study_apps_grid);
		appAdapter = new ClassAppAdapter(getActivity());
		appAdapter.setImageSize(getResources().getDimensionPixelSize(R.dimen.chat_file_image_size));
		grid.setAdapter(appAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Padding cells reach openApp too, which ignores them because they have no id.
				openApp(apps.get(position));
			}
		});
		// loadApps must fill apps before the list is handed to the adapter.
		loadApps();
		appAdapter.setList(apps);

		mPager = (ViewPager) view.findViewById(R.id.study_pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View v, Object object) {
				return v == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Position 0 gives the homework page; any other gives the apps page.
				View page = position == PAGE_HOMEWORK ? homeworkPage : appsPage;
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view; it stays in its field and is added again later.
				container.removeView((View) object);
			}
		});
		// A swipe updates currentItem and the header button; the group's listener then finds the
		// pager already on that page and leaves it alone.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				checkHeaderButton(position);
			}
		});
		// Restores the page that was shown before the view was rebuilt.
		mPager.setCurrentItem(currentItem);

		// The first view starts the load; a rebuilt view shows the homework already held.
		if (!homeworkLoaded) {
			homeworkLoaded = true;
			homeworkListView.startRefresh();
		} else {
			homeworkAdapter.setList(homeworks);
			homeworkEmpty.setVisibility(homeworks.isEmpty() ? View.VISIBLE : View.GONE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tab adapter calls onResume by hand when the tab is chosen; the header belongs to this
		// fragment only while its tab is the current one.
		if (mainActivity.getCurrentType() == ViewType.CLASS_APP) {
			setupHeader(mainActivity.getHeaderView());
		}
	}

	/**
	 * Shows the page (PAGE_HOMEWORK or PAGE_APPS); Main.jumpToHomework uses 0.
	 */
	public void setCurrentItem(int item) {
		// Stored first, so a call made before the pager exists takes effect when onCreateView
		// runs.
		currentItem = item;
		if (mPager != null) {
			mPager.setCurrentItem(item);
		}
		checkHeaderButton(item);
	}

	private void setupHeader(HeaderView headerView) {
		if (headerView == null) {
			return;
		}
		RadioGroup group = headerView.getStudyRadioGroup();
		// The buttons are added only once; later calls, such as each onResume, reuse them and
		// their listener.
		if (group.getChildCount() == 0) {
			addHeaderButton(group, R.id.study_tab_homework, R.string.appliction_homework, R.drawable.ic_header_left_n);
			addHeaderButton(group, R.id.study_tab_apps, R.string.study_apps, R.drawable.ic_header_right_n);
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any id other than the apps button maps to the homework page.
					int item = checkedId == R.id.study_tab_apps ? PAGE_APPS : PAGE_HOMEWORK;
					// The check avoids setting the pager again when the pager itself caused this
					// change.
					if (mPager != null && mPager.getCurrentItem() != item) {
						mPager.setCurrentItem(item);
					}
					for (int i = 0; i < group.getChildCount(); i++) {
						RadioButton b = (RadioButton) group.getChildAt(i);
						boolean checked = b.getId() == checkedId;
						b.setTextColor(getResources().getColor(checked ? R.color.green : R.color.white));
						// Child 0 is the left (homework) button and any other child the right one;
						// the checked button gets the _c image and green text.
						b.setBackgroundResource(i == 0 ? (checked ? R.drawable.ic_header_left_c : R.drawable.ic_header_left_n)
								: (checked ? R.drawable.ic_header_right_c : R.drawable.ic_header_right_n));
					}
				}
			});
		}
		group.setVisibility(View.VISIBLE);
		// Checks the button for the page this fragment holds.
		checkHeaderButton(currentItem);

		// Only teachers get a sift handler from this fragment.
		if (appContext.getHost().isTeacher()) {
			headerView.getRivSift().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCourseFilter(v);
				}
			});
		}
	}

	private void addHeaderButton(RadioGroup group, int id, int text, int bg) {
		RadioButton button = new RadioButton(getActivity());
		button.setId(id);
		// The transparent button drawable hides the radio circle, leaving only the background
		// image.
		button.setButtonDrawable(android.R.color.transparent);
		button.setBackgroundResource(bg);
		button.setGravity(Gravity.CENTER);
		button.setText(text);
		button.setTextColor(getResources().getColor(R.color.white));
		button.setMinWidth(getResources().getDimensionPixelSize(R.dimen.study_tab_width));
		group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void checkHeaderButton(int item) {
		HeaderView headerView = mainActivity == null ? null : mainActivity.getHeaderView();
		// Without a header, or before setupHeader has added the buttons, nothing is checked; the
		// next setupHeader does it through currentItem.
		if (headerView != null && headerView.getStudyRadioGroup().getChildCount() > 0) {
			headerView.getStudyRadioGroup().check(item == PAGE_APPS ? R.id.study_tab_apps : R.id.study_tab_homework);
		}
	}

	// ---- homework -----------------------------------------------------------------------------

	@Override
	public void onRefresh() {
		// A refresh restarts at page 1, and the success path then replaces homeworks.
		page = 1;
		loadHomework();
	}

	@Override
	public void onLoadMore() {
		// Raised before the request; onFailed lowers it again if this load fails.
		page++;
		loadHomework();
	}

	private void loadHomework() {
		// Page and course are captured now, so a filter change during the request alters neither
		// what it asks for nor how its reply is merged.
		final int loadPage = page;
		final String course = courseId;
		BaseTask<Void, HomeworkList> task = new BaseTask<Void, HomeworkList>(getActivity()) {
			@Override
			protected HomeworkList doInBackground(Void... params) {
				try {
					// Query values are page, limit and, only when filtering, courseId; with no
					// courseId every course is listed.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("page", loadPage);
					map.put("limit", PAGE_LIMIT);
					if (course != null) {
						map.put("courseId", course);
					}
					// The signed-in user's homework list; formatUrl combines it with the map.
					String url = httpUtils.getHost() + "services/lexin/homework/"
							+ appContext.getHost().getId() + "/list";
					String json = httpUtils.httpGetForString(mContext, httpUtils.formatUrl(url, map));
					HomeworkList result = new Gson().fromJson(json, HomeworkList.class);
					// Failures go to publishProgress as an AlbumConnectException and null is
					// returned; only a successful reply is returned as the result.
					if (result == null) {
						publishProgress(new AlbumConnectException(mContext.getString(R.string.warn_service_repose_isnull)));
					} else if (!result.isSuccess()) {
						publishProgress(new AlbumConnectException(result.getMsg()));
					} else {
						return result;
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<HomeworkList>() {
			@Override
			public void onSucess(HomeworkList result) {
				if (getActivity() == null) {
					return;
				}
				homeworkListView.stopRefresh();
				// Both are stopped, because this reply may answer either a refresh or a load-more.
				homeworkListView.stopLoadMore();
				List<Homework> list = result.list != null ? result.list : new ArrayList<Homework>();
				// Page 1 replaces the list; later pages append to it.
				if (loadPage == 1) {
					homeworks.clear();
				}
				homeworks.addAll(list);
				// A short page is the last one: with 20 per page, 20 rows keep pull-to-load on and
				// 7 turn it off, and a total that is an exact multiple of 20 needs one more, empty
				// load to find the end.
				if (list.size() < PAGE_LIMIT) {
					homeworkListView.disablePullLoad();
				} else {
					homeworkListView.setPullLoadEnable(StudyFragment.this);
				}
				homeworkAdapter.setList(homeworks);
				homeworkEmpty.setVisibility(homeworks.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				// Undoes onLoadMore's increment: if page 3 fails, page goes back to 2 and the next
				// load-more asks for 3 again; page 1 stays 1.
				if (loadPage > 1) {
					page--;
				}
				homeworkListView.stopRefresh();
				homeworkListView.setLoadFailed();
				homeworkEmpty.setVisibility(homeworks.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void openHomework(Homework homework) {
		Intent intent = new Intent(getActivity(), HomeWorkStdSubmitActivity.class);
		intent.putExtra(Constants.KEY_COURSE_HOMEWORK_ID, homework.id);
		intent.putExtra(Constants.KEY_TITLE, homework.name);
		startActivity(intent);
	}

	/**
	 * The teacher's filter: his courses (loaded once), with "all" first.
	 */
	private void showCourseFilter(final View anchor) {
		// Courses are fetched only once; later taps reopen the popup from the cached list.
		if (courses != null) {
			popCourseWindow(anchor);
			return;
		}
		JsonResultTask<CourseList> task = new JsonResultTask<CourseList>(getActivity(), CourseList.class) {
			@Override
			protected String request() throws Exception {
				ClassRoomApi api = new ClassRoomApiImpl();
				return api.loadTaCourseInfo(mContext);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<CourseList>() {
			@Override
			public void onSucess(CourseList result) {
				if (getActivity() == null) {
					return;
				}
				courses = new ArrayList<Course>();
				// The first entry has a null id, so choosing it clears courseId and lists all
				// homework.
				Course all = new Course();
				all.name = getString(R.string.view_note_publish_visual_for_all);
				courses.add(all);
				if (result.list != null) {
					// A null server list still gives a popup containing only "all".
					courses.addAll(result.list);
				}
				popCourseWindow(anchor);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() != null) {
					FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
		task.execute();
	}

	private void popCourseWindow(View anchor) {
		// The popup and its adapter are built once, over the courses list as it stands at that
		// moment.
		if (courseWindow == null) {
			courseWindow = new PopupListWindow(getActivity());
			CourseAdapter adapter = new CourseAdapter(getActivity());
			adapter.setList(courses);
			courseWindow.setAdapter(adapter);
			// Width is 1.5 times call_window_width, in integer pixels: 200 gives 300 and 201 gives
			// 301.
			courseWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.call_window_width) * 3 / 2);
			courseWindow.setSelector(R.drawable.dialog_item_selector);
			courseWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Restores the full window alpha that was lowered while the popup showed.
					courseWindow.setWindowAlpha(1f);
				}
			});
			courseWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Popup positions match courses directly, with position 0 being "all".
					courseId = courses.get(position).id;
					courseWindow.dismiss();
					// Switches to the homework page, scrolls to the top and reloads page 1 with
					// the new filter.
					setCurrentItem(PAGE_HOMEWORK);
					homeworkListView.setSelection(0);
					homeworkListView.startRefresh();
				}
			});
		}
		// Dims the window while the popup is open.
		courseWindow.setWindowAlpha(0.8f);
		courseWindow.showAsDropDown(anchor);
	}

	// ---- study apps -----------------------------------------------------------------------------

	private void loadApps() {
		// Rebuilt from scratch each time; the order of the calls is the order of the grid.
		apps.clear();
		boolean teacher = appContext.getHost().isTeacher();
		addApp(APP_WEIKE_HISTORY, R.string.view_history, R.drawable.icon_weike_black);
		addApp(Constants.APP_ID_WEIKE, R.string.weike_library, R.drawable.icon_weike_black);
		if (teacher) {
			addApp(APP_WEIKE_PUBLISH, R.string.publish_weike_title, R.drawable.icon_attachments_video);
			addApp(Constants.APP_ID_RES, R.string.my_resource, R.drawable.icon_attachments_doc);
			addApp(Constants.APP_ID_CHANNAL_TEACHER, R.string.channel_teacher_title, R.drawable.icon_teacher_channel);
		}
		// The class-file app is added only when appContext's apps lack that id.
		if (!appContext.getApps().contains("banjiwenjian")) {
			addApp(Constants.APP_ID_CLASS_FILE, R.string.classfile_title, R.drawable.icon_classfile_black);
		}
		// Pads to full rows of four: 3 apps get 1 blank, 5 get 3, and 8 get none.
		while (apps.size() % 4 != 0) {
			apps.add(new ClassApp());
		}
	}

	private void addApp(String id, int name, int icon) {
		ClassApp app = new ClassApp();
		app.setId(id);
		app.setName(getString(name));
		app.setResId(icon);
		apps.add(app);
	}

	private void openApp(ClassApp app) {
		String id = app.getId();
		// Blank padding cells have no id and do nothing.
		if (TextUtils.isEmpty(id)) {
			return;
		}
		if (APP_WEIKE_HISTORY.equals(id)) {
			// Weike history stays inside Main's fragment stack; the other apps start activities.
			mainActivity.addFragmentToStack(new HomeWeikFragment());
		} else if (Constants.APP_ID_WEIKE.equals(id)) {
			Intent intent = new Intent(getActivity(), TweetWeiKeFragmentActivity.class);
			intent.putExtra(Constants.KEY_VIEW_TYPE, ViewType.TWEET_WEIKE);
			startActivity(intent);
		} else if (APP_WEIKE_PUBLISH.equals(id)) {
			startActivity(new Intent(getActivity(), PublishWeike.class).setAction("upload"));
		} else if (Constants.APP_ID_RES.equals(id)) {
			startActivity(new Intent(getActivity(), TaResourcesView.class));
		} else if (Constants.APP_ID_CHANNAL_TEACHER.equals(id)) {
			startActivity(new Intent(getActivity(), ChannelActivity.class).putExtra("channel_type", "teacher"));
		} else if (Constants.APP_ID_CLASS_FILE.equals(id)) {
			// Teachers always open class files; others open them only when the settings say they
			// have a class, and are otherwise offered a dialog to join one.
			if (appContext.getHost().isTeacher() || appContext.getSettingManager().isHaveClass()) {
				startActivity(new Intent(getActivity(), ClassFileView.class));
			} else {
				UIhelper.showJoinClassDialog(getActivity(), null);
			}
		}
	}

	// ---- adapters and server shapes ------------------------------------------------------------

	private class HomeworkAdapter extends ArrayListAdapter<Homework> {

		HomeworkAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder keeps the row's views in the tag, so findViewById runs only once for each
			// inflated row.
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_homework, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.homework_icon);
				holder.title = (TextView) convertView.findViewById(R.id.homework_title);
				holder.content = (TextView) convertView.findViewById(R.id.homework_content);
				holder.from = (TextView) convertView.findViewById(R.id.homework_from);
				holder.status = (TextView) convertView.findViewById(R.id.homework_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Homework hw = getItem(position);
			// Icons cycle through CRILE_RESIDS by position: with 4 entries, row 5 uses index 1.
			holder.icon.setImageResource(Constants.CRILE_RESIDS[position % Constants.CRILE_RESIDS.length]);
			holder.title.setText(TextUtils.isEmpty(hw.subjectName) ? hw.name
					: mContext.getString(R.string.homework_title_form, hw.subjectName, hw.name));
			holder.content.setText(hw.content);
			// dateline is multiplied by 1000 before formatting, so it is taken to be in seconds.
			String date = DateUtils.getDateToStr(hw.dateline * 1000);
			// The deadline part appears only when the server sent one.
			holder.from.setText(TextUtils.isEmpty(hw.deadline)
					? mContext.getString(R.string.homework_from_form, hw.title, date)
					: mContext.getString(R.string.homework_from_deadline_form, hw.title, date, hw.deadline));
			// Teachers see the answer count in gray; students see done in green or not done in
			// red.
			if (appContext.getHost().isTeacher()) {
				holder.status.setText(mContext.getString(R.string.homework_answer_count, hw.answerCount));
				holder.status.setTextColor(getResources().getColor(R.color.gray));
			} else if (hw.done) {
				holder.status.setText(R.string.homework_done);
				holder.status.setTextColor(getResources().getColor(R.color.green));
			} else {
				holder.status.setText(R.string.homework_not_done);
				holder.status.setTextColor(getResources().getColor(R.color.red));
			}
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView from;
		TextView status;
	}

	private class CourseAdapter extends ArrayListAdapter<Course> {

		CourseAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_1, parent, false);
			}
			Course course = getItem(position);
			((TextView) convertView.findViewById(R.id.text1)).setText(TextUtils.isEmpty(course.className)
					? course.name : course.name + " (" + course.className + ")");
			return convertView;
		}
	}

	/** One homework as homework/{uid}/list sends it. */
	static class Homework {
		/**
		 * Passed to HomeWorkStdSubmitActivity with the name as its title.
		 */
		String id;
		/** the teacher's name */
		String title;
		String name;
		String content;
		long dateline;
		String deadline;
		String subjectName;
		int answerCount;
		boolean done;
	}

	/**
	 * Reply of the homework list; the success path treats a null list as empty.
	 */
	static class HomeworkList extends MsgResult {
		List<Homework> list;
	}

	/** One course of course/{uid}/overview. */
	static class Course {
		/**
		 * Null for the "all" entry; otherwise sent as courseId in the homework query.
		 */
		String id;
		String name;
		String className;
	}

	/**
	 * Reply of loadTaCourseInfo; a null list leaves only "all" in the popup.
	 */
	static class CourseList extends MsgResult {
		List<Course> list;
	}
}
