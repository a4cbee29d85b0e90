package com.zenmevel.bandinabox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.observer.BBObserver;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.util.Util;
import com.zenmevel.bandinabox.ui.kbd.KeyboardView;
import com.zenmevel.bandinabox.ui.util.DisplayUnits;

/**
 * The main screen: the song header, the chord grid and the chord keyboard.
 */
public class MainActivity extends Activity implements BBObserver,
		ChordsView.ChordsViewListener, KeyboardView.KeyboardViewListener {

	private static MainActivity		activity = null;

	/** The Dropbox file list, in multiple choice. */
	public ListView					droplistView;
	private DriveView				driveView = new DriveView();

	private Song					song;
	private ChordsView				chordsView;
	private KeyboardView			kbdView;
	private boolean					connected = false;

	public static MainActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Managers reach the activity through getActivity(), so it is set before anything else.
		activity = this;
		DisplayUnits.initSingleton(this);
		setTheme(SkinManager.getSingleton().getThemeId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		BBManager.getSingleton().initialize(this);

		chordsView = (ChordsView)findViewById(R.id.chordsView);
		kbdView = (KeyboardView)findViewById(R.id.kbdView);
		song = SongManager.getSingleton().loadSession();
		SoundManager.getSingleton().setPlayCurSong(song);
		updateHeader();

		// The grid and the keyboard size themselves from the laid out screen.
		final View mainLayout = findViewById(R.id.mainLayout);
		mainLayout.post(new Runnable() {
			@Override
			public void run() {
				chordsView.initChordsView(MainActivity.this);
				chordsView.setSong(song);
				kbdView.initKeyboard(MainActivity.this, chordsView, mainLayout.getHeight());
				kbdView.setChord(song.getChord(chordsView.getCurrentChord()).get(0), true);
				findViewById(R.id.splash).setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		SongManager.getSingleton().saveSession(song);
	}

	@Override
	protected void onDestroy() {
		SoundManager.getSingleton().stop();
		super.onDestroy();
	}

	public DriveView getDriveView() {
		return driveView;
	}

	public Song getCurrentSong() {
		return song;
	}

	public boolean isConnected() {
		return connected;
	}

	public IBinder getWindowToken() {
		return getWindow().getDecorView().getWindowToken();
	}

	/**
	 * Shows the song's values in the header.
	 */
	private void updateHeader() {
		Style style = song.getStyle();
		setText(R.id.btnTitle, song.getTitle());
		setText(R.id.btnStyle, style == null ? "Style" : style.getUIName());
		setText(R.id.btnTempo, "Tempo\n" + song.getTempo());
		setText(R.id.btnKey, "Key\n" + song.getKeySingature());
		setText(R.id.btnChorusBegin, "Begin\n" + song.getChorusBegin());
		setText(R.id.btnChorusEnd, "End\n" + song.getChorusEnd());
		setText(R.id.btnChorusNum, "Chorus\nx" + song.getChorusNum());
		setText(R.id.textViewTranspose, "Transpose\n" 
				+ getResources().getStringArray(R.array.transpose_arrays)[Preferences.getTranspose()]);
		setText(R.id.textRevisionNumber, "r" + Util.getRevisionNumber());
	}

	private void setText(int id, String text) {
		((TextView)findViewById(id)).setText(text);
	}

	/* ***  ServerManagerObserver  *** */
	@Override
	public void onServerConnected() {
		connected = true;
	}

	@Override
	public void onServerDisconnected(String message) {
		connected = false;
		if (message != null)
			InfoManager.showError(message);
	}

	/* ***  StyleManagerObserver  *** */
	@Override
	public void onStyleListUpdated() {
	}

	@Override
	public void onStyleListUpdateCancelled() {
	}

	@Override
	public void onStyleListUpdateError(String message) {
		InfoManager.showError(message);
	}

	@Override
	public void onStyleListParseStart() {
	}

	@Override
	public void onStyleListParseFinish() {
		updateHeader();
	}

	/* ***  SongManagerObserver  *** */
	@Override
	public void onSongGenerated() {
	}

	@Override
	public void onSongGenerateError(String message) {
		InfoManager.showError(message);
	}

	/* ***  SoundManagerObserver  *** */
	@Override
	public void onSoundStart() {
	}

	@Override
	public void onSoundStop() {
	}

	@Override
	public void onSoundPause() {
	}

	@Override
	public void onSoundCurrentChord(int bar) {
	}

	@Override
	public void onSoundError(String message) {
		InfoManager.showError(message);
	}

	/* ***  ChordsViewListener  *** */
	@Override
	public void chordsViewUpdateChordIndex(int chordIndex) {
	}

	@Override
	public void chordsViewSetPlayingChordIndex(int playingIndex) {
	}

	/* ***  KeyboardViewListener  *** */
	@Override
	public void kbdUpdateChord(String chord) {
	}

	@Override
	public void kbdUpdateBeat(int beat) {
	}

	@Override
	public void kbdUpdateChords() {
	}

	@Override
	public void kbdNextChord() {
	}

	@Override
	public void kbdToggleMarker() {
	}

	@Override
	public int kbdCurrentChord() {
		return chordsView.getCurrentChord();
	}

	@Override
	public Song kbdCurrentSong() {
		return song;
	}

	@Override
	public void kbdShow(boolean show) {
	}

	void playSongDoubleClick() {
	}

	/**
	 * The Google Drive browser: its file list, in multiple choice.
	 */
	public static class DriveView {
		ListView	list;

		public ListView getGooleListView() {
			return list;
		}
	}
}
