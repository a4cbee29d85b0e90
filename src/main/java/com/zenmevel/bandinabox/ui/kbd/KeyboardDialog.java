/*
 * Provides a chord-editing keypad laid out over several pages, which edits one part of a
 * ChordParser. Each button carries a tag map holding a category and an index, and one shared
 * listener reads the tag and sends the index to the extension, rest or exception handler. Each
 * handler changes the parser for currentPart and then refreshes the ChordIndicator. Prev and next
 * buttons cycle through the pages with wrap-around. While SoundManager reports loaded, presses are
 * refused. The close button calls ok(), and the caller gets the edited parser from getChordParser.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.util.ChordParser;
import com.zenmevel.bandinabox.ui.util.BBDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyboardDialog extends BBDialog {
	
	/**
	 * The parser passed in is edited in place, and getChordParser returns that same instance.
	 */
	private ChordParser cp;
	/**
	 * This part index is passed to every ChordParser call; the value 1 also makes the indicator
	 * append a slash.
	 */
	private int currentPart;
	
	private ChordIndicator indicator;
	private TextView pageLabel;
	/**
	 * Child views of the kbdPages frame in layout order; only the page at currentPage is visible.
	 */
	private ArrayList<View> pages = new ArrayList<View>();
	private int currentPage = 0;
	
	/**
	 * Button categories stored in each button's tag; the category picks which handler receives the
	 * index.
	 */
	private static final int TYPE_EXT = 0;
	private static final int TYPE_REST = 1;
	private static final int TYPE_EXCEPT = 2;
	
	/**
	 * Keys of the tag map: one holds the category, the other the index within that category.
	 */
	private static final int BUTTON_TYPE = 0;
	private static final int BUTTON_INDEX = 1;
	
	@SuppressLint("UseSparseArrays")
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// While SoundManager reports loaded, every keypad press is refused with a message
			// before any edit.
			if(SoundManager.getSingleton().isLoaded())
			{
				InfoManager.showMessage("Can't edit song in play mode.");
				return;
			}
			
			// The tag is the map built in loadButton, so any view attached to this listener must
			// carry such a map for the cast and unboxing to work.
			HashMap<Integer, Integer> data = (HashMap)v.getTag();

			int type = data.get(BUTTON_TYPE);
			int index = data.get(BUTTON_INDEX);
			
			switch(type) {
			case TYPE_EXT:
				onExtButton(index);
				break;
			case TYPE_REST:
				onRestButton(index);
				break;
			case TYPE_EXCEPT:
				onExceptButton(index);
				break;
			}
		}
	};
	
	/**
	 * Local indices for the rest row; onRestButton translates them into setPush and setRest
	 * values, while extension and exception indices go straight to ChordParser.
	 */
	private static final int REST_PUSH1 = 0; 
	private static final int REST_PUSH2 = 1; 
	private static final int REST_REST = 2; 
	private static final int REST_SHOT = 3; 
	private static final int REST_HOLD = 4; 
	private static final int REST_CLEAR = 5; 
	
	public KeyboardDialog(ChordParser cp, int currentPart) {
		// No title is given, and onCreate hides the title area.
		super(null);
		setSize0(du.dp2px(290), ViewGroup.LayoutParams.WRAP_CONTENT);
		this.cp = cp;
		this.currentPart = currentPart;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitle(false);
		setContentView(R.layout.dlg_kbd);
		initControls();
	}
	
	/**
	 * Must run after setContentView, since every button is looked up in the inflated layout.
	 */
	private void initControls() {
		indicator = (ChordIndicator)findViewById(R.id.kbdIndicator);
		pageLabel = (TextView)findViewById(R.id.kbdPageLabel);
		
		loadButton(R.id.kbdBtn_2, TYPE_EXT, ChordParser.EXT_2);
		loadButton(R.id.kbdBtn_5, TYPE_EXT, ChordParser.EXT_5);
		loadButton(R.id.kbdBtn_6, TYPE_EXT, ChordParser.EXT_6);
		loadButton(R.id.kbdBtn_9, TYPE_EXT, ChordParser.EXT_9);
		loadButton(R.id.kbdBtn_11, TYPE_EXT, ChordParser.EXT_11);
		loadButton(R.id.kbdBtn_13, TYPE_EXT, ChordParser.EXT_13);
		loadButton(R.id.kbdBtn_sus, TYPE_EXT, ChordParser.EXT_sus);
		loadButton(R.id.kbdBtn_7sus, TYPE_EXT, ChordParser.EXT_7sus);
		loadButton(R.id.kbdBtn_plus, TYPE_EXT, ChordParser.EXT_plus);
		loadButton(R.id.kbdBtn_7plus, TYPE_EXT, ChordParser.EXT_7plus);
		loadButton(R.id.kbdBtn_7b9, TYPE_EXT, ChordParser.EXT_7b9);
		loadButton(R.id.kbdBtn_7sharp9, TYPE_EXT, ChordParser.EXT_7sharp9);
		loadButton(R.id.kbdBtn_Maj9, TYPE_EXT, ChordParser.EXT_Maj9);
		loadButton(R.id.kbdBtn_Maj13, TYPE_EXT, ChordParser.EXT_Maj13);
		loadButton(R.id.kbdBtn_69, TYPE_EXT, ChordParser.EXT_69);
		loadButton(R.id.kbdBtn_m11, TYPE_EXT, ChordParser.EXT_m11);
		loadButton(R.id.kbdBtn_maug, TYPE_EXT, ChordParser.EXT_maug);
		loadButton(R.id.kbdBtn_m9, TYPE_EXT, ChordParser.EXT_m9);
		loadButton(R.id.kbdBtn_m6, TYPE_EXT, ChordParser.EXT_m6);
		loadButton(R.id.kbdBtn_mMaj7, TYPE_EXT, ChordParser.EXT_mMaj7);
		loadButton(R.id.kbdBtn_4, TYPE_EXT, ChordParser.EXT_4);
		loadButton(R.id.kbdBtn_5b, TYPE_EXT, ChordParser.EXT_5b);
		loadButton(R.id.kbdBtn_Maj7sharp5, TYPE_EXT, ChordParser.EXT_Maj7sharp5);
		loadButton(R.id.kbdBtn_Maj7b5, TYPE_EXT, ChordParser.EXT_Maj7b5);
		loadButton(R.id.kbdBtn_Maj9sharp11, TYPE_EXT, ChordParser.EXT_Maj9sharp11);
		loadButton(R.id.kbdBtn_m7sharp5, TYPE_EXT, ChordParser.EXT_m7sharp5);
		loadButton(R.id.kbdBtn_7sharp5, TYPE_EXT, ChordParser.EXT_7sharp5);
		loadButton(R.id.kbdBtn_7b5, TYPE_EXT, ChordParser.EXT_7b5);
		loadButton(R.id.kbdBtn_7alt, TYPE_EXT, ChordParser.EXT_7alt);
		loadButton(R.id.kbdBtn_7sharp11, TYPE_EXT, ChordParser.EXT_7sharp11);
		loadButton(R.id.kbdBtn_9sus, TYPE_EXT, ChordParser.EXT_9sus);
		loadButton(R.id.kbdBtn_9sharp11, TYPE_EXT, ChordParser.EXT_9sharp11);
		loadButton(R.id.kbdBtn_9plus, TYPE_EXT, ChordParser.EXT_9plus);
		loadButton(R.id.kbdBtn_13plus, TYPE_EXT, ChordParser.EXT_13plus);

		loadButton(R.id.kbdBtnPush1, TYPE_REST, REST_PUSH1);
		loadButton(R.id.kbdBtnPush2, TYPE_REST, REST_PUSH2);
		loadButton(R.id.kbdBtnRest, TYPE_REST, REST_REST);
		loadButton(R.id.kbdBtnShot, TYPE_REST, REST_SHOT);
		loadButton(R.id.kbdBtnHold, TYPE_REST, REST_HOLD);
		loadButton(R.id.kbdBtnClear, TYPE_REST, REST_CLEAR);
		
		// Exception buttons only take effect once a rest value is set; see onExceptButton.
		loadButton(R.id.kbdBtnBass, TYPE_EXCEPT, ChordParser.EXCEPT_BASS);
		loadButton(R.id.kbdBtnDrums, TYPE_EXCEPT, ChordParser.EXCEPT_DRUMS);
		loadButton(R.id.kbdBtnPiano, TYPE_EXCEPT, ChordParser.EXCEPT_PIANO);
		loadButton(R.id.kbdBtnGuitar, TYPE_EXCEPT, ChordParser.EXCEPT_GUITAR);
		loadButton(R.id.kbdBtnStrings, TYPE_EXCEPT, ChordParser.EXCEPT_STRINGS);
		
		findViewById(R.id.kbdBtnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ok();
			}
		});
		
		initPages();
		
		// Shows the chord as it stands before any press.
		updateUI();
	}
	
	private void initPages() {
		FrameLayout parent = (FrameLayout) findViewById(R.id.kbdPages);
		int count = parent.getChildCount();
		for(int i=0; i<count; ++i) {
			View v = parent.getChildAt(i);
			pages.add(v);
			// INVISIBLE rather than GONE keeps hidden pages in the FrameLayout's measurement, so
			// its size does not jump between pages.
			v.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
		}
		currentPage = 0;
		
		updatePageLabel();
		
		Button prev = (Button) findViewById(R.id.kbdBtnPrev);
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pages.get(currentPage).setVisibility(View.INVISIBLE);
				// Adding pages.size() before subtracting keeps the value non-negative: with 3
				// pages, going back from page 0 gives (0+3-1)%3 = 2.
				currentPage = (currentPage + pages.size() - 1) % pages.size();
				pages.get(currentPage).setVisibility(View.VISIBLE);
				updatePageLabel();
			}
		});
		
		Button next = (Button) findViewById(R.id.kbdBtnNext);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pages.get(currentPage).setVisibility(View.INVISIBLE);
				// Next wraps from the last page to the first: with 3 pages, (2+1)%3 = 0.
				currentPage = (currentPage + 1) % pages.size();
				pages.get(currentPage).setVisibility(View.VISIBLE);
				updatePageLabel();
			}
		});
	}
	
	private void updatePageLabel() {
		// The label shows a 1-based page number.
		pageLabel.setText(String.format("%d", currentPage + 1));
	}
	
	@SuppressLint("UseSparseArrays")
	private View loadButton(int resId, int type, int index) {
		View v = findViewById(resId);
		HashMap<Integer, Integer> data = new HashMap<Integer, Integer>();
		data.put(BUTTON_TYPE, type);
		data.put(BUTTON_INDEX, index);
		v.setTag(data);
		v.setOnClickListener(onClickListener);
		return v;
	}
	
	private void onExtButton(int ext) {
		cp.setExt(ext, currentPart);
		updateUI();
	}
	
	/**
	 * Push buttons set push 1 or 2; rest, shot and hold set rest 1, 2 and 3; clear resets both to
	 * 0. The indicator is refreshed afterwards, whichever button was pressed.
	 */
	private void onRestButton(int rest) {
		
		switch(rest) {
		case REST_PUSH1:
			cp.setPush(1, currentPart);
			break;
		case REST_PUSH2:
			cp.setPush(2, currentPart);
			break;
		case REST_REST:
			cp.setRest(1, currentPart);
			break;
		case REST_SHOT:
			cp.setRest(2, currentPart);
			break;
		case REST_HOLD:
			cp.setRest(3, currentPart);
			break;
		case REST_CLEAR:
			cp.setPush(0, currentPart);
			cp.setRest(0, currentPart);
			break;
		}
		updateUI();
	}
	
	private void onExceptButton(int except) {
		
		// A rest of zero means none of rest, shot or hold is chosen, so the exception is refused
		// and the parser is left unchanged.
		if(cp.getRest(currentPart) == 0) {
			InfoManager.showError("Please choose rest, shot or hold");
		}
		else {
			cp.toggleExcept(except, currentPart);
			updateUI();
		}
	}
	
	private void updateUI() {
		// The indicator rebuilds its text from the parser's current string on each call.
		indicator.setText(cp, currentPart);
	}

	public ChordParser getChordParser() {
		return cp;
	}
}
