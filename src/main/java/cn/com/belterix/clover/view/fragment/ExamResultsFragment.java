/*
 * Shows a paged, pull-to-refresh list of exam results and lets teachers filter it by class through
 * a drop-down under the header title. Refresh, load-more and class selection all go through
 * loadExamResults with a mode flag and the shared page counter. The background task fetches one
 * page of JSON, and its listener either replaces or extends datas before handing the list to the
 * adapter. The class list is fetched on the first title tap, prefixed with an "all" entry, and
 * cached in classes for later pop-ups. Students and parents start filtered to their own class id,
 * while teachers start with none.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.ClassModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.FindClassesTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.PopupListWindow;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.tencent.stat.StatService;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExamResultsFragment extends FoxIocFragment implements View.OnClickListener, AdapterView.OnItemClickListener,IXListViewLoadMore,IXListViewRefreshListener {

    /**
     * Mode flags passed to loadExamResults. LOAD_MORE appends the next page, while LOAD_REFREASH
     * and LOAD_FILTER clear datas first; LOAD_FILTER also shows a toast when the server returns no
     * list.
     */
    private static final int LOAD_MORE = 0x110;
    private static final int LOAD_REFREASH = 0x111;
    private static final int LOAD_FILTER = 0x112;
    /**
     * Rows requested per page; a reply shorter than this is taken as the last page and turns
     * pull-to-load off.
     */
    private static final int PAGE_SIZE = 20;

    @ViewInject(id = R.id.txt_neterr)
    private TextView emptyText;
    @ViewInject(id = R.id.emptyView)
    private View emptyView;

    private AppContext appContext;
    private Main mainActivity;
	private IXListView listView;
	private ExamResultAdapter madapter;
	private PopupListWindow mWindow;

    /**
     * Class filter sent with each request; null means results are not filtered by class.
     */
    String classId;

    /**
     * 当前页数
     */
    private volatile int page = 1;
	private ExamJsonBuilder jsonBuilder = new ExamJsonBuilder();

    /**
     * Rows gathered across pages; the adapter is given this same list after each successful load.
     */
    private List<ExamResult> datas = new ArrayList<ExamResult>();
    /**
     * Cached choices for the class pop-up, with the "all" entry first once loaded; it stays empty
     * until the first successful fetch.
     */
    private List<ClassModel> classes = new ArrayList<ClassModel>();
	/**
	 * The root view is kept across onCreateView calls, so the list and its loaded rows survive
	 * when the fragment is shown again from the back stack.
	 */
	View v;
	private boolean isSelected;
	TextView title;

    /**
     * The fixed seed makes the sequence of decorative line drawables repeat in the same order for
     * each new fragment instance.
     */
    private Random randow = new Random(47);
	/**
	 * When set, the target receives onActivityResult(10, RESULT_OK, null) from onDestroy.
	 */
	public void setTarget(Fragment target) {
		this.target = target;
	}

	Fragment target;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainActivity = (Main) getActivity();

        appContext = AppContext.getInstance();
        XmppMsgController.Factory.create(1).resert(SysType.SCORE_PUBLISH);
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a repeat call the cached root is first detached from its old parent, since a view can
		// have only one parent; no reload happens on this path.
		if (v != null) {
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		} else {
			v = inflater.inflate(R.layout.exam_result_fragment, null);
			listView = (IXListView) v.findViewById(R.id.listview);

			listView.setPullRefreshEnable(this);
			listView.setPullLoadEnable(this);

            madapter = new ExamResultAdapter(mainActivity);
			listView.setAdapter(madapter);

			initHeader(v);

            // Only students and parents get a fixed class; for teachers classId stays null until
            // they pick one from the pop-up.
            if(appContext.getHost().isStudent() || appContext.getHost().isParent()) {
                classId = appContext.getHost().getClassId();
            }
			listView.startRefresh();

            emptyText.setText(R.string.no_score_tips);
		}
		return v;
	}
	
	int y;

	private void initHeader(View v) {
		v.findViewById(R.id.header_plus).setVisibility(View.GONE);
		v.findViewById(R.id.header_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainActivity.getSupportFragmentManager().popBackStack();
					}
				});
		title = (TextView) v.findViewById(R.id.header_title);
		title.setText(R.string.school_Report);
		
		// Only teachers get the expand arrow and a clickable title, so only they can open the
		// class filter.
		if(appContext.getHost().isTeacher()) {
			title.setCompoundDrawablePadding(0);
			Drawable right = getResources().getDrawable(R.drawable.action_expand);
			// setCompoundDrawables draws nothing without bounds, so the drawable is given its
			// intrinsic size here.
			right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
			title.setCompoundDrawables(null, null, right, null);
			title.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_title:
			// Toggles the title's selected look while the pop-up is open; the dismiss listener
			// sets it back to false.
			isSelected = !isSelected;
			v.setSelected(isSelected);
			loadMyClasses();
			break;
		}
	}

	private void popClassesWinow() {
        // The window is built once and reused. Its adapter is bound to the classes list, so that
        // list must already be filled the first time this runs, which loadMyClasses ensures.
        if(mWindow == null) {
            y = getResources().getDimensionPixelSize(R.dimen.class_window_y_offset);
            mWindow = new PopupListWindow(mainActivity);
            classModelAdapter adapter = new classModelAdapter(mainActivity);
            mWindow.setAdapter(adapter);
            mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Height fills the screen below the drop-down offset y.
            mWindow.setFixHeight(UIhelper.getScreenHeight() - y);
            mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Restores full opacity after the 0.6 dimming applied when the window was
                    // shown.
                    mWindow.setWindowAlpha(1);
                    isSelected = false;
                    title.setSelected(isSelected);
                }
            });
            mWindow.setSelector(R.drawable.dialog_item_selector);
            mWindow.setOnItemClickListener(this);
            adapter.setList(classes);
        }

		mWindow.setWindowAlpha(0.6f);
		mWindow.showAsDropDown(title, 0, y);
	}

    private void loadMyClasses() {
        // A non-empty cache means the classes were already fetched. Otherwise they are fetched and
        // the pop-up opens from the success callback.
        if (classes.size() > 0) {
            popClassesWinow();
        } else {
            FindClassesTask mTask = new FindClassesTask(mainActivity);
            DefaultFeedListener listener = new DefaultFeedListener(
                    mainActivity.getWindow().getDecorView());
            mTask.setFeedListener(listener);
            mTask.setTaskListener(new BaseTask.TaskListener<List<ClassModel>>() {

                @Override
                public void onSucess(List<ClassModel> result) {
                    // Skips the update if the fragment was detached while the task ran.
                    if (getActivity() != null) {
                        // Only a name is set on this entry, and it is added before the fetched
                        // classes so it becomes the first row of the pop-up.
                        ClassModel all = new ClassModel();
                        all.setName(getString(R.string.view_note_publish_visual_for_all));
                        classes.add(all);
                        classes.addAll(result);
                        popClassesWinow();
                    }
                }

                @Override
                public void onFailed(AlbumConnectException exception) {
                    FoxToast.showWarning(mainActivity, exception.getMessage(), Toast.LENGTH_SHORT);
                }
            });
            mTask.execute("", "");
        }
    }

    private void updateEmptyStatus(boolean empty) {
        if(empty) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one page for the given class id at the current value of page. The type decides whether
     * the results replace or extend datas, and the failure path moves page back after a failed
     * LOAD_MORE.
     */
    private void loadExamResults(final int type, String id) {
		BaseTask<String, ExamResultList> mTask = new BaseTask<String, ExamResultList>() {

			protected ExamResultList doInBackground(String... params) {
				ExamResultList list = null;
				// Strips one leading comma before the request, so ",12" becomes "12"; a null id is
				// passed on unchanged.
				if(params[0] != null && params[0].startsWith(",")) {
					params[0] = params[0].substring(1);
				}
				ClassRoomApi service = new ClassRoomApiImpl();
				try {
                    // page is read here on the background thread, which is why the field is
                    // volatile.
                    String result = service.loadExamResults(mainActivity, params[0], String.valueOf(page), String.valueOf(PAGE_SIZE));
					if (result != null) {
						list = (jsonBuilder).build(result);
					}
				} catch (Exception e) {
					// Any failure is passed to publishProgress as an AlbumConnectException, and
					// the task returns null.
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return list;
			}

		};

		mTask.setTaskListener(new BaseTask.TaskListener<ExamResultList>() {
			
			@Override
			public void onSucess(ExamResultList result) {
				if (getActivity() != null) {
					listView.stopRefresh();
                    listView.stopLoadMore();
					if (result.isSuccess()) {
						if(madapter == null) {
                            madapter = new ExamResultAdapter(mainActivity);
						}
						// A null list on a filter query shows a "no report" toast, but an empty
						// non-null list does not.
						if (type == LOAD_FILTER && result.list == null) {
                            FoxToast.showToast(mainActivity, R.string.no_query_report, Toast.LENGTH_SHORT);
						}
                        // For example, with PAGE_SIZE 20 a reply of 12 rows means there is no
                        // further page, so pull-to-load stays off until onRefresh or onItemClick
                        // turns it on again.
                        if(result.list == null || result.list.size() < PAGE_SIZE) {
                            listView.disablePullLoad();
                        }
						// Refresh and filter replace the rows; LOAD_MORE keeps them and appends.
						if (type == LOAD_REFREASH || type == LOAD_FILTER) {
                            datas.clear();
                        }
						if(!CollectionUtils.isEmpty(result.list)) {
							datas.addAll(result.list);
						}

                        if(datas.size() == 0) {
                            updateEmptyStatus(true);
                        }else {
                            updateEmptyStatus(false);
                        }

                        madapter.setList(datas);
					}else {
                        FoxToast.showToast(mainActivity, result.getMsg(), Toast.LENGTH_SHORT);
					}
				}
			}

			public void onFailed(AlbumConnectException exception) {
                // Undoes the increment made in onLoadMore so that a retry asks for the same page;
                // page is never lowered below 1.
                if (type == LOAD_MORE && page > 1) {
                    page--;
                }
                // Rows already loaded stay visible after a failure; the empty view appears only
                // when nothing has loaded.
                if(datas.size() == 0) {
                    updateEmptyStatus(true);
                }
				listView.setLoadFailed();
                listView.stopRefresh();
                FoxToast.showWarning(mainActivity, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		mTask.execute(id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
		// Items come from classModelAdapter, so the cast matches the pop-up's list.
		ClassModel result = (ClassModel) ((Adapter) parent.getAdapter()).getItem(position);
		// A positive id selects that class and shows its level plus name as the title. Any other
		// id, such as the prepended entry's, clears the filter and restores the default title.
		if(result.getId() > 0) {
			classId = String.valueOf(result.getId());
			title.setText(result.getLevel() + result.getName());
		}else {
			classId = null;
			title.setText(R.string.school_Report);
		}
		// Filtering restarts from page 1. Pull-to-load is turned back on because the previous
		// class may have reached its last page.
		page = 1;
		loadExamResults(LOAD_FILTER, classId);
        listView.setPullLoadEnable(this);
        listView.setSelection(0);
		mWindow.dismiss();
	}

	class ExamResultAdapter extends ArrayListAdapter<ExamResult> {
		int margin = 0;

		public ExamResultAdapter(Activity context) {
			super(context);
			margin = context.getResources().getDimensionPixelSize(
					R.dimen.tweet_view_padding);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder viewHolder;
			if (v == null) {
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.exam_result_item, null);

				viewHolder.text1 = (TextView) v.findViewById(R.id.title);
				viewHolder.text2 = (TextView) v.findViewById(R.id.class_name);
				viewHolder.text3 = (TextView) v.findViewById(R.id.date);
				viewHolder.text4 = (TextView) v.findViewById(R.id.subjet);
				viewHolder.text5 = (TextView) v.findViewById(R.id.score);
				viewHolder.panel = v.findViewById(R.id.exam_panel);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			// mList is the list passed to setList, which here is datas.
			final ExamResult result = mList.get(position);
			viewHolder.text1.setText(result.name);
			
			
			// Each bind picks one of the first five LINE_RESIDS entries from the seeded generator,
			// so a row can get a different icon each time it is rebound.
			Drawable left = getResources().getDrawable(Constants.LINE_RESIDS[randow.nextInt(5)]);
			viewHolder.text1.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
			
			viewHolder.text2.setText(getString(R.string.exam_class_pre,
                    result.className));
			String dateString = result.date;
			if (!TextUtils.isEmpty(dateString)) {
				viewHolder.text3.setText(getString(R.string.exam_time_pre,
						dateString));
				viewHolder.text3.setVisibility(View.VISIBLE);
			} else {
				viewHolder.text3.setVisibility(View.GONE);
			}
			viewHolder.text4.setText(getString(R.string.exam_subject_pre,
					result.subjects));
			

			// The score line is shown only to non-teachers; for teachers, text5 keeps whatever
			// visibility the layout gives it.
			if(!appContext.getHost().isTeacher()) {
				viewHolder.text5.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(result.sum)) {
					// The formatted score is parsed as HTML, so markup in the format string is
					// rendered. An empty sum shows a fixed placeholder instead.
					viewHolder.text5.setText(Html.fromHtml(getString(R.string.exam_score_pre,result.sum)));
				}else {
					viewHolder.text5.setText(Html.fromHtml(getString(R.string.exam_score_pre,"无")));
				}
			}

			
			// The listener is replaced on every bind, so a recycled row opens the result it now
			// shows. Teachers go to the class member list, and everyone else goes to the score
			// result.
			viewHolder.panel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (result != null) {
						if(appContext.getHost().isTeacher()) {
							mainActivity.addFragmentToStack(ClassMembersFragment.newInstance(result.classId, result.id));
						}else {
						    mainActivity.addFragmentToStack(ScoreResultFragment.newInstance(result.classId, result.id,null));
						}
					}
				}
			});
			return v;

		}
	}

	class classModelAdapter extends ArrayListAdapter<ClassModel> {

		public classModelAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder viewHolder;
			if (v == null) {
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.simple_list_item_1, null);

				viewHolder.text1 = (TextView) v.findViewById(R.id.text1);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			ClassModel result = mList.get(position);
			// Entries without a level, such as the prepended "all" entry, show the name alone.
			if (result.getLevel() != null) {
				viewHolder.text1.setText(result.getLevel() + result.getName());
			} else {
				viewHolder.text1.setText(result.getName());
			}
			return v;

		}
	}

	/**
	 * Holder shared by both adapters; classModelAdapter fills only text1.
	 */
	static class ViewHolder {
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		TextView text5;
		View panel;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (target != null) {
			// Tells the target fragment, with request code 10, that this fragment is going away.
			target.onActivityResult(10, Activity.RESULT_OK, null);
		}
	}

    @Override
    public void onLoadMore() {
        // Page is advanced before the request and is rolled back if the load fails.
        page ++;
        loadExamResults(LOAD_MORE, classId);
    }

    @Override
    public void onRefresh() {
        // Restarts at the first page and turns pull-to-load back on, since a short last page may
        // have turned it off.
        page = 1;
        loadExamResults(LOAD_REFREASH, classId);
        listView.setPullLoadEnable(this);
    }


    /**
     * Parses the whole response into ExamResultList with the inherited gson and wraps any parse
     * error in AlbumConnectException.
     */
    class ExamJsonBuilder extends JsonBuilder<ExamResultList>{

        @Override
        public ExamResultList build(String jsonString)
                throws AlbumConnectException {
            try{
                return gson.fromJson(jsonString, ExamResultList.class);
            }catch(Exception e) {
                throw new AlbumConnectException(e);
            }
        }
    }

    /**
     * Gson fills these fields by name from the JSON; every value, including the ids and the score
     * sum, is kept as a string.
     */
    static class ExamResult {
        String id;
        String name;
        String classId;
        String className;
        String date;
        String subjects;
        String sum;
    }

    /**
     * The success flag and message come from MsgResult; list may be null or shorter than
     * PAGE_SIZE.
     */
    class ExamResultList extends MsgResult {
        List<ExamResult> list;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page time is tracked between onResume and onPause under the report title string.
        StatService.trackBeginPage(getActivity(), getString(R.string.school_Report));
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(getActivity(), getString(R.string.school_Report));
    }

}
