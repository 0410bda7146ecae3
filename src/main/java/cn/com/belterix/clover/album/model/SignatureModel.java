/*
 * Data holder pairing two counts, decorationCount and lbCount, with a success flag, a status and
 * the same three credit values ProfileModle carries. Each setter stores its argument unchanged.
 */
package cn.com.belterix.clover.album.model;

public class SignatureModel {
	/**
	 * Counts are Strings, so callers must parse them.
	 */
	private String decorationCount;
	private String lbCount;
	public String getDecorationCount() {
		return decorationCount;
	}
	public void setDecorationCount(String decorationCount) {
		this.decorationCount = decorationCount;
	}
	public String getLbCount() {
		return lbCount;
	}
	public void setLbCount(String lbCount) {
		this.lbCount = lbCount;
	}
	
	/**
	 * Unlike ProfileModle, success here is a primitive boolean, so it reads false when never set.
	 */
	private boolean success;
	private String status;
	private String creditGet;   //金券数量
	private String creditLevel; //头衔等级
	private String creditLast;	//距离下一级别还要的金券数量
	
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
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
}
