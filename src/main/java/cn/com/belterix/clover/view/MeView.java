/*
 * Builds the "me" tab fragment: onCreateView inflates the layout, shows role-specific credit
 * widgets, wires the entry rows through setListeners and loads the host avatar. Which rows appear
 * depends on keywords in the string returned by getApps(), and the learning-bean and medal panel
 * is only shown for students. Signature data arrives later through the shared MsgObservable; the
 * observer is added in onCreateView and removed in onDestroyView, and setSignature stores the
 * credits in preferences before redrawing. Child screens report back through onActivityResult,
 * using request code -1 for profile editing and requstPay for bean payments.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.aipay.LearnBeansFragment;
import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.model.SignatureModel;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.tweet.SettingService;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.utils.upload.UploadManager;
import cn.com.belterix.clover.view.fragment.ContactsFragment;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.widget.TextProgressBar;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.lechat.core.model.XmppMsgController;
import cn.com.belterix.tweet.entity.Tweet;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.media.FoxBitmap;
import com.tencent.stat.StatService;
import com.tools.SharedPreferenceUtils;
import com.utils.BitmapManager;
import com.widget.RotateImageView;
import com.melvirix.R;

import java.util.Observable;
import java.util.Observer;

public class MeView extends FoxIocFragment{

	public static final int VIEW_STATE_SETTING_ERROR = -1;
	public static final String TAG = "Clover-SettingsView";
	/**
	 * Request code given to LearnBeansFragment as its target request; onActivityResult matches it
	 * to copy the returned amount into beansCount.
	 */
	private static final int requstPay = 1;
	private BitmapManager bitmapManager;
	private AppContext appContext;
	@Inject
	private SettingService settingService;
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	@ViewInject(id = R.id.loading)
	private ImageView ivLoading;
	/**
	 * 小红点
	 */
	@ViewInject(id = R.id.dropbox_msg_count)
	private TextView dropBoxCountView;
	@ViewInject(id = R.id.relatede_me_new_msg_count)
	private TextView relatedCountView;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
    //班级课表布局
	@ViewInject(id = R.id.view_class_timetable_ll)
    private LinearLayout llClassTimetable;
	//班级相册布局
	@ViewInject(id = R.id.view_class_album_ll)
	private LinearLayout llClassAlbum;
	//班级文件布局
	@ViewInject(id = R.id.view_class_file_ll)
	private LinearLayout llClassFile;
	//用户信息布局
	@ViewInject(id = R.id.view_settings_user)
	private LinearLayout llUser;
	//通讯录布局
	@ViewInject(id = R.id.view_contacts_ll)
	private LinearLayout llContacts;
	//学生分组布局
	@ViewInject(id = R.id.view_group_ll)
	private LinearLayout llGroup;
	private Main activity;
	//头像
	@ViewInject(id = R.id.view_settings_photo)
	private ImageView ivPhoto;
	//当前用户
	private ContactItem host;
	//用户名
	@ViewInject(id = R.id.view_settings_username)
	private TextView tvUserName;
	//草稿箱布局
	@ViewInject(id=R.id.view_settings_draft_box)
	private LinearLayout draftBox;
	@ViewInject(id = R.id.view_settings_class_code_ll)
	LinearLayout llClassCode;
	@ViewInject(id = R.id.view_settings_related_me_ll)
	LinearLayout llRelatedMe;
	
	@ViewInject(id = R.id.setting_level_tv)
	TextView levelTextView;
	@ViewInject(id = R.id.setting_score_tv)
	TextView scoreTextView;
	@ViewInject(id = R.id.level_bar)
	TextProgressBar levelBar;
	@ViewInject(id=R.id.iv_level)
	private ImageView ivLevel;
	@ViewInject(id = R.id.iv_role)
	private ImageView ivRole;
	
	@ViewInject(id=R.id.learningView)
	private View learningView;
	@ViewInject(id=R.id.beanView)
	private View beanView;
	@ViewInject(id=R.id.metalView)
	private View metalView;
	@ViewInject(id=R.id.beansCount)
	private TextView beansCount;
	@ViewInject(id=R.id.metalText)
	private TextView metalCount;
	/**
	 * Last bean count seen in a signature message. It is set even when the message reports
	 * failure, and it is passed to LearnBeansFragment as the "lbCount" argument when not null.
	 */
	private String lbCount;
	private XmppMsgController msgController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached host activity; the cast assumes this fragment is attached to Main, and the click
		// handlers use it to start screens and push fragments.
		activity = (Main)getActivity();
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered on every view creation and paired with deleteObserver in onDestroyView, so a
		// recreated view does not leave an old observer behind. The observer field is initialised
		// at construction, so it is non-null here even though it is declared further down.
		MsgObservable.getInstance().addObserver(observer);
		View view = inflater.inflate(R.layout.view_me,null);
		view.setFadingEdgeLength(0);
		
		appContext = (AppContext)getActivity().getApplication();
		bitmapManager = appContext.getBitmapManager();
		// Role decides the header: teachers get a score line, students a level label and progress
		// bar, and parents only the role icon. Any other role leaves all three hidden.
		// setSignature repeats this same block after credits change.
		if ("teacher".equals(appContext.getHostRole())) {
			scoreTextView.setVisibility(View.VISIBLE);
			ivLevel.setVisibility(View.VISIBLE);
			scoreTextView.setText(getString(R.string.level_score)+appContext.creditGet());
			ivRole.setImageResource(R.drawable.icon_role_teacher);
		}else if ("student".equals(appContext.getHostRole())) {
			levelTextView.setVisibility(View.VISIBLE);
			levelTextView.setText("LV."+appContext.creditLevel());
			levelBar.setVisibility(View.VISIBLE);
			// The bar's maximum is the credit already earned plus the credit still left. For
			// example, creditGet "30" and creditLast "70" give max 100, progress 30 and the
			// caption "30/100". Integer.parseInt throws NumberFormatException when either value is
			// null or not a number.
			int creditGet = Integer.parseInt(appContext.creditGet());
			int creditLast = Integer.parseInt(appContext.creditLast());
			int credit = creditGet+creditLast;
			levelBar.setMax(credit);
			levelBar.setProgress(creditGet);
			levelBar.setText(creditGet+"/"+credit, Gravity.CENTER);
			ivRole.setImageResource(R.drawable.icon_role_student);
		}else if ("parent".equals(appContext.getHostRole())) {
			ivRole.setImageResource(R.drawable.icon_role_parent);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.belterix.Settings.ACCOUNT_CHANGED");
		filter.addAction("cn.com.belterix.Message.MESSAGE_RECEIVED");
		filter.addAction("cn.com.belterix.Message.AT_HAS_NO");
	    mManager = appContext.getUploadManager();
	    mManager.getUploadJobProvider();
		// The settings icon lives in Main's shared header, so its click listener is replaced each
		// time this view is created.
		final RotateImageView settingView = ((Main)getActivity()).getHeaderView().getRivSetting();
		settingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SystemSettingsView.class);
				startActivity(intent);
			}
		});
		setListeners();
		// The controller is attached to the inflated view, refreshed in onResume, and reset per
		// SysType when the album or related-me screens are opened.
		msgController = XmppMsgController.Factory.create(3);
		msgController.attachView(view);
		host = appContext.getHost();
		// A host with no photo shows the bundled default avatar; otherwise the photo URL is handed
		// to BitmapManager to display in ivPhoto.
		FoxBitmap fb = host.getPhoto();
		if(fb == null){
			ivPhoto.setImageResource(R.drawable.photo_default);
		}else{
			bitmapManager.displayAvatarImage(fb.getUrl(), ivPhoto);
		}
		return view;
	}

	private Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Only android.os.Message payloads are handled. A message whose what is 8192 carries a
			// SignatureModel in obj, and every other code is ignored.
			if(!(data instanceof Message))	return;
			Message msg = (Message)data;
			switch (msg.what) {
			case 8192:
				setSignature((SignatureModel)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
    private UploadManager<Tweet> mManager; 
	//校验是否有班级操作权限,没有则提示加入班级
	private boolean operAuthorVerify() {
		if (!appContext.OperAuthorVerify()) {
			UIhelper.showJoinClassDialog(activity, null);
			return false;
		}
		return true;

	}
	//草稿箱过滤
	private boolean filter() {
		// Returns true when the apps string lacks either "homeSquare" or "classSquare", and
		// setListeners shows the draft box only in that case. For example,
		// "homeSquare,classSquare" returns false and hides the box.
		String m_apps= AppContext.getInstance().getApps();
			if(!m_apps.contains("homeSquare")||!m_apps.contains("classSquare"))
				return true;
		return false;
	}
	
	//课表过滤
	private boolean hasClassTimeTable() {
		// Returns true when "kebiao" is absent from the apps string, and setListeners keeps the
		// timetable row only when this returns true.
		String m_apps= AppContext.getInstance().getApps();
			if(!m_apps.contains("kebiao"))
				return true;
		return false;
	}
	
	private void setListeners() {
		// The class file and album rows follow the same rule: they get a click listener only when
		// their keyword is absent from getApps(), and otherwise the row is hidden. contains is a
		// substring test, so any app name containing the keyword counts.
		if(!appContext.getApps().contains("banjiwenjian"))
		llClassFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!operAuthorVerify()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, ClassFileView.class);
				startActivity(intent);
			}
		});else
			llClassFile.setVisibility(View.GONE);
		
		if(!appContext.getApps().contains("banjixiangce"))
		llClassAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!operAuthorVerify()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, ClassPictureView.class);
				startActivity(intent);
				msgController.resert(SysType.NEW_CLASS_ALBUM);
			}
		});else
			llClassAlbum.setVisibility(View.GONE);
		
		if(!hasClassTimeTable()){
			llClassTimetable.setVisibility(View.GONE);
		}else
		llClassTimetable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!operAuthorVerify()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, TimeTableActivity.class);
				startActivity(intent);
			}
		});
		llContacts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIhelper.addFragmentToStack(activity, new ContactsFragment());
			}
		});
		llGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent studentGroup=new Intent(activity,StudentsGroupActivity.class);
				// Started for result with request code 5, which onActivityResult has no case for,
				// so its result is ignored.
				startActivityForResult(studentGroup, 5);
			}
		});
		ivPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The signature screen receives the host id, role and name. host is read at click
				// time, so onCreateView must already have set it.
				intent.putExtra("key_user_center_id", host.getId());
				intent.putExtra(SignatureActivity.ROLE, host.getRole());
				intent.putExtra(SignatureActivity.NAME, host.getName());
				intent.setClass(activity, SignatureActivity.class);
				startActivity(intent);
			}
		});
		llUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel =appContext.getUserMobile();
				PerfectInfoFragment fragment = PerfectInfoFragment.newInstance(tel,appContext.getHost().getUserName());
				// Target request code -1 routes this fragment's result to the profile-refresh case
				// of onActivityResult.
				fragment.setTargetFragment(MeView.this, -1);
				activity.addFragmentToStack(fragment);
			}
		});
		
		llRelatedMe.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),RelatedMeActivity.class);
				startActivity(intent);
				msgController.resert(SysType.NEW_RELATIVE);
			}
		});
		llClassCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ClassesCodeActivity.class);
				startActivity(intent);
			}
		});
		
		/**
		 * 草稿箱
		 */
		if(!filter()){
			draftBox.setVisibility(View.GONE);
		}else{	
			draftBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The draft count badge is hidden as soon as the draft box is opened.
					dropBoxCountView.setVisibility(View.GONE);
					Intent myDraftbox = new Intent(getActivity(), ViewDraftBox.class);
					startActivity(myDraftbox);
				}
			});
		}
		
		
		// Students get the learning panel with bean and medal entries. For everyone else the whole
		// panel is hidden and those rows get no listeners.
		if (appContext.getHost().isStudent()) {
			learningView.setVisibility(View.VISIBLE);
			beanView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LearnBeansFragment lbFm = new LearnBeansFragment();
					if (lbCount != null) {
						Bundle bundle = new Bundle();
						bundle.putString("lbCount", lbCount);
						lbFm.setArguments(bundle);
					}
					lbFm.setTargetFragment(MeView.this, requstPay);
					activity.addFragmentToStack(lbFm);
				}
			});
			
			metalView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HonourWallActivity.class);
					intent.putExtra("key_user_center_id", appContext.getHost().getId());
					startActivity(intent);
				}
			});
			
		}else {
			learningView.setVisibility(View.GONE);
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onResume(){
		// The message controller refreshes only while the me tab is the current one in Main, so
		// resuming behind another tab skips it.
		if(((Main)getActivity()).getCurrentType() == ViewType.ME){
			msgController.refresh();
		}
		// Shows the display name, falling back to the user name when the display name is null or
		// empty.
		String name = TextUtils.isEmpty(host.getName()) ? host.getUserName() : host.getName();
		tvUserName.setText(name);
		super.onResume();
		// Page tracking starts here and ends in onPause with the same page label, so the two calls
		// must stay paired.
		StatService.trackBeginPage(appContext,getString(R.string.widget_footer_me));
	}
	
	@Override
    public void onPause() {
		super.onPause();
		StatService.trackEndPage(AppContext.getInstance(), 
				AppContext.getInstance().getString(R.string.widget_footer_me));
	}
	
	@Override
	public void onDestroyView() {
		MsgObservable.getInstance().deleteObserver(observer);
		super.onDestroyView();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	@SuppressLint("ResourceAsColor")
	private void setSignature(SignatureModel model){
		// A null model changes nothing. A failed one only updates lbCount and leaves the
		// preferences and widgets untouched.
		if(model == null) return;
		lbCount = model.getLbCount();
		if(!model.isSuccess()) return;
		SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
		AppContext.getInstance().getHost().setStatus(model.getStatus());
		// Each credit value is written to preferences, or its key is removed when the model field
		// is null, before the role block below reads the credits back through AppContext.
		if(model.getCreditGet() == null)
			prefer.remove("key_creditGet");
		else
			prefer.put("key_creditGet", model.getCreditGet());
		if(model.getCreditLast() == null)
			prefer.remove("key_creditLast");
		else
			prefer.put("key_creditLast", model.getCreditLast());
		if(model.getCreditLevel() == null)
			prefer.remove("key_creditLevel");
		else
			prefer.put("key_creditLevel", model.getCreditLevel());
		// Mirrors the role block in onCreateView, plus the student bean count and, when it is
		// non-empty, the medal count. An empty decoration count keeps the previous medal text.
		if (host != null) {
			if ("teacher".equals(appContext.getHostRole())) {
				scoreTextView.setVisibility(View.VISIBLE);
				ivLevel.setVisibility(View.VISIBLE);
				scoreTextView.setText(getString(R.string.level_score)+appContext.creditGet());
				ivRole.setImageResource(R.drawable.icon_role_teacher);
			}else if ("student".equals(appContext.getHostRole())) {
				levelTextView.setVisibility(View.VISIBLE);
				levelTextView.setText("LV."+appContext.creditLevel());
				levelBar.setVisibility(View.VISIBLE);
				int creditGet = Integer.parseInt(appContext.creditGet());
				int creditLast = Integer.parseInt(appContext.creditLast());
				int credit = creditGet+creditLast;
				levelBar.setMax(credit);
				levelBar.setProgress(creditGet);
				levelBar.setText(creditGet+"/"+credit, Gravity.CENTER);
				ivRole.setImageResource(R.drawable.icon_role_student);
				beansCount.setText(model.getLbCount());
				String dCount = model.getDecorationCount();
				if(!TextUtils.isEmpty(dCount)){
					metalCount.setText(model.getDecorationCount());
				}
			}else if ("parent".equals(appContext.getHostRole())) {
				ivRole.setImageResource(R.drawable.icon_role_parent);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled child screens leave the view as it is.
		if (resultCode==getActivity().RESULT_OK) {
			switch (requestCode) {
			// Request -1 comes from PerfectInfoFragment: the name is updated only when it is
			// non-null, and the avatar is reloaded or reset to the default.
			case -1:
				if (appContext.getHost().getName()!=null) {
					tvUserName.setText(appContext.getHost().getName());
					}
				FoxBitmap photo = appContext.getHost().getPhoto();
				if (photo == null) {
					ivPhoto.setImageResource(R.drawable.photo_default);
				} else {
					bitmapManager.displayAvatarImage(photo.getUrl(), ivPhoto);
				}
				break;
			case requstPay:
				// The payment fragment's result intent must carry an "amount" string, which
				// replaces the displayed bean count.
				String amount = data.getStringExtra("amount");
				beansCount.setText(amount);
				break;
			default:
				break;
			}
		}
	}
}
