/*
 * Turns a button into the opener of a drop-down popup. The constructor inflates the popup layout,
 * sizes it and replaces the button's click listener, so each click shows the popup under the
 * button at the given offsets. Views inside the popup that are registered with setButtonIndex
 * close it when the finger lifts and report their index to the listener.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class DownloadPopup extends PopupWindow implements View.OnTouchListener
{
	public interface PopupViewListener 
	{
		public void onPopupButtonSelected(DownloadPopup popup, int index);
	};
	
	protected View parentButton;
	protected PopupViewListener popupListener;

	public DownloadPopup(View button, final int resId, int wi, int he, final int offx, final int offy) 
	{
		super(button.getContext());
		
		// Must be assigned before getViewById, which inflates with this button's context.
		parentButton = button;
		View vv = getViewById(resId);
		
		setWidth(wi);
		setHeight(he);
		setContentView(vv);
		
		setFocusable(true);
		
		setBackgroundDrawable(new BitmapDrawable());
		parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				showAsDropDown(parentButton, offx, offy);
			}
		});
		
	}
	
	protected View getViewById(int resId)
    {
    	LayoutInflater inflater = (LayoutInflater) parentButton.getContext().getSystemService
    		      (Context.LAYOUT_INFLATER_SERVICE);
    	return inflater.inflate(resId, null);
    }

	public void setPopupListener(PopupViewListener l)
	{
		popupListener = l;
	}

	/**
	 * Works only after the constructor has set the content view, and buttonId must exist in that
	 * layout. The index is stored as the view's tag and read back in onTouch.
	 */
	public void setButtonIndex(int buttonId, int index)
	{
		View cv = getContentView();
		View v = cv.findViewById(buttonId);
		v.setTag(new Integer(index));
		v.setOnTouchListener(this);
	}
	
	/**
	 * Dismisses before the callback, so the listener sees a closed popup. Returning false leaves
	 * the touch unconsumed, so the view still gets its normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) { // Hide PopUp
		
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			dismiss();
			if (popupListener != null)
			{
				popupListener.onPopupButtonSelected(this, (Integer) v.getTag());
			}
		};
		return false;
		
	}
}
