/*
 * Draws one line of chord text centred in the view's padded area. The font starts at textMaxSize
 * and shrinks one pixel at a time toward textMinSize until the line fits the width. XML attributes
 * set the colour, the size range, the initial text and the style. setText replaces the text from a
 * ChordParser, rebuilds the paint and requests a redraw. If setText has not run yet, the paint is
 * created on the first draw.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.util.ChordParser;

public class ChordIndicator extends View {
	
	/**
	 * textStyle is a bit set: 1 adds fake bold and 2 adds italic skew, so 3 gives both.
	 */
	private final static int STYLE_NORMAL = 0;
	private final static int STYLE_BOLD = 1;
	private final static int STYLE_ITALIC = 2;
	
	private String text = null;
	private float textMaxSize = 18;
	private float textMinSize = 10;
	private int textColor = Color.BLACK;
	private int textStyle = STYLE_NORMAL;
	
	private TextPaint textPaint = null;

	public ChordIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		loadAttributes(context, attrs);
	}

	public ChordIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadAttributes(context, attrs);
	}

	public ChordIndicator(Context context) {
		super(context);
		
		loadAttributes(context, null);
	}
	
	/**
	 * Each getter's default applies when the attribute is absent, and sizes come back in pixels;
	 * recycle must follow all the reads because the TypedArray is shared.
	 */
	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChordIndicator);
        textColor = a.getColor(R.styleable.ChordIndicator_textColor, Color.BLACK);
        textMinSize = a.getDimension(R.styleable.ChordIndicator_textMinSize, 10);
        textMaxSize = a.getDimension(R.styleable.ChordIndicator_textMaxSize, 18);
        text = a.getString(R.styleable.ChordIndicator_text);
        textStyle = a.getInteger(R.styleable.ChordIndicator_textStyle, STYLE_NORMAL);
        a.recycle();
	}

	private void updateTextPaint() {
		textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setFakeBoldText((textStyle & STYLE_BOLD) != 0);
        // A negative skew slants the glyph tops to the right, imitating italic without an italic
        // typeface.
        textPaint.setTextSkewX((textStyle & STYLE_ITALIC) != 0 ? -0.25f : 0);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if(text != null) {
			int paddingLeft = getPaddingLeft();
			int paddingTop = getPaddingTop();
			// Width and height are the content box inside the padding, and the text is clipped to
			// it.
			int w = getMeasuredWidth() - paddingLeft - getPaddingRight();
			int h = getMeasuredHeight() - paddingTop - getPaddingBottom();
			
			drawText(canvas, text, paddingLeft, paddingTop, w, h);
		}
	}
	
	private void drawText(Canvas canvas, String label, int x, int y, int w, int h) {
		// Saving first lets restore() undo the clip set below, so later drawing on this canvas is
		// not clipped.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
        
        if(textPaint == null) {
        	updateTextPaint();
        }
        
		// The size must be set before the bounds are measured, since the bounds depend on it.
		int textSize = getChordTextSize(label, w, textPaint);
        textPaint.setTextSize(textSize);
        canvas.clipRect(x, y, x + w, y+ h);
        
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        float textWidth = bounds.width();
        float textHeight = bounds.height();

        float textLeft = x + (w - textWidth) / 2.0f;
        // The bounds measure the glyph box, so with h=40 and a box 20 pixels tall the baseline
        // sits at y+30, which centres the box when the glyphs rest on the baseline.
        float textBottom = y + (h + textHeight) / 2.0f;
        
        canvas.drawText(label, textLeft, textBottom, textPaint);
        
        canvas.restore();
	}
	
	// Largest size between min and max at which the text fits the given width
	private int getChordTextSize(String text, float availableWidth, Paint paint) {
		// Dimensions are truncated to whole pixels; if even minSize is too wide, the loop stops at
		// minSize and returns it anyway.
		int minSize = (int) textMinSize, textSize = (int) textMaxSize;
		// A copy is measured, so the size set on the shared paint is left to the caller.
		Paint workingPaint = new Paint(paint);
        while (textSize > minSize) {
            workingPaint.setTextSize(textSize);
            if (workingPaint.measureText(text) <= availableWidth) {
                break;
            } else {
                textSize--;
            }
        }
        return textSize;
	}

	public void setText(ChordParser cs, int currentPart) {
		String s = cs.toString();
		// When part 1 is being edited and the text has no slash, one is appended, so "X" shows as
		// "X/".
		if(currentPart == 1 && !s.contains("/")) s += '/';
		
		text = s;
		updateTextPaint();
		invalidate();
	}
}
