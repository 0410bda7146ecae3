/*
 * Builds and drives a grid of class apps. It starts with built-in entries, then replaces the list
 * with built-ins plus server-fetched apps whenever the app view is resumed. Clicks are routed by
 * id: to an in-app screen, to an external app launched by explicit component, or to a web view for
 * plain URL entries. When an external app is missing, the user can queue its APK download through
 * the shared RemoteManager or cancel it. Download progress comes back through the observer, is
 * handed to a handler, written onto the matching grid items, and at 100 triggers opening the saved
 * APK.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ClassAppAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.CourseApi;
import cn.com.belterix.clover.album.api.CourseApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.ClassApp;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.remote.RemotoObserver;
import cn.com.belterix.clover.utils.upload.OperatingStatus;
import cn.com.belterix.clover.view.GrowthRecordActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.TimeTableActivity;
import cn.com.belterix.clover.widget.ViewType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ioc.view.FoxIocFragment;
import com.tencent.stat.StatService;
import com.tools.FileUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: H5AppsFragment 
 */
public class H5AppsFragment extends FoxIocFragment implements AdapterView.OnItemClickListener{
	
	/**安装H5App  {@link #mHandler}*/
	public static final int MSG_INSTALL_APK = 7;
	/**更新安装进度 */
	public static final int MSG_NOTIFY_PROGRESSBAR = 5;
	
	private AppContext appContext;
	
