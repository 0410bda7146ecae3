/*
 * Stores account, login and server configuration values in a SharedPreferenceUtils store under
 * fixed keys, and answers permission and feature questions by reading those keys back.
 * setDefaultAccount, saveLoginInfos and saveLoginConfig write the values, so the checks only
 * reflect an account after those have run; until then they see whatever the store returns for
 * missing keys. Some keys are built at call time from the host user id, a school id or a chat id
 * plus a short suffix. Scroll offsets, visible positions and the refresh tag live only in this
 * object's fields and are never written to the store.
 */
package cn.com.belterix.clover.common;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.entity.Configs;
import cn.com.belterix.clover.enums.CustomVersion;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.manager.utils.Constants;

import com.tools.HttpUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.StringUtils;

public class SettingManager {
	/**
	 * Given by the constructor; saveLoginConfig replaces it with
	 * AppContext.getSharedPreferenceUtils() if it is null.
	 */
	private SharedPreferenceUtils prefer;

	/**
	 * Together with KEY_ID_IS_RECORD, holds the first user id passed to saveLoginStatus until
	 * resetLoginStatus clears both.
	 */
	public static final String KEY_RECORD_UID = "r_uid";
	public static final String KEY_ID_IS_RECORD = "i_s_r";
	/**
	 * Appended to the host user id, so an id of "42" keeps its approved school under "42_a".
	 */
	public static final String SCHOOL_AUDIT_KEY_SUFFIX = "_a";
	public static final String SHOW_GUIDE_KEY_SUFFIX = "_g";
	public static final String COMMENT_SUFFIX = "_s";
	public static final int FR_NOTICE = 1;
	public static final int VIEW_CONTACT_STATE = 2;

	private static String baseUrl;
	
	/**
	 * 通知栏滚动到的指定行的偏移量
	 */
	private int noticeTopOffet;
	/**
	 * 微博滚动到的指定行的偏移量
	 */
	private int tweetTopOffet;
	/**
	 * 通知模块指定位置
	 */
	private int noticeVisPos;
	/**
	 * 微博模块指定位置
	 */
	private int tweetVisPos;
	/**
	 * 刷新标志，用来区分其他模块需要更新缓存
	 */
	private int refreshTag;
	
	
	
	public int getNoticeTopOffet() {
		return noticeTopOffet;
	}

	public void setNoticeTopOffet(int noticeTopOffet) {
		this.noticeTopOffet = noticeTopOffet;
	}

	public int getTweetTopOffet() {
		return tweetTopOffet;
	}

	public void setTweetTopOffet(int tweetTopOffet) {
		this.tweetTopOffet = tweetTopOffet;
	}

	public int getNoticeVisPos() {
		return noticeVisPos;
	}

	public void setNoticeVisPos(int noticeVisPos) {
		this.noticeVisPos = noticeVisPos;
	}

	public int getTweetVisPos() {
		return tweetVisPos;
	}

	public void setTweetVisPos(int tweetVisPos) {
		this.tweetVisPos = tweetVisPos;
	}
	
	
	
	/**
	 * Replaces the whole value; earlier bits are not kept or combined.
	 */
	public void setRefreshTag(int mask){
		this.refreshTag = mask;
	}
	
	
	public int getRefreshTag(){
		return refreshTag;
	}

	/**
	 * While baseUrl is null, each call fetches the "httpUtils" bean and returns its host; that
	 * host is not stored in baseUrl.
	 */
	public static String getBaseUrl() {
		if(baseUrl == null){
			HttpUtils utils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			return utils.getHost();
		}
		return baseUrl;
	}

	public SettingManager(SharedPreferenceUtils prefer) {
		super();
		this.prefer = prefer;
	}
	
	/**
	 * True when any one of three holds: the account has a class or the parent role, the teacher
	 * authentication flag is set, or the stored school id passes StringUtils.verfySchoolId.
	 */
	public boolean isAuth(Context cxt){
		
		return operAuthorVerify() || isAuthTeacherAccount() || StringUtils.verfySchoolId(prefer.getString("key_user_school_id"));
	}
	
	public boolean operAuthorVerify(){
		
		boolean canCreateCls = isHaveClass();
		// A missing role reads as -1, so only a stored role of exactly 7 counts.
		boolean isParent = prefer.getInt("key_role",-1) == 7;
		return  canCreateCls || isParent;
	
	}
	
	public boolean isAuthTeacherAccount(){
	
		return prefer.getInt("key_auth", 0) == 1;
	
	}

	/**
	 * Matches on exact lowercase strings; a null role gives false.
	 */
	public boolean isAdminAccount(String role){
		
		return "system".equals(role) || 
				"district".equals(role) || "admin".equals(role);
	
	}
	
	
	
	public boolean canPubEssay(){
		
		
		boolean essay = prefer.getBoolean("key_publishEssay",false);
		
		String apps = AppContext.getInstance().getApps();
		
		// Substring test, so any app name containing "classSquare" blocks publishing even when the
		// essay flag is true.
		return essay && !apps.contains("classSquare");
	
	
	}
	
	
	public boolean isHaveSchoolNotice(){
		
		return prefer.getBoolean("hasSchoolNotice",false);
	}
	
	
	public boolean isDaXingVersion(){
		
		return Constants.SCHOOL_TYPE ==   CustomVersion.DAXING;
		
	}


