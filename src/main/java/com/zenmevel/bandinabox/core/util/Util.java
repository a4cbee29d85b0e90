/*
 * Static app helpers: a debug flag, an emulator check fixed to false, a cached revision number,
 * and logging calls with empty bodies.
 */
package com.zenmevel.bandinabox.core.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenmevel.bandinabox.ui.MainActivity;

public class Util
{
	public static final boolean DEBUG_MODE = false;
	
	private static int revisionNumber = 0;
	private static boolean revisionParsed = false;
	public static boolean isEmulator(){
		return false;
	}

	public static int getRevisionNumber() {
		if( !revisionParsed ) {
			try {
				MainActivity activity = MainActivity.getActivity();
				PackageManager pmgr = activity.getPackageManager();
				PackageInfo pinfo = pmgr.getPackageInfo(activity.getPackageName(), 0);
				String v[] = pinfo.versionName.split("\\.");
				if (v.length == 4) {
					revisionNumber = Integer.parseInt(v[3]);
				}

				revisionParsed = true;
			} catch (Exception e) {
				//Ignore
			}
		}

		return revisionNumber;
	}

	public static void msg(String msg)
	{
	}
	
	public static void msg(String tag, String msg)
	{
	}
}
