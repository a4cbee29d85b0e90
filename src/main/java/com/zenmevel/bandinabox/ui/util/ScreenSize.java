/*
 * Sizes layouts and dialogs as percentages of the current display. Every public method first
 * re-reads the default display's metrics into shared static fields, so later calls pick up changes
 * such as rotation. The size-class methods then place the screen in one of four buckets by its
 * smaller side in scaled units. Each bucket supplies percentages for dialogs, widths and file
 * views, which are either written into a layout's params or returned as pixel counts.
 */
package com.zenmevel.bandinabox.ui.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenmevel.bandinabox.core.util.Util;
import com.zenmevel.bandinabox.ui.MainActivity;

public class ScreenSize {
	/**
	 * One shared instance, overwritten by every getDisplayParam call.
	 */
	private static DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Captured once at class initialization, so every later metrics read goes through whatever
	 * activity MainActivity returned at that moment.
	 */
	private static Activity activity = MainActivity.getActivity();
	/**
	 * Cached copies of the last metrics read; the current* fields below are assigned only in
	 * setCurrentPercent.
	 */
	private static int heightPixels,widthPixels;
	private static int densityDpi;
	private static float scaledDensity;
	private static boolean tablet;
	private static int currentDialogPercent,currentWidthPercent;
	private static int currentFileWidthPercent, currentFileHeightPercent;

	/**
	 * Per-bucket percentages; the dialog percent is used for both the width and the minimum height
	 * of a dialog layout.
	 */
	private final static int PERCENT_SMALL = 70;
	private final static int WIDTH_PERCENT_SMALL = 100;
	private final static int FILE_WIDTH_PERCENT_SMALL = 70;
	private final static int FILE_HEIGHT_PERCENT_SMALL = 65;
	private final static int PERCENT_NORMAL = 60;
	private final static int WIDTH_PERCENT_NORMAL = 90;
	private final static int FILE_WIDTH_PERCENT_NORMAL = 50;
	private final static int FILE_HEIGHT_PERCENT_NORMAL = 50;	
	private final static int PERCENT_LARGE = 50;
	private final static int WIDTH_PERCENT_LARGE = 90;
	private final static int FILE_WIDTH_PERCENT_LARGE = 50;
	private final static int FILE_HEIGHT_PERCENT_LARGE = 30;	
	private final static int PERCENT_XLARGE = 40;
	private final static int WIDTH_PERCENT_XLARGE = 55;
	private final static int FILE_WIDTH_PERCENT_XLARGE = 20;
	private final static int FILE_HEIGHT_PERCENT_XLARGE = 30;	
	
	/**
	 * Public and mutable, starting at the normal sizes; only the largest bucket switches them to
	 * the large values, and no branch sets them back.
	 */
	public static int chordIndexTextSize = ScreenSize.CHORD_INDEX_SIZE_NORMAL;
	public static int chordTextSize = ScreenSize.CHORD_TEXT_SIZE_NORMAL;
	private final static int CHORD_INDEX_SIZE_LARGE = 16;
	private final static int CHORD_TEXT_SIZE_LARGE = 42;
	private final static int CHORD_INDEX_SIZE_NORMAL = 8;
	private final static int CHORD_TEXT_SIZE_NORMAL = 16;
	
	/**
	 * Results go into the statics rather than being returned, so callers read the fields
	 * afterwards.
	 */
	private static void getDisplayParam(){
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		heightPixels = metrics.heightPixels; 
		widthPixels = metrics.widthPixels;
		densityDpi = metrics.densityDpi;
		scaledDensity = metrics.scaledDensity;
	}
	