	private ClassAppAdapter mGridAdapter;
	/**
	 * Backing list for the grid; the click handler, the refresh task, the padding loops and the
	 * progress handler all index or mutate it, so grid positions equal indexes here.
	 */
	private List<ClassApp> appItems = new ArrayList<ClassApp>();
	private Main mainActivity;
	private GridView mGrid;
	/**
	 * Kept so a second loadApps call can cancel a still-running fetch before starting a new one.
	 */
	private BaseTask<Void, List<ClassApp>> mAppTask;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (Main) getActivity();
		appContext = AppContext.getInstance();
		// Registered here and deregistered in onDestroy, so progress callbacks arrive only while
		// the fragment exists.
		appContext.getRemoteManager().registerRemoteObserver(observer);
		loadDefaultApp();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		appContext.getRemoteManager().deregisterRemoteObserver(observer);
	}
	/**
	 * Runs before onCreateView on first creation and again on every successful refresh, after
	 * appItems is cleared. The time table entry is skipped when the app list already contains
	 * "kebiao", and growth record is skipped for teachers.
	 */
	private void loadDefaultApp() {
		addApp(appContext.getString(R.string.school_Report), "1022", R.drawable.ic_school_report);
		if(!appContext.getApps().contains("kebiao")){
		    addApp(appContext.getString(R.string.time_table), "1009", R.drawable.ic_table);
		}
		
		if(!appContext.getHost().isTeacher()){
			addApp(appContext.getString(R.string.Growth_record), "1021", R.drawable.ic_growth_record);
		}
		
		addApp(appContext.getString(R.string.iflytek_zao_wan_ting), "1023", R.drawable.ic_iflytek_zao_wan_ting);
		addApp(appContext.getString(R.string.iflytek_chiness_stroke), "1024", R.drawable.ic_iflytek_chiness_stroke);
		addApp(appContext.getString(R.string.iflytek_composition), "1025", R.drawable.ic_iflytek_composition);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only refreshes when the hosting Main is currently showing the app view.
		if (((Main)getActivity()).getCurrentType() == ViewType.APP) {
			loadApps();
		}
	}
	private void loadApps(){
		if (mAppTask != null && mAppTask.getStatus() == AsyncTask.Status.RUNNING) {
			mAppTask.cancel(true);
		}
		mAppTask = new BaseTask<Void, List<ClassApp>>() {
			
			@Override
			protected List<ClassApp> doInBackground(Void... params) {
				CourseApi service = new CourseApiImpl();
				List<ClassApp> result = null;
				try {
					String json = service.getApps();
					// Any failure in the request or the parsing is swallowed, leaving result null.
					result = new Gson().fromJson(json, new TypeToken<List<ClassApp>>(){}.getType());
				} catch (Exception e) {
				}
				return result;
			}
		};
		
		mAppTask.setTaskListener(new BaseTask.TaskListener<List<ClassApp>>() {
			
			@Override
			public void onSucess(List<ClassApp> result) {
				if (result.size() > 0) {
					// An empty server list leaves the current grid untouched. Otherwise the grid
					// is rebuilt as defaults followed by server apps, so default entries are not
					// duplicated.
					appItems.clear();
					loadDefaultApp();
					appItems.addAll(result);
					
					/* 补全   Item 为4  */
					for(int i = 0; i< appItems.size() % 4; i++) {
						// The loop bound size % 4 is re-read after each add, so this pads to the
						// next multiple of 4. For example, with 5 items: 5%4=1 adds one (6), 6%4=2
						// adds one (7), 7%4=3 adds one (8), then 8%4=0 stops.
						appItems.add(new ClassApp());
					}
					mGridAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailed(AlbumConnectException exception) {
			}
		});
		mAppTask.execute();
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the container is not used for layout params.
		View view = inflater.inflate(R.layout.h5_apps, null);
		initGridView(view);
		return view;
	}
	private void initGridView(View v) {
		
		mGridAdapter = new ClassAppAdapter(getActivity());
		mGridAdapter.setBgResid(R.drawable.bg_h5_app_item);
		mGridAdapter.setImageSize(getResources().getDimensionPixelSize(R.dimen.chat_file_image_size));
		mGrid = (GridView) v.findViewById(R.id.view_application_apps_list);
		mGrid.setAdapter(mGridAdapter);
		mGrid.setOnItemClickListener(this);
		
		/* 补全   Item 为4  */
		for(int i = 0; i< appItems.size() % 4; i++) {
			// Same padding as in the refresh listener, applied to the defaults gathered in
			// onCreate; blank padding items have no id and are ignored on click.
			appItems.add(new ClassApp());
		}
		
		mGridAdapter.setList(appItems);
	}
	/**
	 * The id string chosen here is what onItemClick and the progress handler match on.
	 */
	private void addApp(String appName, String id, int resId) {
		ClassApp app = new ClassApp();
		app.setName(appName);
		app.setId(id);
		app.setResId(resId);
		appItems.add(app);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ClassApp item = appItems.get(position);
		// Analytics are sent only for items with both id and name, and any failure while sending
		// is ignored so the click still proceeds.
		if (null != item && StringUtils.isNotBlank(item.getId()) && StringUtils.isNotBlank(item.getName())) {
			try {
				Properties props = new Properties();
				props.setProperty("schoolName", appContext.getSettingManager().getString("key_school_name"));
				props.setProperty("app_name", item.getName());
				
				StatService.trackCustomKVEvent(appContext, "event_app_click_mta", props);
			} catch (Exception e) {
			}
		}
        // Ids set in loadDefaultApp pick fixed destinations; any other item with a non-blank URL
        // opens in a web view, and blank padding items do nothing.
        if("1009".equals(item.getId())){
            Intent intent = new Intent();  
            intent.setClass(getActivity(), TimeTableActivity.class);  
            intent.putExtra("isTeacherTimeTable",true);
            startActivity(intent);  
        } else if ("1022".equals(item.getId())) {
        	ExamResultsFragment f = new ExamResultsFragment();
        	// The fragment is set as target of the exam-results fragment before it is pushed on
        	// Main's back stack.
        	f.setTarget(this);
        	mainActivity.addFragmentToStack(f);
        } else if("1021".equals(item.getId())){
        	Intent intent=new Intent(getActivity(), GrowthRecordActivity.class);
        	startActivity(intent);
        } else if("1023".equals(item.getId())){
        	String url = "https://yun.changyan.com/ejx/ZaoWanTing.apk";
        	// Stored on the item so a later download dialog has a URL to enqueue.
        	item.setUrl(url);
        	
        	Intent i=new Intent();
        	// Explicit component launch; if that app is not installed, startActivity throws and
        	// tryToOpenThirdPartyAPP falls back to the download dialogs.
        	i.setComponent(new ComponentName("com.iflytek.zaowanting", "com.iflytek.zaowanting.views.SplashActivity"));
        	i.putExtra("baseurl", "http://rest.changyan.com/api?&appkey=YOUR_APP_KEY&loacal=zh_CN&version=1.0&format=json&fromApp=1&ct=1&cver=55");
        	i.putExtra("token", "YOUR_TOKEN");
        	Bundle b = new Bundle();
        	b.putString("uid", appContext.getHost().getUid());
        	i.putExtras(b);
			
			tryToOpenThirdPartyAPP(item, i);
		} else if("1024".equals(item.getId())){
			String url = "https://yun.changyan.com/ejx/ChineseStroke.apk";
			item.setUrl(url);
			
			Intent i=new Intent();
			i.setComponent(new ComponentName("com.iflytek.ChineseStroke",	
					"com.iflytek.ChineseStroke.MainActivity"));
			i.putExtra("baseurl", "http://rest.changyan.com/api?&appkey=YOUR_APP_KEY&loacal=zh_CN&version=1.0&format=json&fromApp=1&ct=1&cver=55");			
			i.putExtra("token", "YOUR_TOKEN");
			Bundle b = new Bundle();
	    	b.putString("uid", appContext.getHost().getUid());
	    	
			// Sent as an empty list when the host has no class id.
			ArrayList<String>  classIds=new  ArrayList<String>();
			String classId  = appContext.getHost().getClassId();
			if(StringUtils.isNotBlank(classId)){
				classIds.add(classId);
			}
			b.putStringArrayList("classIds", classIds);
			i.putExtras(b);
			
			tryToOpenThirdPartyAPP(item, i);
			
		} else if("1025".equals(item.getId())){
			//阅读写作
			String url = "https://d.changyan.com/jxt/composition.apk";
			item.setUrl(url);
			
			Intent i=new Intent();
			i.setComponent(new ComponentName("com.iflytek.composition",
					"com.iflytek.composition.views.HomepageView"));
			i.putExtra("baseurl", "http://rest.changyan.com/api?&appkey=YOUR_APP_KEY&loacal=zh_CN&version=1.0&format=json&fromApp=1&ct=1&cver=55");			
			i.putExtra("token", "YOUR_TOKEN");
			
			Bundle b = new Bundle();
	    	b.putString("uid", appContext.getHost().getUid());
			i.putExtras(b);
			
			tryToOpenThirdPartyAPP(item, i);
		} else if(StringUtils.isNotBlank(item.getUrl())) {
			
			UIhelper.goToWebView(mainActivity, item.getUrl(), item.getName(), false);
		}
	}

	/**
	 * Opens the third-party app, or offers to download (or cancel downloading) its APK when it is not installed.
	 */
	private void tryToOpenThirdPartyAPP(final ClassApp item, Intent i) {
		try{
			// A status of 1 on the item comes from a download queued earlier in this session, so
			// the user is offered cancellation instead of a second download.
			startActivity(i);  
		}catch(ActivityNotFoundException e){  
			if (item.getStatus() == 1) {
				showCancleDownloadAPKDialog(item);
			} else {
				showDownloadAPKDialog(item);
			}
		}
	}
	private void showDownloadAPKDialog(final ClassApp item) {
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(getActivity(), R.string.sys_exit_title, R.string.app_not_install_tip);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before enqueuing so a repeat click while downloading shows the cancel
				// dialog.
				item.setStatus(1);
				
				ClassFileDTO classFileDTO = new ClassFileDTO();
				classFileDTO.setId(item.getId());
				classFileDTO.setSuffix("apk");
				classFileDTO.setNotityStatus(2);
				classFileDTO.setUrl(item.getUrl());
				classFileDTO.setSavePath(Constants.buildFilePath());
				// The saved name is id + ".apk" under Constants.buildFilePath(); the progress
				// handler rebuilds this exact path to open the file, so both must change together.
				classFileDTO.setSaveName(classFileDTO.getId()+"."+classFileDTO.getSuffix());
				classFileDTO.setAction("download");
				// Model id 7 is the key that getQueuedRemotes(7) uses in the cancel dialog and the
				// observer to find these jobs.
				classFileDTO.setModelId(7);
				appContext.getRemoteManager().remoteLoad(classFileDTO);
			}
		});
		foxDialog.setOnNegativeButtonClickListener(null);
		foxDialog.show();
	}
	private void showCancleDownloadAPKDialog(final ClassApp item) {
		FoxConfirmDialog foxDialog = new FoxConfirmDialog(getActivity(), R.string.sys_exit_title, R.string.app_download_cancle);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Matches the queued job by class-file id; if none is found, the status is still
				// reset to 0.
				ArrayList<RemoteJob> queued = appContext.getRemoteManager().getQueuedRemotes(7);
				RemoteJob needToCancleJob = null;
				for (RemoteJob remoteJob : queued) {
					if (item.getId().equals(remoteJob.getClassFile().getId())) {
						needToCancleJob = remoteJob;
						break;
					}
				}
				if (needToCancleJob != null) {
					appContext.getRemoteManager().deleteRemote(needToCancleJob);
				}
				item.setStatus(0);
				mGridAdapter.notifyDataSetChanged();
			}
		});
		foxDialog.setOnNegativeButtonClickListener(null);
		foxDialog.show();
	}
	
	/**
	 * Copies only progress and id from each queued job into new ClassApp objects, so appItems and
	 * the adapter are changed only by the handler rather than on the caller's thread.
	 */
	private RemotoObserver observer = new RemotoObserver() {
		@Override
		public void onRemoteStatusChanged(RemoteManager manager, OperatingStatus type) {
			ArrayList<RemoteJob> queued = manager.getQueuedRemotes(7);
			
			// With nothing queued there is nothing to update, and no message is posted.
			if (queued.size() == 0) {
				return ;
			}
			ArrayList<ClassApp> queuedCopy = new ArrayList<ClassApp>();
			for (RemoteJob remoteJob : queued) {
				ClassApp tmp = new ClassApp();
				tmp.setProgress(remoteJob.getProgress());
				tmp.setId(remoteJob.getClassFile().getId());
				queuedCopy.add(tmp);
			}
			Message message = mHandler.obtainMessage();
			message.obj = queuedCopy;
			message.what = MSG_NOTIFY_PROGRESSBAR;
			mHandler.sendMessage(message);
		}
	};
	
	
	/**
	 * Created during field initialisation, so it processes messages on the looper of the thread
	 * that constructs the fragment.
	 */
	private Handler mHandler = new MHandler(this);
	private static class MHandler extends Handler {
		
		/**
		 * Weak reference so pending or delayed messages do not keep a destroyed fragment alive;
		 * messages arriving after it is collected are dropped.
		 */
		WeakReference<H5AppsFragment> ref;
		
		public MHandler(H5AppsFragment fragment) {
			ref = new WeakReference<H5AppsFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			final H5AppsFragment activity = ref.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_NOTIFY_PROGRESSBAR:
					ArrayList<ClassApp> queuedCopy = (ArrayList<ClassApp>) msg.obj;
					for (ClassApp job : queuedCopy) {
						for (int i = 0 ; i< activity.appItems.size(); i++) {
							ClassApp item = activity.appItems.get(i);
							// Blank ids are skipped, so padding items never match a job.
							if (!StringUtils.isBlank(item.getId())&& item.getId().equals(job.getId())) {
								final int progress = job.getProgress();
								// At 100 the item gets status 2 and an install message is
								// scheduled; any lower value keeps status 1 so clicks still offer
								// cancellation.
								if (progress == 100) {
									Message ss = obtainMessage();
									String apkPath = Constants.buildFilePath()+job.getId()+".apk";
									ss.obj = apkPath;
									ss.what = MSG_INSTALL_APK;
									// Opening the APK is delayed by 500 ms rather than done inline
									// with the progress update.
									sendMessageDelayed(ss, 500);
									item.setStatus(2);
								}else {
									item.setStatus(1);
								}
								item.setProgress(progress);
							}
						}
					}
					activity.mGridAdapter.notifyDataSetChanged();
					break;

				case MSG_INSTALL_APK:
					String apkPath = (String) msg.obj;
					// Opens the APK path rebuilt from the same build path and id used when the
					// download was enqueued.
					FileUtils.openLocalFile(apkPath, null, activity.getActivity());
					break;
				}
			}
		}
	}
}
