/*
 * A single callback that hands the message's values to the sender as a map.
 */
package cn.com.belterix.clover.common.comment;

import java.util.Map;

/**
 * Told when a message or comment is to be sent; the map holds the values of the message.
 */
public interface OnSendMessageListener {

	void onSend(Map<String, Object> datas);
}
