/*
 * Shows a drop-down popup for picking a key signature from three button groups: note, accidental
 * and major or minor. The key is held in a ChordParser, always at index 0. popup() loads the
 * current value into it and highlights the matching buttons. Each button press edits the parser,
 * repaints every highlight and sends the parser's string to the listener.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.util.ChordParser;

public class KeySignPopup extends PopupWindow {
	public interface KeySignPopupListener {
		void keysignChangeValue(String value);
	}
	
	/**
	 * This parser holds the key being edited. Button presses change it, and updateButtonStates
	 * reads it back.
	 */
	ChordParser cp = new ChordParser();
	
	Context context;
	KeySignPopupListener listener;
	/**
	 * updateNote lights button i when i equals cp.getNote(0), so the order of this array must
	 * follow ChordParser's note values.
	 */
	Button[] noteButtons = new Button[7];
	/**
	 * The slots hold none, sharp and flat, matching the codes 0, 1 and 2 that sfPushed and
	 * updateSF use.
	 */
	Button[] sfButtons = new Button[3];
	/**
	 * Slot 0 is major and slot 1 is minor.
	 */
	Button[] mmButtons = new Button[2];

	public KeySignPopup(Context context, KeySignPopupListener listener, int width, int height) {
		super(context);
		this.context = context;
		this.listener = listener;

		View view = getViewById(R.layout.keysign);
        setWidth(width);
        setHeight(height);
        setContentView(view);

        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        
        
        // A failure while wiring the buttons is rethrown unchecked. For example, a setTag on a
        // missing view would fail here.
        try {
        noteButtons[0] = noteButton(view, R.id.keysignC, ChordParser.NOTE_C);
        noteButtons[1] = noteButton(view, R.id.keysignD, ChordParser.NOTE_D);
        noteButtons[2] = noteButton(view, R.id.keysignE, ChordParser.NOTE_E);
        noteButtons[3] = noteButton(view, R.id.keysignF, ChordParser.NOTE_F);
        noteButtons[4] = noteButton(view, R.id.keysignG, ChordParser.NOTE_G);
        noteButtons[5] = noteButton(view, R.id.keysignA, ChordParser.NOTE_A);
        noteButtons[6] = noteButton(view, R.id.keysignB, ChordParser.NOTE_B);

        sfButtons[0] = sfButton(view, R.id.keysignNone, 0);
        sfButtons[1] = sfButton(view, R.id.keysignSharp, 1);
        sfButtons[2] = sfButton(view, R.id.keysignFlat, 2);

        mmButtons[0] = mmButton(view, R.id.keysignMajor, 0);
        mmButtons[1] = mmButton(view, R.id.keysignMinor, 1);

        	} catch (Throwable t) {
        		throw new RuntimeException(t);
        	}
	}
	
	/**
	 * The note is stored in the button's tag and read back on touch. The action fires on
	 * ACTION_DOWN, not on click. Returning false leaves the event unconsumed, so the button still
	 * runs its own touch handling.
	 */
	Button noteButton(View view, int id, final int note) {
		Button b = (Button)view.findViewById(id);
		b.setTag(new Integer(note));
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					notePushed((Integer)(v.getTag()));
				}
				return false;
			}
		});
		return b;
	}

	/**
	 * The code is stored as the tag, and sfPushed turns it into a ChordParser constant.
	 */
	Button sfButton(View view, int id, final int sf) {
		Button b = (Button)view.findViewById(id);
		b.setTag(new Integer(sf));
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					sfPushed((Integer)(v.getTag()));
				}
				return false;
			}
		});
		return b;
	}

	/**
	 * The code is 0 for major and 1 for minor, and mmPushed maps it to a chord extension.
	 */
	Button mmButton(View view, int id, final int mm) {
		Button b = (Button)view.findViewById(id);
		b.setTag(new Integer(mm));
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mmPushed((Integer)(v.getTag()));
				}
				return false;
			}
		});
		return b;
	}
	
    /**
     * The view is inflated with no parent, so the popup's own width and height set its size.
     */
    View getViewById(int id) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	return inflater.inflate(id, null);
    }

    /**
     * The popup's x offset is offsetX plus half the popup width. For example, an offsetX of 10 and
     * a width of 200 give a shift of 110.
     */
    public void popup(View parent, int offsetX, String value) {
    	cp.setChord(value);
		updateButtonStates();
		showAsDropDown(parent, offsetX+getWidth()/2, 0);
    }

    /**
     * The note is changed and the highlights are repainted before the listener gets the full key
     * string, so the listener sees every single change.
     */
    void notePushed(int note) {
    	cp.setNote(note, 0);
		updateButtonStates();
    	listener.keysignChangeValue(cp.toString());
    }
    
    void sfPushed(int sf) {
    	// Any code other than 0 or 1 is treated as flat.
    	if (sf == 0) cp.setSharpFlat(ChordParser.NONE, 0);
    	else if (sf == 1) cp.setSharpFlat(ChordParser.SF_SHARP, 0);
    	else cp.setSharpFlat(ChordParser.SF_FLAT, 0);
		updateButtonStates();
    	listener.keysignChangeValue(cp.toString());
    }
    
    void mmPushed(int mm) {
    	// A minor key is stored as the chord extension EXT_m, and a major key as no extension.
    	if (mm == 0) cp.setExt(ChordParser.NONE, 0);    	// major
    	else cp.setExt(ChordParser.EXT_m, 0);    	 // minor
		updateButtonStates();
    	listener.keysignChangeValue(cp.toString());
    }
    
    void updateButtonStates() {
    	updateNote();
    	updateSF();
    	updateMM();
    }
    
    void updateNote() {
    	// Exactly one note button takes the pressed background, and the rest take the normal one.
    	int note = cp.getNote(0);
        Resources res = getContentView().getResources();
    	for (int i=0; i<noteButtons.length; i++) {
    		Button b = noteButtons[i];
            Drawable image = res.getDrawable((i==note) ? R.drawable.kbd_btn_beat_bg_white_p : R.drawable.kbd_btn_beat_bg_white_n);
            b.setBackgroundDrawable(image);
    	}
    }
    
    void updateSF() {
    	int sf = cp.getSharpFlat(0);
        Resources res = getContentView().getResources();
    	for (int i=0; i<sfButtons.length; i++) {
    		Button b = sfButtons[i];
    		boolean on;
    		if (i==0)
    			on = (sf == ChordParser.NONE);
    		else if (i==1)
    			on = (sf == ChordParser.SF_SHARP);
    		else
    			on = (sf == ChordParser.SF_FLAT);
            Drawable image = res.getDrawable(on ? R.drawable.kbd_btn_beat_bg_white_p : R.drawable.kbd_btn_beat_bg_white_n);
            b.setBackgroundDrawable(image);
    	}
    }
    
    void updateMM() {
    	// Any extension other than NONE counts as minor.
    	boolean major = cp.getExt(0) == ChordParser.NONE;
        Resources res = getContentView().getResources();
    	for (int i=0; i<mmButtons.length; i++) {
    		Button b = mmButtons[i];
    		boolean on;
    		if (i==0) // major
    			on = major;
    		else
    			on = !major;
            Drawable image = res.getDrawable(on ? R.drawable.kbd_btn_beat_bg_white_p : R.drawable.kbd_btn_beat_bg_white_n);
            b.setBackgroundDrawable(image);
    	}
    }
}
