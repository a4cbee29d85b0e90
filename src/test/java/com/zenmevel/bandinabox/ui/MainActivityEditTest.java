/*
 * Drives editing on the main screen through its widgets: the chord keyboard on a tapped bar, the
 * marker and copy keys, the header's title, tempo, chorus, key and style controls, and the
 * settings menu with its dialogs. Each test starts the app, acts through AppTestCase's helpers,
 * then checks both the model in main.song and what the grid or header shows. Some tests set a
 * transpose in Preferences directly. These check that a chord is stored as written in the song's
 * key while the grid shows it transposed.
 */
package com.zenmevel.bandinabox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.sett.PreferencesDialog;
import com.zenmevel.bandinabox.ui.sett.SongSettingsDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.PanningDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.PatchDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.ReverbDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.VolumeDialog;
import com.zenmevel.bandinabox.ui.util.BBDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class MainActivityEditTest extends AppTestCase {

	/**
	 * A bar cell reacts on ACTION_DOWN, so a press alone selects the bar for the keyboard.
	 */
	private void tapBar(int bar) {
		touch(activity().chordsView.getChildAt(bar), MotionEvent.ACTION_DOWN);
	}

	/**
	 * Returns the text the cell renders for the first half of the bar (beats 0 and 1) or its
	 * second half, i.e. after transposition. b34r is filled but not read.
	 */
	private String shownChord(int bar, int beat) {
		ChordsViewCell cell = (ChordsViewCell)activity().chordsView.getChildAt(bar);
		StringBuilder b12 = new StringBuilder(), b34 = new StringBuilder(), b34r = new StringBuilder();
		cell.getChordBlocks(b12, b34, b34r);
		return (beat < 2 ? b12 : b34).toString().trim();
	}

	@Test
	public void keyboardEntersChordsBeatsAndMarkers() {
		MainActivity main = startApp();
		// Bar index 1 is the second bar. F then 7 gives F7 on beat 0. Beat3 moves to beat index 2,
		// where B and flat give Bb. Mark sets the bar's marker to blue. Next moves on to bar index
		// 2, where C goes in.
		tapBar(1);
		click(R.id.kbdBtnF);
		click(R.id.kbdBtn_7);
		click(R.id.kbdBtnBeat3);
		click(R.id.kbdBtnB);
		click(R.id.kbdBtnFlat);
		click(R.id.kbdBtnMark);
		click(R.id.kbdBtnNext);
		click(R.id.kbdBtnC);

		assertEquals("F7", main.song.getChord(1).get(0));
		assertEquals("Bb", main.song.getChord(1).get(2));
		assertEquals(Song.MARKER_BLUE, main.song.getMarker(1));
		assertEquals("C", main.song.getChord(2).get(0));
		// After Next, the keyboard's current chord is bar index 2.
		assertEquals(2, main.chordsView.getCurrentChord());
		assertEquals("F7", shownChord(1, 0));

		click(R.id.hdrKbdButton);
		// One second of looper time lets any delayed update of the button run before its label is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Hide", text(R.id.hdrKbdButton));
	}

	@Test
	public void transposedChordIsStoredAsWritten() {
		startApp();
		Preferences.setTranspose(1);	// +2
		tapBar(0);
		click(R.id.kbdBtnD);
		click(R.id.kbdBtnSlash);
		click(R.id.kbdBtnF);
		click(R.id.kbdBtnSharp);

		// At +2 the entered D/F# is stored two semitones lower as C/E, and the grid shows it back
		// as D/F#.
		assertEquals("C/E", activity().song.getChord(0).get(0));
		assertEquals("D/F#", shownChord(0, 0));
		tapBar(1);
		tapBar(0);	// loads D/F# into the keyboard
		// Adding m to the loaded chord stores Cm/E, so the keyboard keeps editing in the shown
		// key.
		click(R.id.kbdBtn_m);
		assertEquals("Cm/E", activity().song.getChord(0).get(0));

		Preferences.setTranspose(13);	// -1
		tapBar(1);
		click(R.id.kbdBtnC);
		assertEquals("C", shownChord(1, 0));
		// At -1 the entered C is stored a semitone higher; either enharmonic spelling passes.
		assertTrue(activity().song.getChord(1).get(0).matches("C#|Db"));

		Preferences.setTranspose(0);	// +1: to D flat
		activity().song.setChord("F", 2, 0);
		// The stored F is shown a semitone up with the flat spelling, Gb.
		assertEquals("Gb", shownChord(2, 0));
	}

	@Test
	public void pushedChordKeepsItsPushWhenTransposed() {
		MainActivity main = startApp();
		Preferences.setTranspose(2);	// +3
		// Bar 1 gets a pushed chord, written straight into the song in its stored key.
		main.song.setChord("^A7alt...bd", 1, 0);
		tapBar(0);
		click(R.id.kbdBtnC);
		// More opens a dialog holding the push keys. Push1 puts ^ before the entered chord, and
		// cancelling the dialog returns to the keyboard.
		click(R.id.kbdBtnMore);
		BBDialog more = latestDialog();
		more.findViewById(R.id.kbdBtnPush1).performClick();
		more.cancel();
		idle();

		// At +3 the entered C is stored as A. Both pushed chords keep the ^ when shown three
		// semitones up.
		assertEquals("^A", main.song.getChord(0).get(0));
		assertEquals("^C", shownChord(0, 0));
		assertEquals("^C7alt...bd", shownChord(1, 0));
	}

	/**
	 * Copies count bars, starting at the 1-based bar number from, onto the bars starting at the
	 * 0-based index to. It does this by making to the grid's current bar and filling the copy
	 * dialog.
	 */
	private void copyBars(int to, String from, String count) {
		activity().chordsView.setCurrentChordAndBeat(to, 0, false);
		click(R.id.kbdBtnCopy);
		BBDialog copy = latestDialog();
		((EditText)copy.findViewById(R.id.dlgKbdCopyFrom)).setText(from);
		((EditText)copy.findViewById(R.id.dlgKbdCopyCount)).setText(count);
		clickButton(copy, "OK");
	}

	@Test
	public void markersCycleAndCopyStopsAtTheLastBar() {
		MainActivity main = startApp();
		tapBar(0);
		click(R.id.kbdBtnG);
		// Three presses of Mark on a bar with no marker bring it back to none, so the markers
		// cycle.
		for (int i = 0; i < 3; i++)
			click(R.id.kbdBtnMark);
		assertEquals(Song.MARKER_NONE, main.song.getMarker(0));

		// Ten bars from bar 1 onto index 253 run past the end. Index 253 gets G and index 254 gets
		// the empty second bar, while the count stays Song.CHORDS_NUM, so the copy stops at the
		// last bar instead of growing the song.
		copyBars(253, "1", "10");
		assertEquals("G", main.song.getChord(253).get(0));
		assertEquals("", main.song.getChord(254).get(0));
		assertEquals(Song.CHORDS_NUM, main.song.getChordsCount());

		// An overlapping copy: both source bars must be read before any is written, or index 2
		// would receive the G just copied into index 1.
		main.song.setChord("D7", 1, 0);
		copyBars(1, "1", "2");	// bars 1 and 2 onto bars 2 and 3
		assertEquals("G", main.song.getChord(1).get(0));
		assertEquals("D7", main.song.getChord(2).get(0));
	}

	@Test
	public void gridRowsTakeANewRowCount() {
		MainActivity main = startApp();
		int before = main.chordsView.getChildAt(0).getHeight();
		// A three-row grid gives each cell more height than the starting layout; idle lets the
		// relayout run before the height is read.
		main.chordsView.setRowsCount(3);
		idle();
		assertTrue(main.chordsView.getChildAt(0).getHeight() > before);
	}

	@Test
	public void headerEditsTitleTempoKeyAndStyle() {
		MainActivity main = startApp();
		click(R.id.btnTitle);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(input).getView()).setText("Blue Train");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Blue Train", text(R.id.btnTitle));

		click(R.id.btnTempo);
		main.headerPopup.getContentView().findViewById(R.id.hdrPopupRight).performClick();
		// The tempo popup's right arrow adds one, taking a new song from 140 to 141; the chorus
		// end's left arrow likewise lowers it to 15.
		assertEquals(141, main.song.getTempo());
		click(R.id.btnChorusEnd);
		main.headerPopup.getContentView().findViewById(R.id.hdrPopupLeft).performClick();
		assertEquals("End\n15", text(R.id.btnChorusEnd));

		click(R.id.btnKey);
		// Key popup choices react on ACTION_DOWN; G followed by Minor gives Gm.
		touch(main.keySignPopup.getContentView().findViewById(R.id.keysignG), MotionEvent.ACTION_DOWN);
		touch(main.keySignPopup.getContentView().findViewById(R.id.keysignMinor), MotionEvent.ACTION_DOWN);
		assertEquals("Gm", main.song.getKeySignature());
		assertEquals("Key\nGm", text(R.id.btnKey));

		click(R.id.btnStyle);
		StyleListDialog styles = latestDialog();
		ListView list = (ListView)styles.findViewById(R.id.dlgStyleList);
		// The list first shows genres, so position 0 opens a genre and the same position then
		// picks its first style.
		list.performItemClick(null, 0, 0);	// the first genre
		idle();
		list.performItemClick(null, 0, 0);	// its first style
		idle();
		assertTrue(main.song.getStyle() != null);
		assertEquals(main.song.getStyle().getUIName(), text(R.id.btnStyle));
	}

	@Test
	public void settingsMenuOpensEachDialogWithTheSong() {
		MainActivity main = startApp();
		// These are parallel arrays: the menu item at each index must open the dialog class at the
		// same index.
		int[] items = { R.id.settpopup_patch, R.id.settpopup_volume, R.id.settpopup_panning,
				R.id.settpopup_reverb, R.id.settpopup_songsett, R.id.settpopup_prefs };
		Class<?>[] dialogs = { PatchDialog.class, VolumeDialog.class, PanningDialog.class,
				ReverbDialog.class, SongSettingsDialog.class, PreferencesDialog.class };
		for (int i = 0; i < items.length; i++) {
			click(R.id.hdrSettButton);
			assertTrue(main.settPopup.isShowing());
			// Settings menu items act on ACTION_UP.
			touch(main.settPopup.getContentView().findViewById(items[i]), MotionEvent.ACTION_UP);
			BBDialog dlg = latestDialog();
			assertEquals(dialogs[i], dlg.getClass());
			dlg.cancel();
			idle();
		}

		click(R.id.hdrSettButton);
		touch(main.settPopup.getContentView().findViewById(R.id.settpopup_volume), MotionEvent.ACTION_UP);
		BBDialog volume = latestDialog();
		// OK on an unchanged volume dialog writes its values back; afterwards a new song's bass
		// volume reads 90.
		clickButton(volume, "OK");
		assertEquals(90, main.song.getMixerVolume(Song.MIXER_BASS));
	}

	private PreferencesDialog openPreferences() {
		click(R.id.hdrSettButton);
		touch(activity().settPopup.getContentView().findViewById(R.id.settpopup_prefs), MotionEvent.ACTION_UP);
		return latestDialog();
	}

	@Test
	public void preferencesTakeEffect() {
		MainActivity main = startApp();
		PreferencesDialog prefs = openPreferences();
		((RadioButton)prefs.findViewById(R.id.dlgPrefsColumns2)).performClick();
		((Spinner)prefs.findViewById(R.id.spinner1)).setSelection(13);
		idle();
		clickButton(prefs, "OK");
		assertEquals(2, main.chordsView.getNumColumns());
		assertEquals("Transpose\n-1", text(R.id.textViewTranspose));

		prefs = openPreferences();
		((RadioButton)prefs.findViewById(R.id.dlgPrefsSkinBlack)).performClick();
		clickButton(prefs, "OK");
		setScreenSizeActivity();
		assertTrue(activity() != main);
		assertEquals(R.style.Theme_Black, SkinManager.getSingleton().getThemeId());
	}

	@Test
	public void erasingSongsShowsANewSong() {
		MainActivity main = startApp();
		main.song.setTitle("Old");
		PreferencesDialog prefs = openPreferences();
		// Erase opens its own dialog, which acts only once YES is typed into it.
		prefs.findViewById(R.id.dlgPrefsErase).performClick();
		idle();
		BBDialog confirm = latestDialog();
		((EditText)confirm.findViewById(R.id.dlgResetEdit)).setText("YES");
		clickButton(confirm, "OK");
		assertEquals(Song.DEFAULT_TITLE, text(R.id.btnTitle));
		assertEquals(Song.DEFAULT_TITLE, main.song.getTitle());
	}
}
