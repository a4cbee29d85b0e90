/*
 * Shows a popup slider for picking an integer between a minimum and a maximum under a given
 * control, with left and right buttons that step by one. The SeekBar works on offsets from minVal.
 * Each user change, by drag or by step, goes to the listener as minVal plus progress, together
 * with the control the popup was opened for.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

public class HeaderPopup extends PopupWindow {
	public interface HeaderPopupListener
	{
		public void hdrpopupChangeValue(View parent, int value);
	}
	TextView titleView;
	SeekBar seekBar;
	View parentControl;
	/**
	 * Called without a null check, so the constructor must receive a listener.
	 */
	HeaderPopupListener listener;
	int minVal;
	Context context;
			
	public HeaderPopup(Context ctx, HeaderPopupListener l, int wi, int he) 
	{
		super(ctx);
		context = ctx;
		listener = l;
		View vv = getViewById(R.layout.hdrpopup);
		
		setWidth(wi);
		setHeight(he);
		setContentView(vv);
		
		setFocusable(true);
		
		setBackgroundDrawable(new BitmapDrawable());
		seekBar = (SeekBar)vv.findViewById(R.id.hdrPopupSlider);
		titleView = (TextView)vv.findViewById(R.id.hdrPopupTitle);
		
		vv.findViewById(R.id.hdrPopupLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftPushed();
			}
		});
		vv.findViewById(R.id.hdrPopupRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightPushed();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress calls made by popup report fromUser false, so opening the popup does
				// not send a value.
				if (fromUser)
					listener.hdrpopupChangeValue(parentControl, minVal+progress);
			}
		});
		
	}
	
	View getViewById(int resId)
    {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService
    		      (Context.LAYOUT_INFLATER_SERVICE);
    	return inflater.inflate(resId, null);
    }
	
	/**
	 * min 40, max 240, current 120 give a slider max of 200 and progress 80, and dragging to 150
	 * reports 190. The horizontal offset is half the popup width plus offx.
	 */
	public void popup(String title, View parent, int offx, int current, int min, int max)
	{
		parentControl = parent;
		titleView.setText(title);
		minVal = min;
		seekBar.setMax(max-minVal);
		seekBar.setProgress(current-minVal);
		showAsDropDown(parent, getWidth()/2+offx, 0);
	}
	
	/**
	 * Stops at 0 but still reports, so pressing at the bottom sends minVal again.
	 */
	void leftPushed()
	{
		int curr = seekBar.getProgress();
		if (curr > 0)
			curr--;
		
		seekBar.setProgress(curr);
		listener.hdrpopupChangeValue(parentControl, minVal+curr);
	}
	
	/**
	 * Stops at the slider max but still reports, so pressing at the top sends max again.
	 */
	void rightPushed()
	{
		int curr = seekBar.getProgress();
		if (curr < seekBar.getMax())
			curr++;
		
		seekBar.setProgress(curr);
		listener.hdrpopupChangeValue(parentControl, minVal+curr);
	}
}
