/*
 * Lays children out on a grid of columnsCount by rowsCount equal cells separated by fixed spacing,
 * filling each row left to right. Each child's LayoutParams.size sets how many columns it spans,
 * and its width includes the gaps it covers. onMeasure and onLayout each derive the same cell size
 * from the content area, so the measured and laid-out sizes match.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenmevel.bandinabox.R;

public class KeyboardGridLayout extends ViewGroup {
	
	private int columnsCount = 5;
	private int rowsCount = 4;
	/**
	 * The spacing defaults are in pixels; XML values come through getDimension, also in pixels.
	 */
	private float verticalSpacing = 2;
	private float horizontalSpacing = 2;

	/**
	 * Created from code, the grid keeps the 5-by-4 defaults and 2-pixel spacing.
	 */
	public KeyboardGridLayout(Context context) {
		super(context);
	}

	public KeyboardGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardGridLayout);
        verticalSpacing = a.getDimension(R.styleable.KeyboardGridLayout_vertical_spacing, 2);
        horizontalSpacing = a.getDimension(R.styleable.KeyboardGridLayout_horizontal_spacing, 2);
        columnsCount = a.getInteger(R.styleable.KeyboardGridLayout_columns_count, 5);
        rowsCount = a.getInteger(R.styleable.KeyboardGridLayout_rows_count, 4);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used as they are, whatever the spec mode, and the view claims all of
		// that space.
		int myWidth = MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		float contentWidth = myWidth - getPaddingLeft() - getPaddingRight();
		float contentHeight = myHeight - getPaddingTop() - getPaddingBottom();
		// With 320 pixels of content, 5 columns and spacing 2, each cell is (320 - 8) / 5 = 62.4
		// wide.
		float childWidth = (contentWidth - horizontalSpacing * (columnsCount - 1)) / columnsCount;
		float childHeight = (contentHeight - verticalSpacing * (rowsCount - 1)) / rowsCount;

		final int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
	        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
	        // A span of 2 in that grid gets 62.4*2 + 2 = 126.8, truncated to 126, which covers the
	        // gap between its cells. Every child is measured EXACTLY, so its own width and height
	        // params are not consulted.
	        int childWidthSpec = MeasureSpec.makeMeasureSpec((int) (childWidth *  layoutParams.size + (layoutParams.size - 1) * horizontalSpacing), MeasureSpec.EXACTLY);
	        int childHeightSpec = MeasureSpec.makeMeasureSpec((int) childHeight, MeasureSpec.EXACTLY);
	        child.measure(childWidthSpec, childHeightSpec);
	    }
	    
	    setMeasuredDimension(myWidth, myHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int myWidth = r - l;
		int myHeight = b - t;
		
		float contentWidth = myWidth - getPaddingLeft() - getPaddingRight();
		float contentHeight = myHeight - getPaddingTop() - getPaddingBottom();
		float childWidth = (contentWidth - horizontalSpacing * (columnsCount - 1)) / columnsCount;
		float childHeight = (contentHeight - verticalSpacing * (rowsCount - 1)) / rowsCount;
		
		int row = 0, column = 0;

		final int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        View child = getChildAt(i);
	        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
	        
	        // Column 3 in that grid starts at paddingLeft + (2 + 62.4) * 3 = 193.2, truncated to
	        // 193.
	        int chl = (int) (getPaddingLeft() + (horizontalSpacing + childWidth) * column);
	        int cht = (int) (getPaddingTop() + (verticalSpacing + childHeight) * row);
	        int chw = (int) (childWidth *  layoutParams.size + (layoutParams.size - 1) * horizontalSpacing);
	        int chh = (int) childHeight;
	        
	        setChildFrame(child, chl, cht, chw, chh);
	        // The row advances only after a child is placed, once its span carries the column
	        // count to columnsCount or beyond.
	        column += layoutParams.size;
	        if (column >= columnsCount) {
				column = 0;
				row++;
	        }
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
        // Params of another type fail this check, and ViewGroup then converts them through
        // generateLayoutParams(ViewGroup.LayoutParams), which leaves size at 1.
        return p instanceof LayoutParams;
    }
	
	public static class LayoutParams extends ViewGroup.LayoutParams {

		// Number of grid columns the child spans
		public int size = 1;
		
	    public LayoutParams() {
	        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }

	    public LayoutParams(int width, int height) {
	        super(width, height);
	    }
	    
	    public LayoutParams(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
	        // XML children read layout_size here; when it is absent, the span is 1.
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardGridLayoutParams);
	        size = a.getInteger(R.styleable.KeyboardGridLayoutParams_layout_size, 1);
	        a.recycle();
	    }

	    /**
	     * Only the width and height are copied, so the span stays 1.
	     */
	    public LayoutParams(ViewGroup.LayoutParams params) {
	        super(params);
	    }
	}
}
