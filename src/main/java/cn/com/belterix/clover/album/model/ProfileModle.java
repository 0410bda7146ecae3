/*
 * Plain data holder for a user profile reply: FindProfileTask gets one from ProfileBuilder and
 * passes it to its listener, and callers read it through the getters. Nearly every value, counts
 * included, is kept as a String, so readers must parse numbers themselves and expect null for
 * anything never set. Nothing here validates, defaults or copies values, and each setter stores
 * its argument as given.
 */
package cn.com.belterix.clover.album.model;

import java.util.List;

public class ProfileModle{	
	/**
	 * Kept as a String rather than a boolean, unlike SignatureModel, so it cannot be tested
	 * directly as a flag.
	 */
	private String success;
	private String message;
	private String id;
	private String name;
	private String role;
	private String status;//关注状态
	private String essayCount; //日志数量
	private String viewCount;  //浏览量
	private String classNames; 
	/**
	 * Null until a setter runs, so code that iterates it must check for null first.
	 */
	private List<ProfileHonourModle> decoration;
	private String feed;
	/**
	 * Primitive flags default to false, so a model whose builder never sets them reads as having
	 * no feed or decoration error.
	 */
	private boolean feedError;
	private boolean decorationError;
	private String friendStatus; //加好友状态
	private String creditGet;   //金券数量
	private String creditLevel; //头衔等级
	private String creditLast;	//距离下一级别还要的金券数量
	private String schoolName;
	private String mobile;
	
	/**
	 * Only boolean read through an is-prefixed getter; feedError and decorationError use
	 * get-prefixed ones.
	 */
	private boolean relativeStatus;
	
	public String getSchoolName() {
		return schoolName;
	}
	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
	public String getSuccess() {
		return success;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getEssayCount() {
		return essayCount;
	}
	public void setEssayCount(String essayCount) {
		this.essayCount = essayCount;
	}
	public String getViewCount() {
		return viewCount;
	}
	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}
	public String getClassNames() {
		return classNames;
	}
	public void setClassNames(String classNames) {
		this.classNames = classNames;
	}

	public List<ProfileHonourModle> getDecoration() {
		return decoration;
	}
	/**
	 * Stores the caller's list itself, not a copy, and a null argument clears the decoration list.
	 */
	public void setDecoration(List<ProfileHonourModle> decoration) {
		this.decoration = decoration;
	}
	public String getFeed() {
		return feed;
	}
	public void setFeed(String feed) {
		this.feed = feed;
	}
	public boolean getFeedError() {
		return feedError;
	}
	public void setFeedError(boolean feedError) {
		this.feedError = feedError;
	}
	public boolean getDecorationError() {
		return decorationError;
	}
	public void setDecorationError(boolean decorationError) {
		this.decorationError = decorationError;
	}
	public String getFriendStatus() {
		return friendStatus;
	}
	public void setFriendStatus(String friendStatus) {
		this.friendStatus = friendStatus;
	}
	public String getCreditGet() {
		return creditGet;
	}
	public void setCreditGet(String creditGet) {
		this.creditGet = creditGet;
	}
	public String getCreditLevel() {
		return creditLevel;
	}
	public void setCreditLevel(String creditLevel) {
		this.creditLevel = creditLevel;
	}
	public String getCreditLast() {
		return creditLast;
	}
	public void setCreditLast(String creditLast) {
		this.creditLast = creditLast;
	}
	public void setRelativeStatus(boolean relativeStatus) {
		this.relativeStatus = relativeStatus;
	}
	public boolean isRelativeStatus() {
		return relativeStatus;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
}
