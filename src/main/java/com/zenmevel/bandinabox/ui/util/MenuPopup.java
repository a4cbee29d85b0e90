/*
 * Shows a drop-down popup from an inflated layout when a given button is clicked. Buttons inside
 * the layout are registered with setButtonIndex, which tags each one with an index. A touch
 * release on one of them closes the popup and reports that index to the listener.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class MenuPopup extends PopupWindow implements View.OnTouchListener {
	public interface PopupViewListener {
		void onPopupButtonSelected(MenuPopup popup, int index);
	}
	
	protected View parentButton;
	protected PopupViewListener popupListener;

	public MenuPopup(View button, int contentViewId, int width, int height, final int offsetX, final int offsetY) {
		super(button.getContext());
		this.parentButton = button;

		View view = getViewById(contentViewId);
        setWidth(width);
        setHeight(height);
        setContentView(view);

        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        
        // This replaces any click listener the button already had.
        parentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAsDropDown(parentButton, offsetX, offsetY);
			}
        });
	}
	
	protected View getViewById(int resourceId) {
		LayoutInflater inflater = (LayoutInflater)parentButton.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	return inflater.inflate(resourceId, null);
	}

	public void setPopupListener(PopupViewListener listener) {
		this.popupListener = listener;
	}
	
	// Tags the button with its index and routes its touches to this popup.
	public void setButtonIndex(int viewId, int index) {
		View cv = getContentView();
		View v = cv.findViewById(viewId);
		v.setTag(new Integer(index));
		v.setOnTouchListener(this);
	}
	
	// listener for the buttons set up by setButtonIndex()
	public boolean onTouch(View v, MotionEvent event) {
		// The popup reacts to ACTION_UP only. It closes first and then reports the tag's int,
		// which setButtonIndex must have set.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dismiss();
			if (popupListener != null) {
				popupListener.onPopupButtonSelected(this, ((Integer)v.getTag()).intValue());
			}
		}
		// Returning false leaves the event unconsumed, so the touched view still gets it.
		return false;
	}
}
