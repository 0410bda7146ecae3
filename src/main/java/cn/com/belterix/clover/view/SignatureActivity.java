/*
 * Shows another user's profile screen. It looks up the profile for the user id passed in the
 * intent, then fills in the name, role badge, level or score, classes, school, signature, honour
 * icons and personal-room access from the returned model. Depending on friend and relative status,
 * it offers messaging, a friend request or a delete-friend menu, plus call and SMS shortcuts for
 * teachers. Friend requests and deletions run on the app executor and report back through a static
 * Handler that updates the header and button. That Handler also records a result code and extras,
 * which doFinish returns to the caller when the user leaves with the back key or the header back
 * button.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ProfileHonourModle;
import cn.com.belterix.clover.album.model.ProfileModle;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.FindProfileTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.DBContactsHelper;
import cn.com.belterix.clover.utils.SimUtils;
import cn.com.belterix.clover.widget.BottomDeletePopupWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.TextProgressBar;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ioc.annotation.ViewInject;
import com.ioc.bean.BeanFactory;
import com.ioc.view.FoxIocActivity;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.tools.BitmapUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看别人动态页
 * 包含别人动态、个人信息等
 */
public class SignatureActivity extends FoxIocActivity implements View.OnClickListener {
	
	/**
	 * Not injected: initView creates it, and its operate text view is later used as either the
	 * add-friend entry or the more-options entry, depending on friend status.
	 */
	HeaderView	headerView;
	@ViewInject(id=R.id.loading)
	ImageView loading;
	@ViewInject(id=R.id.scrollContainer)
	ScrollView scroller;
	@ViewInject(id=R.id.settings_profiles_send_bt)
	Button sendMesbButton;
	
	@ViewInject(id=R.id.iv_signature_arrow)
    ImageView ivSignature ;
	
	@ViewInject(id=R.id.user_avatar)
    private ImageView userAvatar ;

	@ViewInject(id=R.id.honor_new_linearlayout)
	LinearLayout honorLinearLayout;
	@ViewInject(id=R.id.default_honour_text)
	private TextView defaultHonourText;
	@ViewInject(id=R.id.profile_im1)
	private ImageView imageView1;
	@ViewInject(id=R.id.profile_im2)
	private ImageView imageView2;
	@ViewInject(id=R.id.profile_im3)
	private ImageView imageView3;
	@ViewInject(id=R.id.profile_im4)
	private ImageView imageView4;
	@ViewInject(id=R.id.profile_im5)
	private ImageView imageView5;
	@ViewInject(id=R.id.profile_nopower_tv)
	private TextView noPowerTextView;
	@ViewInject(id=R.id.settings_profiles_class_tv)
	TextView classNameTextView;
	@ViewInject(id=R.id.settings_profiles_user_name)
	TextView userNameTextView;
	@ViewInject(id=R.id.setttings_profiles_telephone_tv)
	TextView telephoneTextView;
	@ViewInject(id=R.id.setttings_profiles_sign_tv)
	TextView signTextView;
	@ViewInject(id=R.id.view_settings_profiles_room_tv)
	TextView personalRoomtTextView;
	@ViewInject(id = R.id.school_tv)
	TextView schoolNameTv;
	@ViewInject(id = R.id.call_telephone_iv)
	ImageView ivCallTelephone;
	@ViewInject(id = R.id.send_sms_iv)
	ImageView ivSendSMS;

	@ViewInject(id = R.id.level_linearlayout)
	LinearLayout level_ll ;
	@ViewInject(id = R.id.iv_level)
	private ImageView ivLevel ;
	@ViewInject(id = R.id.level_bar)
	TextProgressBar levelBar;
	@ViewInject(id = R.id.view_settings_signature_ll)
	LinearLayout llSettingSignature;
	@ViewInject(id = R.id.background_img)
	private ImageView backgroundImage;

	@ViewInject(id = R.id.level_score)
	TextView scoreTextView;

	/**
	 * Started on the loading image by initTask and cleared by stopAnimotion once the profile task
	 * reports success or failure.
	 */
	@ViewInject(id=R.anim.circle)
	private Animation animLoading;
	@ViewInject(id=R.id.level_level)
	TextView levelTextView;

	@ViewInject(id=R.id.profile_power_lin)
	private LinearLayout powerLinearLayout;
	@ViewInject(id = R.id.view_settings_profiles_room_ll)
	LinearLayout personalRoomLayout ;
	@ViewInject(id = R.id.view_settings_telephone_ll)
	LinearLayout telephoneLinearLayout ;
	
