/*
 * Draws one bar of a chord chart as a list cell and reports taps on it to its parent ChordsView.
 * The parent must be a ChordsView. initItem attaches layout parameters and listeners, and initCell
 * binds the bar index and row parity before each redraw. onDraw takes the highlight state, markers
 * and chord strings from the parent, and the chorus range from SoundManager's current song. It
 * then tries progressively tighter layouts until the transposed chord names fit at least the
 * minimum text size. Touches, long clicks and double taps become messages on the parent's
 * onCellHandler, with the bar index as arg1.
 */
package com.zenmevel.bandinabox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zenmevel.bandinabox.core.ChordsViewSkin;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.util.UTranspose;
import com.zenmevel.bandinabox.ui.util.DisplayUnits;

import java.util.ArrayList;

public class ChordsViewCell extends View {
	
	/**
	 * Both sizes are in dp and are converted by du.dp2px. getFontSizeForText searches downward
	 * from the maximum, and onDraw rejects any layout whose text cannot reach the minimum.
	 */
	static final int MIN_TEXT_SIZE = 9;
	static final int MAX_TEXT_SIZE = 25;
	
    ArrayList<String> chords = null;
    /**
     * Zero-based bar index: it is drawn as currentIndex+1 and passed as arg1 in every handler
     * message.
     */
    int currentIndex = 0;
    DisplayUnits du = DisplayUnits.getSingleton();
    boolean evenRow = false;
    
    
    GestureDetector gestureDetector;
    /**
     * onDown returns true so the detector keeps the gesture alive and can later report a double
     * tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
        	Log.v(null,"Single click");
        	
        	// here is single click
        	
            return true;
        } 
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// Both branches send TYPE_LONGCLICK with the index; outside playing mode the activity
        	// is first asked to start playback.
        	ChordsView cv = getChordsView();
        	if (!cv.isPlayingMode())
        	{
        		// here is double-click
        		MainActivity.getActivity().playSongDoubleClick();
        		Message m = cv.onCellHandler.obtainMessage(ChordsView.TYPE_LONGCLICK,currentIndex,0);
        		cv.onCellHandler.sendMessage(m);	
        	} else {
        		
        		Message m = cv.onCellHandler.obtainMessage(ChordsView.TYPE_LONGCLICK,currentIndex,0);
        		cv.onCellHandler.sendMessage(m);
        		
        		Log.v(null,"Double Tap");	
        		 
        	}  
        	
        	
            return true;
        }
    }
        
    public ChordsViewCell(Context context) {
        super(context);
        tmpContext = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
       
    }
    
    public Context tmpContext;
    public ChordsViewCell(Context context, AttributeSet attrs) {
        super(context,attrs);
        tmpContext = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public ChordsViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        tmpContext = context;
		gestureDetector = new GestureDetector(context, new GestureListener());
    }
    
    /**
     * Outside playing mode a press reports TYPE_TOUCH at once. Returning false lets the event
     * continue to onTouchEvent, where the gesture detector and long-click detection still see it.
     */
    OnTouchListener onTouchListener = new OnTouchListener() {
    	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			
    			ChordsView cv = getChordsView();
    			if (!cv.isPlayingMode()) 
    			{
    				
    				Message m = cv.onCellHandler.obtainMessage(ChordsView.TYPE_TOUCH,currentIndex,0);
    				cv.onCellHandler.sendMessage(m);
    				
    			} else if (cv.isPlayingMode()){
    			}
    		}	
    		
