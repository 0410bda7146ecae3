/*
 * Hosts the app's home screen: a bar of five tabs, a header whose buttons change with the chosen
 * tab, and a fragment back stack in fragment_container that overlays the tabs for score, message,
 * letter, sign-in and other pages. onCreate builds everything in a fixed order: layout and XMPP
 * controllers, then the school check, header, tabs, broadcast receiver, update check, config and
 * advert loading, unread-message count and daemon service. Background results come back by three
 * routes: BaseTask listeners, the MessageBroadcast receiver, and MyHandler. MyHandler turns
 * message codes into fragment pushes or popups. Session-ending events (removal, conflict, mail
 * change) share one teardown path that clears the local account and then opens the login screen.
 */
package cn.com.belterix.clover.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.AppStart;
import cn.com.belterix.clover.adapter.FragmentTabAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.GroupApiImpl;
import cn.com.belterix.clover.album.model.SignatureModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.LoadConfigsTask;
import cn.com.belterix.clover.album.task.TaskManager;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.GroupInfoPreLoader;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.dialog.BoundRelationDialog;
import cn.com.belterix.clover.dialog.GuideWindow;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.VersionManager;
import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.service.DaemonService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.fragment.ClassAppFragment;
import cn.com.belterix.clover.view.fragment.ContactsFragment;
import cn.com.belterix.clover.view.fragment.H5AppsFragment;
import cn.com.belterix.clover.view.fragment.LetterListFragment;
import cn.com.belterix.clover.view.fragment.NoticeFragment;
import cn.com.belterix.clover.view.fragment.RecentMessageFragment;
import cn.com.belterix.clover.view.fragment.ScoreResultFragment;
import cn.com.belterix.clover.view.fragment.SignInFragment;
import cn.com.belterix.clover.view.fragment.StudyFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.TweetPopuWindow;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.tencent.stat.StatService;
import com.tools.HttpUtils;
import com.tools.SdCardUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.widget.path.PathMenuWindow;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends FoxIocActivity {

	public static final String TAG = "Clover-Main";
	/**
	 * Message codes handled in MyHandler.handleMessage. SHOW_TAB_PAGE carries the tab index in
	 * arg1 and SHOW_SCORE carries the exam id in obj.
	 */
	public static final int REQUEST_CODE_CONTACT 	  = 0;
	private static final int SHOW_SCORE 			  = 2;
	private static final int SHOW_RECENT_MSG 		  = 3;
	private static final int SHOW_LETTER_PAGE 		  = 5;
	private static final int SHOW_TAB_PAGE 	  		  = 4;
	protected static final int ACTIVENESS_RANK		  = 6;


	@ViewInject(id=R.id.view_main_title)	  private View vTitle;
	@ViewInject(id=R.id.big_ad_pages)		  private View adPages;
	@ViewInject(id=R.id.ad_page_image)		  private ImageView adImage;
	@ViewInject(id=R.id.ad_page_close)		  private View adClose;
	@ViewInject(id=R.id.widget_download_pb)   private ProgressBar    pbDownload;
	@ViewInject(id=R.id.widget_download)      private View vDownload;
	@ViewInject(id=R.id.widget_download_value)private TextView 		tvDownloadValue;
	@ViewInject(id=R.id.widget_footer_tabs)   private LinearLayout    llMenus;
	@ViewInject(id=R.id.widget_footer)   private View vFooter;
	@ViewInject(id=R.id.tweet_new_msg_count)  private TextView tvTweetNewCount;
	@ViewInject(id=R.id.conversation_new_msg_icon) private TextView tvConversationNewIcon;
	@ViewInject(id=R.id.app_new_msg_count)	  private TextView tvAppNewCount;

	@Inject private HttpUtils httpUtils;
	@Inject private AppService appService;

	private MessageBroadcast messageBroadcast;
	private RecentMessageFragment recentMsgFragment;
	private DiscoverView discoverView;
	private MeView meView;
	private StudyFragment studyView;
	private ClassAppFragment classFragment;
	private LoadingWindow mLoading;
	/**
	 * 前台页面View类型
	 */
	private ViewType currViewType = ViewType.TWEET;
	private List<Fragment> fragments;
	private AppContext appContext;
	private XmppDbTool xmppDbTool;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private SettingManager       setting;
	private TweetPopuWindow      tweetPopuWindow;
	private HeaderView 			 headerView;
	/**
	 * MyHandler keeps only a weak reference to this activity, so messages posted after it has been
	 * collected are dropped.
	 */
	private MyHandler 			 handler = new MyHandler(this);
	private PathMenuWindow		 mMenuWindow;
	private FragmentTabAdapter fragmentTabAdapter;
	/**
	 * Routes entries of the "+" menu. The school notice is checked first and only needs
	 * setting.isHaveSchoolNotice(). Every other entry needs an authorised account or an authorised
	 * teacher account, otherwise the join-class dialog is shown. Class notice, homework and weike
	 * additionally need the host to be in a class.
	 */
	private PathMenuWindow.OnMenuClickListener mMenuListener = new PathMenuWindow.OnMenuClickListener() {

		public void onMenuClick(PathMenuWindow.PathMenuBean menuItem) {
			if (menuItem != null) {
				if (menuItem.getAction().equals(PathMenuWindow.MenuAction.SCHOOL_NOTICE) && setting.isHaveSchoolNotice()) {
					UIUtils.toTweetPubView(Main.this, ViewType.TWEET_PUB_NOTIFACATION, true);
				}else {
					boolean validate = appContext.OperAuthorVerify() || appContext.isAuthTeacherAccount();
					if (!validate) {
						UIhelper.showJoinClassDialog(Main.this, null);
					} else {
						switch (menuItem.getAction()) {
						case EASSY:
							publishEssay();
							break;
						case EMOTION:
						    // An emotion note is allowed once a day. If the date stored under the
						    // host's id equals today's formatted date, a failure toast is shown
						    // instead of opening the editor.
						    if (DateUtils.formatDay(new Date()).equals(sharedPreferenceUtils.getString(appContext.getHost().getId()))) {
                                FoxToast.showToast(Main.this, R.string.view_emotion_tweet_publish_failer, 0);
                                 
                            } else {
                                editEmotionNote();
                            }
							
							break;
						case CLASS_NOTICE:
							if(setting.isHaveClass()){
								UIUtils.toTweetPubView(Main.this, ViewType.TWEET_PUB_NOTIFACATION, false);
							}else {
								UIhelper.showJoinClassDialog(Main.this, null);
							}
							break;
						case HOMEWORK:
							if (!setting.isHaveClass()){
								UIhelper.showJoinClassDialog(Main.this, null);
							}else {
								UIUtils.toTweetPubView(Main.this, ViewType.TWEET_PUB_HOMEWORK, false);
								    
							}
							
							break;
						case WEIKE:
							if(!setting.isHaveClass()){
								UIhelper.showJoinClassDialog(Main.this, null);
							}else {
								toWeikeView();
							}
							
							break;
						case CALL:
							 // The contacts fragment opens in call mode and is pushed over the
							 // tabs, so the back key returns to the current tab.
							 ContactsFragment fragment = new ContactsFragment();
						     fragment.setCallFlag(true);
						     addFragmentToStack(fragment);
							break;
						case ADD:
							startActivity(new Intent(Main.this,AddfriendsView.class));
							break;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Dropping the support library's saved fragment state stops the FragmentManager from restoring
	 * old fragment instances on recreation. initTabs always builds a fresh set, and restored
	 * copies would otherwise sit alongside them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.remove("android:support:fragments");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The root view is kept so that initXmppMsgController can attach its controllers to the
		// same view that becomes the content.
		View root = getLayoutInflater().inflate(R.layout.view_main, null);
		setContentView(root);

		initXmppMsgController(root);

		appContext = (AppContext) getApplication();
		setting    = appContext.getSettingManager();
		
		GroupInfoPreLoader.getInstance().preLoad();
		
		if (xmppDbTool == null) {
			xmppDbTool = XmppDbTool.getInstance(appContext);
		}
		// A host without a school is sent to the join flow. finish only schedules the activity's
		// end, so the remaining setup below still runs in this call.
		if(StringUtils.isEmpty(appContext.getHost().getSchoolId())){
			// 跳转加入学校
			UIhelper.toJoinClassOrSchool(this);
			finish();
		}
		// Analytics errors are caught and ignored so that the statistics call cannot stop startup.
		try {
			Properties props = new Properties();
			props.setProperty("schoolName", setting.getString("key_school_name"));
			StatService.trackCustomKVEvent(this, "event_school_mta", props);
		} catch (Exception e) {
			 
		}
		sharedPreferenceUtils = AppContext.getSharedPreferenceUtils();
		
		NativeUtils.getInstance(appContext).setMainHost(httpUtils.getHost());
		appContext.getHost().isTeacher();
		if (!SdCardUtils.isSdCardExist()) {
			FoxToast.showWarning(Main.this, R.string.ex_sdcard_not_found, 0);
		}

		initHeaderView();
		initTabs(savedInstanceState);

		messageBroadcast = new MessageBroadcast();
		registReceiver();

		// The version manager is created once and bound to the download progress views. It is told
		// not to toast when no update exists, then checks for an update.
		if (AppContext.isUpdateExist) {
			if (vm == null) {
				vm = VersionManager.getInstance();
			}
			vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);
			vm.initDownloadData(appService, this, httpUtils.getHost());
			vm.setShowVersionToast(false);
			vm.checkUpdate();
		}
		
		ShareSDK.initSDK(this);
		preloadConfigs();
		countUnreadMsg();

		Intent serviceIntent = new Intent(this, DaemonService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startService(serviceIntent);
		
		initMenuWindow();
		
		// If the stored relation setting does not validate, the host is asked to pick one;
		// boundRelation persists the choice.
		if(!setting.validateRelation()){
			boundRelation();
		}
		
		// Must run after initTabs, because it calls into recentMsgFragment, which initTabs
		// creates.
		poscessExtraData();
	}
	
	/**
	 * Wraps the dialog so that, besides its own handling, the chosen relation is saved under
	 * key_relation.
	 */
	private void boundRelation() {
		BoundRelationDialog dialog=new BoundRelationDialog(this){

			@Override
			protected void boundRelation(String relation) {
				super.boundRelation(relation);
				setting.putConfig("key_relation", relation);
			}
			
		};
		dialog.show();
		
	}
	
	/**
	 * Clears any stacked overlay fragments first, so the selected tab is visible rather than
	 * hidden under fragment_container.
	 */
	private void showTapPage(int which){
		clearFragment();
		fragmentTabAdapter.toPage(which);
		
	}
	/**
	 * Empties the overlay back stack. With two or more entries it pops synchronously up to and
	 * including the first entry (for three entries this removes all three), then queues a further
	 * pop. With exactly one entry it queues a single pop; with none it does nothing.
	 */
	public void clearFragment(){
		FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 1) {
        	fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	fm.popBackStack();
        }else if(count == 1){
        	  fm.popBackStack();
        }
	}
 
	/**
	 * Tags the root view and attaches four XMPP message controllers, indexes 0 to 3, to it.
	 * initMainTabs later refreshes 0, 2 and 3, and showScore resets 1.
	 */
	private void initXmppMsgController(View root) {
		root.setTag("tag1");
		XmppMsgController.Factory.create(0).attachView(root);
		XmppMsgController.Factory.create(1).attachView(root);
		XmppMsgController.Factory.create(2).attachView(root);
		XmppMsgController.Factory.create(3).attachView(root);
	}

	private void initHeaderView() {
		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(null);
	}
	/**
	 * MessageBroadcast.onReceive compares the intent action against these same strings. An action
	 * added here only has an effect if it also gets a branch there.
	 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.belterix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.belterix.Settings.ACCOUNT_RELOGIN");
		filter.addAction("cn.com.belterix.Message.TWEET_REFRESHED");
		filter.addAction("cn.com.belterix.Message.CONVERSATION_REFRESHED");
		filter.addAction("cn.com.belterix.clover.xm.newMessage");
		filter.addAction("cn.com.belterix.ACTION_ACCOUNT_CONFLICT");
		filter.addAction("action.main.logout");
		filter.addAction("action.main.relogin");
		filter.addAction("action_mail_change");		
		filter.addAction("cn.com.belterix.Settings.USER_REMOVED");
		filter.addAction("cn.com.belterix.ACCOUNT_TRANS");
		// Only this app, which holds the signature permission, may send these actions; from
		// Android 13 on the receiver is not exported either.
		String permission = getPackageName() + ".permission.MAIN_BROADCAST";
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(messageBroadcast, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageBroadcast, filter, permission, null);
		}
	}
	
	/**
	 * Each tap builds a new menu window anchored to the plus button. Its height is screen height
	 * minus navigation bar height minus header height. For example, 1920 minus 96 minus 144 gives
	 * 1680 px, so the menu fills the area under the header.
	 */
	private void initMenuWindow() {
		headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mMenuWindow = new PathMenuWindow(Main.this,v);
				mMenuWindow.setOnMenuClickListener(mMenuListener);
				mMenuWindow.setHeight(UIhelper.getScreenHeight() - 
						UIhelper.getNativeBarHeight() - 
						getResources().getDimensionPixelSize(R.dimen.widget_header_height_dimen));
				mMenuWindow.show();
			}
		});
	}
	/**
	 * The task is registered with TaskManager so that cancelAll in onDestroy can stop it if the
	 * activity ends first.
	 */
	private void preloadConfigs() {
		LoadConfigsTask mTask = new LoadConfigsTask();
		mTask.setTaskListener(configListener);
		TaskManager.getInstance().addObserver(mTask);
		mTask.execute();
	}

	/**
	 * Splits the loaded adverts and decides on the weekly activeness-rank popup. The popup is a
	 * candidate only if the stored timestamp falls in a different week from now. It is suppressed
	 * if any mobile-client advert is not of the normal picture size, whatever that advert's role.
	 * Adverts whose role matches the host go to one of two places: normal-size ones are collected
	 * for observers, other sizes become the full-screen overlay.
	 */
	private BaseTask.TaskListener<List<Advertisement>> configListener= new BaseTask.TaskListener<List<Advertisement>>() {
		
		public void onSucess(List<Advertisement> result) {
			String key_mark_time = "key_last_show_rank_time:"+appContext.getHost().getId();
			long lastShowRankTime = sharedPreferenceUtils.getLong(key_mark_time);
			Date curDate = new Date();
			boolean isSameWeek = DateUtils.isSameWeekDates(new Date(lastShowRankTime), curDate);
			boolean isShowActivenessRank = !isSameWeek;
			if(result.size() != 0) {
				List<Advertisement> temp = new ArrayList<Advertisement>();
				for (Advertisement advertisement : result) {
					if (advertisement.getIsMobileClient() == 1 && advertisement.getPicSize() != NORM_PIC_SIZE) {
						isShowActivenessRank = false;
					}
					if (validateRole(advertisement.getRole())) {
						if (advertisement.getPicSize() == NORM_PIC_SIZE) {
							temp.add(advertisement);
						} else {
							createBigAdPages(advertisement);
						}
					}
				}
				
				// Normal-size adverts are sent to MsgObservable observers as a Message with what 1
				// and the list in obj.
				if (!CollectionUtils.isEmpty(temp)) {
					Message msg = new Message();
					msg.obj = temp;
					msg.what = 1;
					
					MsgObservable.getInstance().notifyMsgObservers(msg);
				}
			}
			// The timestamp is written only when the popup is actually requested. For example, a
			// popup shown on Monday blocks a second one until the next week begins.
			if (isShowActivenessRank) {
				handler.sendEmptyMessage(ACTIVENESS_RANK);
				sharedPreferenceUtils.put(key_mark_time,curDate.getTime());
			}
		}
		
		public void onFailed(AlbumConnectException exception) {
		}
	}; 
	
	/**
	 * An instance field, so it is already set when configListener runs, even though it is declared
	 * below that listener.
	 */
	private final int NORM_PIC_SIZE = 1;
	/**
	 * Builds the advert image URL from the host and the resource module id. The overlay becomes
	 * visible only inside the displayer, after the bitmap has loaded. Each call re-registers the
	 * click listeners on the same views, so the most recently processed big advert owns the
	 * clicks.
	 */
	private void createBigAdPages(Advertisement result) {
		BitmapManager bitManager = appContext.getBitmapManager();
		String url = Constants.buildFileUrl(httpUtils.getHost(),result.getResourceModuleId()+"");
		bitManager.displayAdPic(adImage, url, new BitmapDisplayer() {
			
			public void display(Bitmap bitmap, ImageAware imageAware,
					LoadedFrom loadedFrom) {
				// Fits the bitmap inside the screen minus 20 dp each way, never enlarging its
				// width beyond its density-scaled size, and keeps its aspect ratio. Example:
				// density 2, a 1080×1920 screen and a 400×600 bitmap give a width cap of 1040 and
				// a scaled width of 800, which is below 1040, so width is 800. Height is
				// 600·800/400 = 1200, below the cap of 1880, so 1200.
				float desniy = getResources().getDisplayMetrics().density;
				int screenWidth = UIhelper.getScreenWidth();
				int screenHeight = UIhelper.getScreenHeight();
				int width = (int) (screenWidth - 20 * desniy);
				int height = (int) (screenHeight - 20 * desniy);
				if (bitmap.getWidth() * desniy < width) {
					width = (int) (bitmap.getWidth() * desniy);
				}
				height = Math.min(bitmap.getHeight() * width / bitmap.getWidth(), height);
				// The cast below works because FrameLayout.LayoutParams, which was just set,
				// extends MarginLayoutParams. With density 2 the margin is 28 px, and the left
				// margin is 28·2/3 = 18 px by integer division.
				imageAware.getWrappedView().setLayoutParams(new FrameLayout.LayoutParams(width, height));
				int margin = (int) (14 * desniy);
				((ViewGroup.MarginLayoutParams) imageAware.getWrappedView().getLayoutParams())
				.setMargins(margin * 2 / 3, margin, margin, margin);
				imageAware.setImageBitmap(bitmap);
				adPages.setVisibility(View.VISIBLE);  
			}
		});
		
		registAdListener(result);
	}
	
	/**
	 * Both the close button and a tap on the image hide the overlay. A tap then opens the
	 * activeness ranking if the setting manager classifies the advert's client flag and URL as
	 * one. Otherwise it opens the advert's URL when it is not empty.
	 */
	private void registAdListener(final Advertisement ad) {
		adClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adPages.setVisibility(View.GONE);
 			}
		});
		adImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adPages.setVisibility(View.GONE);
				//直接显示的时候判断是不是活跃度显示
				if(setting.isActivenessRank(ad.getIsMobileClient(), ad.getUrl())){
        			Intent intent = new Intent();
        			intent.setClass(Main.this, ActivenessMainView.class);
        			startActivity(intent);
        		}
				else if (!StringUtils.isEmpty(ad.getUrl())) {
						UIhelper.loadDateWithUrl(Main.this,ad.getUrl(),ad.getTitle());
				}
			}
		});
	}

	/**
	 * Maps an advert's audience code to the host: 0 everyone, 1 teachers, 2 parents, 3
	 * non-students, 4 students, 5 non-parents, 6 non-teachers. Any other code hides the advert.
	 */
	private boolean validateRole(int role) {
		boolean flag = true;
		ContactItem host = appContext.getHost();
		switch (role) {
		case 0: flag = true; break;
		case 1: flag = host.isTeacher(); break;
		case 2: flag = host.isParent(); break;
		case 3: flag = !host.isStudent(); break;
		case 4: flag = host.isStudent(); break;
		case 5: flag = !host.isParent(); break;
		case 6: flag = !host.isTeacher(); break;
		default: flag = false; break;
		}
		return flag;
	}
	
	/**
	 * setIntent makes later getIntent calls see this intent rather than the one that first started
	 * the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		doNotificationCallback();
	}
    /**
     * When no user id is stored, the session is treated as gone and the removed-user logout runs
     * with the relogin message.
     */
    private void doNotificationCallback() {
    	   String userId = sharedPreferenceUtils.getString("key_user_id","");
    	  if(!StringUtils.isNotBlank(userId)){
    		  doUserRemovedRelogin(getString(R.string.relogin_dialog_content));
    	  }
    }
    /**
     * An empty host id forces the same logout as a removed user. Otherwise the recent-messages tab
     * is asked to hide any window it decides is unnecessary.
     */
    private void poscessExtraData() {
    	if(TextUtils.isEmpty(appContext.getHost().getId())){
    		doUserRemovedRelogin(getString(R.string.relogin_dialog_content));
    	}else if(recentMsgFragment != null){
    		recentMsgFragment.hideWindowIfNecessary();
    	}
	}
	/**
	 * If a RecentMessageFragment is already on top of the overlay container it only reloads;
	 * otherwise a new one is pushed onto the back stack.
	 */
	private void showRecentMsgFragment(){
		  Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		  if (f != null && f instanceof RecentMessageFragment) {
			    if (f instanceof RecentMessageFragment) {
			        RecentMessageFragment fragment = (RecentMessageFragment) f;
			        fragment.loadRecentMsg();
			    }
		  }else {
			  addFragmentToStack(new RecentMessageFragment());
		  }
	}
    /**
     * Tab order is relied on elsewhere. Index 0 is recent messages, which the double-click handler
     * checks. Index 1 is the class page for parents and the study page for everyone else, which
     * jumpToHomework opens. Then come apps, discover and me. As a result classFragment is set only
     * for parents and studyView only for non-parents.
     */
    private void initTabs(Bundle savedInstanceState) {
    	fragments = new ArrayList<Fragment>();
        recentMsgFragment = new RecentMessageFragment();
        discoverView	  = new DiscoverView();
        meView  		  = new MeView();
        fragments.add(recentMsgFragment);
        if(AppContext.getInstance().getHost().isParent()){
        	classFragment = ClassAppFragment.create();
            fragments.add(classFragment);
        }else{
        	studyView = new StudyFragment();
            fragments.add(studyView);
        }
        fragments.add(new H5AppsFragment());
        fragments.add(discoverView);
        fragments.add(meView);
       
        fragmentTabAdapter = new FragmentTabAdapter(this,fragments, R.id.view_main_real_tab_content, llMenus);  
        fragmentTabAdapter.setDoubleClickListener(new FragmentTabAdapter.OnDoubleClickLister() {
        	
			public void onDoubleClick(View v, int index) {
				if(index == 0){
					recentMsgFragment.doubleClick(v);
				}
				
			}
		});
        // Reconfigures the shared header for each tab: title, search box, settings, plus and sift
        // buttons, and the study radio group. The header's state is not reset between tabs, so
        // each case sets every control it depends on.
        fragmentTabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			
			public void OnRgsExtraCheckedChanged(LinearLayout ll, int checkedId,int index) {
				switch (checkedId) {
				case R.id.widget_footer_conversation://消息
					headerView.setHomeTitleVisible();
					vFooter.setVisibility(View.VISIBLE);
					headerView.getRivSetting().setVisibility(View.GONE);
					headerView.getSearchView().setVisibility(View.VISIBLE);
					headerView.getStudyRadioGroup().setVisibility(View.GONE);
					headerView.getTitleTv().setVisibility(View.VISIBLE);
					headerView.getRivSift().setVisibility(View.GONE);
					break;
				// For parents the class fragment sets up the header itself; for other hosts the
				// title, search and settings controls are hidden. Teachers additionally get the
				// sift button.
				case R.id.widget_footer_classroom://学习
					if(AppContext.getInstance().getHost().isParent()){
						classFragment.setTitle(headerView);
					}else{
						headerView.getRivSetting().setVisibility(View.GONE);
						headerView.getSearchView().setVisibility(View.GONE);
						headerView.getTitleTv().setVisibility(View.GONE);
					}
					if(appContext.getHost().isTeacher()){
						headerView.getRivSift().setVisibility(View.VISIBLE);
						
					}
					break;
				case R.id.widget_footer_applications://空间
					headerView.setTitle(R.string.widget_apps);
					headerView.getRivSetting().setVisibility(View.GONE);
					headerView.getSearchView().setVisibility(View.GONE);
					headerView.getStudyRadioGroup().setVisibility(View.GONE);
					headerView.getRivPlus().setVisibility(View.GONE);
					headerView.getRivSift().setVisibility(View.GONE);
					break;
				case R.id.widget_footer_discover://应用
					headerView.setTitle(R.string.widget_footer_application);
					headerView.getRivSetting().setVisibility(View.GONE);
					headerView.getSearchView().setVisibility(View.GONE);
					headerView.getStudyRadioGroup().setVisibility(View.GONE);
					headerView.getRivPlus().setVisibility(View.GONE);
					headerView.getRivSift().setVisibility(View.GONE);
					break;
				case R.id.widget_footer_me:
					headerView.getRivSetting().setVisibility(View.VISIBLE);
					headerView.setTitle(R.string.widget_footer_me);
					headerView.getSearchView().setVisibility(View.GONE);
					headerView.getStudyRadioGroup().setVisibility(View.GONE);
					headerView.getRivPlus().setVisibility(View.GONE);
					headerView.getRivSift().setVisibility(View.GONE);
					// The signature is fetched again every time the me tab is selected.
					freshSignature();
					break;
				}	
			}
			
			// Records the view type that getCurrentType reports; the applications and discover
			// tabs both map to APP.
			public void onPreChecked(int checkedId) {
				switch (checkedId) {
				case R.id.widget_footer_conversation://消息
					currViewType = ViewType.TWEET;
					break;
				case R.id.widget_footer_classroom://学习
					currViewType = ViewType.CLASS_APP;
					break;
				case R.id.widget_footer_applications://空间
					currViewType = ViewType.APP;
					break;
				case R.id.widget_footer_discover://应用
					currViewType = ViewType.APP;
					break;
				case R.id.widget_footer_me:
					currViewType = ViewType.ME;
					break;
				}	
			}
		});
        
        
    }

	public HeaderView getHeaderView(){
		return headerView;
	}

	public void initTweetDialogOnClick() {
		if (tweetPopuWindow != null) {
			tweetPopuWindow.show();
		}
	}

	private void publishEssay() {
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", 11);
		startActivity(intent);
	}

	private void editEmotionNote() {
		Intent intent = new Intent(this, NotePubView.class);
		intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_emotion);
		startActivity(intent);
	}

	private void toWeikeView() {
		startActivity(new Intent(Main.this, PublishWeike.class)
				.setAction("upload"));
	}

	/**
	 * Resets controller 1 for score-publish messages. Then, if a score page is already on top, it
	 * switches that page to the new exam; otherwise it pushes a new score page for the host's
	 * class.
	 */
	private void showScore(String examId) {
		XmppMsgController.Factory.create(1).resert(SysType.SCORE_PUBLISH);
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		String classId = appContext.getHost().getClassId();
		if (f != null && f instanceof ScoreResultFragment) {
		    if (f instanceof ScoreResultFragment) {
		        ScoreResultFragment fragment = (ScoreResultFragment) f;
		        fragment.refresh(examId);
		    }
		}else {
			addFragmentToStack(ScoreResultFragment.newInstance(classId,examId,null));
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Unregisters right after finishing. onDestroy unregisters again, and unregistReceiver catches
	 * the exception Android throws for a receiver that is no longer registered.
	 */
	public void onFinish(){
		finish();
		unregistReceiver();
	}
	
	/**
	 * Restarts from the launch activity in a new task and then finishes this one.
	 */
	public void doReLogin() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, AppStart.class);
		startActivity(intent);
    	onFinish();
	}
	
	
    private void unregistReceiver() {
        try {
            unregisterReceiver(messageBroadcast);
        } catch (Exception e) {
            LogUtils.e("tweetView: unregisterReceiver" + e.getMessage());
        }
    }
    private VersionManager vm;
	/**
	 * Tears down shared singletons and services. It empties the observable, broadcasts ON_DESTROY,
	 * clears the advert flag, releases the version manager and ShareSDK, cancels queued tasks,
	 * records the interruption time for XMPP, and unregisters the receiver before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		MsgObservable.getInstance().destory();
		sendBroadcast(new Intent("cn.com.belterix.service.ON_DESTROY"));
		setting.removeConfig("key_ad_is_show");
        fragments.clear();
        fragments = null;
		if(vm!=null){
			vm.OnDestory();
		}
		ShareSDK.stopSDK(this);
		TaskManager.getInstance().cancelAll();
		XmppDbTool.getInstance(this).setInterruptStatus(new Date());
		unregistReceiver();
		super.onDestroy();
		
		
	}

	/**
	 * Refreshes XMPP controllers 0, 2 and 3, plus the class fragment when the host is a parent
	 * (the only case where it exists).
	 */
	public void initMainTabs() {
		XmppMsgController.Factory.create(0).refresh();
		if(AppContext.getInstance().getHost().isParent()){
			classFragment.refresh();
		}
		XmppMsgController.Factory.create(2).refresh();
		XmppMsgController.Factory.create(3).refresh();
	}
	
	public View getHomeNewMark(){
		return tvTweetNewCount;
	}

	/**
	 * Runs the unread-message query off the UI thread for the host's XMPP account. If it returns
	 * true, the tab badges are refreshed on the listener callback; failures are ignored.
	 */
	private void countUnreadMsg() {
		BaseTask<Void, Boolean> countTask = new BaseTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				 return xmppDbTool.selectNotReadMessageCount(
						 NativeUtils.getInstance(appContext)
						 			.getXmppAccountId());
			}
		};

		countTask.setTaskListener(new BaseTask.TaskListener<Boolean>() {

			public void onSucess(Boolean result) {
				if (result) {
					initMainTabs();
				}
			}

			public void onFailed(AlbumConnectException exception) {
			}
		});
		countTask.execute();
	}

	
	public String getBeanLocation() {
		return "beans.xml";
	}

	
	public Class<?> getViewClass() {
		return this.getClass();
	}

	
	/**
	 * The back key is always consumed. While an update download is showing, it asks to cancel the
	 * download. Otherwise an overlay FoxIocFragment gets the key first and is popped if it does
	 * not handle it. With no such fragment on top, the phone goes to the home screen and this
	 * activity stays alive.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vm != null && vDownload.isShown()) {
				vm.showCancelDialog();
			} else{
				 Fragment f = getSupportFragmentManager().findFragmentById(
		                    R.id.fragment_container);
				 if (f != null && f instanceof FoxIocFragment) {
			            FoxIocFragment fragment = (FoxIocFragment) f;
			            if (!fragment.onKeyDown(keyCode, event)) {
			            	getSupportFragmentManager().popBackStack();
			            }
				 }else {
					 // 回到桌面而不是退出
					 Intent intent = new Intent(Intent.ACTION_MAIN);
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 intent.addCategory(Intent.CATEGORY_HOME);
					 this.startActivity(intent);
				}
				 
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public ViewType getCurrentType() {
		return currViewType;
	}
	
	public View getNoticeNewMark(){
		return headerView.getNoticeNewMark();
	}
	public View getTweetNewMark(){
		return headerView.getTweetNewMark();
	}
	public RadioGroup getHomeRadios(){
		return headerView.getHomeRadios();
	}
	
	/**
	 * A true flag stored under the user id plus "_g" means the guide is pending. It is shown once
	 * and the flag is removed so it never repeats for that user.
	 */
	public void judgeIsShowGuide(){
		String userId = appContext.getHost().getId();
		boolean hasShowned = setting.getBoolean(userId+"_g");
		if (hasShowned) {
			new GuideWindow(this, vTitle).show();
			setting.removeConfig(userId+"_g");
		}
	}
	
	/**
	 * Fetches the signature JSON on a new thread and parses it with Gson. The model is posted to
	 * the handler as message 8192, which passes it on to MsgObservable observers on the UI thread.
	 * On any exception the trace is printed and nothing is posted.
	 */
	private void freshSignature(){
		final GroupApiImpl groupApiImpl = new GroupApiImpl();
		new  Thread(new Runnable() {
			
			public void run() {
				try {
					Gson gson = new Gson();
					String json = groupApiImpl.freshSinature(Main.this);
					SignatureModel model = gson.fromJson(json, SignatureModel.class);
					Message msg = handler.obtainMessage();
					msg.what = 8192;
					msg.obj = model ;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Opens the login screen flagged as an XMPP conflict and finishes this activity.
	 */
	public void doAccountConfict() {
		Intent intent = new Intent(this, LoginView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("xmpp-conflict", true);
		startActivity(intent);
    	onFinish();
	}
	/**
	 * Stops the chat service on the calling thread, then works on the app executor. There it
	 * closes the XMPP connection and clears this user's database records and default account; a
	 * failure there is printed and the remaining steps still run. It then clears context data and
	 * opens the login screen flagged as a mail change.
	 */
	private void doMailChangeRelogin() {
		Intent msgIntent = new Intent(this,XmppChatService.class);
		appContext.stopService(msgIntent);
		appContext.getExecutor().execute(new Runnable() {
			public void run() {
				XmppConnectTool.getInstance(appContext).closeConnection();
				try {
					DbManager.clearCurUserRecord(appContext, appContext.getHost().getId());
					appContext.removeDefaultAccount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				appContext.clearAllContextData();
				Intent intent = new Intent(Main.this, LoginView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("xmpp-mail-change", true);
				startActivity(intent);
				onFinish();
			}
		});
	}

	/**
	 * The same teardown as doMailChangeRelogin, but the login screen is flagged as a removed user
	 * and receives msg to display.
	 */
	private void doUserRemovedRelogin(final String msg) {
		Intent msgIntent = new Intent(this,XmppChatService.class);
		appContext.stopService(msgIntent);
		appContext.getExecutor().execute(new Runnable() {
			public void run() {
				XmppConnectTool.getInstance(appContext).closeConnection();
				try {
					DbManager.clearCurUserRecord(appContext, appContext.getHost().getId());
					appContext.removeDefaultAccount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				appContext.clearAllContextData();
				Intent intent = new Intent(Main.this, LoginView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("xmpp-user-removed", true);
				intent.putExtra("msg", msg);
				startActivity(intent);
				onFinish();
			}
		});
	}
	
	/**
	 * Dispatches a scan result in a fixed order. First, text containing "param=" sends everything
	 * after it (6 characters) as a class code; for example "a?param=XYZ" gives "XYZ". Next, JSON
	 * containing classCode or groupCode is handled as a class or group invite. JSON containing
	 * career_qiandao is handled as an activity sign-in. Anything else falls through to toQrScan.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4: 扫描二维码的返回
		if(resultCode==RESULT_OK&&requestCode==4){
			Gson gson = new Gson();
			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");
			if (result.contains("param=")) {
				result = result.substring(result.indexOf("param=")+6);
				Intent intent=new Intent();
				intent.setClass(Main.this, QRClassActivity.class);
				intent.putExtra("classCode", result);
				startActivity(intent);
			}else if(StringUtils.isJson(result)&&result.contains("classCode")){
				GroupQRModel groupQRModel=gson.fromJson(result, GroupQRModel.class);
				// An invite with an empty id is treated as plain scanned text. An authorised
				// student gets a re-join hint and a parent gets a toast; only other hosts open the
				// class page.
				if(!StringUtils.isEmpty(groupQRModel.getId())){
					if(appContext.OperAuthorVerify()&&"student".equals(appContext.getHostRole())){
						FoxToast.showToast(appContext, R.string.re_join_hint, 0);
					}else if("parent".equals(appContext.getHostRole())){
						FoxToast.showToast(this, R.string.parent_add, 100);
					}else{
						Intent intent=new Intent();
						intent.setClass(Main.this, QRClassActivity.class);
						intent.putExtra("classCode", groupQRModel.getId());
						startActivity(intent);
					}
				}else{
					toQrScan(result);
				}
			}else if(StringUtils.isJson(result)&&result.contains("groupCode")){
				GroupQRModel groupQRModel=gson.fromJson(result, GroupQRModel.class);
				if(!StringUtils.isEmpty(groupQRModel.getId())){
					if(!appContext.OperAuthorVerify()){
						UIhelper.showJoinClassDialog(this, null);
					}else{
						Intent intent=new Intent();
						intent.setClass(Main.this, QRGroupActivity.class);
						intent.putExtra("groupCode", groupQRModel);
						startActivity(intent);
					}
				}else{
					toQrScan(result);
				}
			}else if(StringUtils.isJson(result)&&result.contains("career_qiandao")){
				// A sign-in code without a readable activityId is ignored silently.
				try {
					JSONObject json=new JSONObject(result);
					signIn(json.getString("activityId"));
				} catch (JSONException e) {
				}
			}else{
				toQrScan(result);
			}
		}
	}
	
	
	/**
	 * The loading window is created once on the decor view and reused. ActivityNetImpl reports
	 * through the handler, whose cases 999 and 16 both dismiss this window.
	 */
	private void signIn(String activityId) {
		if (mLoading == null) {
			mLoading = new LoadingWindow(Main.this, Main.this.getWindow().getDecorView());
		}
		mLoading.show();
		ActivityNetImpl service = new ActivityNetImpl(appContext,httpUtils);
		service.signIn(activityId,handler);
	}
	
	/**
	 * Scanned text that is a URL opens in the web view, with the URL as its title. Any other text
	 * is shown by the scan-result activity.
	 */
	private void toQrScan(String text) {
		if(StringUtils.isUrl(text)){
			UIhelper.goToWebView(this, text, text);
		}else{
			Intent intent=new Intent();
			intent.setClass(Main.this, QRScanActivity.class);
			intent.putExtra("text", text);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Overlay pages replace whatever is in fragment_container and can be undone with back.
	 * commitAllowingStateLoss lets broadcast and handler callbacks push pages after the state was
	 * saved, without an exception, though such a transaction may be lost on restore.
	 */
	public void addFragmentToStack(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
	}
	
	public void switchTweetPage(boolean forceRefresh){
		TweetView tweetPage = new TweetView();
        tweetPage.setForceRefresh(forceRefresh);
        addFragmentToStack(tweetPage);
	}
	public void switchNoticePage(boolean forceRefresh){
		NoticeFragment noticePage = new NoticeFragment();
        noticePage.setForceRefresh(forceRefresh);
        addFragmentToStack(noticePage);
	}
	/**
	 * Only meaningful for non-parent hosts, because studyView exists only when initTabs chose the
	 * study page for tab 1.
	 */
	public void jumpToHomework() {
		fragmentTabAdapter.toPage(1);
		studyView.setCurrentItem(0);
	}

	 /**
	  * Reacts to the actions registered in registReceiver. A new message refreshes the tab badges.
	  * Relogin and account-transfer actions restart the launch activity with the same action. A
	  * conflict goes to the login screen. The remaining actions end the session through the
	  * user-removed or mail-change teardown.
	  */
	 class MessageBroadcast extends BroadcastReceiver {
			public void onReceive(Context context, Intent intent) {
				if("cn.com.belterix.Message.MESSAGE_RECEIVED".equals(intent.getAction())){
				     initMainTabs();
				}else if("cn.com.belterix.Settings.ACCOUNT_RELOGIN".equals(intent.getAction()) || "cn.com.belterix.ACCOUNT_TRANS".equals(intent.getAction())){
					Intent i = new Intent(Main.this,AppStart.class);
					i.setAction(intent.getAction());
					startActivity(i);
					onFinish();
				}else if("cn.com.belterix.ACTION_ACCOUNT_CONFLICT".equals(intent.getAction())){
					doAccountConfict();
				}else if("action.main.logout".equals(intent.getAction())){
					// Any non-empty msg extra triggers the logout with the passcode-reset message;
					// the extra's text itself is not shown. The activity finishes in either case.
					if(!TextUtils.isEmpty(intent.getStringExtra("msg"))){
						doUserRemovedRelogin(getString(R.string.dialog_passcode_reset_success));
					}
					onFinish();
				}else if("action.main.relogin".equals(intent.getAction())){
					// The removal message depends on the host's role, checking parent before
					// teacher.
					String msg = "";
					if(appContext.getHost().isParent()){
						msg = getString(R.string.warm_remove_child_account);
					}else if(appContext.getHost().isTeacher()){
						msg = getString(R.string.warm_teacher_class_remove);
					}else{
						msg = getString(R.string.warm_been_removed);
					}
					doUserRemovedRelogin(msg);
				}else if("action_mail_change".equals(intent.getAction())){
					// A mail change forces a full relogin only when the stored username is an
					// email address. Otherwise the pending confirmEmail value becomes key_email
					// and confirmEmail is cleared.
					String userName = sharedPreferenceUtils.getString("key_username","");
					if (StringUtils.isEmail(userName)) {
						doMailChangeRelogin();
					} else {
						SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
						String needConfirmMail = prefer.getString("confirmEmail");
						prefer.put("key_email", needConfirmMail);
						prefer.put("confirmEmail","");
					}
				}else if("cn.com.belterix.Settings.USER_REMOVED".equals(intent.getAction())){
					doUserRemovedRelogin(intent.getExtras().getString("msg"));
				}
			}
		}
	 /**
	  * Static so it holds no implicit reference to the activity. Every case reads and acts on the
	  * activity through the weak reference.
	  */
	 static class MyHandler extends Handler{
		 WeakReference<Main> reference;
		 public MyHandler(Main activity){
			 reference = new WeakReference<Main>(activity);
		 }
		 
		public void handleMessage(Message msg) {
			Main main = reference.get();
			if (main != null) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SHOW_SCORE:
					main.showScore(msg.obj.toString());
					break;
				case SHOW_RECENT_MSG:
					main.showRecentMsgFragment();
					break;
				case SHOW_TAB_PAGE: 
					main.showTapPage(msg.arg1);
					break;
				case SHOW_LETTER_PAGE: 
					LetterListFragment l_fragment = new LetterListFragment();
		    		l_fragment.setNeedUpdateStatus(true);
		    		main.addFragmentToStack(l_fragment);
					break;
				case ACTIVENESS_RANK: 
					ActivenessRankPopupView rankPop = new ActivenessRankPopupView(main, main.vTitle);
					rankPop.show();
					break;
				case 999: 
					if(main.mLoading!=null){
						main.mLoading.dismiss();
					}
					break;
				// Forwards the message that freshSignature posted, with the SignatureModel in obj,
				// unchanged to MsgObservable observers.
				case 8192:
					MsgObservable.getInstance().notifyMsgObservers(msg);
					break;
				// Expects a MsgResult in obj, which it shows on a pushed sign-in page after
				// dismissing the loading window.
				case 16:
					if(main.mLoading!=null){
						main.mLoading.dismiss();
					}
					MsgResult result = (MsgResult) msg.obj;
					SignInFragment signFragment=new SignInFragment();
					signFragment.setMsgResult(result);
					main.addFragmentToStack(signFragment);
					break;
				}
			}
		}
	 }
}