	/**
	 * Created in initView after the profile task has been started; onResume and setIcon use it to
	 * load the avatar, cover and honour images.
	 */
	private BitmapManager bitmapManager;
	private BeanFactory beanFactory;
	/**
	 * Local contacts database; the delete-friend success path removes the target's row from it.
	 */
	private DbUtils db;
	
	
	/**
	 * Gate the personal-room and honour-wall click handlers. Both are cleared when the profile
	 * response carries a success value plus a message, and each is cleared on its own by the feed
	 * or decoration error flags.
	 */
	private Boolean hasRoomPower = true;
	private Boolean hasHonourPower = true;
	/**
	 * The five honour icon slots in layout order; decoration entry i of the profile is drawn into
	 * slot i.
	 */
	List<ImageView> imageViews = new ArrayList<ImageView>();
	
	private HttpUtils httpUtils;
	private AppContext appContext;
	/**
	 * Values of Message.what handled by MHandler: the add codes are posted by PostAddfriend and
	 * the delete codes by deleteFriendTask.
	 */
	private static final int VIEW_APPLE_ADD_SUCCESS = 0;
	private static final int VIEW_APPLE_ADD_FAIL = 1;
	private static final int VIEW_APPLE_ADD_EXPCETION = 2;
	private static final int VIEW_APPLE_AGREEN_SUCCESS = 3;
	private static final int VIEW_APPLE_AGREEN_FAIL = 4;
	
	private static final int VIEW_APPLE_AGREEN_EXPCETION = 5;
	private static final int DELETE_FRIEND_SUCCESS = 1000;
	private static final int DELETE_FRIEND_FAIL = -1000;
	
	/**
	 * Intent extra keys; initView reads NAME for the initial title name and CONTACT to decide
	 * isContact.
	 */
	public static String ROLE = "role" ;
	public static String NAME = "name" ;
	public static String CONTACT = "contact";
	public static int ADD_FRIEND_FORRESULT = 0x0;
	public static int AGREE_FRIEND_FORRESULT = 0x1;

	/**
	 * Result state written by MHandler after a successful add or delete and read by doFinish when
	 * the screen closes.
	 */
	private Bundle extras;
	private boolean returnResult;
	private int resultCode;
	String name ;
	String role ;
	/**
	 * Target user id from the "key_user_center_id" extra, used in every profile, avatar and friend
	 * URL and echoed back in result extras.
	 */
	String suid ;
	
	/**
	 * Set only when the CONTACT extra is true and the target is not the host; it lets the send
	 * button show even when the profile has no relative status.
	 */
	private boolean isContact = false;//表示目标是联系人

	/**
	 * Shown just before a friend request is posted; MHandler dismisses it on every message it
	 * handles.
	 */
	LoadingWindow loadingWindow;
	
	/**
	 * Bottom popup with the delete-friend and cancel items; it stays null in the notice version,
	 * so each use checks for null.
	 */
	private BottomDeletePopupWindow window;

	/**
	 * Built during field initialisation, so it is bound to the thread that constructs the
	 * activity, the main thread.
	 */
	private MHandler handler = new MHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
     	setContentView(R.layout.view_setting_signature);
     	appContext = AppContext.getInstance();
		suid = getIntent().getStringExtra("key_user_center_id");
		// These ids close the screen instead of showing a profile.
		if (suid==null || suid.equals("10") || suid.equals("0")) {
			finish();
		}
		if ("system".equals(role)) {
			sendMes();
		}
	   
