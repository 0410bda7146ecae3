/*
 * Checks through TelephonyManager that the SIM state is READY; any other state, or a missing
 * telephony service, gives false.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtils {

	/**
	 * True when the device has a SIM card that is ready, so a call or an SMS can be started.
	 */
	public static boolean isCanUseSim(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