	public boolean isHaveClass(){
		return !StringUtils.isEmpty(prefer.getString("key_class_id"));
	}
	
	public boolean isActivenessRank(int type,String url){
	
		return type == 1 && "class_activity".equals(url);
	
	}
	
	public boolean isHaveSchool(){
		
		return StringUtils.verfySchoolId(prefer.getString("key_user_school_id"));		
	}
	
	/**
	 * Only parent hosts are checked: an empty relation or the generic "家长" fails, and every other
	 * host passes.
	 */
	public boolean validateRelation(){
		
		
		if(AppContext.getInstance().getHost().isParent()){
		
			String relative = getString("key_relation");
			
			return !TextUtils.isEmpty(relative) && !"家长".equals(relative);
			
		}
		
		
		return true;
		
	}
	
	
	public void saveRelation(int accountType){
		
		
		// Type 1 stores "爸爸" and every other value stores "妈妈".
		if(accountType == 1){
			putConfig("key_relation", "爸爸");
		}else{
			putConfig("key_relation", "妈妈");
		}
	
	}

	/**
	 * Keyed per host user id, so each account on the device keeps its own record;
	 * getApprovedSchool and resertSchoolApprove build the same key and must stay in step with it.
	 */
	public void recordSchoolApprove(String school) {

		String key = AppContext.getInstance().getHost().getId() + SCHOOL_AUDIT_KEY_SUFFIX;

		putConfig(key, school);
	}

	public String getApprovedSchool() {
		String key = AppContext.getInstance().getHost().getId() + SCHOOL_AUDIT_KEY_SUFFIX;
		
		return getString(key);
	}

	public void resertSchoolApprove() {
	
		String key = AppContext.getInstance().getHost().getId() + SCHOOL_AUDIT_KEY_SUFFIX;
		
		removeConfig(key);
	
	}
	
	
	public String getString(String key){
		
		return prefer.getString(key);
	
	}
	
	public String getString(String key,String def){
		
		return prefer.getString(key,def);
	
	}
	
	public boolean getBoolean(String key){
		
		return prefer.getBoolean(key);
	
	}
	
	
	public int getInt(String key){
		
		// Returns -1 when the key is absent, so a stored 0 can be told apart from a missing value.
		return prefer.getInt(key,-1);
	
	}
	
	public void removeConfig(String key){
		
		prefer.remove(key);
	
	}
	
	public void removeConfigs(String ... key) {
		
		prefer.remove(key);
		
	}

	/**
	 * Stores currentTime under the school id plus "_s" whenever the stored time is older. Example:
	 * stored 100 and a call with 150 writes 150 and returns true; a second call with 150 returns
	 * false because 150 is not less than 150. "-1" is the fallback when no school id is stored,
	 * and nothing is written unless the id passes verfySchoolId.
	 */
	public boolean isSwitchSplash(long cuurentTime) {

		boolean isUpate = false;

		String schoolId = getString("key_user_school_id","-1");

		if(StringUtils.verfySchoolId(schoolId)){

			long switchTime = prefer.getLong(schoolId+"_s");

			if(switchTime < cuurentTime) {

				prefer.put(schoolId+"_s",cuurentTime);

				isUpate = true;
			}

		}
		return isUpate;

	}

	/**
	 * Returns true once per id: a stored value of 0 or less is incremented to 1 and written back.
	 * Later calls see 1 and return false until the key is removed.
	 */
	public boolean isRefreshChcatRecord(String id) {

		String key = id+"_s";

		int value = prefer.getInt(key);

		if(value > 0){

			return false;

		}else{

			prefer.put(key, ++value);

			return true;
		}

	}

	public String getSplashImageName(){

		String schoolId = getString("key_user_school_id","-1");

		// Plain concatenation, so school "123" gives "123splash.png" and a missing school gives
		// "-1splash.png".
		return schoolId+"splash.png";
	}

	public void saveLoginInfos(ContactDTO account) {

		prefer.put("key_vfsUrl", account.getVfsUrl());
		prefer.put("key_creditGet", account.getCreditGet());
		prefer.put("key_creditLast", account.getCreditLast());
		prefer.put("key_creditLevel", account.getCreditLevel());
		prefer.put("key_mobile", account.getMobile());
		prefer.put("key_email", account.getEmail());
		prefer.put("confirmEmail", account.getNeedConfirmEmail());
		prefer.put("key_school_name", account.getSchoolName());
		// setDefaultAccount also writes this key, so whichever of the two runs last decides the
		// school used by the school checks.
		prefer.put("key_user_school_id", account.getSchoolId());
		prefer.put("key_account_name", account.getUsername());
		prefer.put("key_relation", account.getRelation());

		Configs configs = account.getConfigs();
		// Without configs, the permission flags from an earlier login stay in place.
		if (configs != null) {
			saveLoginConfig(configs);
		}
	}