	    // initView must run before the listeners below, because it sets name and creates
	    // httpUtils, which both click handlers read.
	    initView(savedInstanceState);
	    userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery receives the large avatar URL plus the normal avatar as thumbnail,
                // sized to the on-screen avatar dimension, with caching off so the image is
                // fetched again each time.
                String url = Constants.buildBigAvatarUrl(httpUtils.getHost(), suid);
                GalleryParam param = new GalleryParam();
                String thumbUrl = Constants.buildAvatarUrl(httpUtils.getHost(), suid);
                param.setThumbUrl(thumbUrl);
                int size = getResources().getDimensionPixelSize(R.dimen.user_face_size);
                param.setWidth(size);
                param.setHeight(size);
                param.setUrl(url);
                param.setCacheAble(false);
                UIhelper.showPicInGallery(SignatureActivity.this, GalleryType.tweetImages.getType(), 0, param);
            }
        });

	    llSettingSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own-profile check is by display name. An authorised owner opens the signature
                // editor prefilled with the current status, an unauthorised user gets the
                // join-class dialog, and an authorised user on someone else's profile gets no
                // action.
                if (isAuth() && name.equals(appContext.getHost().getName())) {
                    Intent intent = new Intent(SignatureActivity.this, PublishSignActivity.class);
                    intent.putExtra("def_sign", appContext.getHost().getStatus());
                    startActivity(intent);
                } else if (!isAuth()) {
                    UIhelper.showJoinClassDialog(SignatureActivity.this,null);
                }
            }
        });
	}

    /**
     * Authorised when either AppContext check passes.
     */
    private boolean isAuth() {
        return appContext.OperAuthorVerify() || appContext.isAuthTeacherAccount();
    }
	
	/**
	 * A result is set only after MHandler recorded one; extras, when present, are merged into the
	 * launching intent so the caller sees the original extras plus the new ones.
	 */
	private void doFinish() {
		if(returnResult){
			if(extras != null){
				Intent intent = getIntent();
				setResult(resultCode, intent.putExtras(extras));
			}else{
				setResult(resultCode);
			}
		}
		finish();
	}
	
	/**
	 * Sends the back key through doFinish so a recorded result reaches the caller; returning true
	 * consumes the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			doFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Runs after onCreate and on every return to the screen. It re-reads the host's status for the
     * signature line and reloads the avatar and cover.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the host's own profile shows the edit arrow and a status taken from the host
        // object; other profiles keep whatever the profile callback wrote.
        if (name.equals(appContext.getHost().getName())) {
            ivSignature.setVisibility(View.VISIBLE);
            if(!StringUtils.isEmpty(appContext.getHost().getStatus())){
                signTextView.setTextColor(this.getResources().getColor(R.color.main_text));
                signTextView.setText(appContext.getHost().getStatus());
            } else {
                signTextView.setText(R.string.edit_signature_tips);
            }
		} else {
            ivSignature.setVisibility(View.GONE);
        }

        String avatarUrl = Constants.buildAvatarUrl(httpUtils.getHost(), suid);
        // Dropping the disk cache entry first makes displayAvatarImage fetch the avatar again, so
        // a changed avatar shows up.
        bitmapManager.removeDiskCache(avatarUrl);
        bitmapManager.displayAvatarImage(avatarUrl, userAvatar);

        // The cover image is downloaded into the original-picture folder as "<suid>.png".
        bitmapManager.loadFrontCover(Constants.buildLoadBgViewUrl(httpUtils.getHost(), suid), 		//网络地址
                Constants.buildOriginPicturePath(), suid+".png", backgroundImage);
	}
	
	private void initView(Bundle savedInstanceState) {

		// An empty name instead of null keeps the later name.equals checks from throwing.
		name = getIntent().getStringExtra(NAME);
		if(name == null)
			name = "";
		else
			userNameTextView.setText(name);
		if (getIntent().getBooleanExtra(CONTACT, false)&&!appContext.getHost().getId().equals(suid)){
			isContact = true;
		}
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.settings_profiles_title);
		headerView.getRivBack().setOnClickListener(this);

		// Slot order here decides which decoration entry lands in which icon.
		imageViews.add(imageView1);
		imageViews.add(imageView2);
		imageViews.add(imageView3);
		imageViews.add(imageView4);
		imageViews.add(imageView5);

		// The profile task starts here, before bitmapManager and httpUtils are assigned a few
		// lines below; its listener later uses both.
		initTask();
		bitmapManager = new BitmapManager();
		// beanFactory is always null on this first call, so httpUtils is always taken from the
		// "httpUtils" bean here.
		if (beanFactory==null) {
			beanFactory = new XmlBeanFactory("beans.xml",getApplicationContext());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
		honorLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasHonourPower){
					Intent intent = new Intent();
					intent.putExtra("key_user_center_id", suid);
					intent.setClass(SignatureActivity.this, HonourWallActivity.class);
					startActivity(intent);
				}
			}
		});
		// role and name are read at click time, so after the profile has loaded they carry the
		// server values.
		personalRoomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasRoomPower){
					UIhelper.toUserCenter(SignatureActivity.this, suid, role, name);
				}
			}
		});

	    FrameLayout layout_parent = (FrameLayout)findViewById(R.id.layout_parent);
	    if(!appContext.isNoticeVersion()){
			window = new BottomDeletePopupWindow(SignatureActivity.this, layout_parent);
		}
	    // Opened here and used later by MHandler when a friend is deleted.
	    db = DbManager.getCloverDbUtils(SignatureActivity.this);
	}

	/**
	 * Opens the chat screen for suid and closes this one. The contact name comes from the title
	 * text, except id "10", which gets a fixed name. Any exception is only printed.
	 */
	private void sendMes() {
		try {
			Intent intent = new Intent(SignatureActivity.this, FleafChatView.class);
			intent.putExtra("key_contact_id", suid);
			if("10".equals(suid)){
				intent.putExtra("key_contact_name", "系统管理员");
			}else{
				intent.putExtra("key_contact_name", userNameTextView.getText().toString());
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	/**
	 * True only when the target is not a teacher, the host is a teacher, and the stored
	 * "fleaf_version" preference equals "notice". In that case adding a friend skips the note
	 * dialog, and the success toast uses a local string.
	 */
	private boolean isNoticeVersion(String role) {
		return  (!"teacher".equals(role)) && appContext.getHost().isTeacher()
		&& "notice".equals(AppContext.getSharedPreferenceUtils().getString("fleaf_version"));
	}
	
	
	
	/**
	 * Listener for the send button; each click goes to sendMes.
	 */
	private class SendClickListener implements View.OnClickListener{
		private String friendStatus;
		private boolean relativeStatus;
		
		
		public SendClickListener(String friendStatus, boolean relativeStatus) {
			super();
			this.friendStatus = friendStatus;
			this.relativeStatus = relativeStatus;
		}

		@Override
		public void onClick(View v) {
			sendMes();
		}
	}

	private BaseTask.TaskListener<ProfileModle> taskListener = new BaseTask.TaskListener<ProfileModle>() {

		// Handles a loaded profile: the header, send button, role badge, level, texts, honour
		// icons and phone shortcuts are all set here from the result.
		@Override
		public void onSucess(ProfileModle result) {
			stopAnimotion();
			if (result != null) {
				// A response carrying both a success value and a message is treated as a refusal:
				// the message is shown, both powers are cleared, and no field is filled.
				if ((result.getSuccess() != null) && (result.getMessage() != null)) {
					FoxToast.showToast(SignatureActivity.this, result.getMessage(), 0);
					hasRoomPower = false;
					hasHonourPower = false;
				} else {
					if (result.getName() != null) {
						name = result.getName();
					}
					role = result.getRole();
					if (!"parent".equals(role)) {
						honorLinearLayout.setVisibility(View.VISIBLE);
					}
					// The send button shows when the target is a relative or contact, messaging is
					// allowed (not the notice version, or the host has person-reply), and the
					// target is not the host.
					if((result.isRelativeStatus()||isContact)&&(!appContext.isNoticeVersion() || appContext.hasPersonReply())
							&& !result.getId().equals(appContext.getHost().getId())){//不是自己
						sendMesbButton.setVisibility(View.VISIBLE);
						sendMesbButton.setOnClickListener(new SendClickListener(result.getFriendStatus(),result.isRelativeStatus()));
					}else{
						// Otherwise, for a non-relative outside the notice version, friend status
						// "0" shows a disabled waiting button and any other status hides it.
						if(!result.isRelativeStatus() && !appContext.isNoticeVersion()){
							if("0".equals(result.getFriendStatus())){	
								sendMesbButton.setVisibility(View.VISIBLE);
								sendMesbButton.setText(R.string.waitingconfirm);
								sendMesbButton.setEnabled(false);
							}else{
								sendMesbButton.setVisibility(View.GONE);
							}
						}
					}
					// Status "1" means already friends: the header offers more options (the delete
					// popup), unless the target is the host, the host is a parent, or this is the
					// notice version.
					if("1".equals(result.getFriendStatus())){
						if(!result.getId().equals(appContext.getHost().getId())
								&& !"parent".equals(appContext.getHostRole())
								&&!appContext.isNoticeVersion()){
							headerView.getOperateTextView().setVisibility(View.VISIBLE);
							headerView.getOperateTextView().setText(R.string.opmore);
							headerView.getOperateTextView().setOnClickListener(
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if(window != null)
												window.show();
										}
									}
							);
						}
					} else {
						// With no friend status, a non-parent host viewing a non-parent target
						// outside the notice version gets an add-friend entry in the header.
						if (!"parent".equals(appContext.getHostRole())&&(!"parent".equals(role)&&result.getFriendStatus()==null)&&!appContext.isNoticeVersion()) {
							headerView.getOperateTextView().setVisibility(View.VISIBLE);
                            headerView.getOperateTextView().setText(R.string.addnewfriends);
                            headerView.getOperateTextView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Normal case asks for a request note first; the notice case
                                    // posts immediately with an empty note.
                                    if (!isNoticeVersion(role))
                                        createConfirmDialog(v, suid);
                                    else {
                                        loadingWindow = new LoadingWindow(SignatureActivity.this, v);
                                        loadingWindow.show();
                                        postAddfriend(suid, "");
                                    }
                                }
                            });
						}
					}
					// Teachers show the credit score; students show level and progress; parents
					// get only the badge.
					if("teacher".equals(result.getRole())){
						Drawable d = getResources().getDrawable(R.drawable.icon_role_teacher);   
		                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);  

		                level_ll.setVisibility(View.VISIBLE);
		                scoreTextView.setVisibility(View.VISIBLE);
		                ivLevel.setVisibility(View.VISIBLE);
		                scoreTextView.setText(getString(R.string.level_score)+result.getCreditGet());
					}else if("student".equals(result.getRole())){
						Drawable d = getResources().getDrawable(R.drawable.icon_role_student);   
		                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);  

		                level_ll.setVisibility(View.VISIBLE);
		                levelTextView.setVisibility(View.VISIBLE);
		                levelTextView.setText("LV."+result.getCreditLevel());
		                
		                levelBar.setVisibility(View.VISIBLE);
		                // Progress is earned credit over earned plus remaining; for creditGet "30"
		                // and creditLast "70", the max is 100, the progress 30 and the label
		                // "30/100".
		                int get = Integer.parseInt(result.getCreditGet());
		                int last = Integer.parseInt(result.getCreditLast());
		                int total = get+last;
		                levelBar.setMax(total);
		                levelBar.setProgress(get);
		                levelBar.setText(get+"/"+total, Gravity.CENTER);
					}else if("parent".equals(result.getRole())){
						Drawable d = getResources().getDrawable(R.drawable.icon_role_parent);   
		                userNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);  
					}
					if(!StringUtils.isEmpty(result.getClassNames())){
						classNameTextView.setText(result.getClassNames());
					}else{
						classNameTextView.setText(getString(R.string.default_class_name_text));
					}
					if(!com.utils.StringUtils.isEmpty(result.getSchoolName())){//学校
						schoolNameTv.setText(result.getSchoolName());
				}

					userNameTextView.setText(result.getName());
					personalRoomtTextView.setText(result.getFeed());

					// When the profile is the host's own, its status is copied into the host
					// object, so onResume shows the same text.
					if(!StringUtils.isEmpty(result.getStatus())){
						signTextView.setText(result.getStatus());
                        if (name.equals(appContext.getHost().getName())) {
                            appContext.getHost().setStatus(result.getStatus());
                        }
					}
					else {
						if (name.equals(appContext.getHost().getName())) {
							signTextView.setText(R.string.edit_signature_tips);
						} else {
							signTextView.setText(R.string.view_settings_signature_nodata);
						}
					}
					// The feed error flag replaces the room text with the no-permission text and
					// disables the room link.
					if (result.getFeedError()) {
						personalRoomtTextView.setText(R.string.settings_profiles_nopower);
						hasRoomPower = false;
					}
					// A decoration error hides the icon row and shows the no-permission text;
					// otherwise an empty list shows the default honour text.
					if (result.getDecorationError()) {
						hasHonourPower = false;
						noPowerTextView.setVisibility(View.VISIBLE);
						powerLinearLayout.setVisibility(View.GONE);
					} else {
						List<ProfileHonourModle> list = result.getDecoration();
						if(!CollectionUtils.isEmpty(list)) {
							// At most five icons are drawn: a list of seven fills the five slots
							// and ignores the last two.
							for (int i = 0; i < list.size() && i < 5; i++) {
								ProfileHonourModle honourModle = list.get(i);
								setIcon(honourModle.getImg(),honourModle.getImg(),imageViews.get(i));
							}
						} else {
							defaultHonourText.setVisibility(View.VISIBLE);
						}
					}

					// The phone row appears only for a relative viewed by a teacher host. A blank
					// mobile number leaves the text unset, and both icons then warn that no number
					// was found.
					if(result.isRelativeStatus() && appContext.getHost().isTeacher()){
						telephoneLinearLayout.setVisibility(View.VISIBLE);
						final String telephone = result.getMobile();
						final boolean hasTelephone = !StringUtils.isBlank(telephone);
						if(hasTelephone){
							telephoneTextView.setText(telephone);
						}
						ivCallTelephone.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(hasTelephone){
                                    // Dialling needs a usable SIM; without one, a warning is shown
                                    // instead.
                                    boolean isSimCanUse = SimUtils.isCanUseSim(SignatureActivity.this);
									if(isSimCanUse){
										startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone)));
									}else{
										FoxToast.showWarning(SignatureActivity.this, getString(R.string.warn_simcard_not_available), Toast.LENGTH_SHORT);
									}
								}else{
									FoxToast.showWarning(SignatureActivity.this, getString(R.string.warn_telephone_number_not_found), Toast.LENGTH_SHORT);
								}
							}
						});
						ivSendSMS.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(hasTelephone){
									boolean isSimCanUse = SimUtils.isCanUseSim(SignatureActivity.this);
									if(isSimCanUse){
										// Opens the SMS composer addressed to the number with an
										// empty body.
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + telephone));
										intent.putExtra("address", telephone);
										intent.putExtra("sms_body", "");
										intent.setType("vnd.android-dir/mms-sms");
										startActivity(intent);
									}else{
									    FoxToast.showWarning(SignatureActivity.this, getString(R.string.warn_simcard_not_available), Toast.LENGTH_SHORT);
									}
								}else{
									FoxToast.showWarning(SignatureActivity.this, getString(R.string.warn_telephone_number_not_found), Toast.LENGTH_SHORT);
								}
							}
						});
					}
					// Runs last so the send button's final visibility is known.
					scrollChild();
				}
			}
		}

		// Stops the spinner and shows the failure cause's message as a warning.
		@Override
		public void onFailed(AlbumConnectException exception) {
			stopAnimotion();
			FoxToast.showWarning(SignatureActivity.this,  exception.getCause().getMessage(), 0);
		}
		
	};
	
	/**
	 * Static, with a weak reference to the activity, so queued messages do not hold the activity
	 * itself.
	 */
	private static class MHandler extends Handler{	
        WeakReference<SignatureActivity> reference;

        public MHandler(SignatureActivity activity){
            reference = new WeakReference<SignatureActivity>(activity);
        }
		@Override
		public void handleMessage(Message msg) {
			 SignatureActivity activity = reference.get();
		        // Every message ends the loading window started for a request, whatever its
		        // outcome.
		        if(activity.loadingWindow != null)
		        	activity.loadingWindow.dismiss();
			switch (msg.what) {
				// A successful request records RESULT_OK with the target id for the caller, hides
				// the header add entry, and turns a hidden send button into a visible waiting
				// label.
				case VIEW_APPLE_ADD_SUCCESS:{
					activity.returnResult = true;
					activity.resultCode = RESULT_OK;
					Bundle extra = new Bundle();
					extra.putString("key_user_center_id", activity.suid);
					activity.extras = extra;
					activity.headerView.getOperateTextView().setVisibility(View.INVISIBLE);
					if(activity.sendMesbButton.getVisibility()==View.GONE){
						activity.sendMesbButton.setText(activity.getString(R.string.waitingconfirm));
						activity.sendMesbButton.setVisibility(View.VISIBLE);
					}
					FoxToast.showToast(activity, (String)msg.obj, 0);
				}
					break;
				// sendEmptyMessage leaves obj null, so a missing or blank server message falls
				// back to the generic failure text.
				case VIEW_APPLE_ADD_FAIL:{
					String str = (String)msg.obj;
					if(StringUtils.isBlank(str))
						str = activity.getResources().getString(R.string.fail_msg);
					FoxToast.showToast(activity, str, 0);
				}
					break;
				case VIEW_APPLE_ADD_EXPCETION:
					FoxToast.showWarning(activity, activity.getResources().getString(R.string.ex_network_error), 0);
					break;
				case VIEW_APPLE_AGREEN_SUCCESS:
					activity.sendMesbButton.setText(activity.getString(R.string.settings_profiles_send));
					FoxToast.showToast(activity, activity.getResources().getString(R.string.view_contacts_add_success), 0);
					break;
				case VIEW_APPLE_AGREEN_FAIL:
					FoxToast.showToast(activity, activity.getResources().getString(R.string.fail_msg), 0);
					
					break;
				case VIEW_APPLE_AGREEN_EXPCETION:
					FoxToast.showWarning(activity, activity.getResources().getString(R.string.ex_network_error), 0);
					break;
				// After the local contact row is removed, a caller that started this screen with
				// action "requst_result" gets RESULT_OK with deleteAction true. Otherwise the
				// target id is sent to MsgObservable observers and the screen finishes.
				case DELETE_FRIEND_SUCCESS:
					DBContactsHelper.getInstance().delete(activity.db, activity.suid);
					if("requst_result".equals(activity.getIntent().getAction())){
						activity.returnResult = true;
						activity.resultCode = RESULT_OK;
						Bundle extra = new Bundle();
						extra.putString("key_user_center_id", activity.suid);
						extra.putBoolean("deleteAction", true);
						activity.extras = extra;
						activity.doFinish();
					}else{
						Message newMsg = Message.obtain();
						newMsg.obj = activity.suid;
						newMsg.what = 32768;
						MsgObservable.getInstance().notifyMsgObservers(newMsg);
						activity.finish();
					}
					break;
				case DELETE_FRIEND_FAIL:
					break;
					
			default:
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	//删除好友后台线程处理
	private Runnable deleteFriendTask = new Runnable() {
		
		// Runs on the app executor. It posts host and friend ids to the remove endpoint, and the
		// JSON "success" flag picks the delete message sent to the handler.
		@Override
		public void run() {
			try {
				String url = httpUtils.getHost()+"services/lexin/"+appContext.getHost().getId()+"/friend/"+suid+"/remove";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("uid", appContext.getHost().getId());
				map.put("fuid", suid);
				String res = httpUtils.httpPostForString(appContext, url, map, null);
				JSONObject jsonObject;
				boolean result = false;
				try {
					jsonObject = new JSONObject(res);
					// optBoolean yields false when "success" is missing or not a boolean, so such
					// a reply counts as a failure.
					result = jsonObject.optBoolean("success");
				} catch (JSONException e) {
					handler.sendEmptyMessage(DELETE_FRIEND_FAIL);
					e.printStackTrace();
				}
				
				if (result) {
					handler.sendEmptyMessage(DELETE_FRIEND_SUCCESS);
				} else {
					handler.sendEmptyMessage(DELETE_FRIEND_FAIL);
				}
			} catch (HttpException e) {
				handler.sendEmptyMessage(DELETE_FRIEND_FAIL);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Worker that posts a friend request with an optional note ("script") and turns the reply into
	 * one of the add message codes.
	 */
	private class PostAddfriend implements Runnable {
		String friendUid, script;
		

		private PostAddfriend(String friendUid, String script) {
			super();
			this.friendUid = friendUid;
			this.script = script;
		}

		@Override
		public void run() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("script", script);
			map.put("uid", appContext.getHost().getId());
			map.put("fuid", friendUid);
			try {
				// The apply endpoint is built from the host id and the target id, then passed
				// through formatUrl with no extra parameters.
				String url = httpUtils.formatUrl(httpUtils.getHost()+"services/lexin/"+appContext.getHost().getId()+"/friend/"+friendUid+"/apply", null);
				String data = httpUtils.httpPostForString(SignatureActivity.this, url, map, null);
				Gson gson = new Gson();
				// Gson maps the reply to ApplyResult; a null result or a false success flag leads
				// to the failure branch.
				AddfriendsView.ApplyResult result = gson.fromJson(data, AddfriendsView.ApplyResult.class);
				if (result!=null&&result.isSuccess()) {
					Message msg = new Message();
					msg.what = VIEW_APPLE_ADD_SUCCESS;
					// In the notice case the toast uses a local success string instead of the
					// server message.
					if (isNoticeVersion(role)) {
						msg.obj = AppContext.getInstance().getString(R.string.view_contacts_add_success);
					}else {
						msg.obj = result.getMessage();
					}
					handler.sendMessage(msg);
				} else {
					if (result!=null&&StringUtils.isNotBlank(result.getMessage())) {
						Message msg = new Message();
						msg.what = VIEW_APPLE_ADD_FAIL;
						msg.obj = result.getMessage();
						handler.sendMessage(msg);
					}else {
						handler.sendEmptyMessage(VIEW_APPLE_ADD_FAIL);
					}
				}
		
			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			}catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			}
		}

		
	}
	
	/**
	 * Queues the request on the shared executor; the reply arrives through handler.
	 */
	private void postAddfriend(String friendUid, String script) {
		appContext.getExecutor().execute(new PostAddfriend(friendUid, script));
	}
	
	private void deleteFriend() {
		appContext.getExecutor().execute(deleteFriendTask);
	}
	
	
	
	/**
	 * Asks for a request note of at most 20 characters after trimming. A 25-character note shows a
	 * warning and reopens the dialog; a valid note hides it, shows the loading window over v, and
	 * posts the trimmed text.
	 */
	private void createConfirmDialog(final View v, final String friendUid) {
		final FoxConfirmDialog dialogConfirm = new FoxConfirmDialog(SignatureActivity.this, R.string.confirmapplyTitle, R.string.confirmapplyMessage);
		final EditText et = dialogConfirm.setEditTextVisbile();
		dialogConfirm.setTextViewContentMinLines(2);
		dialogConfirm.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (et.getText().toString().trim().length()>20) {
					FoxToast.showWarning(SignatureActivity.this, getString(R.string.confirmapplyWarning), 1000);
					dialogConfirm.show();
				} else {
					dialogConfirm.hide();
					loadingWindow = new LoadingWindow(SignatureActivity.this, v);
					loadingWindow.show();
					postAddfriend(friendUid, et.getText().toString().trim());
				}
				
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogConfirm.hide();				
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		dialogConfirm.show();
	}
	
	/**
	 * Starts the spinner, then runs the factory's profile task for suid; taskListener receives its
	 * result.
	 */
	private void initTask() {
		loading.startAnimation(animLoading);
		FindProfileTask task = (FindProfileTask) TaskFactory.getTaskInstance(
				SignatureActivity.this, 4);
		task.setTaskListener(this.taskListener);
		task.execute(suid);
	}
	
	/**
	 * Acting only while the spinner is visible makes repeat calls harmless.
	 */
	private void stopAnimotion() {
		if (loading.getVisibility() == View.VISIBLE) {
			loading.clearAnimation();
			loading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * function to set the honour icon,if assets not find the picture,load it from net
	 */
	private void setIcon(String picId, String picName,ImageView im) {

		// Tries the bundled asset named picId first; when that returns null or throws IOException,
		// the icon is loaded from the server's honour image folder instead.
		try {
			Bitmap assetBmp = BitmapUtils.loadBitmapFromAssets(appContext,
					picId);
			if (assetBmp == null) {

				bitmapManager
						.displayImage(httpUtils.getHost()+ "/static/images/honor/" + picId, im);
			} else {
				im.setImageBitmap(assetBmp);
			}

		} catch (IOException e) {

			bitmapManager
					.displayImage(httpUtils.getHost() + "/static/images/honor/" + picId, im);
		}
	}
	
	/**
	 * When the send button shows, scrolls to the bottom after 100 ms so layout heights are
	 * measured. A 1500 px child in a 1200 px scroller scrolls to 300; content that fits does not
	 * scroll.
	 */
	private void scrollChild(){
		if(sendMesbButton.getVisibility()==View.VISIBLE){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					View child = scroller.getChildAt(0);
					int childH = child.getHeight();
					int my = scroller.getHeight();
					int diff=childH-my;
					if (diff>0) {
						scroller.scrollTo(0, diff);
					}
				}
			}, 100L);
		}
	}

	/**
	 * Handles the header back button and the popup's delete and cancel items. Delete hides the
	 * popup and asks for confirmation before deleteFriendTask runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.widget_header_back:
			doFinish();
			break;
		case R.id.ll_delete_friend:
			if(window!=null)
				window.hide();
			final FoxConfirmDialog foxDialog = new FoxConfirmDialog(SignatureActivity.this, getString(R.string.notice_msg), getString(R.string.delete_friend_confirm));
			foxDialog.setCanceledOnTouchOutside(true);
			foxDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					deleteFriend();
				}
			});
			foxDialog.setPositiveButtonText(R.string.confirm);
			foxDialog.setNegativeButtonText(R.string.cancel);
			foxDialog.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					foxDialog.dismiss();
				}
			});
			foxDialog.show();
			break;
		case R.id.ll_cancel:
			if(window != null)
				window.hide();
			break;
		default:
			break;
		}
	}
}