    		return false;
    	}
    };
    
    /**
     * Long clicks are reported only in playing mode; returning false leaves the event unconsumed.
     */
    OnLongClickListener onLongClickListener = new OnLongClickListener() {
    	
    	@Override
    	public boolean onLongClick(View v) {
    		ChordsView cv = getChordsView();
    		if (cv.isPlayingMode()) 
    		{
    			Message m = cv.onCellHandler.obtainMessage(ChordsView.TYPE_LONGCLICK,currentIndex,0);
    			cv.onCellHandler.sendMessage(m);
    		}
    		return false;
    	}
    };
    
    
    /**
     * Call once on a new cell: it gives the cell full width and a fixed pixel height in the list,
     * and wires the listeners.
     */
    public void initItem(int height) {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,height));
        setOnTouchListener(onTouchListener);
        setOnLongClickListener(onLongClickListener);
    }
    
    /**
     * Rebinds a recycled cell and invalidates it so onDraw repaints for the new index.
     */
    public void initCell(ArrayList<String> chordList, int index, boolean evenRow) {
    	chords = chordList;
    	currentIndex = index;
    	this.evenRow = evenRow;
    	invalidate();
    }
    
    /**
     * The cast fails if the cell sits in any parent other than ChordsView.
     */
    ChordsView getChordsView() {
    	return (ChordsView)getParent();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x=0,y=0,w=getWidth(),h=getHeight();
		
		// check status
		
		boolean current = (getChordsView().getCurrentChord() == currentIndex); 
		int currentPlaying = getChordsView().getCurrentPlaying();
		boolean playMode = getChordsView().isPlayingMode();
		boolean playing = (currentPlaying == currentIndex) ;
		
		// In playing mode the selection highlight is suppressed, so only the playing color can
		// distinguish the cell.
		if (playMode)
			current = false;
		
		// current color?
		
		ChordsViewSkin skin = SkinManager.getSingleton().getChordsViewSkin();
		// Background priority is current, then playing, then alternating even/odd colors.
		if (current)
			canvas.drawColor(skin.bgcurr());
		else if (playing)
			canvas.drawColor(skin.bgplay());
		else 
		{
			if (evenRow)
				canvas.drawColor(skin.bgeven());
			else
				canvas.drawColor(skin.bgodd());
		}			
    		
		// Bars outside the chorus by more than one are overpainted with the border color. Example:
		// with chorusBegin 5, indices 0 to 3 are painted; with chorusEnd 20, indices from 22 up
		// are painted.
		Song song = SoundManager.getSingleton().getPlayCurSong();
		if(currentIndex < ((song.getChorusBegin() - 1)))
		{
			canvas.drawColor(skin.lnborder());

		}
		if(currentIndex > ((song.getChorusEnd() + 1)))
		{
			canvas.drawColor(skin.lnborder());
		}
		
		// left line, drawn as a top and a bottom section
		drawLeftLine(canvas,x,y,du.dp2px(2),h,skin);
		// After each decoration x and w shrink, so later drawing starts to its right.
		x+=du.dp2px(2);w-=du.dp2px(2);;
		
		// draw border when current
		if (current)
		{
			// The border takes 2dp on every side, so the content box loses 4dp in width and
			// height.
			drawCurrentBorder(canvas,x,y,w,h,skin);
			x+=du.dp2px(2);y+=du.dp2px(2);
			w-=du.dp2px(4);
			h-=du.dp2px(4);
		}
		
		// marker
		x+=du.dp2px(1);w-=du.dp2px(2);
		// x0 and w0 keep the marker strip position and its 3dp width, and w1 keeps the width
		// before the index column is reserved, so the fallbacks can reclaim that column.
		float x0=x, w0=du.dp2px(3);
		// full width available for the chord area
		float w1 = w;
		// h2 is a third of the height; the index number is drawn in the middle third, between the
		// marker bars.
		float h2 = drawMarker(canvas,x,y,w0,h,skin);

		// left_margin reserves the index number's width plus one pixel whenever the index is
		// drawn.
		float nW = getChordNumberWidth();
		
		StringBuilder bit12Build = new StringBuilder("");
		StringBuilder bit34Build = new StringBuilder("");
		StringBuilder bit34_DoubleRowBuilder = new StringBuilder("");
		
		getChordBlocks(bit12Build,bit34Build,bit34_DoubleRowBuilder);
		
		String bit12 = bit12Build.toString();
		String bit34 = bit34Build.toString();
		String bit34_DoubleRow = bit34_DoubleRowBuilder.toString();
		
		float dx = du.dp2px(2);
				
		float left_margin = nW+1;
		float chordw,chordh;
		chordw = w;
		chordh = h;
		
		int minimum = du.dp2px(MIN_TEXT_SIZE);
		int marker = getChordsView().getMarker(currentIndex);
		
		// With bars 3 or 4 present, layouts are tried in this order: one row of two halves with
		// the index; the same without the index; two rows with the index; two rows without it. If
		// none fits, characters are cut. A layout is accepted only when both strings reach the
		// minimum size.
		if (bit34.length() > 0L)
		{
			// one row two chord mode
			x += left_margin;
			w -= left_margin;
			// w/2-dx leaves a 2dp gap between the two halves.
			int minBit12TextSize = getFontSizeForText(bit12,w/2-dx,h);
			int minBit34TextSize = getFontSizeForText(bit34,w/2-dx,h);
			
			if((minBit12TextSize >= minimum) && (minBit34TextSize >= minimum)){
				drawIndex(canvas,x0,y+h2,nW,h2,skin);
				drawText(canvas, x, y,  w/2, h, bit12,skin,minBit12TextSize,0);
				x += w/2;
				drawText(canvas, x, y,  w/2, h, bit34,skin,minBit34TextSize,0);
				
			}else {
				// Without the index, text starts just right of the marker strip when a marker is
				// shown, otherwise at x0+1.
				if(marker != 0){
					x = x0 + w0 + 1;
					w = w1 - w0 - 1;
				}else {
					x = x0 + 1;
					w = w1 - 1;
				}
				minBit12TextSize = getFontSizeForText(bit12,w/2-dx,h);
				minBit34TextSize = getFontSizeForText(bit34,w/2-dx,h);
				
				if((minBit12TextSize >= minimum) && (minBit34TextSize >= minimum)){
					
					drawText(canvas, x, y,  w/2, h, bit12,skin,minBit12TextSize,0);
					x += w/2;
					drawText(canvas, x, y,  w/2, h, bit34,skin,minBit34TextSize,0);
				}else {
					// In two rows each line gets half the height and the full width minus the
					// index column.
					chordh = h/2;
					x = x0+left_margin;
					chordw = w1 - left_margin;
					
					minBit12TextSize = getFontSizeForText(bit12,chordw,chordh);
					minBit34TextSize = getFontSizeForText(bit34_DoubleRow,chordw,chordh);
					
					if((minBit12TextSize >= minimum) && (minBit34TextSize >= minimum)){
						drawIndex(canvas,x0,y+h2,nW,h2,skin);
						drawText(canvas, x, y,  chordw, chordh, bit12,skin,minBit12TextSize,0);
						// Align 2 right-aligns the second row, using the bar 3-then-4 string.
						drawText(canvas, x, y + chordh,  chordw, chordh, bit34_DoubleRow,skin,minBit34TextSize,2);
						
					} else {
						if(marker != 0){
							x = x0 + w0 + 1;
							chordw = w1 - w0 - 1;
						}else {
							x = x0 + 1;
							chordw = w1 - 1;
						}
						
						minBit12TextSize = getFontSizeForText(bit12,chordw,chordh);
						minBit34TextSize = getFontSizeForText(bit34_DoubleRow,chordw,chordh);
						
						if((minBit12TextSize >= minimum) && (minBit34TextSize >= minimum)){
							
							drawText(canvas, x, y,  chordw, chordh, bit12,skin,minBit12TextSize,0);
							drawText(canvas, x, y + chordh,  chordw, chordh, bit34_DoubleRow,skin,minBit34TextSize,2);
						} else {
							// Drops the last character and measures again until the size reaches
							// the minimum; both rows are then drawn at their trimmed sizes.
							while(minBit12TextSize < minimum){
								bit12 = bit12.substring(0, bit12.length() - 1);
								minBit12TextSize = getFontSizeForText(bit12,chordw,chordh);
							}
							while(minBit34TextSize < minimum){
								bit34_DoubleRow = bit34_DoubleRow.substring(0,bit34_DoubleRow.length() - 1);
								minBit34TextSize = getFontSizeForText(bit34_DoubleRow,chordw,chordh);
							}
							drawText(canvas, x, y,  chordw, chordh, bit12,skin,minBit12TextSize,0);
							drawText(canvas, x, y + chordh,  chordw, chordh, bit34_DoubleRow,skin,minBit34TextSize,2);
						}
					}
				}
				
				
			}
			
		} else { 
			// Only bars 1 and 2 are set, or none: an empty cell shows just the index. Otherwise
			// the index layout is tried, then the layout without it, then trimming.
			if (bit12.length() == 0) {
				// empty cell, don't draw chord
				drawIndex(canvas,x0,y+h2,nW,h2,skin);
			} else {
				x += left_margin;
				w -= left_margin;
				
				int minBit12TextSize = getFontSizeForText(bit12,w,h);
				if(minBit12TextSize < minimum){
					if(marker != 0){
						x = x0 + w0 + 1;
						w = w1 - w0 - 1;
					}else {
						x = x0 + 1;
						w = w1 - 1;
					}
					minBit12TextSize = getFontSizeForText(bit12,w,h);
					if(minBit12TextSize >= minimum){
						drawText(canvas, x, y,  w, h, bit12,skin,minBit12TextSize,0);
						
					}
					while(minBit12TextSize < minimum){
						bit12 = bit12.substring(0, bit12.length() - 1);
						minBit12TextSize = getFontSizeForText(bit12,w,h);
					}
					drawText(canvas, x, y,  w, h, bit12,skin,minBit12TextSize,0);
				}else {
					drawIndex(canvas,x0,y+h2,nW,h2,skin);
					drawText(canvas, x, y,  w, h, bit12,skin,minBit12TextSize,0);
				}
		
			}
		}
		
	}
	
	/**
	 * Takes the four chord slots for this bar from the parent (at least four entries are required)
	 * and transposes the non-empty ones. It then appends three strings to the caller's builders.
	 * Example: bit3 "F" with an empty bit4 gives bit34 "F" and bit34_DoubleRow "F "; an empty bit3
	 * with bit4 "G" gives " G" and "G".
	 */
	void getChordBlocks(StringBuilder bit12Build,StringBuilder bit34Build, StringBuilder bit34_DoubleRowBuilder) {
		String bit12="",bit34="",bit34_DoubleRow="";
		
		ArrayList<String> chords = getChordsView().getChords(currentIndex);
		String bit1 = chords.get(0);
		String bit2 = chords.get(1);
		String bit3 = chords.get(2);
		String bit4 = chords.get(3);
		// The preference is remapped before transposing: 12 becomes 0, 0 to 11 add one (5 gives
		// 6), and other values map to -t+12 (-3 gives 15).
		int transpose = Preferences.getTranspose();
		if(transpose == 12){
			transpose = 0;
		}else if(transpose >= 0 && transpose < 12){
			transpose += 1;
		}else {
			transpose = transpose * (-1) + 12;
		}
		if(bit1.length() > 0)
		{
			bit1 = UTranspose.getSingleton(tmpContext).returnNewChordWithParam(bit1, "C", transpose);
		}
		if(bit2.length() > 0){
			bit2 = UTranspose.getSingleton(tmpContext).returnNewChordWithParam(bit2, "C", transpose);

		}
		if(bit3.length() > 0){
			bit3 = UTranspose.getSingleton(tmpContext).returnNewChordWithParam(bit3, "C", transpose);

		}
		if(bit4.length() > 0){
			bit4 = UTranspose.getSingleton(tmpContext).returnNewChordWithParam(bit4, "C", transpose);
	
		}
		
		if (bit1 != null && bit1.length() > 0)
			bit12 += bit1;
		if(bit2 != null && bit2.length() >0){
			if(bit12.length() > 0){
				bit12 += " " 	+ bit2;
			}else {
				// With bar 1 empty, bar 2 keeps a leading space.
				bit12 =  " " + bit2;
			}
			
		}
			
		if(bit3 != null && bit3.length() > 0)
			bit34 = bit3;
		if(bit4 != null && bit4.length() >0){
			if(bit34.length() > 0){
				bit34 += " " + bit4;
			}else {
				bit34 = " " + bit4;
			}
			
		}

		if(bit4 != null && bit4.length() > 0)
			bit34_DoubleRow = bit4;
		if(bit3 != null && bit3.length() >0){
			if(bit34_DoubleRow.length() > 0){
				bit34_DoubleRow = bit3 + " " + bit34_DoubleRow;
			}else {
				bit34_DoubleRow = bit3 +  " " ;
			}
			
		}
		bit12Build.append(bit12);
		bit34Build.append(bit34);
		bit34_DoubleRowBuilder.append(bit34_DoubleRow);
	}
	
	/**
	 * Uses the same 8dp fake-bold settings as drawIndex, so the reserved width matches the drawn
	 * number.
	 */
	float getChordNumberWidth() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(du.dp2px(8));
        p.setFakeBoldText(true);
		return p.measureText(String.valueOf(currentIndex+1));
	
	}
	
	/**
	 * Linear search from the maximum pixel size down to one above the minimum. It returns the
	 * first size whose text bounds fit both width and height. It returns 0 when none fits, which
	 * makes the callers' minimum checks fail.
	 */
	int getFontSizeForText(String txt, float width,float height) {
		int minFontSize = du.dp2px(MIN_TEXT_SIZE);
		int maxFontSize = du.dp2px(MAX_TEXT_SIZE);	
		int size = maxFontSize;
		Paint paint=new Paint();
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		Rect r = new Rect();
		for (; size > minFontSize; size--) 
		{
			paint.setTextSize(size);
			paint.getTextBounds(txt, 0, txt.length(), r);
			if ((r.width() <= width) && (r.height() <= height))
				return size;
		}
		return 0;
	}
	
	/**
	 * Width-only variant that copies the given paint; when nothing fits it returns the minimum
	 * size instead of 0.
	 */
	int getChordTextSize(String s, float wi, Paint paint) {
		int mi = du.dp2px(MIN_TEXT_SIZE);
		int ma = du.dp2px(MAX_TEXT_SIZE);
		int size = ma;
		Paint p = new Paint(paint);
		
		for (; size > mi; size--) 
		{
			p.setTextSize(size);
			if (p.measureText(s) <= wi)
				return size;
		}	
		
		
		return size;
	}
	
	/**
	 * Paints the top and bottom thirds with a 1px inset, leaving the middle third open.
	 */
	void drawLeftLine(Canvas c,float x, float y,float w, float h, ChordsViewSkin skin) {
		float l = h/3;
		Paint p = new Paint();
		p.setColor(skin.lnleft());
		c.drawRect(x, y+1, x+w, y+l-1, p);

		c.drawRect(x, (y+1) + (l*2), x+w, y+h-1, p);
	}
	
	/**
	 * A border-colored rectangle is covered by a bgcurr fill inset 2dp, which leaves a 2dp frame.
	 */
	void drawCurrentBorder(Canvas c,float x, float y,float w, float h, ChordsViewSkin skin) {
		Paint p = new Paint();
		float d = du.dp2px(2);
			
		p.setColor(skin.lnborder());
		c.drawRect(x,y,x+w,y+h,p);
		p.setColor(skin.bgcurr());
		c.drawRect(x+d,y+d,x+w-d,y+h-d,p);
	}
		
	/**
	 * Marker bars occupy the top and bottom thirds. MARKER_BLUE is drawn blue and any other
	 * non-zero marker green. A third of the height is returned even when no marker is drawn.
	 */
	float drawMarker(Canvas c,float x, float y,float w, float h, ChordsViewSkin skin) {
		float h2 = h/3;

		int m = getChordsView().getMarker(currentIndex);
		if (m != 0) 
		{
			Paint p = new Paint();
			if (m == Song.MARKER_BLUE)
				p.setColor(Color.BLUE);
			else
				p.setColor(Color.GREEN);
			
			c.drawRect(x,y,x+w,y+h2,p);
			c.drawRect(x,y+(h2 * 2),x+w,y+(h2 * 3),p);
			
		} 

		return h2;
	}
	
	/**
	 * Draws the one-based bar number left-aligned, centered vertically in the box it is given.
	 */
	private void drawIndex(Canvas c, float x, float y,float w, float h, ChordsViewSkin skin){
		String index = String.valueOf(currentIndex+1);
     	Paint p = new Paint();
    	p.setColor(skin.txindex());
    	p.setAntiAlias(true);
        p.setTextSize(du.dp2px(8));
        p.setFakeBoldText(true);
        drawText(c, index,x,y,w,h,0,p);
        
	}
	
	/**
	 * Sans-serif fake bold matches the measuring paint in getFontSizeForText, so a chosen size
	 * fits when drawn.
	 */
	void drawText(Canvas c,float x, float y,float w, float h, String text, ChordsViewSkin skin, float fontSize, int align) {
    	TextPaint p = new TextPaint();
    	p.setTypeface(Typeface.SANS_SERIF);
    	p.setAntiAlias(true);
    	p.setColor(skin.txchord());
    	p.setFakeBoldText(true);
    	p.setTextSize(fontSize);
		
		drawText(c,text,x,y,w,h,align,p);
	 }
    
    /**
     * Align 0 is left, 1 centered, 2 right. For vertical centering the baseline is set at
     * y+(h+th)/2: with h 60 and th 20 it lands at y+40.
     */
    void drawText(Canvas c,String text,float x, float y,float w, float h, int align, Paint p) {
		Rect rect = new Rect();  
		
		p.getTextBounds(text, 0, text.length(), rect);
		float tw = rect.width();
		float th = rect.height();
				
		y += (h+th)/2;
	
		if (align == 1)
			x += (w-tw)/2;
		else if (align == 2)
			x += w-tw;
		
		c.drawText(text, x, y, p);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent e) {
    	// Every touch goes to the gesture detector. onDown returns true so the detector keeps the
    	// gesture and can see double taps. The view's own handling still runs for long clicks.
    	return gestureDetector.onTouchEvent(e) | super.onTouchEvent(e);
    }
    
    
}
