/*
 * Reports whether the device has a usable network by asking ConnectivityManager for the active
 * network; a missing service or no active network gives false.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

	/**
	 * True when the device has an active network that is connected or connecting.
	 */
	public static boolean hasNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is only connecting counts too, so true does not mean traffic can flow
		// yet.
		return ni != null && ni.isConnectedOrConnecting();
	}
}
