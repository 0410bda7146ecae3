/*
 * Collects the app's shared constants in one static class: intent extra keys, broadcast action
 * strings, request and notification codes, icon lookup tables and database names. It also provides
 * static helpers that turn ids into local storage paths and server URLs. The path helpers choose
 * between a folder under fileDir and a folder tree under the SD card root, and they create the SD
 * folders on demand; the name helpers join a file name onto the matching path helper's result. The
 * URL helpers append to a host supplied by the caller, and most add a daily token from
 * resourceToken. The FoxBitmap and FoxAudio overloads prefer a direct VFS address from AppContext
 * when one is known. Several fields here are public and non-final, such as fileDir,
 * PictureFromCamaraName and the message type arrays, so they act as process-wide state seen by
 * every caller.
 */
package cn.com.belterix.clover.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.enums.CustomVersion;

import com.lidroid.xutils.util.LogUtils;
import com.media.FoxAudio;
import com.media.FoxBitmap;
import com.tools.BitmapUtils;
import com.tools.FileUtils;
import com.tools.HttpUtils;
import com.tools.MD5;
import com.tools.SdCardUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class Constants {

	public static final String SPLASH_IMAGE_FILE_NAME = "splash.png";
	public static final String APP_NAME = "Clover";
	public static final String AUDIOS = "audios";
	public static final String FILES = "files";
	public static final String IMAGES = "images";
	/**
	 * This key is private and read only by resourceToken, where it goes into the hash input; it is
	 * not itself appended to any URL.
	 */
	private static final String ANONYMOUSE_ACCESS_PRIVATE_KEY = "<ANONYMOUS_ACCESS_PRIVATE_KEY>";
	//latest data base version
	public static final int DB_VERSION = 18;
	public static final String DB_NAME = "db_clover.db";
	/**
	 * The chat database has its own file name and version number, separate from DB_NAME and
	 * DB_VERSION, so each database carries its own version.
	 */
	public static final int DB_VERSION_CHAT = 2;
	public static final String DB_NAME_CHAT = "db_chat.db";
	public static final String FLEAF_SOCIAL_VERSION = "social";
	public static final String FLEAF_NOIICE_VERSION = "notice";
	//系统管理员账号的显示名
	public static final String FLEAF_MISHU_NAME = "系统管理员";

	//校验码
	public static final String AUTH_KEY = MD5.encode("<AUTH_KEY_SECRET>");

	public static final String CONTROLLER_TYPE = "*r*e*m*o*t*e*c*o*n*t*r*o*l*c*l*i*e*n*t*";
	
	public static final String SETTING_LANGUAGE_DEFAULT = "def";
	/**
	 * SCHOOL_TYPE drives APP_UPDATE_URI, the friend invite URL, the update APK URL and the
	 * homepage URL, so changing it re-targets all of them at once. It must stay declared above
	 * APP_UPDATE_URI, which reads it in a static initializer, because Java rejects a forward
	 * reference by simple name there.
	 */
	public static final CustomVersion SCHOOL_TYPE = CustomVersion.SXJYZY;

	public static final int ID_PUBLISH_EASSY = 11;

	public static final int ID_LETTER = 38; //书信
	public static final int ID_MSG_CENTER = 39; //消息中心
	public static final int ID_HOMEWORK_CORRECTED = 39; //作业批改
	public static final int ID_MALL_GIFT_SEND_OUT = 35; //礼物寄送
	public static final int ID_REMOVE_CLASS = 36; //您已被移除
	public static final int ID_SCORE_PUBLISH = 37; //成绩发布
	public static final int VALUE_ACTIVITY_LAUNCH_MODE_DIRECT = 0;
	public static final int VALUE_ACTIVITY_LAUNCH_MODE_FOR_RESULT = 4;
	public static final int REQUEST_TYPE_GETIMAGE_BY_CROP = 6;
	public static final int WEIKE_RESULTCODE = 0;
	public static final int PUB_WEIKE_RESULTCODE = 1;
	public static final int REQUEST_CODE_JUMP_TO_CHAT = 2;
	public static final int REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM = 0;
	public static final int REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA = 1;
	public static final int REQUEST_TYPE_SELECT_NAME_FROM_GROUP = 2;
	public static final int REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE = 3;
	public static final int REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH = 4;
	public static final int REQUEST_FLUSH_CACHE = 5;
	public static final int REQUEST_HOMEWORK_RECEIVER_VIEW = 7;
	public static final int REQUEST_TYPE_SELECT_FILE = 8;
	public static final int REQUEST_TYPE_COMMEONS = 9;
	public static final int REQUEST_TYPE_EXAM = 10;
	public static final int REQUEST_SELECT_CLASS = 11;

	public static final String CAMERA_PUB = "start_from_pub";
	public static final String CAMERA_NOTE = "start_from_note";
	public static final String CAMERA_CREATE_ACTIVITY = "start_from_create_activity";
	public static final String CAMERA_GROUP_ALBUM = "start_from_group_album";
	public static final String CAMERA_GROUP_NOTICE = "start_from_group_notice";
	public static final String CAMERA_FILE = "start_from_file";
	public static final String CAMERA_TWEET = "start_from_tweet";
	public static final String CAMERA_COMMENT = "start_from_comment";
	public static final String CAMERA_UPLOAD_HOMEWORK = "start_from_upload";
	public static final String CAMERA_HOME_WORK = "start_from_homework";
	public static final String CAMERA_CHAT = "start_from_chat";
	public static final String CAMERA_VIDEO = "chat_video";
	public static final String OPUS_FILE = "start_from_opus";


	public static final String KEY_VIEW_TYPE = "key_view_type";
	public static final String FROM_FORWARD_VIEW = "forward_view";
	public static final String FROM_EXAM_VIEW = "exam_view";
	public static final String FROM_NOTICE_CONTANCTS_VIEW = "notice_contancts";
	public static final String FROM_GROUP_INFO_VIEW = "group_info_view";
	public static final String FROM_GROUP_MEMBERS_VIEW = "group_members_view";
	public static final String KEY_FORUM_VIEW = "forum_view";
	public static final String FROM_GROUP_VIEW = "group_view";
	public static final String FROM_GROUP_MEMBER_VIEW = "group_member_contancts";

	public static final String TWEET_TYPE_LLLUSTRATED = "type_tweet";
	public static final String TWEET_TYPE_SQUARE = "type_square";

	public static final String ID_ADD = "aaccb330b7814688af3b0022fea779e3";
	public static final String ADMIN_ID= "10";

	public static final String ACCOUNT_DOWNLOAD = "account_download";
	public static final String ACCOUNT_SETTINGS = "account_settings";
	public static final String ACTION_TO_BIND_SCHOOL = "bind_school";
	public static final String ACTION_TO_JOIN_CLASS = "join_class";
	public static final String ACTION_TO_JOIN_SCHOOL = "join_school";
	public static final String ACTION_TO_SELECT_SCHOOL = "select_school";

	public static final String KEY_CONFIRM_EMAIL = "confirmEmail";
	public static final String KEY_FRIEND_INVITE_CODE = "key_friend_invite_code";
	public static final String KEY_SERVER_USERNAME = "key_server_username";
	public static final String KEY_SERVER_TIME = "key_server_time";
	public static final String KEY_UID = "key_uid";
	public static final String KEY_DISABLE_ADMIN_PUB_NOTICE_DIALOG = "key_disable_admin_pub_notice_dialog";

	/**个人中心*/
	public static final String KEY_USER_CENTER_ID = "key_user_center_id";
	public static final String KEY_CENTER_ROOM_UPDATE = "center_room_update";
	/**家校沟通视图是否是从聊吧会话中发起的*/
	public static final String KEY_IS_COMMUNICATE = "key_isParentViewParent";
	public static final String KEY_ACTIVITY_LAUNCH_MODE = "key_activity_launch_mode";
	public static final String KEY_IMAGEPATH = "key_imagepath";
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_CONTENT = "key_content";
	public static final String KEY_URL = "key_url";
	public static final String KEY_AUTH_TEACHER = "key_auth";
	public static final String KEY_NAME = "key_name";
	public static final String KEY_PASSWORD = "key_password";
	public static final String KEY_MODIFY_PWD = "canModifyPwd ";
	public static final String KEY_SYSTYPE = "systype";
	public static final String KEY_MOBILE = "key_mobile";
	public static final String KEY_RELATION = "key_relation";
	public static final String KEY_CAN_BOUND = "key_canBindAccount";
	public static final String KEY_USER_SCHOOL_ID = "key_user_school_id";
	public static final String KEY_SHARE = "key_share";
	public static final String KEY_USER_PHOTO = "key_user_photo";
	public static final String KEY_CREDIT_LEVEL = "key_creditLevel";
	public static final String KEY_CREDIT_GET = "key_creditGet";
	public static final String KEY_CREDIT_LAST = "key_creditLast";

	public static final String RECEIVER_RELOGIN_INTENTFILTER = "action.main.relogin";
	public static final String RECEIVER_LOGOUT_INTENTFILTER = "action.main.logout";

	public static final String KEY_USERNAME = "key_username";
	public static final String KEY_INVITE_CODE = "inviteCode";
	public static final String KEY_CLASSROOM_ID = "key_classroom_id";
	public static final String KEY_CHAT_MESSAGE_ID = "key_chat_message_id";
	public static final String KEY_GROUP_INDEX = "key_group_index";
	public static final String KEY_PICTURE_INDEX = "key_picture_index";
	public static final String KEY_TWEET_INDEX = "key_tweet_index";
	public static final String KEY_PICTURE_PATH = "key_picture_path";
	public static final String KEY_IS_ORGIN = "upload_orgin";
	public static final String KEY_ORGIN_PICTURE = "key_orgin_picture";
	public static final String KEY_PICTURE_ID = "key_picture_id";
	public static final String KEY_PICTURE= "key_picture";
	public static final String KEY_PICTURE_DOWNLOAD_TYPE= "key_picture_download_type";
	/**
	 * 上一次刷新时间
	 */
	public static final String KEY_LAST_UPDATE_TIME = "key_last_update_time";
	public static final String KEY_LAST_SHOW_RANK_TIME = "key_last_show_rank_time";
	public static final String KEY_HOME_REFRESH_DATE = "key_refresh_date";
	public static final String KEY_HAS_SCHOOL_NOTICE = "hasSchoolNotice";
	/** 个人职业身份标识 **/
	public static final String KEY_ROLE = "key_role";
	public static final String KEY_TWEET_ENTRY = "key_tweet_entry";
	public static final String KEY_USER_DIRECTOR = "key_user_director";
	public static final String KEY_USER_ECAMPUS = "key_user_ecampus";
	public static final String KEY_TWEET_ID = "key_tweet_id";
	public static final String KEY_TWEET_MODULE = "key_tweet_module";
	public static final String KEY_TWEET_TYPE = "key_tweet_type";
	public static final String KEY_CANJOINCLASS = "key_canJoinClass";
	public static final String KEY_CREATE_FORUM = "key_createForum";
	public static final String KEY_PUBLISH_ESSAY = "key_publishEssay";
	public static final String KEY_CREATE_CLASS = "key_createClass";
	public static final String KEY_USER_ID = "key_user_id";
	public static final String KEY_CHAT_COMMONS = "key_chat_commons";
	public static final String KEY_CONTACT_ID = "key_contact_id";
	public static final String KEY_CONTACT_NAME = "key_contact_name";
	public static final String KEY_CLASS_ID = "key_class_id";
	public static final String KEY_AUDIOS_ITEM_ID = "key_audios_item_id";
	public static final String KEY_AUDIOS_PATH = "key_audios_path";
	public static final String KEY_AUDIOS_OP= "key_audios_op";
	public static final String KEY_FORUMDTO = "key_forum_dto";
	public static final String KEY_HOMEWORK_CLASS_DATA = "key_homework_class_data";

	public static final String KEY_USER_STATUS = "key_user_status";
	public static final String KEY_GROUP_PUB_NUMBER = "key_group_pub_number";
	/**
	 * Notification type codes give each kind of notification a distinct integer from 0 to 34, with
	 * NEW_TWEET taking 0. A new kind needs a value not already used in this set, or two kinds
	 * become indistinguishable.
	 */
	public static final int VALUE_NOTIFICATION_CHAT_MESSAGE = 1;
	//点赞我的，@我的，分享我的，评论我的
	public static final int VALUE_NOTIFICATION_COMMENT_AT_ME = 2;
	public static final int VALUE_NOTIFICATION_AT_ME = 3;
	public static final int VALUE_NOTIFICATION_NEW_HOMEWORK = 4;
	public static final int VALUE_NOTIFICATION_NEW_NOT = 5;
	public static final int VALUE_NOTIFICATION_MIRCO = 6;
	public static final int VALUE_NOTIFICATION_EXAM = 7;
	public static final int VALUE_NOTIFICATION_CLASS_ALBUM = 8;
	public static final int VALUE_NOTIFICATION_CLASS_FILE = 9;
	public static final int VALUE_NOTIFICATION_GROUP_NOTICE = 10;
	public static final int VALUE_NOTIFICATION_GROUP_ALBUM = 11;
	public static final int VALUE_NOTIFICATION_GROUP_FILE = 12;
	public static final int VALUE_NOTIFICATION_INFOMATION = 13;
	public static final int VALUE_NOTIFICATION_PARENT_CHANNEL = 14;
	public static final int VALUE_NOTIFICATION_TEACHER_CHANEL = 15;
	public static final int VALUE_NOTIFICATION_NEW_APPLY = 16; //申请与批复
	public static final int VALUE_NOTIFICATION_NEW_REPLY = 17;
	public static final int VALUE_NOTIFICATION_NEW_SHARE = 18;
	public static final int VALUE_NOTIFICATION_NEW_COMMENT = 19;
	public static final int VALUE_NOTIFICATION_NEW_LIKE = 20;
	public static final int VALUE_NOTIFICATION_NEW_AT_ME = 21;
	public static final int VALUE_NOTIFICATION_APPLY_SUCESS = 22; //申请成功
	public static final int VALUE_NOTIFICATION_APPLY_FAIL = 23; //申请失败
	public static final int VALUE_NOTIFICATION_CLASS_REVIEW = 24;
	public static final int VALUE_NOTIFICATION_EAXM_REMIND = 25; //考试提醒
	public static final int VALUE_NOTIFICATION_HOMEWORK_REMIND = 26; //作业提醒
	public static final int VALUE_NOTIFICATION_GROUPMEM_REMOVE = 27; //您已被移除
	public static final int VALUE_NOTIFICATION_GROUP_REMOVE = 28; //群组被解散
	public static final int VALUE_NOTIFICATION_PERSON_MESSAGE = 29; //个人消息
	public static final int VALUE_NOTIFICATION_NEW_RELATIVE = 30; //家庭成员
	public static final int VALUE_NOTIFICATION_GROUPMEM_ADD = 31; //群组添加成员
	public static final int VALUE_NOTIFICATION_GROUP_MEMBER_EXIT = 32; //群成员退出
	public static final int VALUE_NOTIFICATION_NOTICE_RECEIPT = 33; //通知回执信息
	public static final int VALUE_NOTIFICATION_NEW_PM = 34; //短信
	public static final int VALUE_NOTIFICATION_NEW_TWEET = 0; //新的说说

	public static final String KEY_TRANSNAME = "key_transname";
	public static final String KEY_VFS_URL = "key_vfsUrl";
	public static final String KEY_PERM = "key_perm";
	public static final String KEY_VERSION = "key_version";
	public static final String KEY_UPDATE_URL = "key_update_url";
	public static final String KEY_UPDATE_VERSION = "key_update_version";
	public static final String KEY_SHARE_ABLE = "key_share_able";
	public static final String KEY_OPEN_REG = "key_open_reg";
	public static final String KEY_COURSE_ID = "key_course_id";
	public static final String KEY_COURSE_TITLE = "key_course_title";
	public static final String KEY_COURSE_SUBJECT_ID = "key_course_subject_id";
	public static final String KEY_COURSE_HOMEWORK_ID = "key_course_homework_id";
	public static final String KEY_NEW_STR_C = "newStructCourse";
	public static final String KEY_MAIN_MENU_ID = "key_main_menu_id";
	public static final String KEY_COURSE_CLASSES = "key_course_classes";
	public static final String KEY_SERVICE_NAME = "service_name";
	public static final String KEY_SETTING_LAGUAGE = "key_setting_language";
	/**
	 * The map is built with double-brace initialization, which creates an anonymous HashMap
	 * subclass and fills it when Constants loads. Keys are short app codes, and most have a "_msg"
	 * twin that maps to the same drawable. Only bjtlq_msg and kcfk_msg point to separate "_dot"
	 * icons. The map is public and mutable, and get on an unknown code returns null, so a caller
	 * must handle a missing icon.
	 */
	@SuppressWarnings("deprecation")
	public static final HashMap<String, Integer> AppIconMap = new HashMap<String, Integer>(){
		{
			put("bjtz", R.drawable.icon_class_notices);
			put("bjtz_msg", R.drawable.icon_class_notices);
			put("zy", R.drawable.icon_class_homework);
			put("zy_msg", R.drawable.icon_class_homework);
			put("cy", R.drawable.icon_ceyan_black);
			put("cy_msg", R.drawable.icon_ceyan_black);
			put("wk", R.drawable.icon_weike_black);
			put("wk_msg", R.drawable.icon_weike_black);
			put("sb", R.drawable.icon_note_black);
			put("sb_msg", R.drawable.icon_note_black);
			put("bjtlq", R.drawable.icon_message_black);
			put("bjtlq_msg", R.drawable.icon_message_black_dot);
			put("kcfk", R.drawable.icon_singnal_black);
			put("kcfk_msg", R.drawable.icon_singnal_black_dot);
			put("tjyy", R.drawable.icon_plus_pure_black);
			put("rss", R.drawable.rss);
			put("bjxc", R.drawable.icon_classalbum);
			put("bjwj", R.drawable.icon_classfile_black);
			put("jspd", R.drawable.icon_teacher_channel);
			put("jzpd", R.drawable.icon_parent_channel);
			put("kcb", R.drawable.icon_time_table);
		}
	};

	/** system message type groups */
	public static String[] pm = {SysType.NEW_APPLY.getSysTypeValue(), SysType.APPLY_SUCCESS.getSysTypeValue(),
			SysType.GROUP_MEM_EXIT.getSysTypeValue(), SysType.GROUP_MEM_REMOVE.getSysTypeValue(),
			SysType.GROUP_MEN_ADD.getSysTypeValue(), SysType.GROUP_NAME_CHANGE.getSysTypeValue(),
			SysType.NEW_GROUP_NOTICE.getSysTypeValue(), SysType.NEW_GROUP_FILE.getSysTypeValue(),
			SysType.NEW_GROUP_ALBUM.getSysTypeValue()};
	/**
	 * These arrays are filled when the class loads from SysType values, so SysType is initialized
	 * whenever Constants is first used. They are public, non-final and hold mutable elements, so
	 * writing to any slot changes what every reader sees.
	 */
	public static String[] letter = {SysType.LETTER.getSysTypeValue()};
	public static String[] relatedMe = {SysType.NEW_LIKE.getSysTypeValue(), SysType.NEW_REPLY.getSysTypeValue(),
			SysType.NEW_COMMENT.getSysTypeValue(), SysType.NEW_CALL_ME.getSysTypeValue(),
			SysType.NEW_RELATIVE.getSysTypeValue()};
	public static String[] feed = {SysType.NEW_FEED.getSysTypeValue(), SysType.NEW_SHARE.getSysTypeValue()};
	public static String[] homework = {SysType.HOMEWORK_REMIND.getSysTypeValue(),
			SysType.NEW_HOMEWORK.getSysTypeValue(), SysType.HOMEWORK_CORRECTED.getSysTypeValue()};
	public static String[] exam = {SysType.EXAM_REMIND.getSysTypeValue(), SysType.NEW_EXAM.getSysTypeValue()};

	/**
	 * Both arrays hold five drawables in matching order, so the same index picks the circle and
	 * the line with the same number. Any index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] CRILE_RESIDS = {R.drawable.shape_crile_1, R.drawable.shape_crile_2,
			R.drawable.shape_crile_3, R.drawable.shape_crile_4, R.drawable.shape_crile_5};
	public static final int[] LINE_RESIDS = {R.drawable.shape_line_1, R.drawable.shape_line_2, R.drawable.shape_line_3,
			R.drawable.shape_line_4, R.drawable.shape_line_5};

	public static final String KEY_APPS = "key_apps";
	public static final String KEY_APP_FLUSH_BOOLEAN = "key_flush_boolean";
	public static final String KEY_CONTACT_FLUSH_BOOLEAN = "key_contact_flush";
	public static final String KEY_CONTACT_ITEM = "key_contact_item";
	public static final String KEY_ACCOUNT_NAME = "key_account_name";
	public static final String KEY_TARGET_UID = "key_target_uid";
	public static final String KEY_SCHOOL_NAME= "key_school_name";
	public static final String KEY_EMAIL = "key_email";

	public static final String PHOTOS = "photos";
	public static final String METALS = "metals";
	public static final String EMOTION_TIME = "emotion_time";
	public static final int AUDIO_EFFECTIVE_LENGTH = 1;

	public static final String ALBUM_CREATE = "cn.com.belterix.Album_create";
	/** broad cast mark */
	public static final String ACTION_ACCOUNT_TRANS = "cn.com.belterix.ACCOUNT_TRANS";
	/** account exit, to call relogin panel */
	public static final String ACTION_ACCOUNT_EXIT = "cn.com.belterix.Settings.ACCOUNT_EXIT";
	/** account exit, to perform account switch */
	public static final String ACTION_ACCOUNT_RELOGIN = "cn.com.belterix.Settings.ACCOUNT_RELOGIN";
	/** account is removed */
	public static final String ACTION_USER_REMOVED = "cn.com.belterix.Settings.USER_REMOVED";
	/**account infomation is changed, like headtImg, username, position*/
	public static final String ACTION_ACCOUNT_CHANGED = "cn.com.belterix.Settings.ACCOUNT_CHANGED";
	/**put a new user into account list, and update accountSetViewAdapter*/
	public static final String ACTION_ADD_ACCOUNT_SUCCESS = "cn.com.belterix.Settings.ACCOUNT_ADD_SUCCESS";
	/**another device is login, we exit, we reclaim*/
	public static final String ACTION_ACCOUNT_CONFLICT = "cn.com.belterix.ACTION_ACCOUNT_CONFLICT";
	public static final String ACTION_NEW_FRIEND = "cn.com.belterix.ACTION_NEW_FRIEND";
	public static final String ACTION_NEW_MSG_COUNT = "cn.com.belterix.Message.MESSAGE_RECEIVED";
	public static final String ACTION_CHAT_HAS_NEW = "cn.com.belterix.Message.CHAT_HAS_NEW";
	public static final String ACTION_TWEET_HAS_NEW = "cn.com.belterix.Message.TWEET_HAS_NEW";
	public static final String ACTION_AT_HAS_NEW = "cn.com.belterix.Message.AT_HAS_NEW";
	public static final String ACTION_AT_ME_HAS_NO = "cn.com.belterix.Message.AT_HAS_NO";
	public static final String ACTION_CONVERSATION_REFRESHED = "cn.com.belterix.Message.CONVERSATION_REFRESHED";
	public static final String ACTION_TWEET_REFRESHED = "cn.com.belterix.Message.TWEET_REFRESHED";
	public static final String ACTION_AUDIO_PLAY_FINISH = "cn.com.belterix.Audio.PLAY_FINISH";
	public static final String ACTION_SERVICE_ON_DESTROY = "cn.com.belterix.service.ON_DESTROY";
	public static final String ACTION_HOMEWORK_HAS_NEW = "cn.com.belterix.homework.HAS_NEW";
	public static final String ACTION_CUSTOM = "action_custum";
	public static final String ACTION_OPEN_WEIK = "action_open_weik";
	/**对我可见刷新对应的对话*/
	public static final String ACTION_CONVERSATION_REFRESH_SUCCESS = "cn.com.belterix.conversation_refresh_success";
	public static final String RECEIVER_MAIL_CHANGE = "action_mail_change";
	public static final String KEY_IS_HAVE_NEW = "key_is_have_new";
	public static final String AUDIO_TEMP_NAME = "audio_temp.temp";
	/**
	 * This is a process-wide slot that stays null until some caller assigns it. Because a single
	 * static field holds it, a second capture that overlaps the first overwrites the first name
	 * before it is read.
	 */
	public static String PictureFromCamaraName;
	/**
	 * Unlike the action strings above, this field and the next are not final. They can be
	 * reassigned at runtime and are not compile-time constants, so other classes read the current
	 * value instead of an inlined copy.
	 */
	public static String ACTION_CROP = "com.belterix.camera.action.CROP";
	public static String ACTION_INTERRUPT_UPLOAD = "com.belterix.interrupt_upload_action";

	/**config file directory*/
	public static final String APP_UPDATE_URI = "services/lexin/config/android-"+SCHOOL_TYPE.getValue();
	public static final String KEY_IS_LOAD_DATA = "loadData";
	/**限制聊天,微播最多输入条数*/
	public static final int PUB_WORDS_MAX_LENGTH = 300;
	/**限制记事，微课，最多输入条数*/
	public static final int NOTE_WORDS_MAX_LENGTH = 1000;
	public static final int USER_NAME_MAX_LENGTH = 8;
	public static final int NOTE_EMOTION_BASE_ID = 51;
	/**Low quality audio recording (8000Hz, 22050Hz)*/
	public static final int ARM_AUDIO_QUENTITY_LOW = 8000;
	/**High quality audio recording (16000Hz, 44100Hz)*/
	public static final int ARM_AUDIO_QUENTITY_HIGH = 16000;
	/**
	 * buildMediaRecorder uses only ARM_AUDIO_QUENTITY_LOW together with AMR-NB; no method in this
	 * class reads the 3GPP rates.
	 */
	public static final int THREE_GPP_AUDIO_QUENTITY_LOW = 22050;
	public static final int THREE_GPP_AUDIO_QUENTITY_HIGH = 44100;

	/**微播列表加载个数*/
	public static final int TWEET_RECORD_NUMBER_PER_PAGE = 15;
	public static final int TWEET_COMMENT_NUMBER_PER_PAGE = 15;
	public static final int CHAT_MESSAGE_NUMBER_PER_PAGE = 10;

	public static final String KEY_SETTINGS_MESSAGE_INTERVAL = "key_settings_message_interval";
	public static final String KEY_SETTINGS_NOTIFICATION_REMIND = "key_settings_notification_remind";
	public static final String KEY_NORMAL_SSO = "key_normal_sso";

	/**
	 * The tag ids are five-digit strings starting at 10011, and the app ids are four-digit strings
	 * starting at 1000. Because they are Strings, compare them with equals rather than ==.
	 */
	public static final String APP_TAG_ID_CLASS = "10011";
	public static final String APP_TAG_ID_WEIKE = "10012";
	public static final String APP_TAG_ID_SCHOOL = "10013";
	public static final String APP_TAG_ID_INFOMATION = "10014";
	public static final String APP_ID_HOMEWORK = "1000";
	public static final String APP_ID_CEYAN = "1002";
	public static final String APP_ID_WEIKE = "1003";
	public static final String APP_ID_RSS = "1004";
	public static final String APP_ID_CLASS_PIC = "1005";
	public static final String APP_ID_CLASS_FILE = "1006";
	public static final String APP_ID_CHANNAL_TEACHER = "1007";
	public static final String APP_ID_CHANNAL_PARENT = "1008";
	public static final String APP_ID_TIME_TABLE = "1009";
	public static final String APP_ID_RES = "1015";
	public static final String APP_ID_CLASSROOM_STATISTICS = "1016";
	public static final String APP_ID_WRONG_QUESTION = "1017";
	public static final String APP_ID_CLASSROOM_PERFORMANCE = "1018";
	public static final String APP_ID_BEHAVIOR_PERFORMANCE = "1019";
	public static final String APP_ID_STUDY_STATISTICS = "1020";
	public static final String APP_ID_GROWTH_RECORD = "1021";
	public static final String APP_ID_SCHOOL_REPORT = "1022";
	public static final String APP_ID_IFLYTEK_ZAO_WAN_TING = "1023";
	public static final String APP_ID_IFLYTEK_CHINESE_STROKE = "1024";
	public static final String APP_ID_IFLYTEK_COMPOSITION = "1025";

	public static final String QR_GROUP_CODE = "groupCode";
	public static final String QR_CLASS_CODE = "classCode";
	public static final String KEY_AD_IS_SHOW = "key_ad_is_show";
	public static final String KEY_FLEAF_VERSION = "fleaf_version";
	/** splash related*/
	public static final String KEY_IS_FREE = "key_is_free";
	public static final String KEY_WELCOME_NEED_BACK = "key_welcome_back";
	public static final String KEY_NEED_RELOGIN = "key_need_relogin";
	/**
	 * Every path helper falls back to this internal root when no SD card is present. It starts as
	 * null, and while it stays null or names a directory that is missing, the helpers take the SD
	 * card branch even when there is no card.
	 */
	public static File fileDir = null;
	/**
	 * 60 * 1000 evaluates to 60000. The field is public and non-final, so any class can change it
	 * for every reader.
	 */
	public static int INTERVAL = 60 * 1000;

	public static final class ReceiptStatus{
		public static final int HAS_RECEIPT = 1; //已经回执
		public static final int NEED_RECEIPT = -1; //需要回执
	}

	public static final class ShieldStatus{
		public static final int RECEIVING_AND_REMIND = 0; //正常接收并提醒
		public static final int SHIELD = 2; //屏蔽
	}

	/**
	 * The top-level contact group ids run from 1 to 6. Each child batch base is its parent id
	 * times 100: PARENT_ID 3 gives 300, STUDENT_ID 4 gives 400 and TONGS_ID 6 gives 600. Only
	 * these three ids have child bases defined here.
	 */
	public static class IDS{
		public static final int GROUP_ID = 1;
		public static final int TEACHER_ID = 2;
		public static final int PARENT_ID = 3;
		public static final int STUDENT_ID = 4;
		public static final int FRIEND_ID = 5;
		public static final int TONGS_ID = 6;
		public static final int PARENT_CHILD_ID_S = 300; //有一百个子批次,300-399
		public static final int STUDENT_CHILD_ID_S = 400;
		public static final int TONGS_CHILD_ID_S = 600;
	}

	/**
	 * Returns a full file path for a contact photo. With no SD card and an existing fileDir, it
	 * builds the string by hand as fileDir/contact_photos/name. Otherwise FileUtils.buildFileName
	 * joins the SD root, APP_NAME, IMAGES and "contact_photos" with the name. This method makes no
	 * mkdirs call itself.
	 */
	public static String buildContactPhotoName(String imageName){
		String fileName;
		// The internal branch runs only when all three conditions hold: there is no SD card,
		// fileDir is set, and that directory exists on disk. If any condition fails, the SD branch
		// runs even when no card is present.
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			LogUtils.d(fileDir.toString()+"contact_photos/"+imageName);
			fileName = fileDir.toString()+"/"+"contact_photos/"+imageName;
		}else{
			fileName = FileUtils.buildFileName(
					new String[]{SdCardUtils.getSdCardPath(),
							APP_NAME,
							IMAGES,
							"contact_photos"},
							imageName);
	
		}
		
		return fileName;
	}

	/**
	 * Returns the folder for full-size pictures. The internal branch returns
	 * fileDir/images/pictures/ with a trailing slash and does not create it. The SD branch builds
	 * SD root/Clover/images/pictures through FileUtils and creates it when missing. The thumb,
	 * origin, audio, photo, metal, file and crop helpers below follow the same two-branch pattern.
	 */
	public static String buildPicturePath() {
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+ IMAGES +"/"+"pictures/" ;
		}else{
			filePath = FileUtils.buildFilePath(
					new String[]{SdCardUtils.getSdCardPath(),
							APP_NAME,IMAGES,"pictures"});

			File file = new File(filePath);
			// The existence check means mkdirs runs only when needed. mkdirs also creates missing
			// parents such as the Clover and images folders, and its false result on failure is
			// not checked.
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	/**
	 * Calls buildPicturePath each time, so this call may create the pictures folder as a side
	 * effect before FileUtils.buildFileName appends the image name.
	 */
	public static String buildPictureName(String imageName){
		return FileUtils.buildFileName(new String[]{buildPicturePath()}, imageName);
	}

	/**
	 * Follows the same rule as buildPicturePath one level deeper, in pictures/thumb. In the SD
	 * branch a single mkdirs call creates pictures and thumb together.
	 */
	public static String buildThumbPicturePath() {
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath=fileDir.toString()+"/"+IMAGES+"/"+"pictures/thumb/";
		}else{
			filePath = FileUtils.buildFilePath(
					new String[]{SdCardUtils.getSdCardPath(),
							APP_NAME,IMAGES, "pictures",
							"thumb"});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	public static String buildThumbPictureName(String imageName){
		return FileUtils.buildFileName(new String[]{buildThumbPicturePath()}, imageName);
	}

	/**
	 * Returns the folder for original, unscaled pictures at pictures/origin.
	 * buildOriginPictureName and the crop cache path build on the same tree.
	 */
	public static String buildOriginPicturePath() {
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+ IMAGES +"/"+"pictures/origin/";
		}else{
			filePath = FileUtils.buildFilePath(
					new String[]{SdCardUtils.getSdCardPath(),
							APP_NAME,IMAGES,"pictures",
							"origin"});

			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}
	
	/**
	 * Returns the save folder under the SD card's DCIM directory. Unlike the other helpers it has
	 * no fileDir fallback: with no SD card it returns null, so a caller must check for null before
	 * building a file name from the result.
	 */
	public static String buildSavePicturePath() {
		String filePath = null;
		if(SdCardUtils.isSdCardExist()) {
			filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),"DCIM","四叶草"});
			File file = new File(filePath);
			if(!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	public static String buildOriginPictureName(String imageName){
		return FileUtils.buildFileName(new String[]{buildOriginPicturePath()}, imageName);
	}

	/**
	 * Joins an audio file name onto buildAudioPath, which may create the audios folder first.
	 */
	public static String buildAudioName(String audioName){
		return FileUtils.buildFileName(new String[]{buildAudioPath()}, audioName);
	}

	/**
	 * Returns fileDir/audios/ in the internal branch, or SD root/Clover/audios in the SD branch.
	 * The folder is created only in the SD branch.
	 */
	public static String buildAudioPath() {
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+AUDIOS+"/";
		}else{
			filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),
					APP_NAME,AUDIOS});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	/**
	 * Returns the images/photos folder, with the same branch choice and on-demand mkdirs in the SD
	 * branch.
	 */
	public static String buildContactPhotoPath(){
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+IMAGES+"/"+PHOTOS+"/";
		}else{
			filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),
					APP_NAME,IMAGES, PHOTOS});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			
		}
		return filePath;
	}

	/**
	 * Returns the images/metals folder, built the same way as buildContactPhotoPath with METALS in
	 * place of PHOTOS.
	 */
	public static String buildMetalPath(){
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+IMAGES+"/"+METALS+"/";
		}else{
			filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),
					APP_NAME,IMAGES, METALS});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	/**
	 * Prefers a direct address on the VFS host. When both the bitmap's resPath and AppContext's
	 * vfsUrl are non-empty, it returns vfsUrl + resPath + "transpic/" + resName + ".middle" +
	 * thumbSuffix, with no token. If either is empty, it falls back to the tokenized host URL
	 * built from the bitmap id. For example, "V/", "p/", "n" and ".jpg" give
	 * "V/p/transpic/n.middle.jpg". No separators are added, so vfsUrl and resPath must carry their
	 * own slashes.
	 */
	public static final String buildThumbPictureUrl(String host, FoxBitmap bitmap){
		String vfsUrl = AppContext.getInstance().getVfsUrl();
		if(StringUtils.isEmpty(bitmap.getResPath()) || StringUtils.isEmpty(vfsUrl)){
			return buildThumbPictureUrl(host,bitmap.getId());
		}else{
			return vfsUrl+bitmap.getResPath()+"transpic/"+bitmap.getResName()+".middle"+bitmap.getThumbSuffix();
		}
	}

	/**
	 * "resource/..." is appended directly after host, so host must end with a separator. For
	 * example, host "H/" and id "42" give "H/resource/view/img_thumb/42?size=m&token=" followed by
	 * resourceToken("42"), which already carries the timestamp and random parameters.
	 */
	public static final String buildThumbPictureUrl(String host,String fileId){
		return host+"resource/view/img_thumb/"+fileId+"?size=m&token="+resourceToken(fileId);
	}

	/**
	 * Uses the same img_thumb endpoint as the thumbnail URL but with size=big instead of size=m.
	 */
	public static final String buildPictureUrl(String host, String fileId){
		return host+"resource/view/img_thumb/"+fileId+"?size=big&token="+resourceToken(fileId);
	}

	/**
	 * Makes the same VFS-or-host choice as the FoxBitmap thumbnail overload, using ".big" in the
	 * direct address. The fallback is buildPictureUrl(host, id).
	 */
	public static final String buildPictureUrl(String host, FoxBitmap bitmap){
		String vfsUrl = AppContext.getInstance().getVfsUrl();
		if(StringUtils.isEmpty(bitmap.getResPath()) || StringUtils.isEmpty(vfsUrl)){
			return buildPictureUrl(host,bitmap.getId());
		}else{
			return vfsUrl+bitmap.getResPath()+"transpic/"+bitmap.getResName()+".big"+bitmap.getThumbSuffix();
		}
	}

	/**
	 * Uses the img_src endpoint, with no size parameter and the token computed from the file id.
	 */
	public static final String buildOriginPictureUrl(String host,String fileId){
		return host+"resource/view/img_src/"+fileId+"?token="+resourceToken(fileId);
	}

	/**
	 * For the same inputs this produces exactly the same string as buildFileUrl.
	 */
	public static final String buildAudioUrl(String host, String resModuleId){
		return host+"resource/"+resModuleId+"/download?token="+resourceToken(resModuleId);
	}

	/**
	 * The direct address is vfsUrl + resPath + resName + resSuffix, with no "transpic/" segment
	 * and no token. The fallback reads the module id from audio.obj through a cast, so obj must
	 * hold a String or null, or the cast throws ClassCastException.
	 */
	public static final String buildAudioUrl(String host,FoxAudio audio){
		String vfsUrl = AppContext.getInstance().getVfsUrl();
		if(StringUtils.isEmpty(audio.getResPath()) || StringUtils.isEmpty(vfsUrl)){
			return buildAudioUrl(host,(String)audio.obj);
		}else{
			return vfsUrl+audio.getResPath()+audio.getResName()+audio.getResSuffix();
		}
	}

	/**
	 * Returns fileDir/files/ in the internal branch, or SD root/Clover/files, created when
	 * missing, in the SD branch.
	 */
	public static final String buildFilePath(){
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+FILES+"/";
		}else{
			filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),
					APP_NAME,FILES});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return filePath;
	}

	public static final String buildFileUrl(String host, String resModuleId){
		return host+"resource/"+resModuleId+"/download?token="+resourceToken(resModuleId);
	}

	/**
	 * Only "?token=..." is appended here, so host serves as the whole address before the query.
	 * resModuleId feeds the token but does not appear in the path.
	 */
	public static final String buildExamImageUrl(String host,String resModuleId){
		return host+"?token="+resourceToken(resModuleId);
	}

	/**
	 * Returns the crop cache folder at images/pictures/origin/crop. In the SD branch, mkdirs
	 * creates origin and crop together when they are missing.
	 */
	public static String buildCropCachPath() {
		String filePath;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			filePath = fileDir.toString()+"/"+IMAGES+"/"+"pictures/origin/crop/";
		}else{
			filePath = FileUtils.buildFilePath(new String[]{
					SdCardUtils.getSdCardPath(),
					APP_NAME,
					IMAGES,
					"pictures",
					"origin",
					"crop"});
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			
		}
		return filePath;
	}

	/**
	 * Uses the same img_thumb endpoint with size m as buildThumbPictureUrl. Here the parameters go
	 * to HttpUtils.formatUrl in a HashMap instead of being concatenated, so their final order and
	 * encoding are whatever formatUrl produces. The token value already contains
	 * "&timestamp=...&random=..." after the hash.
	 */
	public static final String buildVideoThumbnailUrl(HttpUtils httpUtils,String resourceId){
		String url = httpUtils.getHost()+"resource/view/img_thumb/"+resourceId;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("token", resourceToken(resourceId));
		map.put("size", "m");
		return httpUtils.formatUrl(url, map);
	}

	/**
	 * Sends the resource id twice: as the id parameter and as the input to resourceToken.
	 */
	public static final String buildVideoPlayUrl(HttpUtils httpUtils,String resourceId){
		String url = httpUtils.getHost()+"micro/play";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", resourceId);
		params.put("token", resourceToken(resourceId));
		return httpUtils.formatUrl(url, params);
	}

	//评论头像使用统一头像
	public static final String buildVideoCommentIconUrl(HttpUtils httpUtils,String uid){
		// Produces the same address as buildAvatarUrl for a given uid; the only difference is that
		// the host comes from httpUtils.
		return httpUtils.getHost()+"account/"+uid+"/avatar";
	}

	/**
	 * Builds the query tail that follows "token=". It concatenates the fixed random "100110", the
	 * resource id, the current date formatted yyyy-MM-dd and ANONYMOUSE_ACCESS_PRIVATE_KEY. It
	 * then MD5-hashes that string, upper-cases the digest and appends "&timestamp=" with the date
	 * and "&random=100110". Because the date is in both the hash and the query, the same id yields
	 * a different token each calendar day. A null id is concatenated as the text "null".
	 */
	public static final String resourceToken(String resModuleId){
		String random = "100110";
		// The date comes from new Date(), which is the device clock, so the same id hashed on
		// different calendar days gives different tokens.
		String timestamp = com.utils.DateUtils.formatDate(new Date(), "yyyy-MM-dd");
		String tokenstr = random+resModuleId+timestamp+ANONYMOUSE_ACCESS_PRIVATE_KEY;
		// The digest comes first, so the result forms valid query syntax only when appended right
		// after "token=" inside an existing query.
		return MD5.encode(tokenstr).toUpperCase() + "&timestamp="+timestamp+"&random="+random;
	}
	
	/**
	 * Returns the fileDir root with a trailing slash in the internal branch. In the SD branch it
	 * returns SD root/Clover, creating it when missing.
	 */
	public static final String buildUpdateAPKPath(){
		String fileName;
		if(!SdCardUtils.isSdCardExist() && fileDir!=null && fileDir.exists()){
			fileName = fileDir.toString()+"/";
		}else{
			fileName = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(),APP_NAME});
			File file = new File(fileName);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return fileName;
	}

	/**
	 * This helper and the next two delegate entirely to SCHOOL_TYPE, so their results change only
	 * with the custom version chosen above.
	 */
	public static final String buildFriendInviteUrl(){
		return SCHOOL_TYPE.getFriendInviteUrl();
	}

	public static final String buildUpdateAPKUrl(String baseUrl){
		return SCHOOL_TYPE.getUpdateAPKUrl(baseUrl);
	}

	public static final String buildHomepageUrl(){
		return SCHOOL_TYPE.getHomepageUrl();
	}

	/**
	 * Inserts uid into the path as given, without escaping.
	 */
	public static final String buildUpLoadFileUrl(String host,String uid){
		return host+"services/lexin/user/"+uid+"/class/lib/save";
	}

	/**
	 * forumId and folderId print in decimal. For example, uid "u", forum 5 and folder 0 give host
	 * + "services/lexin/forum/u/5/0/lib/save".
	 */
	public static final String buildUpLoadGroupFileUrl(String host, String uid, long forumId, long folderId){
		return host+"services/lexin"+"/forum/"+uid+"/"+forumId+"/"+folderId+"/lib/save";
	}

	public static final String buildUpLoadWeikeUrl(String host,String uid){
		return host+"services/lexin/course/"+uid+"/uploadSmallClass";
	}

	/**
	 * The key is the MD5 of feedId followed by a fixed salt, upper-cased. It contains no date or
	 * random part, so a given feed always gets the same share URL.
	 */
	public static final String buildShareUrl(String host, String feedId){
		return host+"/feed/share/"+feedId+"?key="+MD5.encode(feedId+"<SHARED_KEY_SALT>").toUpperCase();
	}

	/**
	 * Makes sure share_default exists as "deflauncher0001" in the pictures folder and returns that
	 * path. The file is written only when it is missing. If decodeResource returns null, nothing
	 * is written, yet the same path is still returned, so the file may not exist. buildPicturePath
	 * is called twice, once for the check and once for the write. The file name is appended
	 * directly, which relies on the folder path ending in a separator.
	 */
	public static String getDefaultLanucherBitmapPath(Context ctx) {
		String fileName = "deflauncher0001";
		String autoGeneratePath = buildPicturePath()+fileName;
		if(!FileUtils.isFileExist(autoGeneratePath)) {
			Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.share_default);
			if(bitmap!=null) {
				BitmapUtils.persistImageToSdCard(buildPicturePath(), fileName, bitmap);
			}
		}
		return autoGeneratePath;
	}

	/**
	 * The default-size avatar uses no query; buildBigAvatarUrl adds size=big and the group avatar
	 * adds default=false.
	 */
	public static final String buildAvatarUrl(String host,String uid){
		return host+"account/"+uid+"/avatar";
	}

	public static final String buildGroupAvatarUrl(String host,String forumId){
		return host+"forum/"+forumId+"/avatar?default=false";
	}

	public static final String buildBigAvatarUrl(String host,String uid){
		return host+"account/"+uid+"/avatar?size=big";
	}

	public static final String buildLoadBgViewUrl(String host,String uid){
		return host+"space/"+uid+"/frontcover";
	}

	public static final String buildLoadChannelWebUrl(String host,String tid){
		return host+"forum/bbs/thread/"+tid+"/index";
	}

	/**
	 * Returns a recorder set up for microphone capture to AMR-NB at 8000 Hz, written to filePath,
	 * but not yet prepared. The caller must call prepare and start, and release the recorder when
	 * done. The setter order follows MediaRecorder's state machine: the audio source comes before
	 * the output format, and the encoder and output file come after it. Moving those calls out of
	 * order makes them throw IllegalStateException, which propagates through the declared
	 * Exception.
	 */
	public static MediaRecorder buildMediaRecorder(String filePath) throws Exception{
		MediaRecorder recorder = new MediaRecorder();
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// AMR-NB encodes at 8000 Hz, which is why this uses the low ARM constant rather than the
		// 3GPP rates.
		recorder.setAudioSamplingRate(ARM_AUDIO_QUENTITY_LOW);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(filePath);
		return recorder;
	}
	
	/**
	 * Returns the same folder as the SD branch of buildPicturePath, but it never uses the fileDir
	 * fallback and always resolves against the SD card path.
	 */
	public static String buildTempPicturePath() {
		String filePath = FileUtils.buildFilePath(
				new String[]{SdCardUtils.getSdCardPath(),
						APP_NAME,IMAGES, "pictures"});
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return filePath;
	}

	/**
	 * uid and date are always appended, while classId is appended only when it is non-empty. For
	 * example, uid "7", date "d" and an empty classId give host +
	 * "app/courseSchedule?uid=7&date=d". No value is URL-encoded.
	 */
	public static final String buildLoadTimeWebUrl(String host,String uId,String date,String classId){
		String result =  host+"app/courseSchedule?uid="+uId+"&date="+date;
		if(!StringUtils.isEmpty(classId)){
			result = result + "&classId="+classId;
		}
		return result;
	}

	/**
	 * build -- sso
	 * @param host
	 * @param forwardUrl
	 * @return auto-login url
	 */
	public static String buildSSO(String host, String forwardUrl){
		// rand is a fresh UUID on each call, so two calls give different keys and URLs even for
		// the same user.
		String rand = StringUtils.getUUID();
		// Reads the same preference key as KEY_SERVER_TIME. When it is empty, the current date
		// from DateUtils.formatDay is used instead. The timestamp goes into the hash but is not
		// sent in the URL.
		String timestamp = AppContext.getSharedPreferenceUtils().getString("key_server_time", "");
		if(StringUtils.isEmpty(timestamp)){
			timestamp = DateUtils.formatDay(new Date());
		}
		// Reads the same key as KEY_SERVER_USERNAME. If the value is absent it is the empty
		// string, and the URL is still built with an empty username parameter.
		String username = AppContext.getSharedPreferenceUtils().getString("key_server_username", "");
		String baseInfo = username+timestamp+rand+"<SHARED_KEY_SALT>";
		// The key is the upper-cased MD5 of username, timestamp, rand and a fixed salt, joined in
		// that order.
		String key = MD5.encode(baseInfo).toUpperCase();
		String ssoUrl = "api/autologin?key="+key+"&username="+username+"&rand="+rand;
		// forwardUrl is appended raw, and only when it is not blank. Because it is not
		// URL-encoded, any & inside it starts a new parameter of this query.
		if(StringUtils.isNotBlank(forwardUrl)) {
			ssoUrl = ssoUrl + "&forwardUrl=" + forwardUrl;
		}
		
		return host+ssoUrl;
	}
}
