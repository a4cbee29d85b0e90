/*
 * Arranges keyboard keys in rows: the content height is split evenly into rowsCount rows with
 * verticalSpacing between them, and each child is as wide as its LayoutParams factor times
 * subviewWidth. A NullView whose isBreakLine is true closes the current row. onMeasure works out,
 * for each row, the gap that spreads the row's leftover width evenly between its keys and stores
 * it in horizSpacing. onLayout reads that list by row index, so it relies on a measure pass having
 * run with the same children. The group always takes the full size given by the measure specs.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenmevel.bandinabox.R;

import java.util.ArrayList;

public class KeyboardListLayout extends ViewGroup {
	
	private int rowsCount;
	private float verticalSpacing;
	/**
	 * Base key width; a child's width is this times its factor.
	 */
	private float subviewWidth;
	/**
	 * One gap per row, rebuilt by every onMeasure and read by row index in onLayout.
	 */
	private ArrayList<Float> horizSpacing = new ArrayList<Float>();
	
	public KeyboardListLayout(Context context) {
		super(context);
		
		rowsCount = 4;
		verticalSpacing = 2.f;
		subviewWidth = 10.f;
	}
	
	public KeyboardListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Initialize the class using the given attributes.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KeyboardListLayout);
		// Styleable indices 0, 1 and 2 are read here. The defaults match the one-argument
		// constructor.
		verticalSpacing = typedArray.getDimension(R.styleable.KeyboardListLayout_vertical_spacing, 2.f);
		subviewWidth = typedArray.getDimension(R.styleable.KeyboardListLayout_child_width, 10.f);
		rowsCount = typedArray.getInteger(R.styleable.KeyboardListLayout_rows_count, 4);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		
		int myWidth = MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		float contentWidth = myWidth - getPaddingLeft() - getPaddingRight();
		float contentHeight = myHeight - getPaddingTop() - getPaddingBottom();
		
		// Example: contentHeight 200, verticalSpacing 2 and rowsCount 4 give (200 - 6) / 4 = 48.5
		// per row.
		float childHeight = (contentHeight-verticalSpacing*(rowsCount-1))/rowsCount;
		
		horizSpacing.clear();
		ArrayList<Integer> childsCount = new ArrayList<Integer>();
		float w = 0;
		int childs = 0;
		// Runs one step past the last child, with child null, so the final row is closed even
		// without a trailing break-line NullView; with no children this still adds one row with
		// gap 0.
		for (int i = 0; i < count+1; i++) {
			View child = null;
			if (i < count)
				child = getChildAt(i);
			
			// A break-line NullView ends the row without being counted in its width or key count.
			if (child == null || ((child instanceof NullView) && ((NullView)child).isBreakLine())) {
				// Example: contentWidth 300, subviewWidth 50 and keys with factors 1, 1 and 2 give
				// w 200 and a gap of 100 / 2 = 50. A single key, or a row at or over the width,
				// gets 0.
				if (childs > 1 && w < contentWidth) {
					float hs = (contentWidth-w)/(childs-1);
					horizSpacing.add(hs);
				}
				else {
					horizSpacing.add(0.f);
				}
				childsCount.add(childs);
				childs = 0;
				w = 0;
			}
			else {
				childs++;
				// The cast needs every child to carry this class's LayoutParams, which
				// checkLayoutParams and generateLayoutParams arrange when children are added.
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				w += lp.factor*subviewWidth;
			}
		}
		
		//
		// Go through all children, measuring them.
		//
		boolean nextRow = true;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			if (nextRow) {
				nextRow = false;
			}

			// Widths are truncated to int and measured EXACTLY, matching the width onLayout uses;
			// the break-line NullView is measured this way too.
			int width = (int) (lp.factor*subviewWidth);
			
			int chw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int chh = MeasureSpec.makeMeasureSpec((int)childHeight, MeasureSpec.EXACTLY);
			child.measure(chw, chh);
			
			if ((child instanceof NullView) && ((NullView)child).isBreakLine())
				nextRow = true;
		}
		
		setMeasuredDimension(myWidth, myHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		
		int myHeight = b - t;
		
		float contentHeight = myHeight - getPaddingTop() - getPaddingBottom();
		float childHeight = (contentHeight-verticalSpacing*(rowsCount-1))/rowsCount;
		
		//
		// top-left corner of this group's managed children.
		//
		float xoffset = 0.f;
		// The row starts one row and one spacing above so the first increment lands on it. The first
		// row therefore begins at paddingTop.
		float yoffset = getPaddingTop() - childHeight - verticalSpacing;
		
		//
		// This is the actual layout pass over all children.
		//
		boolean nextRow = true;
		// Starts at -1 so the first child's new-row step makes it 0; rows end at the same
		// break-line views as in onMeasure, so row stays in step with horizSpacing.
		int row = -1;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (nextRow) {
				nextRow = false;
				row++;
				xoffset = getPaddingLeft();
				yoffset += verticalSpacing + childHeight;
			}
			
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			float width = subviewWidth*lp.factor;
			
			// Only the positions are truncated; xoffset stays a float, so rounding does not add up
			// along the row.
			int chl = (int) xoffset;
			int cht = (int) yoffset;
			int chw = (int) width;
			int chh = child.getMeasuredHeight();
			setChildFrame(child, chl, cht, chw, chh);

			// A break-line NullView is placed at the row's end like a key, taking its width and
			// the gap, before the next row starts.
			xoffset += horizSpacing.get(row) + width;
			
			if ((child instanceof NullView) && ((NullView)child).isBreakLine())
				nextRow = true;
		}
	}
	
	private void setChildFrame(View child, int left, int top, int width, int height) {
		child.layout(left, top, left + width, top + height);
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	/**
	 * Mandatory accessor class that tracks the layout parameters set on the
	 * children of this view.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Width multiplier against subviewWidth; 1 unless set by the layout_factor attribute, so
		 * params converted from a plain ViewGroup.LayoutParams also get 1.
		 */
		public float factor = 1;
		
		public LayoutParams() {
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
		
		public LayoutParams(int width, int height) {
			super(width, height);
		}
		
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			// Initialize the class using the given attributes.
			TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.KeyboardListLayoutParams);
			factor = typedArray.getFloat(R.styleable.KeyboardListLayoutParams_layout_factor, 1.f);
			typedArray.recycle();
		}
		
    public LayoutParams(ViewGroup.LayoutParams p) {
        super(p);
    }
	}
}
