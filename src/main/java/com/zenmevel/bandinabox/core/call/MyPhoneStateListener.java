package com.zenmevel.bandinabox.core.call;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenmevel.bandinabox.core.SoundManager;

/**
 * Stops playback when a call rings or is answered. The idle state is ignored, so playback does not
 * resume after the call.
 */
public class MyPhoneStateListener extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// stop if we are currently playing song and somebody calls the phone
		if (state == TelephonyManager.CALL_STATE_OFFHOOK
				|| state == TelephonyManager.CALL_STATE_RINGING) {
			SoundManager.getSingleton().stop();
		}
	}

}
