package com.zenmevel.bandinabox.ui.kbd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zenmevel.bandinabox.R;

/**
 * An invisible spacer child for KeyboardListLayout. When breakLine is set, it ends the current
 * row.
 */
public class NullView extends View {
	private boolean breakLine = false;
	
	/**
	 * This constructor reads no attributes, so breakLine stays false.
	 */
	public NullView(Context context) {
		super(context);
	}
	
	public NullView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.readAttributes(context, attrs);
	}
	
	public NullView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.readAttributes(context, attrs);
	}
	
	/**
	 * As we have a null view in the layout for spacing, we do not draw this class at all
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Initialize the class using the given attributes.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NullView);
		// Index 0 of the NullView styleable. Without the attribute, the view does not break the
		// row.
		breakLine = typedArray.getBoolean(R.styleable.NullView_break_line, false);
		typedArray.recycle();
	}
	
	public boolean isBreakLine() {
		return breakLine;
	}
}
