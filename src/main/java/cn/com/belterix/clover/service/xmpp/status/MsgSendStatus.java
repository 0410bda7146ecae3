package cn.com.belterix.clover.service.xmpp.status;

public class MsgSendStatus {
	public static final int FAIL		= 1;
	public static final int DELETE		= 2;
	public static final int COMPLETE	= 3; //已读
	public static final int LOCAL		= 4;
	
	public static final int ING			= -1; //发送中
	public static final int SUCCESS		= -2; //未读
	
	/**
	 * PENDING has the same value as SUCCESS, so a status of -2 cannot tell the two apart.
	 */
	public static final int PENDING		= -2;
}
