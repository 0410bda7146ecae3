/*
 * Lets the user pick at most one grade, one subject and one teacher as filters, then returns those
 * picks to the calling screen. onCreate reads any earlier picks from the intent extras and builds
 * three adapters over shared data lists. It then runs LoadDataTask on the app executor, which
 * refills those lists and posts a message to MyHandler; on the main thread the handler either
 * refreshes the adapters or shows the failure view. The radio group swaps the list's adapter and
 * the `sort` value, so each tap toggles the pick in the matching selection list. The header's OK
 * button puts the picks into the result intent and closes the screen.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.GradeDTO;
import cn.com.belterix.clover.manager.dto.SubjectDTO;
import cn.com.belterix.clover.manager.dto.TeacherDTO;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SiftView  extends FoxIocActivity{

	/**
	 * Message codes for MyHandler: NETWORK_ERROR is posted when the service throws, and
	 * LOADING_REFURBISH is posted after all three lists are filled.
	 */
	private static final int NETWORK_ERROR = -1;
	private static final int LOADING_REFURBISH = 0;
	/**
	 * These three strings serve two purposes: they are the keys read from the service's result
	 * map, and they are the values of `sort` that name the active tab.
	 */
	private static final String GRADLEVELLIST = "gradLevelList";

	private static final String SUBJECTLIST = "subjectList";
	private static final String TEACHERLIST = "teacherList";
	/**
	 * When classFlag equals this value the exam sift is loaded. Any other value, including 0 when
	 * the intent has no extras, loads the weike sift.
	 */
	private static final int CLASS_FLAG = 1000;
	private HeaderView headerView;
	private ImageView headerBack;
	/**
	 * Starts on the grade tab, which matches the grade adapter set on the list in onCreate.
	 */
	private String sort = GRADLEVELLIST;
	@ViewInject(id=R.id.rb_teacher)
	private RadioButton rbTeacher;
	@ViewInject(id=R.id.rb_subject)
	private RadioButton rbSubject;
	@ViewInject(id=R.id.rb_grade)
	private RadioButton rbGrade;
	@ViewInject(id=R.id.rg_sift)
	private RadioGroup rgSift;
	@ViewInject(id=R.id.siftList)
	private ListView siftList;
	@ViewInject(id = R.id.grade_layout)
	private RelativeLayout grade_layout;
	@ViewInject(id = R.anim.circle)
	private Animation animLoading;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	@ViewInject(id = R.id.view_load_fail)
	private View noDataView;
	private TeacherAdater teacherAdapter ;
	private TextView tvOk;

	private GradeAdater gradeAdapter;
	private SubjectAdater subjectAdater;
	private int classFlag ;
	private AppContext appContext;
	private GradeDTO cacheGradeDTO;
	private SubjectDTO cacheSubjectDTO;
	private TeacherDTO cacheTeacherDTO;
	/**
	 * Each selection list holds zero or one item and acts as a single optional pick. The click
	 * handler, the adapters and the OK button all share these lists.
	 */
	private ArrayList<TeacherDTO> teacherSelected = new ArrayList<TeacherDTO>() ;
	private ArrayList<SubjectDTO> subjectSelected = new ArrayList<SubjectDTO>() ;
	private ArrayList<GradeDTO> gradeSelected = new ArrayList<GradeDTO>() ;

	/**
	 * These are the same list objects handed to the adapters. The load task refills them in place,
	 * so the adapters only need notifyDataSetChanged.
	 */
	private ArrayList<TeacherDTO> teacherData = new ArrayList<TeacherDTO>() ;
	private ArrayList<SubjectDTO> subjectData = new ArrayList<SubjectDTO>() ;
	private ArrayList<GradeDTO> gradeData = new ArrayList<GradeDTO>() ;
	/**
	 * Built during field initialisation, so it binds to the thread that creates the activity and
	 * handles messages there.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * When true, the teacher tab is hidden and the flag is passed on to loadSiftOfWeike.
	 */
	private boolean isMyWeik;
	@Inject
	private TweetService tweetService;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_sift_layout);
		appContext = (AppContext) getApplication();
		initHeaderview(savedInstanceState);
		// Extras are optional. Without them classFlag stays 0, isMyWeik stays false and nothing is
		// preselected.
		Bundle b = getIntent().getExtras();
		if(b != null){
			classFlag = b.getInt("ClassFlag");
			cacheGradeDTO =(GradeDTO) b.get("GradeDTO");
			cacheSubjectDTO  =  (SubjectDTO) b.get("SubjectDTO");
			cacheTeacherDTO  = (TeacherDTO) b.get("TeacherDTO");
			isMyWeik = b.getBoolean("isMyWeik");
		}
		if(isMyWeik){
			rbTeacher.setVisibility(View.GONE);
		}
		// Seeding the selections with the earlier picks makes those rows show the tick once the
		// data arrives.
		if(cacheGradeDTO != null){
			gradeSelected.add(cacheGradeDTO);
		}
		if(cacheSubjectDTO != null){
			subjectSelected.add(cacheSubjectDTO);
		}
		if(cacheTeacherDTO != null){
			teacherSelected.add(cacheTeacherDTO);
		}
		
		teacherAdapter = new TeacherAdater(teacherData);
		subjectAdater = new SubjectAdater(subjectData);
		gradeAdapter = new GradeAdater(gradeData);
		siftList.setAdapter(gradeAdapter);
		// The list stays hidden behind the spinning image until the handler reports success or
		// failure.
		showLoadingView() ;
		loadData();
		rgSift.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the adapter and `sort` change here. The selections are left alone, so picks
				// survive switching between tabs.
				if (rbGrade.getId() == checkedId) {
					sort = GRADLEVELLIST;
					siftList.setAdapter(gradeAdapter);
				} else if (rbSubject.getId() == checkedId) {
					sort = SUBJECTLIST;
					siftList.setAdapter(subjectAdater);
				} else if (rbTeacher.getId() == checkedId) {
					sort = TEACHERLIST;
					siftList.setAdapter(teacherAdapter);
				}
			}
		});
		siftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Tapping the row that is already picked clears it; tapping any other row replaces
				// the pick. Grade rows match only when both levelId and grade are equal. For
				// example, with (levelId A, grade 3) picked, tapping (A, 3) clears the pick, while
				// tapping (A, 4) replaces it.
				if(GRADLEVELLIST.equals(sort)){
					if(gradeSelected.size() !=0&&gradeSelected.get(0).getLevelId().equals(gradeData.get(position).getLevelId())&&
							gradeSelected.get(0).getGrade().equals(gradeData.get(position).getGrade())){
						gradeSelected.clear();
					}else{
						gradeSelected.clear();
						gradeSelected.add(gradeData.get(position));
					}

					gradeAdapter.notifyDataSetChanged();
				}else if(SUBJECTLIST.equals(sort)){
					// Subjects are compared by subjectId alone.
					if(subjectSelected.size() !=0&&subjectSelected.get(0).getSubjectId().equals(subjectData.get(position).getSubjectId())){
						subjectSelected.clear();
					}else{
						subjectSelected.clear();
						subjectSelected.add(subjectData.get(position));
					}

					subjectAdater.notifyDataSetChanged();
				}else if(TEACHERLIST.equals(sort)){
					// Teachers are compared by teacherId alone.
					if(teacherSelected.size() !=0&&teacherSelected.get(0).getTeacherId().equals(teacherData.get(position).getTeacherId())){
						teacherSelected.clear();
					}else{
						teacherSelected.clear();
						teacherSelected.add(teacherData.get(position));
					}

					teacherAdapter.notifyDataSetChanged();
				}
			}
		});

	}
	private void initHeaderview(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.tv_sort);
		headerBack = headerView.getRivBack();
		tvOk = headerView.getOperateTextView();
		tvOk.setVisibility(View.VISIBLE);
		tvOk.setText(R.string.tv_ok);

		// Back closes the screen without setting a result.
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// Only non-empty selections go into the bundle, so the caller finds no key for a category
		// the user cleared. The result code is 0.
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				if(gradeSelected.size() !=0){
					b.putParcelable("GradeDTO", gradeSelected.get(0));
				}
				if(subjectSelected.size() !=0){
					b.putParcelable("SubjectDTO", subjectSelected.get(0));
				}
				if(teacherSelected.size() !=0){
					b.putParcelable("TeacherDTO", teacherSelected.get(0));
				}
				intent.putExtras(b);
				setResult(0, intent);
				finish();
			}
		});
	}
	/**
	 * Shows the spinner and hides the list while the load runs.
	 */
	private void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
		siftList.setVisibility(View.GONE);

	}
	/**
	 * The handler calls this on success. All three adapters are notified because the load task
	 * replaces all three data lists at once.
	 */
	private void flushAdapter(){
		ivLoading.clearAnimation();
		ivLoading.setVisibility(View.GONE);
		gradeAdapter.notifyDataSetChanged();
		teacherAdapter.notifyDataSetChanged();
		subjectAdater.notifyDataSetChanged();
		siftList.setVisibility(View.VISIBLE);
	}
	/**
	 * The handler calls this on a service exception. The list stays hidden, and the failure view
	 * plus a network-error toast are shown instead.
	 */
	private void onNotFoundData() {
		ivLoading.setVisibility(View.GONE);
		ivLoading.clearAnimation();
		noDataView.setVisibility(View.VISIBLE);
		FoxToast.showWarning(getApplicationContext(),
				getString(R.string.ex_network_error), Toast.LENGTH_SHORT);
	}
	private void loadData() {
		appContext.getExecutor().execute(LoadDataTask);
	}
	/**
	 * Runs on the app executor, off the main thread, and passes it the host's id. Results go back
	 * only through mHandler messages.
	 */
	private Runnable LoadDataTask = new Runnable() {	
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			try {
				HashMap<String, Object> map;
				// Picks the service call from classFlag, which was read from the intent extras.
				if(CLASS_FLAG==classFlag){
					map = tweetService.loadSiftOfExam(appContext.getHost()
							.getId(),SiftView.this);
				}else{
					map = tweetService.loadSiftOfWeike(appContext.getHost()
							.getId(),SiftView.this,isMyWeik);
				}
				
				// A null map sends no message, so the spinner stays on screen.
				if (map != null) {
					ArrayList<GradeDTO> tempGradeData = (ArrayList<GradeDTO>) map
							.get(GRADLEVELLIST);
					// Each list is cleared and refilled rather than replaced, because the adapters
					// hold these exact list objects.
					gradeData.clear();
					gradeData.addAll(tempGradeData);
					ArrayList<SubjectDTO> tempSubjectData = (ArrayList<SubjectDTO>) map
							.get(SUBJECTLIST);
					subjectData.clear();
					subjectData.addAll(tempSubjectData);
					ArrayList<TeacherDTO> tempTeacherData = (ArrayList<TeacherDTO>) map
							.get(TEACHERLIST);
					teacherData.clear();
					teacherData.addAll(tempTeacherData);
					mHandler.sendEmptyMessage(LOADING_REFURBISH);
				} 

			} catch (TweetException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows each teacher by author name and ticks the row whose teacherId equals the current pick.
	 * getItemId returns 0 for every row.
	 */
	class TeacherAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<TeacherDTO> teacherData;
		public TeacherAdater(ArrayList<TeacherDTO> teacherData){
			this.teacherData =teacherData;
			inflater = LayoutInflater.from(SiftView.this);
		}

		@Override
		public int getCount() {
			return teacherData.size();
		}

		@Override
		public Object getItem(int position) {
			return teacherData.get(position);

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: child views are looked up once when a row is inflated, then
			// read back from the tag when Android recycles that row.
			ViewHolder holder;  
			if (convertView == null) {  

				convertView = inflater.inflate(R.layout.item_sift, null);
				holder = new ViewHolder();  
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.rb_checked = (ImageView)convertView.findViewById(R.id.rb_checked);
				convertView.setTag(holder);
			}else {  
				holder = (ViewHolder) convertView.getTag();  
			}  
			holder.tv_name.setText(teacherData.get(position).getAuthorName());
			
			// The tick is set or cleared on every bind, so a recycled row never keeps a stale tick
			// from its previous position.
			if(teacherSelected.size()!=0&&teacherSelected.get(0).getTeacherId().equals(teacherData.get(position).getTeacherId())){
				holder.rb_checked.setVisibility(View.VISIBLE);
			}else{
				holder.rb_checked.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView tv_name;
			private ImageView rb_checked;
		}
	}
	/**
	 * Labels each row with getLevelGradeName. The tick requires both levelId and grade to match,
	 * which is the same rule the click handler uses.
	 */
	class GradeAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<GradeDTO> gradeData;
		public GradeAdater(ArrayList<GradeDTO> gradeData){
			this.gradeData =gradeData;
			inflater = LayoutInflater.from(SiftView.this);
		}

		@Override
		public int getCount() {
			return gradeData.size();
		}

		@Override
		public Object getItem(int position) {
			return gradeData.get(position);

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			if (convertView == null) {  

				convertView = inflater.inflate(R.layout.item_sift, null);
				holder = new ViewHolder();  
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.rb_checked = (ImageView)convertView.findViewById(R.id.rb_checked);
				convertView.setTag(holder);
			}else {  
				holder = (ViewHolder) convertView.getTag();  
			}  
			holder.tv_name.setText(gradeData.get(position).getLevelGradeName());
			if(gradeSelected.size()!=0&&gradeSelected.get(0).getLevelId().equals(gradeData.get(position).getLevelId())
					&&gradeSelected.get(0).getGrade().equals(gradeData.get(position).getGrade())){
				holder.rb_checked.setVisibility(View.VISIBLE);
			}else{
				holder.rb_checked.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView tv_name;
			private ImageView rb_checked;
		}
	}
	/**
	 * Labels each row with the subject name and ticks the row whose subjectId matches the pick.
	 */
	class SubjectAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<SubjectDTO> subjectData;
		public SubjectAdater(ArrayList<SubjectDTO> subjectData){
			this.subjectData =subjectData;
			inflater = LayoutInflater.from(SiftView.this);
		}

		@Override
		public int getCount() {
			return subjectData.size();
		}

		@Override
		public Object getItem(int position) {
			return subjectData.get(position);

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			if (convertView == null) {  
				convertView = inflater.inflate(R.layout.item_sift, null);
				holder = new ViewHolder();  
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.rb_checked = (ImageView)convertView.findViewById(R.id.rb_checked);
				convertView.setTag(holder);
			}else {  
				holder = (ViewHolder) convertView.getTag();  
			}  
			holder.tv_name.setText(subjectData.get(position).getSubjectName());
			if(subjectSelected.size()!=0&&subjectSelected.get(0).getSubjectId().equals(subjectData.get(position).getSubjectId())){
				holder.rb_checked.setVisibility(View.VISIBLE);
			}else{
				holder.rb_checked.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView tv_name;
			private ImageView rb_checked;
		}
	}
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep it strongly
	 * reachable.
	 */
	class MyHandler extends Handler {
		WeakReference<SiftView> reference;

		public MyHandler(SiftView activity) {
			reference = new WeakReference<SiftView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SiftView activity = reference.get();
			switch (msg.what) {
			case NETWORK_ERROR:
				activity.onNotFoundData();
				break;
			case LOADING_REFURBISH:
				activity.flushAdapter();
				// Clears the failure view in case an earlier attempt left it visible.
				activity.noDataView.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}


}
