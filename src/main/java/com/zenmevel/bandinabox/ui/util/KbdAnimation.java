/*
 * Slides a keyboard view in or out with a half-second translate animation, then fixes it at its
 * final place by changing its top margin once the animation ends. toggleKbd starts the slide, and
 * onAnimationEnd, which this object receives as the animation listener, flips the shown flag and
 * notifies the keyboard. The inProgress flag blocks new toggles until that end callback clears it.
 * resetKbd puts the keyboard into its hidden state at once, with no animation.
 */
package com.zenmevel.bandinabox.ui.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.zenmevel.bandinabox.ui.kbd.KeyboardView;

public class KbdAnimation implements Animation.AnimationListener {
	View grid;
	KeyboardView kbd;
	int height;
	int kbdHeight;
	
	boolean shown;
	boolean inProgress;

	public KbdAnimation(KeyboardView kbd, View grid, int height) {
		this.grid = grid;
		this.kbd = kbd;
		this.height = height;
		// The keyboard's layout height is kept so that onAnimationEnd can place its bottom edge
		// exactly at height.
		kbdHeight = ((RelativeLayout.LayoutParams)kbd.getLayoutParams()).height;
	}
	
	public boolean isShown() {
		return shown;
	}
	
	public void toggleKbd() {
		// ignore any gesture during animation
		if (!inProgress) {
			inProgress = true;
			// If the keyboard is hidden, it moves up by its own height plus one pixel. If it is
			// shown, it moves down by the same amount.
			int toY = shown ? kbd.getHeight()+1 : -kbd.getHeight()-1;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, toY); 
			anim.setAnimationListener(this);
			anim.setDuration(500);
			anim.restrictDuration(500);
			kbd.startAnimation(anim);
		}
	}
	
	/**
	 * The grid ends at height, and the keyboard's top sits one pixel below it.
	 */
	public void resetKbd() {
		shown = false;
		setGridBottom(height);
		setKbdTop(height+1);
	}
	
	// NOTE: we actually modify height, instead of bottom.
	void setGridBottom(int bottom) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)grid.getLayoutParams();
		int top = lp.topMargin;
		// For example, a top margin of 40 and a bottom of 400 give a height of 360.
		lp.height = bottom - top;
		grid.getParent().requestLayout();
	}
	void setKbdTop(int top) {
		((RelativeLayout.LayoutParams)kbd.getLayoutParams()).topMargin = top;
		kbd.getParent().requestLayout();
	}
	
	public void onAnimationStart(Animation anim) {}
	
	public void onAnimationEnd(Animation anim) {
		if (!shown) {
			// With height 800 and kbdHeight 300, the top margin becomes 500. The finished
			// translation is cleared before the margin moves the view.
			int yPos = height - kbdHeight;
			kbd.clearAnimation();
			setKbdTop(yPos);
		} else {
			setKbdTop(height+1);
		}
		shown = !shown;
		if (shown) {
			kbd.kbdAnimationDidShow();
		} else {
			kbd.kbdAnimationDidHide();
		}
		inProgress = false;
	}
	
	public void onAnimationRepeat(Animation anim) {}
}
