package com.zenmevel.bandinabox.core.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
	// One listener for the process: a receiver is made anew for each broadcast
	static MyPhoneStateListener phoneListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Create the PhoneStateListener once
		if (phoneListener == null)
			phoneListener = new MyPhoneStateListener();

		// Get Telephony Manager
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Listen for call state changes
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}
}
