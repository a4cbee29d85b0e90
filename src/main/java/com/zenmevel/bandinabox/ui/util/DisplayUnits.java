/*
 * Holds the screen size in pixels and the density. initSingleton builds it once and getSingleton
 * reads it, and its helpers turn dp values and screen percentages into pixels.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUnits {
	static DisplayUnits singleton = null;

	public static DisplayUnits initSingleton(Context ctx)
	{
		singleton = new DisplayUnits(ctx);
		return singleton;
	}

	public static DisplayUnits getSingleton()
	{
		return singleton;
	}

	public int width;
	public int height;
	public float density;
	
	DisplayUnits(Context ctx)
	{
		DisplayMetrics m = ctx.getResources().getDisplayMetrics();
		density = m.density;
		width = m.widthPixels;
		// density must be set first because dp2px reads it; 25 dp is taken off the height. The
		// swap makes width the shorter side in either orientation.
		height = m.heightPixels - dp2px(25);
		if (width > height)
		{
			int t = width;
			width = height;
			height = t;
		}
	}
	/**
	 * Rounds to the nearest pixel: at density 1.5, 25 dp gives 37.5 + 0.5 = 38.
	 */
	public int dp2px(int dp)
	{
		return (int) (dp * density+0.5f);
	}

	public int px2dp(int px)
	{
		return (int) ((px-0.5f)/density);
	}

	/**
	 * Uses the shorter screen side and truncates: 50 percent of 720 gives 360.
	 */
	public int pctw2px(int percent)
	{
		return (int)(((float)percent / 100.0f) * width);
	}

	public int pcth2px(int percent)
	{
		return (int)(((float)percent / 100.0f) * height);
	}
}
