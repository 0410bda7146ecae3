package cn.com.belterix.clover.service.xmpp.status;

public class MsgSendStatus {
	public static final int FAIL		= 1;
	public static final int DELETE		= 2;
	public static final int COMPLETE	= 3; //已读
	public static final int LOCAL		= 4;
	
	public static final int ING			= -1; //发送中
	public static final int SUCCESS		= -2; //未读
	
	/**
	 * Queued, not yet sent; a value of its own, so a waiting message does not read as SUCCESS.
	 */
	public static final int PENDING		= -3;
}
