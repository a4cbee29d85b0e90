/*
 * Chord-entry keyboard: loadButton tags each button with a type and an index and registers it with
 * a shared KeyboardViewBtnListener, which sends every click to onButtonPushed for dispatch by
 * type. Edits are made on the ChordParser cp, for part 0 or, after the slash key, part 1. Each
 * change sends cp.toString() to the KeyboardViewListener and calls updateUI to redraw the beat
 * buttons and the ChordIndicator. initKeyboard must run before any click or setChord, because it
 * creates the listener, the buttons and the indicator those paths use. While
 * SoundManager.isLoaded() is true, only the close key is handled.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.util.ChordParser;
import com.zenmevel.bandinabox.core.util.UTranspose;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.KbdAnimation;

import java.util.HashMap;
import java.util.Map;

public class KeyboardView extends FrameLayout {
	/**
	 * Button kinds, stored under BUTTON_TYPE in each button's tag and switched on in
	 * onButtonPushed.
	 */
	private static final int BUTTON_TYPE_NOTE = 0;
	private static final int BUTTON_TYPE_EXT = 1;
	private static final int BUTTON_TYPE_SF = 2;
	private static final int BUTTON_TYPE_SLASH = 3;
	private static final int BUTTON_TYPE_BEAT = 4;
	private static final int BUTTON_TYPE_MARK = 5;
	private static final int BUTTON_TYPE_CTL = 6;	

	/**
	 * Keys of the tag map; BUTTON_INDEX holds the note, extension, accidental, beat or control
	 * number.
	 */
	protected static final int BUTTON_TYPE = 0;
	protected static final int BUTTON_INDEX = 1;
		
	/**
	 * Control indices, handled in onCtlButton.
	 */
	private static final int BUTTON_CTL_NEXT = 0;		
	private static final int BUTTON_CTL_COPY = 1;		
	private static final int BUTTON_CTL_DEL = 2;		
	private static final int BUTTON_CTL_MORE = 3;
	private static final int BUTTON_CTL_KBD = 4;
	
	/**
	 * Indexed by beat number 0 to 3; updateUI gives the one at currentBeat the selected
	 * background.
	 */
	Button[] btnBeat = new Button[4];
	ChordIndicator indicator;
	ChordParser cp = new ChordParser();
	int  currentBeat = 0;
	/**
	 * 0 while editing the chord itself, 1 after the slash key; Del and setChord set it back to 0.
	 */
	int  currentPart = 0;
	KbdAnimation kbdAnimation;
	KeyboardViewBtnListener btnListener;
	KeyboardViewListener listener;

	public Context myContext = null;

	public KeyboardView(Context ctx) {
		super(ctx);
		myContext = ctx;
	}
	
	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
	}
	
	/**
	 * btnListener is created first because loadButton registers each button with it. Each id must
	 * exist among this view's descendants, or findViewById returns null and setTag throws.
	 */
	private void initButtons() {
		btnListener = new KeyboardViewBtnListener(this);
		
		// note buttons: C D E F G A B
		loadButton(R.id.kbdBtnC, BUTTON_TYPE_NOTE, ChordParser.NOTE_C);
		loadButton(R.id.kbdBtnD, BUTTON_TYPE_NOTE, ChordParser.NOTE_D);
		loadButton(R.id.kbdBtnE, BUTTON_TYPE_NOTE, ChordParser.NOTE_E);
		loadButton(R.id.kbdBtnF, BUTTON_TYPE_NOTE, ChordParser.NOTE_F);
		loadButton(R.id.kbdBtnG, BUTTON_TYPE_NOTE, ChordParser.NOTE_G);
		loadButton(R.id.kbdBtnA, BUTTON_TYPE_NOTE, ChordParser.NOTE_A);
		loadButton(R.id.kbdBtnB, BUTTON_TYPE_NOTE, ChordParser.NOTE_B);
		
		// chord extension indices as used by ChordParser
		loadButton(R.id.kbdBtn_7, BUTTON_TYPE_EXT, ChordParser.EXT_7);
		loadButton(R.id.kbdBtn_dim, BUTTON_TYPE_EXT, ChordParser.EXT_dim);
		loadButton(R.id.kbdBtn_m, BUTTON_TYPE_EXT, ChordParser.EXT_m);
		loadButton(R.id.kbdBtn_m7, BUTTON_TYPE_EXT, ChordParser.EXT_m7);
		loadButton(R.id.kbdBtn_m7b5, BUTTON_TYPE_EXT, ChordParser.EXT_m7b5);
		loadButton(R.id.kbdBtn_maj7, BUTTON_TYPE_EXT, ChordParser.EXT_Maj7);
		
		btnBeat[0] = (Button) loadButton(R.id.kbdBtnBeat1, BUTTON_TYPE_BEAT, 0);
		btnBeat[1] = (Button) loadButton(R.id.kbdBtnBeat2, BUTTON_TYPE_BEAT, 1);
		btnBeat[2] = (Button) loadButton(R.id.kbdBtnBeat3, BUTTON_TYPE_BEAT, 2);
		btnBeat[3] = (Button) loadButton(R.id.kbdBtnBeat4, BUTTON_TYPE_BEAT, 3);
		
		loadButton(R.id.kbdBtnMark, BUTTON_TYPE_MARK, 0);
		
		// sharp = 0, flat = 1
		loadButton(R.id.kbdBtnSharp, BUTTON_TYPE_SF, ChordParser.SF_SHARP);
		loadButton(R.id.kbdBtnFlat, BUTTON_TYPE_SF, ChordParser.SF_FLAT);
		loadButton(R.id.kbdBtnSlash, BUTTON_TYPE_SLASH, 0);
		
		loadButton(R.id.kbdBtnCopy, BUTTON_TYPE_CTL, BUTTON_CTL_COPY);
		loadButton(R.id.kbdBtnDel, BUTTON_TYPE_CTL, BUTTON_CTL_DEL);
		loadButton(R.id.kbdBtnMore, BUTTON_TYPE_CTL, BUTTON_CTL_MORE);
		loadButton(R.id.kbdBtnNext, BUTTON_TYPE_CTL, BUTTON_CTL_NEXT);		
		loadButton(R.id.kbdBtnClose, BUTTON_TYPE_CTL, BUTTON_CTL_KBD);
	}
	
	/**
	 * The order matters: updateUI at the end reads btnBeat and indicator, which initButtons and
	 * findViewById fill just before it.
	 */
	public void initKeyboard(KeyboardViewListener kbdListener, View grid, int height) {
		kbdAnimation = new KbdAnimation(this, grid, height);
		kbdAnimation.resetKbd();
		
		listener = kbdListener;
		
		initButtons();
		
		indicator = (ChordIndicator)findViewById(R.id.kbdIndicator);
		
		updateUI();	
	}
	
	public void toggleKeyboard() {
		kbdAnimation.toggleKbd();
	}
	
	public void kbdAnimationDidShow() {
		listener.kbdShow(true);
	}
	
	public void kbdAnimationDidHide() {
		listener.kbdShow(false);
	}
	
	private View loadButton(int id, int type, int index) {
		View b = findViewById(id);		
		Map<Integer,Integer> tag = new HashMap<Integer,Integer>();
		tag.put(BUTTON_TYPE,type);
		tag.put(BUTTON_INDEX,index);

		b.setTag(tag);
		btnListener.addButton(b);	
		return b;
	}
		
	@SuppressWarnings("unchecked")
	public void onButtonPushed(View btn) {				
		// Any view routed here must have been set up by loadButton; another tag fails the cast or
		// the unboxing.
		Map<Integer,Integer> tag = (HashMap<Integer,Integer>) btn.getTag();
		int type = tag.get(BUTTON_TYPE);
		int index = tag.get(BUTTON_INDEX);						
			
		SoundManager sound = SoundManager.getSingleton();
		// The close key still goes through, so the keyboard can be hidden while the sound manager
		// is loaded.
		if (sound.isLoaded() && !(type == BUTTON_TYPE_CTL && index == BUTTON_CTL_KBD)) {
			InfoManager.showMessage("Can't edit song in play mode.");
			return;
		}
		
		switch(type) {
		case BUTTON_TYPE_NOTE: 
			onNoteButton(index);
			break;
		case BUTTON_TYPE_EXT: 
			onExtButton(index);
			break;
		case BUTTON_TYPE_SF:
			onSFButton(index);
			break;
		case BUTTON_TYPE_SLASH:
			onSlashButton();
			break;
		case BUTTON_TYPE_BEAT:
			onBeatButton(index);
			break;
		case BUTTON_TYPE_MARK:
			onMarkButton();
			break;
		case BUTTON_TYPE_CTL:
			onCtlButton(index);
			break;
		}
	}
	
	private void onNoteButton(int note) {
		cp.setNote(note, currentPart);
		listener.kbdUpdateChord(cp.toString());
		updateUI();
	}
	
	private void onExtButton(int ext) {
		cp.setExt(ext, currentPart);
		listener.kbdUpdateChord(cp.toString());
		updateUI();
	}
	
	/**
	 * Pressing the accidental already set clears it: with sharp set, pressing sharp again gives
	 * NONE; the other accidental simply replaces it.
	 */
	private void onSFButton(int sf) {
		int sf1 = cp.getSharpFlat(currentPart);
		if (sf == sf1) sf = ChordParser.NONE;
		cp.setSharpFlat(sf, currentPart);
		listener.kbdUpdateChord(cp.toString());
		updateUI();
	}
	
	/**
	 * Only moves editing to part 1; the chord text is sent once a later key changes it.
	 */
	private void onSlashButton() {
		currentPart = 1;
		updateUI();
	}
	
	private void onBeatButton(int index) {
		currentBeat = index;
		listener.kbdUpdateBeat(currentBeat);
		updateUI();
	}
	
	/**
	 * No updateUI here, since no state kept in this view changes.
	 */
	private void onMarkButton() {
		listener.kbdToggleMarker();
	}
	
	private void onCtlButton(int ctl) {
		switch(ctl) {
		case BUTTON_CTL_NEXT:
			listener.kbdNextChord();
			break;
		case BUTTON_CTL_COPY:
			onCopyPushed();
			break;
		// Clears the whole chord, not only the current part, and returns editing to part 0.
		case BUTTON_CTL_DEL:
			currentPart = 0;
			cp.clear();
			listener.kbdUpdateChord(cp.toString());
			updateUI();
			break;
		case BUTTON_CTL_MORE:
			onMorePushed();
			break;
		case BUTTON_CTL_KBD:
			this.toggleKeyboard();
			break;
		}
	}
	
	private void onMorePushed() {
		// The dialog edits a copy of cp, so cp is unchanged until dismissal; cp is then replaced
		// only if the dialog's parser differs, however the dialog was closed.
		if (cp.getNote(currentPart) == ChordParser.NONE) {
			InfoManager.showError("Please choose a note");
			return;
		}	
		
		KeyboardDialog dlg = new KeyboardDialog(new ChordParser(cp), currentPart);
		dlg.setBBDialogListener(new BBDialog.BBDialogListener() {
			@Override
			public void bbDialogDismiss(BBDialog dlg, int which, boolean positive) {
				KeyboardDialog d = (KeyboardDialog) dlg;
				ChordParser dcp = d.getChordParser();
				if (!cp.equals(dcp)) {
					cp = new ChordParser(dcp);
					listener.kbdUpdateChord(cp.toString());
					updateUI();
				} 
			}
		});
		dlg.show();
	}
	
	private void onCopyPushed() {
		KeyboardCopyDialog dlg = new KeyboardCopyDialog();
		dlg.setBBDialogListener(new BBDialog.BBDialogListener() {
			@Override
			public void bbDialogDismiss(BBDialog dlg, int which, boolean positive) {
				// Only a positive close copies; the target is the listener's current chord index.
				if (!positive) return;
				
				KeyboardCopyDialog d = (KeyboardCopyDialog) dlg;
				int from = d.getFromValue();
				int to = listener.kbdCurrentChord();
				int count = d.getCountValue();
				
				copyBars(from, to, count);
			}
		});
		dlg.show();
	}
	
	private void copyBars(int from, int to, int count) {
		Song song = listener.kbdCurrentSong();
		// Copies up to count bars of 4 beats each and stops once either index reaches 255.
		// Example: from 10, to 20, count 3 copies bars 10-12 to bars 20-22. The bars are read
		// before any is written, so overlapping ranges copy the original bars.
		String[][] bars = new String[Song.CHORDS_NUM][];
		for (int i = 0; i < Song.CHORDS_NUM; i++)
			bars[i] = song.getChord(i).toArray(new String[4]);
		for (int i = from, t = to 
				; i < Song.CHORDS_NUM && t < Song.CHORDS_NUM && count > 0
				; i++, t++, count--) {
			for (int b = 0; b < 4; b++) {
				String c = bars[i][b];
				song.setChord(c, t, b);
			}
		}
		// The listener is told once, after all bars are written.
		listener.kbdUpdateChords();
	}
	
	public void setChord(String chord, boolean reset) {
		String uChord = chord;
		// An empty chord skips transposition and is passed to cp as it is.
		if (chord.length() > 0) {
			int transposeOffset = Preferences.getTranspose();
			// Maps the stored preference to an offset: 12 gives 0 and no transposition, 0 to 11
			// add one (5 becomes 6), and anything else, such as -3, becomes its negation plus 12
			// (15).
			if (transposeOffset == 12) {
				transposeOffset = 0; 
			} else if (transposeOffset >= 0 && transposeOffset < 12) {
				transposeOffset +=1;
			} else {
				transposeOffset = transposeOffset * -1 + 12;
			}
			if (transposeOffset != 0) {
				uChord = UTranspose.getSingleton(myContext).returnNewChordWithParam(chord, "C", transposeOffset);				
			}
		}
		cp.setChord(uChord);
		currentPart = 0;
		// reset also returns the selection to beat 0; otherwise the current beat is kept.
		if (reset) currentBeat = 0;
		
		updateUI();
	}
	
	/**
	 * Needs initKeyboard to have run, as btnBeat and indicator are used without null checks.
	 */
	private void updateUI() {
		for (int i = 0; i < 4; i++) {
			int attr = (i == currentBeat) ? R.attr.kbd_btn_beat_sel_bg_ : R.attr.kbd_btn_beat_bg_;
			
			TypedValue v = new TypedValue();			
			this.getContext().getTheme().resolveAttribute(attr, v, true);
			btnBeat[i].setBackgroundResource(v.resourceId);			
		}
		indicator.setText(cp, currentPart);
	}
	
	/**
	 * Callbacks the keyboard uses to change the song being edited and to report when it is shown
	 * or hidden; kbdCurrentChord gives the target index for bar copies.
	 */
	public interface KeyboardViewListener {
		void kbdUpdateChord(String chord);
		void kbdUpdateBeat(int beat);
		void kbdUpdateChords();
		void kbdNextChord();
		void kbdToggleMarker();
		int kbdCurrentChord();
		Song kbdCurrentSong();
		void kbdShow(boolean show);
	}
}