	//Picks the size class from the smaller scaled screen side
	private static void setCurrentPercent(){
		getDisplayParam();		 
		// Dividing by scaledDensity gives scale-independent units; e.g. 1080x1920 px at 3.0 gives
		// 360x640, which fails this test but passes the next one, so it is the normal bucket.
		if ((heightPixels / scaledDensity < 320) || (widthPixels / scaledDensity < 320)){ 
			tablet = false;
			currentDialogPercent = PERCENT_SMALL;
			currentWidthPercent = WIDTH_PERCENT_SMALL;
			currentFileWidthPercent = FILE_WIDTH_PERCENT_SMALL;
			currentFileHeightPercent = FILE_HEIGHT_PERCENT_SMALL;
		} else if ((heightPixels / scaledDensity < 480) || (widthPixels / scaledDensity < 480)) {
			tablet= false;
			currentDialogPercent = PERCENT_NORMAL;
			currentWidthPercent = WIDTH_PERCENT_NORMAL;
			currentFileWidthPercent = FILE_WIDTH_PERCENT_NORMAL;
			currentFileHeightPercent = FILE_HEIGHT_PERCENT_NORMAL;
		} else if ((heightPixels / scaledDensity < 600) || (widthPixels / scaledDensity < 600)) {
			// Screens from 480 to under 600 units on the smaller side already count as tablets.
			tablet = true;
			currentDialogPercent = PERCENT_LARGE;
			currentWidthPercent = WIDTH_PERCENT_LARGE;
			currentFileWidthPercent = FILE_WIDTH_PERCENT_LARGE;
			currentFileHeightPercent = FILE_HEIGHT_PERCENT_LARGE;
		} else {
			tablet = true;
			currentDialogPercent = PERCENT_XLARGE;
			currentWidthPercent = WIDTH_PERCENT_XLARGE;
			currentFileWidthPercent = FILE_WIDTH_PERCENT_XLARGE;
			currentFileHeightPercent = FILE_HEIGHT_PERCENT_XLARGE;
			
			chordIndexTextSize = CHORD_INDEX_SIZE_LARGE;
			chordTextSize = CHORD_TEXT_SIZE_LARGE;
		}
	}
	
	public static void showDebugDisplayParam(){
		getDisplayParam();
		Util.msg("========================================================");

		Util.msg("DensityDPI = "+String.valueOf(densityDpi));
		Util.msg("Scaled density = "+String.valueOf(scaledDensity));
		Util.msg("Width pixels = "+String.valueOf(widthPixels));
		Util.msg("HeightPixels = "+String.valueOf(heightPixels));
		Util.msg("========================================================");
	}
	
	/**
	 * The percent is of the full display width, not the parent; integer math truncates, e.g. 1080
	 * * 90 / 100 = 972.
	 */
	public static void setLayoutWidthPercent(ViewGroup layout, int percent){
		getDisplayParam();
		int layoutWidth =  widthPixels * percent / 100;
		layout.getLayoutParams().width = layoutWidth;
	}
	
	public static void setLayoutHeightPercent(RelativeLayout layout, int percent){
		getDisplayParam();
		int layoutHeight = heightPixels * percent / 100;
		layout.getLayoutParams().height = layoutHeight;
	}
	
	public static void setLayoutHeightPercent(LinearLayout layout, int percent){
		getDisplayParam();
		int layoutHeight = heightPixels * percent / 100;
		layout.getLayoutParams().height = layoutHeight;
	}
	
	/**
	 * Sets only a minimum, so content can still grow the layout taller.
	 */
	public static void setLayoutMinHeightPercent(LinearLayout layout, int percent){
		getDisplayParam();
		int layoutHeight = heightPixels * percent / 100;
		layout.setMinimumHeight(layoutHeight);
	}
	
	public static void setLayoutMinHeightPercent(RelativeLayout layout, int percent){
		getDisplayParam();
		int layoutHeight = heightPixels * percent / 100;
		layout.setMinimumHeight(layoutHeight);
	}
	
	/**
	 * On the normal bucket this gives 60% of the width and at least 60% of the height.
	 */
	public static void setDialogLayoutSize(LinearLayout layout){
		setCurrentPercent();
		setLayoutWidthPercent(layout, currentDialogPercent);
		setLayoutMinHeightPercent(layout, currentDialogPercent);
	}
	
	/**
	 * The caller's percent is used; the bucket computed first only refreshes the shared fields.
	 */
	public static void setDialogLayoutWidth(ViewGroup layout, int percent){
		setCurrentPercent();
		setLayoutWidthPercent(layout, percent);
	}
	
	public static void setDialogLayoutSize(RelativeLayout layout){
		setCurrentPercent();		
		setLayoutWidthPercent(layout, currentDialogPercent);
		setLayoutMinHeightPercent(layout, currentDialogPercent);
	}
	
	public static void setLayoutWidthPercent(RelativeLayout layout){
		setCurrentPercent();
		setLayoutWidthPercent(layout, currentWidthPercent);
	}
	
	public static void setLayoutWidthPercent(LinearLayout layout){
		setCurrentPercent();
		setLayoutWidthPercent(layout, currentWidthPercent);
	}
	
	/**
	 * E.g. width 1080 px in the normal bucket gives 1080 * 50 / 100 = 540.
	 */
	public static int  getFileWidthPixels(){
		setCurrentPercent();
		return widthPixels * currentFileWidthPercent / 100;
	}
	
	public static int  getFileHeightPixels(){
		setCurrentPercent();
		return heightPixels * currentFileHeightPercent / 100;
	}
	
	/**
	 * Reclassified on every call, so the answer follows the current display.
	 */
	public static boolean isTablet(){
		setCurrentPercent();
		return tablet;
	}
}
