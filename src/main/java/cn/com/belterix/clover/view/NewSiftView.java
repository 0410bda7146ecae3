/*
 * Shows five filter rows (level, subject, version, grade, school) as tag flows and returns the
 * user's choice to the caller. On start it rebuilds the rows from lists passed in the intent
 * extras, or fetches them on the application executor; the fetch result comes back through
 * MyHandler on the main thread, which puts an "all" entry first in each row and fills the rows.
 * Tapping a school, level, subject or version tag clears the choices below it and fetches again
 * using the chosen ids, while tapping a grade tag only records it. The confirm button returns the
 * chosen indexes and items, plus every full list, with result code 10001; onCreate accepts those
 * same list extras to rebuild the rows without a fetch.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.TagAdapter;
import cn.com.belterix.clover.manager.dto.LevelSiftDTO;
import cn.com.belterix.clover.manager.dto.NewSiftDTO;
import cn.com.belterix.clover.manager.dto.SiftDTO;
import cn.com.belterix.clover.widget.FlowLayout;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.TagFlowLayout;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.melvirix.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewSiftView extends FoxIocActivity{

	private ImageView headerBack;
	private TextView tvOk;
	@Inject
	private TweetService tweetService;

	/**
	 * Lists backing the five tag rows; after a fetch, position 0 in a row is the "all" entry built
	 * in initDefData, so its id is null.
	 */
	private ArrayList<SiftDTO> levelList = new ArrayList<SiftDTO>();
	private ArrayList<SiftDTO> subjectList = new ArrayList<SiftDTO>();
	private ArrayList<SiftDTO> versionList = new ArrayList<SiftDTO>();
	private ArrayList<SiftDTO> gradeList = new ArrayList<SiftDTO>();
	private ArrayList<SiftDTO> schoolList = new ArrayList<SiftDTO>();
    
    /**
     * Lists read from the launch extras; if any of them has items, onCreate builds the rows from
     * them instead of fetching.
     */
    private ArrayList<SiftDTO> tempLevelList = new ArrayList<SiftDTO>();
    private ArrayList<SiftDTO> tempSubjectList = new ArrayList<SiftDTO>();
    private ArrayList<SiftDTO> tempVersionList = new ArrayList<SiftDTO>();
    private ArrayList<SiftDTO> tempGradeList = new ArrayList<SiftDTO>();
    private ArrayList<SiftDTO> tempSchoolList = new ArrayList<SiftDTO>();
	
    @ViewInject(id=R.id.id_gv_level)
	private TagFlowLayout levelFlow;
    @ViewInject(id=R.id.id_gv_subject)
	private TagFlowLayout subjectFlow;
    @ViewInject(id=R.id.id_gv_version)
	private TagFlowLayout versionFlow;
    @ViewInject(id=R.id.id_gv_grade)
	private TagFlowLayout gradeFlow;
    @ViewInject(id=R.id.id_gv_school)
	private TagFlowLayout schoolFlow;
	
    @ViewInject(id=R.id.level_layout)
    private LinearLayout level_layout;
    @ViewInject(id=R.id.subject_layout)
    private LinearLayout subject_layout;
    @ViewInject(id=R.id.version_layout)
    private LinearLayout version_layout;
    @ViewInject(id=R.id.grade_layout)
    private LinearLayout grade_layout;
    @ViewInject(id=R.id.school_layout)
    private LinearLayout school_layout;
    
	private AppContext appContext;

	@ViewInject(id = R.id.view_load_fail)
	private View noDataView;

	private LoadingWindow mLoading;
	
	/**
	 * Selected position in each row, read from the extras (Bundle.getInt gives 0 when a key is
	 * absent); 0 means the "all" entry, or no choice.
	 */
	private int curLevelIndex = 0;
	private int curSubjectIndex = 0;
	private int curVersionIndex = 0;
	private int curGradeIndex = 0;
	private int curSchoolIndex = 0;
	
	/**
	 * Ids passed to the service; they start null and are set only by tag clicks and the init*Id
	 * methods.
	 */
	private String levelId = null;
	private String subjectId = null;
	private String versionId = null;
	private String gradeId = null;
	private String schoolId = null;
	
	private String action;
	
	private HeaderView headerView;
	
	/**
	 * Message codes from LoadDataTask to MyHandler; NETWORK_ERROR and LOADING_FAIL are handled the
	 * same way.
	 */
	private static final int LOADING_SUCCESS = 0;
	private static final int LOADING_FAIL = 1;
	private static final int NETWORK_ERROR = -1;
	
    private MyHandler mHandler = new MyHandler(this);
	
	/**
	 * Runs on the main thread and holds the activity only weakly, so a pending message does not
	 * keep a finished activity in memory.
	 */
	static class MyHandler extends Handler{
        
		WeakReference<NewSiftView> reference;
		
		public MyHandler(NewSiftView activity){
			reference = new WeakReference<NewSiftView>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			NewSiftView activity = reference.get();
			
			switch (msg.what) {
			case LOADING_SUCCESS:
				// initDefData must run before create: it resets each list to the "all" entry, and
				// create then appends the fetched items after it.
				activity.initDefData((NewSiftDTO)msg.obj);
				activity.create((NewSiftDTO)msg.obj);
				activity.noDataView.setVisibility(View.GONE);//to hide
				break;
			case NETWORK_ERROR:
			case LOADING_FAIL: 
				activity.onNotFoundData();
				break;

			default:
				break;
			}
			
			// Runs for every message code, so the loading window closes on both success and
			// failure.
			activity.hideLoadingDialog();
			
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Runs on the executor, not the UI thread, so it only builds a Message and leaves all view
	 * work to mHandler.
	 */
	private Runnable LoadDataTask = new Runnable() {
    	
    	@Override
    	public void run() {
    	    
    		try {
    			NewSiftDTO newSift = null;
    			// The open-weik action uses a service call that takes no school id; every other
    			// action passes the action and schoolId along.
    			if( "action_open_weik".equals(action) ){
    				newSift = tweetService
							.loadNewSiftOfOpenWk(appContext.getHost().getId(), levelId, subjectId, versionId, gradeId, NewSiftView.this);
    			}else{
    				newSift = tweetService
							.loadNewSiftOfExamAndWeike(action, appContext.getHost().getId(), levelId, subjectId, versionId, gradeId, schoolId, NewSiftView.this);
    			} 
				Message msg = new Message();
    			if( newSift != null && newSift.isSuccess() ){
    				
    				// 辅导进来 年段和学科数据处理
    				if( "action_open_weik".equals(action) ){
    					// In this action the levels arrive as LevelSiftDTO items, so each is
    					// converted with toTrans and the result replaces the level list.
    					if( newSift.getGradLevelList() != null ){
    						ArrayList<SiftDTO> levels = new ArrayList<SiftDTO>();
    						for( LevelSiftDTO sift : newSift.getGradLevelList() ){
    							levels.add(sift.toTrans());
    						}
    						newSift.setLevelList(levels);
    					}
    					if( newSift.getSubjectList() != null ){
    						for( SiftDTO sift : newSift.getSubjectList() ){
    							// The value toTrans returns is discarded here, so only whatever it
    							// changes on the item itself takes effect.
    							sift.toTrans();
    						}
    					}
    				}
    				
    				msg.what = LOADING_SUCCESS;
    				msg.obj = newSift;
    				mHandler.sendMessage(msg);
    			}else{
    				// A null response or one whose isSuccess is false is treated like a failed
    				// request.
    				msg.what = LOADING_FAIL;
				    mHandler.sendMessage(msg);
    			}
			} catch (TweetException e) {
				// Both service exceptions are mapped to NETWORK_ERROR, which shows the no-data
				// view and a network warning.
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sift_layout);
		// appContext must be set before loadData, which takes its executor from it, and before
		// LoadDataTask, which reads the host id.
		appContext = (AppContext) getApplication();
		initHeaderview(savedInstanceState);
		action = getIntent().getAction();
		
	    Intent i = getIntent();
	    Bundle b = i.getExtras();
	    
	    if (b != null) {
	    
	     curLevelIndex = b.getInt("curLevelIndex");
	     curSubjectIndex = b.getInt("curSubjectIndex");
	     curVersionIndex = b.getInt("curVersionIndex");
	     curGradeIndex = b.getInt("curGradeIndex");
	     curSchoolIndex = b.getInt("curSchoolIndex");
	     
	     tempLevelList.clear();
	     if((ArrayList<SiftDTO>)b.getSerializable("tempLevel") != null){
	    	 tempLevelList.addAll((ArrayList<SiftDTO>)b.getSerializable("tempLevel"));
	     }
	     tempSubjectList.clear();
	     if((ArrayList<SiftDTO>)b.getSerializable("tempSubject") != null){
	    	 tempSubjectList.addAll((ArrayList<SiftDTO>)b.getSerializable("tempSubject"));
	     }
	     tempVersionList.clear();
	     if((ArrayList<SiftDTO>)b.getSerializable("tempVersion") != null){
	    	 tempVersionList.addAll((ArrayList<SiftDTO>)b.getSerializable("tempVersion"));
	     }
	     tempGradeList.clear();
	     if((ArrayList<SiftDTO>)b.getSerializable("tempGrade") != null){
	    	 tempGradeList.addAll((ArrayList<SiftDTO>)b.getSerializable("tempGrade"));
	     }
	     if((ArrayList<SiftDTO>)b.getSerializable("tempSchool") != null){
	    	 tempSchoolList.addAll((ArrayList<SiftDTO>)b.getSerializable("tempSchool"));
	     }
	    }
	    
	    // Extras with any list present skip both the fetch and initDefData, because those lists
	    // already came back from this screen's confirm button with their "all" entry first.
	    if( tempLevelList.size() > 0 || tempSubjectList.size() > 0 || tempVersionList.size() > 0 || tempGradeList.size() > 0 || tempSchoolList.size() > 0 ){
	    	NewSiftDTO sift = new NewSiftDTO();
	    	sift.setLevelList(tempLevelList);
	    	sift.setSubjectList(tempSubjectList);
	    	sift.setVersionList(tempVersionList);
	    	sift.setGradeList(tempGradeList);
	    	sift.setSchoolList(tempSchoolList);
	    	create(sift);
	    }else{
	    	loadData();
	    }
	}
	
	private void initHeaderview(Bundle savedInstanceState) {
    	
    	headerView = new HeaderView(this);
    	headerView.onCreate(savedInstanceState);
    	headerView.setTitle(R.string.tv_sort);
    	
    	headerBack = headerView.getRivBack();
    	tvOk= headerView.getOperateTextView();
    	tvOk.setVisibility(View.VISIBLE);
    	tvOk.setText(R.string.tv_ok);
    	
    	headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	
    	tvOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index 0 is the "all" entry, so a row left at 0 adds no index or item extra; for
				// example curLevelIndex 2 puts "curLevelIndex" 2 and levelList.get(2) as
				// "curLevel".
				Intent intent = new Intent();
				Bundle        b   = new Bundle();
				if( curLevelIndex != 0 ){
					b.putInt("curLevelIndex", curLevelIndex);
					b.putSerializable("curLevel", (Serializable) levelList.get(curLevelIndex));
				}
				// The full list is always added, even when nothing is chosen, so onCreate can
				// rebuild this row later without a fetch.
				b.putSerializable("tempLevel", levelList);
				if( curSubjectIndex != 0 ){
					b.putInt("curSubjectIndex", curSubjectIndex);
					b.putSerializable("curSubject", (Serializable) subjectList.get(curSubjectIndex));
				}
				b.putSerializable("tempSubject", subjectList);
				if( curVersionIndex != 0 ){
					b.putInt("curVersionIndex", curVersionIndex);
					b.putSerializable("curVersion", (Serializable) versionList.get(curVersionIndex));
				}
				b.putSerializable("tempVersion", versionList);
				if( curGradeIndex != 0 ){
					b.putInt("curGradeIndex", curGradeIndex);
					b.putSerializable("curGrade", (Serializable) gradeList.get(curGradeIndex));
				}
				b.putSerializable("tempGrade", gradeList);
				if( curSchoolIndex != 0 ){
					b.putInt("curSchoolIndex", curSchoolIndex);
					b.putSerializable("curSchool", (Serializable) schoolList.get(curSchoolIndex));
				}
				b.putSerializable("tempSchool", schoolList);
				
				intent.putExtras(b);
				setResult(10001, intent);
				
				finish();
			}
		});
	}

	/**
	 * Appends the given lists to the row lists and binds one adapter per row, then marks each
	 * row's current index as selected.
	 */
	private void create(NewSiftDTO sift) {
		if( sift.getLevelList() != null && sift.getLevelList().size() > 0 ){
			levelList.addAll(sift.getLevelList());
			// The click listener is attached only when this call brings items; the adapter is
			// still rebuilt so an empty row shows nothing.
			levelFlow.setOnTagClickListener(tagItemClickListener);
			
		}
		TagAdapter<SiftDTO> levelAdater = new TagAdapter<SiftDTO>(levelList) {
			@Override
			public View getView(FlowLayout parent, int position, SiftDTO t) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, levelFlow, false);
				tv.setText(t.getName());
				return tv;
			}
		};
		levelFlow.setAdapter(levelAdater);
		levelAdater.setSelectedList(curLevelIndex);
		
		if( sift.getSubjectList() != null && sift.getSubjectList().size() > 0 ){
			subjectList.addAll(sift.getSubjectList());
			subjectFlow.setOnTagClickListener(tagItemClickListener);
		}
		TagAdapter<SiftDTO> subjectAdater = new TagAdapter<SiftDTO>(subjectList) {
			@Override
			public View getView(FlowLayout parent, int position, SiftDTO t) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, subjectFlow, false);
				tv.setText(t.getName());
				return tv;
			}
		};
		subjectFlow.setAdapter(subjectAdater);
		subjectAdater.setSelectedList(curSubjectIndex);
		
		if( sift.getVersionList() != null && sift.getVersionList().size() > 0 ){
			versionList.addAll(sift.getVersionList());
			versionFlow.setOnTagClickListener(tagItemClickListener);
		}
		TagAdapter<SiftDTO> versionAdater = new TagAdapter<SiftDTO>(versionList) {
			@Override
			public View getView(FlowLayout parent, int position, SiftDTO t) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, versionFlow, false);
				tv.setText(t.getName());
				return tv;
			}
		};
		versionFlow.setAdapter(versionAdater);
		versionAdater.setSelectedList(curVersionIndex);
		
		if( sift.getGradeList() != null && sift.getGradeList().size() > 0 ){
			gradeList.addAll(sift.getGradeList());
			gradeFlow.setOnTagClickListener(tagItemClickListener);
		}
		TagAdapter<SiftDTO> gradeAdater = new TagAdapter<SiftDTO>(gradeList) {
			@Override
			public View getView(FlowLayout parent, int position, SiftDTO t) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, gradeFlow, false);
				tv.setText(t.getName());
				return tv;
			}
		};
		gradeFlow.setAdapter(gradeAdater);
		gradeAdater.setSelectedList(curGradeIndex);
		
		if( sift.getSchoolList() != null && sift.getSchoolList().size() > 0 ){
			schoolList.addAll(sift.getSchoolList());
			schoolFlow.setOnTagClickListener(tagItemClickListener);
		}
		TagAdapter<SiftDTO> schoolAdater = new TagAdapter<SiftDTO>(schoolList) {
			@Override
			public View getView(FlowLayout parent, int position, SiftDTO t) {
				TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_item, schoolFlow, false);
				tv.setText(t.getName());
				return tv;
			}
		};
		schoolFlow.setAdapter(schoolAdater);
		schoolAdater.setSelectedList(curSchoolIndex);
		
		// A row with no items is hidden, for example when the response had no school list and
		// schoolList was still empty.
		if( levelList != null && levelList.size() > 0 ){
			level_layout.setVisibility(View.VISIBLE);
		}else{
			level_layout.setVisibility(View.GONE);
		}
		
		if( subjectList != null && subjectList.size() > 0 ){
			subject_layout.setVisibility(View.VISIBLE);
		}else{
			subject_layout.setVisibility(View.GONE);
		}
		
		if( versionList != null && versionList.size() > 0 ){
			version_layout.setVisibility(View.VISIBLE);
		}else{
			version_layout.setVisibility(View.GONE);
		}
		
		if( gradeList != null && gradeList.size() > 0 ){
			grade_layout.setVisibility(View.VISIBLE);
		}else{
			grade_layout.setVisibility(View.GONE);
		}
		
		if( schoolList != null && schoolList.size() > 0 ){
			school_layout.setVisibility(View.VISIBLE);
		}else{
			school_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps only the first item, which after a fetch is the "all" entry; [all, A, B] becomes
	 * [all], and an empty list stays empty.
	 */
	private void doClear( List<SiftDTO> list ){
		SiftDTO dto = null;
		if( list.size() > 0 ){
			dto = list.get(0);
		}
		list.clear();
		if( dto != null ){
			list.add(dto);
		}
	}
	
	/**
	 * Builds an "all" entry with a null id from a string resource; choosing it sends a null id for
	 * that row.
	 */
	private void initDefData(NewSiftDTO sift) {
		SiftDTO defSift = new SiftDTO();
		defSift.setId(null);
		defSift.setName(getResources().getString(R.string.view_note_publish_visual_for_all));
		// The school row is reset only when the response has schools, so a response without them
		// leaves schoolList as it was.
		if( sift.getSchoolList() != null && sift.getSchoolList().size() > 0  ){
			schoolList.clear();
			if( !schoolList.contains(defSift) ){
				schoolList.add(0, defSift);
			}
		}
		
		// When the response has none of the four lists (school is not checked here), those rows
		// shrink to their first entry rather than being emptied.
		if( sift.getLevelList() == null && sift.getSubjectList() == null && sift.getVersionList() == null && sift.getGradeList() == null){
			doClear(levelList);
			doClear(subjectList);
			doClear(versionList);
			doClear(gradeList);
		}else{
			// Each row that comes back with items is reset to just the "all" entry, and create
			// then appends the fetched items after it.
			if( sift.getLevelList() != null && sift.getLevelList().size() > 0 ){
				levelList.clear();
				if( !levelList.contains(defSift) ){
					levelList.add(0, defSift);
				}
			}
			
			if( sift.getSubjectList() != null && sift.getSubjectList().size() > 0 ){
				subjectList.clear();
				if( !subjectList.contains(defSift) ){
					subjectList.add(0, defSift);
				}
			}
			
			if( sift.getVersionList() != null && sift.getVersionList().size() > 0 ){
				versionList.clear();
				if( !versionList.contains(defSift) ){
					versionList.add(0, defSift);
				}
			}
			
			if( sift.getGradeList() != null && sift.getGradeList().size() > 0 ){
				gradeList.clear();
				if( !gradeList.contains(defSift) ){
					gradeList.add(0, defSift);
				}
			}
		}
	}
	
	private void onNotFoundData() {
		noDataView.setVisibility(View.VISIBLE);
		FoxToast.showWarning(getApplicationContext(), getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
	}

	/**
	 * Shows the loading window before starting the task; MyHandler hides it once the task reports
	 * back.
	 */
	private void loadData() {
		showLoadingDialog();
		appContext.getExecutor().execute(LoadDataTask);
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	private void showLoadingDialog(){
		if(mLoading == null){
			mLoading = new LoadingWindow(this, getWindow().getDecorView());
		}
		mLoading.show();
	}
	
	private void hideLoadingDialog(){
		// mLoading is set here because every handler message comes from LoadDataTask, which only
		// loadData starts, after it has created the window.
		mLoading.dismiss();
	}
	
	/**
	 * Rows form a chain of school, level, subject, version and grade; choosing a tag resets every
	 * row after it in that chain to index 0 and its id to null, then fetches again.
	 */
	TagFlowLayout.OnTagClickListener tagItemClickListener = new TagFlowLayout.OnTagClickListener() {

		@Override
		public boolean onTagClick( View view, int position, FlowLayout parent) {
			if( parent == schoolFlow ){
				// The id is set only when the row has items, but the index is updated either way.
				if( schoolList != null && schoolList.size() > 0 )
				schoolId = schoolList.get(position).getId();
				curSchoolIndex = position;
				versionId = null;
				levelId = null;
				gradeId = null;
				subjectId = null;
				curVersionIndex = 0;
				curGradeIndex = 0;
				curSubjectIndex = 0;
				curLevelIndex = 0;
				
				loadData();
			}else if( parent == levelFlow ){
				if( levelList != null && levelList.size() > 0 )
				levelId = levelList.get(position).getId();
				subjectId = null;
				versionId = null;
				gradeId = null;
				curLevelIndex = position;
				curSubjectIndex = 0;
				curVersionIndex = 0;
				curGradeIndex = 0;
				
				// Restores the school id from its saved index when it is still null, as it is
				// after the rows were rebuilt from extras, where only indexes arrive.
				initLevelId();
				
				loadData();
			}else if( parent == subjectFlow ){
				if( subjectList != null && subjectList.size() > 0 )
				subjectId = subjectList.get(position).getId();
				versionId = null;
				gradeId = null;
				curSubjectIndex = position;
				curVersionIndex = 0;
				curGradeIndex = 0;
				
				initSubjectId();
				
				loadData();
			}else if( parent == versionFlow ){
				if( versionList != null && versionList.size() > 0 )
				versionId = versionList.get(position).getId();
				gradeId = null;
				curVersionIndex = position;
				curGradeIndex = 0;
				
				initVersionId();
				
				loadData();
			}else if( parent == gradeFlow ){
				if( gradeList != null && gradeList.size() > 0 )
				gradeId = gradeList.get(position).getId();
				curGradeIndex = position;
				
				// A grade tap triggers no fetch and returns true, while the other rows return
				// false.
				return true;
			}
			return false;
		}
	};

	/**
	 * Index 0 is the "all" entry, so only an index from 1 to size-1 fills schoolId; otherwise it
	 * stays null.
	 */
	private void initLevelId(){
		if( schoolList.size() > 0 && schoolId == null ){
			if( curSchoolIndex > 0 && curSchoolIndex < schoolList.size() ){
				schoolId = schoolList.get(curSchoolIndex).getId();
			}
		}
	}
	
	/**
	 * With a school row, a null schoolId means the ids were never set from clicks, so the school
	 * and level ids are both rebuilt from their indexes; without one, only a null levelId is
	 * rebuilt. Example: after a rebuild with curSchoolIndex 2 and curLevelIndex 1, a subject tap
	 * sets schoolId to schoolList.get(2) and levelId to levelList.get(1) before fetching.
	 */
	private void initSubjectId(){
		if( schoolList.size() > 0 ){
			if( schoolId == null ){
				if( curSchoolIndex > 0 && curSchoolIndex < schoolList.size() ){
					schoolId = schoolList.get(curSchoolIndex).getId();
				}
				if( curLevelIndex > 0 && curLevelIndex < levelList.size() ){
					levelId = levelList.get(curLevelIndex).getId();
				}
			}
		}else{
			if( levelId == null ){
				if( curLevelIndex > 0 && curLevelIndex < levelList.size() ){
					levelId = levelList.get(curLevelIndex).getId();
				}
			}
		}
	}
	
	/**
	 * Same recovery as initSubjectId, also filling subjectId from curSubjectIndex, so a version
	 * tap after a rebuild sends every parent id that was chosen.
	 */
	private void initVersionId(){
		if( schoolList.size() > 0 ){
			if( schoolId == null ){
				if( curSchoolIndex > 0 && curSchoolIndex < schoolList.size() ){
					schoolId = schoolList.get(curSchoolIndex).getId();
				}
				if( curLevelIndex > 0 && curLevelIndex < levelList.size() ){
					levelId = levelList.get(curLevelIndex).getId();
				}
				if( curSubjectIndex > 0 && curSubjectIndex < subjectList.size() ){
					subjectId = subjectList.get(curSubjectIndex).getId();
				}
			}
		}else{
			if( levelId == null ){
				if( curLevelIndex > 0 && curLevelIndex < levelList.size() ){
					levelId = levelList.get(curLevelIndex).getId();
				}
				if( curSubjectIndex > 0 && curSubjectIndex < subjectList.size() ){
					subjectId = subjectList.get(curSubjectIndex).getId();
				}
			}
		}
	}
}
