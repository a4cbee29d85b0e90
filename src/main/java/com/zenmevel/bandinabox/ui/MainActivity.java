package com.zenmevel.bandinabox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SettingsManager;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.observer.BBObserver;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.srv.IServerAutoconnector;
import com.zenmevel.bandinabox.core.srv.ServerAutoconnector;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.util.UTranspose;
import com.zenmevel.bandinabox.core.util.Util;
import com.zenmevel.bandinabox.ui.kbd.KeyboardView;
import com.zenmevel.bandinabox.ui.sett.PreferencesDialog;
import com.zenmevel.bandinabox.ui.sett.SongSettingsDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.PanningDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.PatchDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.ReverbDialog;
import com.zenmevel.bandinabox.ui.sett.mixer.VolumeDialog;
import com.zenmevel.bandinabox.ui.srv.ServerActionDialog;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.DisplayUnits;
import com.zenmevel.bandinabox.ui.util.HeaderPopup;
import com.zenmevel.bandinabox.ui.util.KeySignPopup;
import com.zenmevel.bandinabox.ui.util.MenuPopup;

/**
 * The main screen: the song header, the chord grid and the chord keyboard.
 */
public class MainActivity extends Activity implements BBObserver,
		ChordsView.ChordsViewListener, KeyboardView.KeyboardViewListener,
		HeaderPopup.HeaderPopupListener, KeySignPopup.KeySignPopupListener,
		MenuPopup.PopupViewListener, BBDialog.BBDialogListener, View.OnClickListener,
		IServerAutoconnector {

	/** How long the connection to the last server may take at start. */
	static final int				AUTOCONNECT_MSEC = 20000;


	/* ***  File menu items  *** */
	static final int				FILE_NEW = 0,
									FILE_OPEN = 1,
									FILE_SAVE = 2,
									FILE_SAVEAS = 3,
									FILE_GEN = 5,
									FILE_SERVER = 6,
									FILE_ABOUT = 7;

	/* ***  Settings menu items  *** */
	static final int				SETT_PATCH = 0,
									SETT_VOLUME = 1,
									SETT_PANNING = 2,
									SETT_REVERB = 3,
									SETT_SONGSETT = 4,
									SETT_PREFS = 5;


	private static MainActivity		activity = null;

	/** The Dropbox file list, in multiple choice. */
	public ListView					droplistView;
	private DriveView				driveView = new DriveView();

	Song							song;
	ChordsView						chordsView;
	KeyboardView					kbdView;
	private boolean					connected = false;

	private int						themeId;
	MenuPopup						filePopup;
	MenuPopup						settPopup;
	HeaderPopup						headerPopup;
	KeySignPopup					keySignPopup;

	public static MainActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Managers reach the activity through getActivity(), so it is set before anything else.
		activity = this;
		DisplayUnits.initSingleton(this);
		themeId = SkinManager.getSingleton().getThemeId();
		setTheme(themeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		BBManager.getSingleton().initialize(this);

		chordsView = (ChordsView)findViewById(R.id.chordsView);
		kbdView = (KeyboardView)findViewById(R.id.kbdView);
		song = SongManager.getSingleton().loadSession();
		SoundManager.getSingleton().setPlayCurSong(song);
		updateHeader();
		initHeader();

		// The grid and the keyboard size themselves from the laid out screen.
		final View mainLayout = findViewById(R.id.mainLayout);
		mainLayout.post(new Runnable() {
			@Override
			public void run() {
				chordsView.initChordsView(MainActivity.this);
				chordsView.setSong(song);
				kbdView.initKeyboard(MainActivity.this, chordsView, mainLayout.getHeight());
				loadKeyboard();
				findViewById(R.id.splash).setVisibility(View.GONE);
			}
		});

		ServerAutoconnector.getAutoConnector().setIServerAutoconnector(this);
		ServerAutoconnector.getAutoConnector().tryConnect(AUTOCONNECT_MSEC);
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

	private void initHeader() {
		DisplayUnits du = DisplayUnits.getSingleton();
		int[] buttons = { R.id.hdrPlayButton, R.id.hdrStopButton, R.id.connectionStatusBtn,
				R.id.hdrKbdButton, R.id.btnTitle, R.id.btnStyle, R.id.btnTempo,
				R.id.btnKey, R.id.btnChorusBegin, R.id.btnChorusEnd, R.id.btnChorusNum };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		headerPopup = new HeaderPopup(this, this, du.pctw2px(80), du.dp2px(110));
		keySignPopup = new KeySignPopup(this, this, du.pctw2px(90), du.dp2px(150));

		filePopup = new MenuPopup(findViewById(R.id.hdrFileButton), R.layout.filepopup,
				du.dp2px(180), ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
		filePopup.setButtonIndex(R.id.filepopup_new, FILE_NEW);
		filePopup.setButtonIndex(R.id.filepopup_open, FILE_OPEN);
		filePopup.setButtonIndex(R.id.filepopup_save, FILE_SAVE);
		filePopup.setButtonIndex(R.id.filepopup_saveas, FILE_SAVEAS);
		filePopup.setButtonIndex(R.id.filepopup_gen, FILE_GEN);
		filePopup.setButtonIndex(R.id.filepopup_server, FILE_SERVER);
		filePopup.setButtonIndex(R.id.filepopup_about, FILE_ABOUT);
		filePopup.setPopupListener(this);

		settPopup = new MenuPopup(findViewById(R.id.hdrSettButton), R.layout.settpopup,
				du.dp2px(180), ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
		settPopup.setButtonIndex(R.id.settpopup_patch, SETT_PATCH);
		settPopup.setButtonIndex(R.id.settpopup_volume, SETT_VOLUME);
		settPopup.setButtonIndex(R.id.settpopup_panning, SETT_PANNING);
		settPopup.setButtonIndex(R.id.settpopup_reverb, SETT_REVERB);
		settPopup.setButtonIndex(R.id.settpopup_songsett, SETT_SONGSETT);
		settPopup.setButtonIndex(R.id.settpopup_prefs, SETT_PREFS);
		settPopup.setPopupListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hdrPlayButton:
			if (SoundManager.getSingleton().isLoaded())
				SoundManager.getSingleton().togglePause();
			else
				play();
			break;
		case R.id.hdrStopButton:
			SoundManager.getSingleton().stop();
			break;
		case R.id.connectionStatusBtn:
			new ServerActionDialog().show();
			break;
		case R.id.hdrKbdButton:
			kbdView.toggleKeyboard();
			break;
		case R.id.btnTitle:
			InfoManager.showInputDialog("Title", song.getTitle(), new InfoManager.InputDialogListener() {
				@Override
				public void dialogOnOK(String text) {
					song.setTitle(text);
					updateHeader();
				}
			});
			break;
		case R.id.btnStyle:
			StyleListDialog dlg = new StyleListDialog(song);
			dlg.setBBDialogListener(this);
			dlg.show();
			break;
		case R.id.btnTempo:
			headerPopup.popup("Tempo", v, 0, song.getTempo(), 40, 240);
			break;
		case R.id.btnChorusBegin:
			headerPopup.popup("Chorus Begin", v, 0, song.getChorusBegin(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnChorusEnd:
			headerPopup.popup("Chorus End", v, 0, song.getChorusEnd(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnChorusNum:
			headerPopup.popup("Choruses", v, 0, song.getChorusNum(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnKey:
			keySignPopup.popup(v, 0, song.getKeySingature());
			break;
		}
	}

	@Override
	public void hdrpopupChangeValue(View parent, int value) {
		switch (parent.getId()) {
		case R.id.btnTempo:
			song.setTempo(value);
			break;
		case R.id.btnChorusBegin:
			song.setChorusBegin(value);
			break;
		case R.id.btnChorusEnd:
			song.setChorusEnd(value);
			break;
		case R.id.btnChorusNum:
			song.setChorusNum(value);
			break;
		}
		updateHeader();
		chordsView.redrawCells();
	}

	@Override
	public void keysignChangeValue(String value) {
		song.setKeySingature(value);
		updateHeader();
	}

	@Override
	public void onPopupButtonSelected(MenuPopup popup, int index) {
		if (popup == filePopup)
			onFileMenu(index);
		else
			onSettingsMenu(index);
	}

	private void onFileMenu(int index) {
		BBDialog dlg = null;
		switch (index) {
		case FILE_NEW:
			SoundManager.getSingleton().stop();
			setSong(SongManager.getSingleton().newSong());
			return;
		case FILE_OPEN:
			dlg = new OpenDialog();
			break;
		case FILE_SAVE:
			if (song.getSongFile() != null) {
				if (SongManager.getSingleton().saveSong(song))
					onSongSaved();
				else
					InfoManager.showError("Can't save song");
				return;
			}
			dlg = new SaveAsDialog(song);
			break;
		case FILE_SAVEAS:
			dlg = new SaveAsDialog(song);
			break;
		case FILE_GEN:
			generate();
			return;
		case FILE_SERVER:
			new ServerActionDialog().show();
			return;
		case FILE_ABOUT:
			new AboutDialog(this).show();
			return;
		}
		dlg.setBBDialogListener(this);
		dlg.show();
	}

	private void onSongSaved() {
		song.onSongHasBeenSaved();
		updateHeader();
	}

	private void onSettingsMenu(int index) {
		BBDialog dlg = null;
		switch (index) {
		case SETT_PATCH:
			dlg = new PatchDialog(song);
			break;
		case SETT_VOLUME:
			dlg = new VolumeDialog(song);
			break;
		case SETT_PANNING:
			dlg = new PanningDialog(song);
			break;
		case SETT_REVERB:
			dlg = new ReverbDialog(song);
			break;
		case SETT_SONGSETT:
			dlg = new SongSettingsDialog(song);
			break;
		case SETT_PREFS:
			dlg = new PreferencesDialog();
			dlg.setBBDialogListener(this);
			break;
		}
		dlg.show();
	}

	@Override
	public void bbDialogDismiss(BBDialog dialog, int tag, boolean ok) {
		if (!ok)
			return;
		if (dialog instanceof OpenDialog)
			setSong(((OpenDialog)dialog).getSong());
		else if (dialog instanceof SaveAsDialog)
			onSongSaved();
		else if (dialog instanceof PreferencesDialog) {
			switch (((PreferencesDialog)dialog).getAction()) {
			case PreferencesDialog.ACTION_PREFS:
				// A new skin is a new theme, which only a new activity takes.
				if (SkinManager.getSingleton().getThemeId() != themeId) {
					recreate();
					return;
				}
				chordsView.updateSkin();
				loadKeyboard();
				break;
			case PreferencesDialog.ACTION_RESET:
				recreate();
				return;
			case PreferencesDialog.ACTION_ERASE:
				setSong(SongManager.getSingleton().newSong());
				break;
			}
		}
		updateHeader();
	}

	/**
	 * Sends the song to the server, whose audio then plays (onSongGenerated).
	 */
	private void generate() {
		String error = song.checkForGenerateErrors();
		if (error == null && ServerManager.getSingleton().getCurrentServer() == null)
			error = "No server connection";
		if (error != null)
			InfoManager.showError(error);
		else
			SongManager.getSingleton().generateSong(song);
	}

	/**
	 * Plays the song's audio, generating it first when the song changed since its audio was made
	 * or has none.
	 */
	private void play() {
		if (song.isSongChanged() || !SongManager.getSingleton().getCacheFile().isMp4Exists()) {
			generate();
			return;
		}
		try {
			SoundManager.getSingleton().setPlayCurSong(song);
			SoundManager.getSingleton().playSong(SongManager.getSingleton().getCacheFile());
		} catch (Exception e) {
			InfoManager.showError(e.getLocalizedMessage());
		}
	}

	private void showPlaying(boolean playing) {
		Button play = (Button)findViewById(R.id.hdrPlayButton);
		play.setText(playing ? "Pause" : "Play");
		play.setBackgroundResource(playing ? R.drawable.hdr_btn_pause : R.drawable.hdr_btn_play);
	}

	private void showStopped() {
		showPlaying(false);
		findViewById(R.id.hdrStopButton).setBackgroundResource(R.drawable.hdr_btn_stop_d);
		chordsView.setPlayingMode(false);
	}

	private void showServerStatus(int drawable) {
		findViewById(R.id.connectionStatusBtn).setBackgroundResource(drawable);
	}

	/**
	 * Makes the song the one the screen edits and plays.
	 */
	void setSong(Song newSong) {
		song = newSong;
		SoundManager.getSingleton().setPlayCurSong(song);
		chordsView.setSong(song);
		chordsView.setCurrentChordAndBeat(0, 0, true);
		loadKeyboard();
		updateHeader();
	}

	/**
	 * Loads the current bar's first chord into the keyboard, shown transposed.
	 */
	private void loadKeyboard() {
		kbdView.setChord(song.getChord(chordsView.getCurrentChord()).get(0), true);
	}

	/**
	 * The transpose preference is a position in R.array.transpose_arrays: 12 is none, 0..11 are
	 * +1..+12, and 13..24 are -1..-12.
	 */
	private static int transposeAmount() {
		int t = Preferences.getTranspose();
		return t == 12 ? 0 : t < 12 ? t + 1 : 12 - t;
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
		showServerStatus(R.drawable.status_server_ok);
		SettingsManager.getSingleton().saveLastServer(ServerManager.getSingleton().getCurrentServer());
		ServerAutoconnector.getAutoConnector().stopAutoconnect();
	}

	@Override
	public void onServerDisconnected(String message) {
		connected = false;
		showServerStatus(R.drawable.status_server_fail);
		if (message != null && !ServerManager.IS_SILENT)
			InfoManager.showError(message);
	}

	/* ***  IServerAutoconnector  *** */
	@Override
	public void startingAutoconnect() {
		showServerStatus(R.drawable.status_server_process);
	}

	@Override
	public void autoConnectFailed() {
		showServerStatus(R.drawable.status_server_fail);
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
		play();
	}

	@Override
	public void onSongGenerateError(String message) {
		InfoManager.showError(message);
	}

	/* ***  SoundManagerObserver  *** */
	@Override
	public void onSoundStart() {
		if (!chordsView.isPlayingMode())
			chordsView.setPlayingMode(true);
		showPlaying(true);
		findViewById(R.id.hdrStopButton).setBackgroundResource(R.drawable.hdr_btn_stop);
	}

	@Override
	public void onSoundStop() {
		showStopped();
	}

	@Override
	public void onSoundPause() {
		showPlaying(false);
	}

	@Override
	public void onSoundCurrentChord(int bar) {
		chordsView.setCurrentPlaying(bar);
		if (bar >= 0)
			chordsView.setCurrentChordAndBeat(bar, 0, true);
	}

	@Override
	public void onSoundError(String message) {
		showStopped();
		InfoManager.showError(message);
	}

	/* ***  ChordsViewListener  *** */
	@Override
	public void chordsViewUpdateChordIndex(int chordIndex) {
		loadKeyboard();
	}

	@Override
	public void chordsViewSetPlayingChordIndex(int playingIndex) {
		SoundManager.getSingleton().playFromBar(playingIndex);
		chordsView.setCurrentPlaying(playingIndex);
	}

	/* ***  KeyboardViewListener  *** */
	@Override
	public void kbdUpdateChord(String chord) {
		// The keyboard shows the chord transposed; the song keeps it as written.
		int amount = transposeAmount();
		if (amount != 0 && chord.length() > 0)
			chord = UTranspose.getSingleton(this).returnNewChordWithParam(chord, "C", -amount);
		song.setChord(chord, chordsView.getCurrentChord(), chordsView.getCurrentBeat());
		chordsView.redrawCells();
	}

	@Override
	public void kbdUpdateBeat(int beat) {
		chordsView.setCurrentBeat(beat);
		kbdView.setChord(song.getChord(chordsView.getCurrentChord()).get(beat), false);
	}

	@Override
	public void kbdUpdateChords() {
		chordsView.reloadData();
	}

	@Override
	public void kbdNextChord() {
		int next = chordsView.getCurrentChord() + 1;
		if (next < Song.CHORDS_NUM) {
			chordsView.setCurrentChordAndBeat(next, 0, true);
			loadKeyboard();
		}
	}

	@Override
	public void kbdToggleMarker() {
		song.toggleMarker(chordsView.getCurrentChord());
		chordsView.redrawCells();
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
		((Button)findViewById(R.id.hdrKbdButton)).setText(show ? "Hide" : "Keys");
	}

	void playSongDoubleClick() {
		play();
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
