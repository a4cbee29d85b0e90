/*
 * Runs the app's main screen: it edits the current song through the header, the chord grid and the
 * chord keyboard, plays the song's audio, and imports songs from Dropbox or Google Drive. The
 * activity is the one observer of the managers' events and the one listener of its popups, dialogs
 * and views, so these call back into it. A song edit goes from the keyboard or a popup into the
 * Song, then to a header and grid refresh. Play goes through generate() on the connected server
 * when the audio is stale, and playback then reports through the sound callbacks. Cloud network
 * work runs on a background thread behind a progress dialog; its results reach the shared fields
 * only through runOnUiThread.
 */
package com.zenmevel.bandinabox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenmevel.bandinabox.BBLib;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.DownloadCallBack;
import com.zenmevel.bandinabox.core.FileManager;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.ServerManager;
import com.zenmevel.bandinabox.core.SettingsManager;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.SongManager;
import com.zenmevel.bandinabox.core.SoundManager;
import com.zenmevel.bandinabox.core.observer.BBObserver;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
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
import com.zenmevel.bandinabox.ui.util.MyArrayAdapter;
import com.zenmevel.bandinabox.ui.util.MyDriveAdapter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the song header, the chord grid and the chord keyboard.
 */
public class MainActivity extends Activity implements BBObserver,
		ChordsView.ChordsViewListener, KeyboardView.KeyboardViewListener,
		HeaderPopup.HeaderPopupListener, KeySignPopup.KeySignPopupListener,
		MenuPopup.PopupViewListener, BBDialog.BBDialogListener, View.OnClickListener,
		IServerAutoconnector, DownloadCallBack, DownloadDialog.DownloadDialogListener,
		DropBoxSaveAs.GetFilePathToSave, GoogleSaveAs.GetGoogleFilePathToSave {

	/** How long the connection to the last server may take at start. */
	static final int				AUTOCONNECT_MSEC = 20000;


	/* ***  File menu items  *** */
	static final int				FILE_NEW = 0,
									FILE_OPEN = 1,
									FILE_SAVE = 2,
									FILE_SAVEAS = 3,
									FILE_DOWNLOAD = 4,
									FILE_GEN = 5,
									FILE_SERVER = 6,
									FILE_ABOUT = 7;

	/* ***  Import: the cloud services' addresses follow the setting stub.cloud.url  *** */
	static final int				REQUEST_GOOGLE_SIGNIN = 1;
	/**
	 * A system property; when it is set, every cloud address below is built on it, and when it is
	 * not, the services' public endpoints are used.
	 */
	static final String				CLOUD_URL = System.getProperty("stub.cloud.url");
	/**
	 * The client id goes into the sign-in address, and both id and secret go into the token
	 * request of onActivityResult.
	 */
	static final String				GOOGLE_CLIENT_ID = "bandinabox-android",
									GOOGLE_CLIENT_SECRET = "bandinabox",
									GOOGLE_REDIRECT = "http://localhost",
									GOOGLE_AUTH_URL = CLOUD_URL != null ? CLOUD_URL + "/o/oauth2/auth"
											: "https://accounts.google.com/o/oauth2/auth",
									GOOGLE_TOKEN_URL = CLOUD_URL != null ? CLOUD_URL + "/token"
											: "https://oauth2.googleapis.com/token",
									GOOGLE_ROOT_URL = CLOUD_URL != null ? CLOUD_URL + "/" : Drive.DEFAULT_ROOT_URL;
	/**
	 * Used only when the first Dropbox session is built in dropboxSelected().
	 */
	static final String				DROPBOX_KEY = "bandinabox",
									DROPBOX_SECRET = "bandinabox";

	/* ***  Settings menu items  *** */
	static final int				SETT_PATCH = 0,
									SETT_VOLUME = 1,
									SETT_PANNING = 2,
									SETT_REVERB = 3,
									SETT_SONGSETT = 4,
									SETT_PREFS = 5;

	/**
	 * Set first in onCreate() and returned by getActivity(), so each new activity, including one
	 * made by recreate(), replaces it.
	 */
	private static MainActivity		activity = null;

	/** The Dropbox file list, in multiple choice. */
	public ListView					droplistView;
	/**
	 * Created once with the activity, so the Drive sign-in, its folder stack and its adapter
	 * outlive each browser dialog.
	 */
	private DriveView				driveView = new DriveView();

	/**
	 * Null until Dropbox is first chosen; onResume, openBrowser and onBrowserButton rely on that
	 * order.
	 */
	AndroidAuthSession				dropboxSession;
	DropboxAPI<AndroidAuthSession>	dropboxApi;
	/**
	 * The folder listed last; only the UI thread writes it, after a listing succeeds.
	 */
	String							dropboxPath = "/";
	/**
	 * dropboxRows holds the folders and songs the list shows, while dropboxAll keeps every entry
	 * so importSongs can find a song's render beside it.
	 */
	ArrayList<DropboxAPI.Entry>		dropboxRows = new ArrayList<DropboxAPI.Entry>(),
									dropboxAll = new ArrayList<DropboxAPI.Entry>();
	MyArrayAdapter					dropboxAdapter;
	/** The browser of the service in use, the progress of its network work, the songs chosen. */
	Dialog							cloudBrowser;
	/**
	 * Built lazily and reused by each inBackground() run.
	 */
	Dialog							busy;
	/**
	 * The items chooseSongs() picked, held until the save-as dialog returns a folder.
	 */
	private List<Object>			importing;

	Song							song;
	ChordsView						chordsView;
	KeyboardView					kbdView;
	private boolean					connected = false;

	/**
	 * The theme this activity was built with; compared after the preferences dialog to tell
	 * whether the skin changed.
	 */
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
		// Display units and the skin are read before super.onCreate because the theme must be set
		// before any view is inflated.
		DisplayUnits.initSingleton(this);
		themeId = SkinManager.getSingleton().getThemeId();
		setTheme(themeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Managers are initialized before the session song is loaded, since the load goes through
		// SongManager.
		BBManager.getSingleton().initialize(this);

		chordsView = (ChordsView)findViewById(R.id.chordsView);
		kbdView = (KeyboardView)findViewById(R.id.kbdView);
		// The song saved by onPause() comes back here, so an edit survives the activity being
		// rebuilt.
		song = SongManager.getSingleton().loadSession();
		SoundManager.getSingleton().setPlayCurSong(song);
		updateHeader();
		initHeader();

		// The grid and the keyboard size themselves from the laid out screen.
		final View mainLayout = findViewById(R.id.mainLayout);
		// Runs after the first layout pass, when mainLayout has a height the keyboard can size
		// itself to; only then is the splash hidden.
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
		// Gives the last server AUTOCONNECT_MSEC (20 seconds) to connect; onServerConnected stops
		// the attempt early.
		ServerAutoconnector.getAutoConnector().tryConnect(AUTOCONNECT_MSEC);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Dropbox sign-in comes back here.
		if (dropboxSession != null && dropboxSession.authenticationSuccessful())
			finishDropboxSignIn();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, not only on exit, so the song loaded in onCreate is never older
		// than the last time the screen was left.
		SongManager.getSingleton().saveSession(song);
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped before the activity goes, since SoundManager is a singleton that
		// outlives it.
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
		filePopup.setButtonIndex(R.id.filepopup_download, FILE_DOWNLOAD);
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
		// A loaded sound is paused or resumed in place; otherwise play() may first have to
		// generate the audio.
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
			// The popup answers through hdrpopupChangeValue with this button as parent; tempo
			// ranges from 40 to 240.
			headerPopup.popup("Tempo", v, 0, song.getTempo(), 40, 240);
			break;
		case R.id.btnChorusBegin:
			// The chorus values range from 1 to Song.CHORDS_NUM.
			headerPopup.popup("Chorus Begin", v, 0, song.getChorusBegin(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnChorusEnd:
			headerPopup.popup("Chorus End", v, 0, song.getChorusEnd(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnChorusNum:
			headerPopup.popup("Choruses", v, 0, song.getChorusNum(), 1, Song.CHORDS_NUM);
			break;
		case R.id.btnKey:
			keySignPopup.popup(v, 0, song.getKeySignature());
			break;
		}
	}

	@Override
	public void hdrpopupChangeValue(View parent, int value) {
		// The parent is the header button that opened the popup, so its id tells which song value
		// to set.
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
		// Every value change redraws the grid as well as the header.
		chordsView.redrawCells();
	}

	@Override
	public void keysignChangeValue(String value) {
		song.setKeySignature(value);
		updateHeader();
	}

	@Override
	public void onPopupButtonSelected(MenuPopup popup, int index) {
		// Any popup but the file menu is taken as the settings menu.
		if (popup == filePopup)
			onFileMenu(index);
		else
			onSettingsMenu(index);
	}

	private void onFileMenu(int index) {
		BBDialog dlg = null;
		switch (index) {
		// Playback stops before the song is replaced, so the sound never plays a song the screen
		// no longer shows.
		case FILE_NEW:
			SoundManager.getSingleton().stop();
			setSong(SongManager.getSingleton().newSong());
			return;
		case FILE_OPEN:
			dlg = new OpenDialog();
			break;
		case FILE_SAVE:
			// A song that already has a file is saved in place; one without a file goes on to the
			// Save As dialog.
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
		case FILE_DOWNLOAD:
			// Cases that return show their own dialog or act at once; only the ones that break
			// share the listener and show() below.
			new DownloadDialog(this, this).show();
			return;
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
		// Setting the listener is what brings OpenDialog and SaveAsDialog back through
		// bbDialogDismiss.
		dlg.setBBDialogListener(this);
		dlg.show();
	}

	private void onSongSaved() {
		// The song forgets its unsaved changes first, so the header then shows the saved state.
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
		// Only the preferences dialog gets this activity as listener; the mixer and song settings
		// dialogs change the song directly and report nothing back.
		case SETT_PREFS:
			dlg = new PreferencesDialog();
			dlg.setBBDialogListener(this);
			break;
		}
		dlg.show();
	}

	@Override
	public void bbDialogDismiss(BBDialog dialog, int tag, boolean ok) {
		// A cancelled dialog changes nothing, not even the header.
		if (!ok)
			return;
		// A StyleListDialog matches no branch and only reaches updateHeader, which shows the newly
		// chosen style's name.
		if (dialog instanceof OpenDialog)
			setSong(((OpenDialog)dialog).getSong());
		else if (dialog instanceof SaveAsDialog)
			onSongSaved();
		else if (dialog instanceof PreferencesDialog) {
			switch (((PreferencesDialog)dialog).getAction()) {
			case PreferencesDialog.ACTION_PREFS:
				// A new skin is a new theme, which only a new activity takes.
				if (SkinManager.getSingleton().getThemeId() != themeId) {
					// The new activity reads the new theme in onCreate, and the session song goes
					// with it through onPause and loadSession.
					recreate();
					return;
				}
				// With the same theme, the grid and keyboard are restyled in place.
				chordsView.updateSkin();
				loadKeyboard();
				break;
			case PreferencesDialog.ACTION_RESET:
				recreate();
				return;
			case PreferencesDialog.ACTION_ERASE:
				// The erase action leaves the screen with a fresh empty song.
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
		// The song's own check comes first; the server check runs only when that one passes, so
		// only one message is ever shown.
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
		// Either a changed song or missing cached audio sends playback through generate();
		// onSongGenerated then calls play() again, which re-checks both conditions.
		if (song.isSongChanged() || !SongManager.getSingleton().getCacheFile().isMp4Exists()) {
			generate();
			return;
		}
		try {
			// The sound is told the current song before playback, since setSong() may have changed
			// it since the last play.
			SoundManager.getSingleton().setPlayCurSong(song);
			SoundManager.getSingleton().playSong(SongManager.getSingleton().getCacheFile());
		} catch (Exception e) {
			// Any failure to start playback is shown, and the header stays as it was.
			InfoManager.showError(e.getLocalizedMessage());
		}
	}

	private void showPlaying(boolean playing) {
		Button play = (Button)findViewById(R.id.hdrPlayButton);
		play.setText(playing ? "Pause" : "Play");
		// The button's label and its image always change together.
		play.setBackgroundResource(playing ? R.drawable.hdr_btn_pause : R.drawable.hdr_btn_play);
	}

	private void showStopped() {
		showPlaying(false);
		// The stop button turns to its disabled image and the grid leaves playing mode.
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
		// The cursor moves to the first bar and beat, because the old position may mean nothing in
		// the new song.
		chordsView.setCurrentChordAndBeat(0, 0, true);
		loadKeyboard();
		updateHeader();
	}

	/**
	 * Loads the current bar's first chord into the keyboard, shown transposed.
	 */
	private void loadKeyboard() {
		// The chord list of the current bar is read at index 0; kbdUpdateBeat loads the other
		// beats.
		kbdView.setChord(song.getChord(chordsView.getCurrentChord()).get(0), true);
	}

	/**
	 * The transpose preference is a position in R.array.transpose_arrays: 12 is none, 0..11 are
	 * +1..+12, and 13..24 are -1..-12.
	 */
	private static int transposeAmount() {
		int t = Preferences.getTranspose();
		// For example, 12 gives 0, 2 gives +3, 11 gives +12, 13 gives -1 and 24 gives -12.
		return t == 12 ? 0 : t < 12 ? t + 1 : 12 - t;
	}

	/**
	 * Shows the song's values in the header.
	 */
	private void updateHeader() {
		Style style = song.getStyle();
		setText(R.id.btnTitle, song.getTitle());
		// A song with no style yet shows the placeholder "Style".
		setText(R.id.btnStyle, style == null ? "Style" : style.getUIName());
		setText(R.id.btnTempo, "Tempo\n" + song.getTempo());
		setText(R.id.btnKey, "Key\n" + song.getKeySignature());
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

	private static void setText(int id, Dialog dialog, String text) {
		((TextView)dialog.findViewById(id)).setText(text);
	}

	/* ***  Import from Dropbox and Google Drive  *** */
	@Override
	public void buttonValue(int value) {
		// The chooser reports 1 for Dropbox, and any other value opens Google Drive.
		if (value == 1)
			dropboxSelected();
		else
			googleDriveSelected();
	}

	@Override
	public void dropboxSelected() {
		// One session and API object are kept for the activity's life, so a link made once serves
		// later browsers.
		if (dropboxSession == null) {
			dropboxSession = new AndroidAuthSession(new AppKeyPair(DROPBOX_KEY, DROPBOX_SECRET),
					Session.AccessType.DROPBOX);
			dropboxApi = new DropboxAPI<AndroidAuthSession>(dropboxSession);
		}
		// The adapter is rebuilt on the new list each time, over the rows of the last listing.
		droplistView = openBrowser(false);
		dropboxAdapter = new MyArrayAdapter(this, dropboxRows, dropboxAll);
		droplistView.setAdapter(dropboxAdapter);
		// An unlinked session shows an empty list until the user signs in.
		if (dropboxSession.isLinked())
			listDropbox(dropboxPath);
	}

	/**
	 * A session that has just signed in keeps its token, and the browser lists the top folder.
	 */
	private void finishDropboxSignIn() {
		// Stores the session's token; it must run before any listing, since listDropbox needs a
		// linked session.
		dropboxSession.finishAuthentication();
		setText(R.id.sign_in_out, cloudBrowser, "Sign out");
		listDropbox("/");
	}

	private void listDropbox(final String path) {
		inBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Asks for the folder with its contents, at most 1000 entries.
					DropboxAPI.Entry dir = dropboxApi.metadata(path, 1000, null, true, null);
					final ArrayList<DropboxAPI.Entry> rows = new ArrayList<DropboxAPI.Entry>();
					// The list shows folders, for browsing, and songs, for import; other files
					// stay only in all.
					for (DropboxAPI.Entry e : dir.contents)
						if (e.isDir || isSong(e.fileName()))
							rows.add(e);
					final ArrayList<DropboxAPI.Entry> all = new ArrayList<DropboxAPI.Entry>(dir.contents);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Path and rows change only after a listing succeeds, so a failed one
							// leaves the browser where it was.
							dropboxPath = path;
							dropboxRows = rows;
							dropboxAll = all;
							dropboxAdapter.setNamesAndAllEntry(rows, all);
							showList(droplistView, dropboxAdapter);
						}
					});
				} catch (Exception e) {
					showErrorLater("Can't list the Dropbox folder: " + e.getMessage());
				}
			}
		});
	}

	@Override
	public void googleDriveSelected() {
		// With no Drive client yet, sign-in comes first; onActivityResult builds the client and
		// calls this method again.
		if (driveView.drive == null) {
			Intent signIn = new Intent(this, WebViewClass.class);
			signIn.putExtra("url", GOOGLE_AUTH_URL + "?response_type=code&client_id=" + GOOGLE_CLIENT_ID
					+ "&redirect_uri=" + GOOGLE_REDIRECT + "&scope=https://www.googleapis.com/auth/drive.readonly");
			startActivityForResult(signIn, REQUEST_GOOGLE_SIGNIN);
			return;
		}
		driveView.list = openBrowser(true);
		// The adapter is created once and kept in driveView across browser dialogs.
		if (driveView.adapter == null) {
			driveView.adapter = new MyDriveAdapter(this, new ArrayList<File>());
			driveView.adapter.setAllGoogleFiles(driveView.allFiles);
		}
		driveView.list.setAdapter(driveView.adapter);
		// The folder on top of the stack is listed, which is "root" the first time.
		listDrive(driveView.folders.get(driveView.folders.size() - 1));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the sign-in request ending with that result code carries an authorization code.
		if (requestCode != REQUEST_GOOGLE_SIGNIN || resultCode != 1001)
			return;
		final String code = data.getStringExtra("code");
		inBackground(new Runnable() {
			@Override
			public void run() {
				try {
					NetHttpTransport transport = new NetHttpTransport();
					// The code is exchanged for an access token with the client id and secret, off
					// the main thread.
					String token = new AuthorizationCodeTokenRequest(transport, GsonFactory.getDefaultInstance(),
							new GenericUrl(GOOGLE_TOKEN_URL), code).setRedirectUri(GOOGLE_REDIRECT)
							.setClientAuthentication(new ClientParametersAuthentication(GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET))
							.execute().getAccessToken();
					Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token);
					// The client is built on GOOGLE_ROOT_URL, so it follows the same address
					// setting as the sign-in.
					final Drive drive = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), credential)
							.setRootUrl(GOOGLE_ROOT_URL).setApplicationName(getString(R.string.app_name)).build();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The client is stored on the UI thread, and the second call of
							// googleDriveSelected() now opens the browser.
							driveView.drive = drive;
							googleDriveSelected();
						}
					});
				} catch (Exception e) {
					showErrorLater("Can't sign in to Google Drive: " + e.getMessage());
				}
			}
		});
	}

	private void listDrive(final String folderId) {
		inBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// The query asks for the folder's children that are not in the trash.
					final List<File> all = driveView.drive.files().list()
							.setQ("'" + folderId + "' in parents and trashed = false").execute().getItems();
					final List<File> rows = new ArrayList<File>();
					for (File f : all)
						if (DriveView.FOLDER.equals(f.getMimeType()) || isSong(f.getTitle()))
							rows.add(f);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A folder is pushed on the stack only when it is not already on top,
							// so a refresh or a step up never adds a duplicate.
							if (!folderId.equals(driveView.folders.get(driveView.folders.size() - 1)))
								driveView.folders.add(folderId);
							// allFiles keeps every entry, songs or not, for the render lookup in
							// importSongs.
							driveView.allFiles = all;
							driveView.adapter.setAllFiles(rows);
							driveView.adapter.setAllGoogleFiles(all);
							showList(driveView.list, driveView.adapter);
						}
					});
				} catch (Exception e) {
					showErrorLater("Can't list the Google Drive folder: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Shows the browser of R.layout.dropbox for either service and returns its file list.
	 */
	private ListView openBrowser(final boolean google) {
		// A new dialog is built on each call, and cloudBrowser always holds the latest.
		cloudBrowser = new DropBoxPopup(this);
		cloudBrowser.setContentView(R.layout.dropbox);
		// The Google browser opens only after sign-in, so it always shows "Sign out"; the || keeps
		// dropboxSession from being read on the Google path, where it may be null.
		setText(R.id.sign_in_out, cloudBrowser, google || dropboxSession.isLinked() ? "Sign out" : "Sign in");
		final ListView list = (ListView)cloudBrowser.findViewById(R.id.sampleListView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a folder lists it; tapping a file only toggles its check mark.
				if (google) {
					File f = driveView.adapter.getItem(position);
					if (DriveView.FOLDER.equals(f.getMimeType()))
						listDrive(f.getId());
				} else if (dropboxAdapter.getItem(position).isDir)
					listDropbox(dropboxAdapter.getItem(position).path);
				// A file's check mark follows the list's checked positions.
				((android.widget.BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
			}
		});
		View.OnClickListener buttons = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBrowserButton(v.getId(), google);
			}
		};
		int[] ids = { R.id.sign_in_out, R.id.dropbox_refresh, R.id.button_up, R.id.button_save_selected,
				R.id.button_save_all, R.id.button_close };
		for (int id : ids)
			cloudBrowser.findViewById(id).setOnClickListener(buttons);
		cloudBrowser.show();
		return list;
	}

	private void onBrowserButton(int id, boolean google) {
		// The Drive folder stack; its top is the folder shown.
		ArrayList<String> folders = driveView.folders;
		switch (id) {
		case R.id.sign_in_out:
			if (google) {
				// Dropping the client makes the next googleDriveSelected() sign in again.
				driveView.drive = null;
				cloudBrowser.dismiss();
			} else if (dropboxSession.isLinked()) {
				dropboxSession.unlink();
				setText(R.id.sign_in_out, cloudBrowser, "Sign in");
				// The rows are cleared but dropboxAll is kept, and the list is refreshed empty.
				dropboxAdapter.setNamesAndAllEntry(dropboxRows = new ArrayList<DropboxAPI.Entry>(), dropboxAll);
				showList(droplistView, dropboxAdapter);
			} else {
				// Starts the sign-in outside the app; in most cases the result arrives in
				// onResume(), and the check below covers a session that is already done.
				dropboxSession.startAuthentication(this);
				if (dropboxSession.authenticationSuccessful())
					finishDropboxSignIn();
			}
			break;
		case R.id.dropbox_refresh:
			if (google)
				listDrive(folders.get(folders.size() - 1));
			else if (dropboxSession.isLinked())
				listDropbox(dropboxPath);
			break;
		case R.id.button_up:
			// The Drive stack never drops below "root".
			if (google && folders.size() > 1) {
				folders.remove(folders.size() - 1);
				listDrive(folders.get(folders.size() - 1));
			} else if (!google && !dropboxPath.equals("/"))
				listDropbox(dropboxPath.substring(0, dropboxPath.lastIndexOf('/') + 1).replaceAll("(.)/$", "$1"));
			break;
		case R.id.button_save_selected:
		case R.id.button_save_all:
			chooseSongs(google, id == R.id.button_save_all);
			break;
		case R.id.button_close:
			cloudBrowser.dismiss();
			break;
		}
	}

	/**
	 * The checked songs, or all the songs of the folder, then the folder to save them to.
	 */
	private void chooseSongs(boolean google, boolean all) {
		ListView list = google ? driveView.list : droplistView;
		List<Object> chosen = new ArrayList<Object>();
		ArrayList<String> names = new ArrayList<String>();
		// Only song entries count; folders are never imported even when checked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String name = google ? ((File)item).getTitle() : ((DropboxAPI.Entry)item).fileName();
			if (isSong(name) && (all || list.isItemChecked(i))) {
				chosen.add(item);
				names.add(name);
			}
		}
		if (chosen.isEmpty()) {
			InfoManager.showError("No songs chosen");
			return;
		}
		// Held until the save-as dialog returns a folder through its callback.
		importing = chosen;
		if (google) {
			// The dialog is told whether more than one song was chosen, and is given the first
			// name.
			GoogleSaveAs dlg = new GoogleSaveAs(song, chosen.size() > 1, names.get(0));
			dlg.setGoogleListener(this);
			dlg.show();
		} else {
			DropBoxSaveAs dlg = new DropBoxSaveAs(song, chosen.size() > 1, names.get(0));
			dlg.setDropBoxListener(this);
			dlg.show();
		}
	}

	@Override
	public void getFilePathToSave(String path, DropBoxSaveAs dlg) {
		// The dialog closes before importing, and the folder it returned goes to importSongs.
		dlg.dismiss();
		importSongs(path, false);
	}

	@Override
	public void getGoogleFilePathToSave(String path, GoogleSaveAs dlg) {
		dlg.dismiss();
		importSongs(path, true);
	}

	/**
	 * Downloads each chosen song into the folder of the songs root, turns it into the app's song
	 * file, and keeps a rendered audio that stands beside it as the song's audio.
	 */
	private void importSongs(final String folder, final boolean google) {
		// The lists are captured on the UI thread before the thread starts, so a later selection
		// or listing does not change this run.
		final List<Object> chosen = importing;
		final List<?> all = google ? driveView.allFiles : dropboxAll;
		inBackground(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> failed = new ArrayList<String>();
				for (Object item : chosen) {
					String name = google ? ((File)item).getTitle() : ((DropboxAPI.Entry)item).fileName();
					// Chosen entries pass isSong(), so each name has a dot; for "Blues.MGU", base
					// is "Blues".
					String base = name.substring(0, name.lastIndexOf('.'));
					SongFile file = new SongFile(FileManager.getSingleton().getSongsRoot(), folder, base);
					// As with the server's songs: nothing of an older song, nor of a failed import, stays.
					SongManager.deleteSong(file);
					try {
						// The temp file keeps the original extension, such as ".MGU".
						java.io.File mgu = FileManager.getSingleton().createTempFile("import", name.substring(base.length()));
						download(item, mgu);
						// The downloaded song is converted into the song file's text file, with a
						// second temp file for the converter's work.
						BBLib.convertSongToText(mgu.getPath(), file.getTxtLocalFile().getPath(),
								FileManager.getSingleton().createTempFile("import", ".txt").getPath());
						for (Object other : all) {
							String audio = google ? ((File)other).getTitle() : ((DropboxAPI.Entry)other).fileName();
							// Case-insensitive, with base taken literally: for "Blues",
							// "blues_render.m4a" or "Blues render.MP4" match and become the song's
							// audio.
							if (audio.matches("(?i)\\Q" + base + "\\E[ _]render\\.(m4a|mp4)"))
								download(other, file.getMp4LocalFile());
						}
					} catch (Exception e) {
						// A failure removes whatever was written for that song and goes on with
						// the next one.
						SongManager.deleteSong(file);
						failed.add(name);
					}
				}
				if (!failed.isEmpty())
					showErrorLater("Can't download " + failed);
			}
		});
	}

	private void download(Object item, java.io.File to) throws Exception {
		// The output file is closed in finally, whatever the download does.
		OutputStream os = new FileOutputStream(to);
		try {
			// A Drive File streams its media in 64 KB chunks; anything else is taken as a Dropbox
			// entry.
			if (item instanceof File) {
				InputStream is = driveView.drive.files().get(((File)item).getId()).executeMediaAsInputStream();
				byte[] buf = new byte[65536];
				for (int n; (n = is.read(buf)) != -1;)
					os.write(buf, 0, n);
				is.close();
			} else
				dropboxApi.getFile(((DropboxAPI.Entry)item).path, null, os, null);
		} finally {
			os.close();
		}
	}

	/** Songs of the desktop program: .MGU, .SGU and the like. */
	private static boolean isSong(String name) {
		// For example, "song.MGU" gives "mgu" and "x.SG1" gives "sg1"; a name with no dot, or one
		// whose only dot is first, is rejected by the index check.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return name.lastIndexOf('.') > 0 && (ext.startsWith("mg") || ext.startsWith("sg"));
	}

	private void showList(ListView list, android.widget.BaseAdapter adapter) {
		// Old checked positions are cleared, since the same positions now hold other items.
		list.clearChoices();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Network work runs off the main thread while R.layout.progressbar1 shows.
	 */
	private void inBackground(final Runnable work) {
		// The dialog is not cancelable, so it stays until the work's thread finishes.
		if (busy == null) {
			busy = new Dialog(this, R.style.dialog_progress);
			busy.setContentView(R.layout.progressbar1);
			busy.setCancelable(false);
		}
		busy.show();
		new Thread() {
			@Override
			public void run() {
				// Each work here catches its own errors and reports them through showErrorLater,
				// so the dismissal below is reached.
				work.run();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dismissal is posted to the UI thread, since the dialog may only be
						// touched there.
						busy.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * Lets a background thread show an error on the UI thread.
	 */
	private void showErrorLater(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InfoManager.showError(message);
			}
		});
	}

	/* ***  ServerManagerObserver  *** */
	@Override
	public void onServerConnected() {
		connected = true;
		showServerStatus(R.drawable.status_server_ok);
		// The server is saved as the last one, so the next start autoconnects to it, and any
		// autoconnect still running stops.
		SettingsManager.getSingleton().saveLastServer(ServerManager.getSingleton().getCurrentServer());
		ServerAutoconnector.getAutoConnector().stopAutoconnect();
	}

	@Override
	public void onServerDisconnected(String message) {
		connected = false;
		showServerStatus(R.drawable.status_server_fail);
		// A disconnect always marks the status, but its message is shown only when there is one
		// and the server manager is not silent.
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
		// Once styles are parsed, the header can show the style's name.
		updateHeader();
	}

	/* ***  SongManagerObserver  *** */
	@Override
	public void onSongGenerated() {
		// Generation stores the audio, and play() checks it again before playing it.
		play();
	}

	@Override
	public void onSongGenerateError(String message) {
		InfoManager.showError(message);
	}

	/* ***  SoundManagerObserver  *** */
	@Override
	public void onSoundStart() {
		// Entering playing mode is skipped when the grid is already in it.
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
		// A negative bar only updates the playing mark; the cursor and keyboard stay where they
		// are.
		if (bar >= 0) {
			chordsView.setCurrentChordAndBeat(bar, 0, true);
			loadKeyboard();
		}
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
		// The sound jumps to the chosen bar, and the grid's mark follows.
		SoundManager.getSingleton().playFromBar(playingIndex);
		chordsView.setCurrentPlaying(playingIndex);
	}

	/* ***  KeyboardViewListener  *** */
	@Override
	public void kbdUpdateChord(String chord) {
		// The keyboard shows the chord transposed; the song keeps it as written.
		int amount = transposeAmount();
		// An empty chord, or a transpose of 0, is stored as given.
		if (amount != 0 && chord.length() > 0)
			chord = UTranspose.getSingleton(this).returnNewChordWithParam(chord, "C", -amount);
		// The chord is written at the grid's current bar and beat.
		song.setChord(chord, chordsView.getCurrentChord(), chordsView.getCurrentBeat());
		chordsView.redrawCells();
	}

	@Override
	public void kbdUpdateBeat(int beat) {
		chordsView.setCurrentBeat(beat);
		// The keyboard loads that beat's chord from the current bar, unlike loadKeyboard(), which
		// always takes the first.
		kbdView.setChord(song.getChord(chordsView.getCurrentChord()).get(beat), false);
	}

	@Override
	public void kbdUpdateChords() {
		chordsView.reloadData();
	}

	@Override
	public void kbdNextChord() {
		int next = chordsView.getCurrentChord() + 1;
		// At the last bar (Song.CHORDS_NUM - 1) the cursor stays put.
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
	 * The Google Drive browser: its file list, in multiple choice, and the folders opened.
	 */
	public static class DriveView {
		/**
		 * The MIME type Google Drive gives its folders.
		 */
		static final String			FOLDER = "application/vnd.google-apps.folder";

		ListView					list;
		Drive						drive;
		MyDriveAdapter				adapter;
		/**
		 * A stack of folder ids, starting at "root", with the shown folder on top.
		 */
		ArrayList<String>			folders = new ArrayList<String>();
		/**
		 * Every entry of the last listing, songs or not, for the render lookup in importSongs.
		 */
		List<File>					allFiles = new ArrayList<File>();

		DriveView() {
			folders.add("root");
		}

		public ListView getGoogleListView() {
			return list;
		}
	}
}