	public void saveLoginConfig(Configs configs) {
		if (configs != null) {

			if (prefer == null)
				prefer = AppContext.getSharedPreferenceUtils();

			prefer.put("key_createClass", configs.isCreateClass());
			prefer.put("key_createForum", configs.isCreateForum());
			prefer.put("key_publishEssay", configs.isPublishEssay());
			prefer.put("newStructCourse", configs.isNewStructCourse());
			prefer.put("hasSchoolNotice", configs.isSchoolNotice());
			prefer.put("fleaf_version", configs.getFleafVersion());
			prefer.put("inviteCode", configs.getInviteCode());
			prefer.put("key_is_free", configs.getNoticeSmsUser());
			prefer.put("key_perm", configs.getEssayDefaultPerm());
			prefer.put("key_auth", configs.getAuthStatus());
			prefer.put("key_open_reg", configs.isOpenReg());
			// The server sends these two flags as the string "1", and the next two as the int 1;
			// each is stored as a boolean, and any other value stores false.
			prefer.put("key_canBindAccount", ("1").equals(configs.getCanBindAccount()));
			prefer.put("key_isParentViewParent", ("1").equals(configs.getIsParentViewParent()));
			prefer.put("key_canJoinClass", 1 == configs.getCanJoinClass());
			prefer.put("canModifyPwd ", 1 == configs.getCanModifyPwd());
			prefer.put("noticeContentLimit", configs.getNoticeContentCounter());
			prefer.put("noticeTitleLimit", configs.getNoticeTitleCounter());
		}
	}

	public void putConfig(String key, Object value) {
		prefer.put(key, value);
	}

	public void saveLoginStatus(String receiveUId) {
		boolean isExits = prefer.getBoolean(KEY_ID_IS_RECORD);
		// Only the first id is kept; later calls do nothing until resetLoginStatus runs.
		if (!isExits) {
			prefer.put(KEY_RECORD_UID, receiveUId);
			prefer.put(KEY_ID_IS_RECORD, true);
		}
	}

	public boolean isOpenReg(){
		String schoolId = getString("key_user_school_id","-1");
		boolean isHaveSchool = StringUtils.verfySchoolId(schoolId);

		// Users with no valid school always pass; otherwise the server's open-registration flag
		// decides.
		return !isHaveSchool || prefer.getBoolean("key_open_reg");
	}


	public boolean isCanCreateClass(){
		String schoolId = getString("key_user_school_id","-1");
		boolean isHaveSchool = StringUtils.verfySchoolId(schoolId);

		String role = AppContext.getInstance().getHostRole();

		// All three must hold: a valid school, the "teacher" role string, and the createClass flag
		// from the login config.
		return isHaveSchool && "teacher".equals(role) && getBoolean("key_createClass");
	}

	public boolean isCanBoundAccount(){

		return prefer.getBoolean("key_canBindAccount");
	}

	public boolean isValidName(){
		String name =prefer.getString("key_name");
		return !TextUtils.isEmpty(name);
	}

	public boolean isCanJoinClass(){
		String schoolId = getString("key_user_school_id","-1");
		boolean isHaveSchool = StringUtils.verfySchoolId(schoolId);

		// Same rule as isOpenReg: no valid school passes; otherwise the stored canJoinClass flag
		// decides.
		return !isHaveSchool || prefer.getBoolean("key_canJoinClass");
	}

	public int getNoticeContentLimit(){
		// 200 and 10 apply only when the server never supplied a limit.
		return prefer.getInt("noticeContentLimit",200);
	}

	public int getNoticeTitleLimit(){
	 	return prefer.getInt("noticeTitleLimit", 10);
	}

	public void saveLoginName(String userId, String userName) {
		prefer.put("loginName_" + userId, userName);
	}

	public String getLoginName(String userId) {
		boolean isHaveRecord = prefer.getBoolean(KEY_ID_IS_RECORD);
		// A recorded id overrides the argument, so after saveLoginStatus("7") a call with "9"
		// still reads "loginName_7"; a null result falls back to the stored username.
		String uId = isHaveRecord ? prefer.getString(KEY_RECORD_UID) : userId;
		String loginName = prefer.getString("loginName_" + uId);
		if (loginName == null) {
			loginName = prefer.getString("key_username");
		}

		return loginName;
	}

	public void resetLoginStatus() {
		prefer.remove(KEY_RECORD_UID);
		prefer.remove(KEY_ID_IS_RECORD);
	}

	/**
	 * Overwrites the identity fields of the current account, including the school id and class id
	 * that isHaveSchool and isHaveClass read.
	 */
	public void setDefaultAccount(Account account) {
		prefer.put("key_user_id", account.getUserId());
		prefer.put("key_username", account.getUsername());
		prefer.put("key_name", account.getName());
		prefer.put("key_password", account.getPassword());
		prefer.put("key_role", account.getRole());
		prefer.put("key_user_director", account.getDirector());
		prefer.put("key_user_school_id", account.getSchoolId());
		prefer.put("key_user_status", account.getStatus());
		prefer.put("key_user_ecampus", account.getEcampus());
		prefer.put("key_class_id", account.getClassId());
		prefer.put("key_apps",account.getApps());
	}

}
