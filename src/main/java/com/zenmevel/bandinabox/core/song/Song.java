/*
 * Holds one song's editable state: a grid of 255 bars with four beat slots each, a part marker per
 * bar, seven-channel mixer settings, and chorus, tag and arrangement options. load reads key/value
 * lines through a SongReader and groups them by lowercase key. It moves the keys it knows into
 * fields and keeps the rest as raw lines, which saveToStream writes back after the known fields.
 * The header saveToStream writes depends on the writer's type. Two dirty flags are kept through
 * setModify and cleared by the onSong callbacks. A per-bar timing table is derived from the tempo,
 * the chorus values and any per-bar tempo changes read from the file.
 */
package com.zenmevel.bandinabox.core.song;

import android.util.Log;

import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.StyleManager;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.util.ChordParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Song {
	final static public String DEFAULT_TITLE = "Untitled";
	final static public String DEFAULT_NAME = "Untitled";
	/**
	 * Number of bars; each bar holds four beat slots, and files number bars and beats from 1 while
	 * the lists use 0.
	 */
	final static public int CHORDS_NUM = 255;
	/**
	 * toggleMarker cycles a bar through these three values in order.
	 */
	final static public int MARKER_NONE = 0;
	final static public int MARKER_BLUE = 1;
	final static public int MARKER_GREEN = 2;
    /**
     * Channel numbers index the seven-element mixer arrays and are also bit positions in
     * mixerVolumeMute.
     */
    final public static int MIXER_BASS = 0;
    final public static int MIXER_DRUMS = 1;
    final public static int MIXER_PIANO = 2;
    final public static int MIXER_GUITAR = 3;
    final public static int MIXER_STRINGS = 4;
    final public static int MIXER_MELODY = 5;
    final public static int MIXER_SOLOIST = 6;
 	/**
 	 * One inner list per bar with four beat strings, where "" means no chord; initChords sizes it
 	 * once and nothing later adds or removes bars.
 	 */
 	ArrayList<ArrayList<String> > chords = new ArrayList<ArrayList<String> >(); 
	ArrayList<Integer> markers = new ArrayList<Integer>();
	private SongFile songFile;
	private String title;
	private String style;
	private String keySignature;
	private int tempo;

	private int chorusBegin;
	private int chorusEnd;
	private int chorusNum;
	private int[] mixerVolume = new int[7];
	/**
	 * Bit n set means channel n is muted, so 0 means every channel plays.
	 */
	private int mixerVolumeMute;
	private int[] mixerPanning = new int[7];
	private int[] mixerReverb = new int[7];
	private boolean tagEnabled;
	private int tagJump;
	private int tagBegin;
	private int tagEnd;
	private boolean varyStyle;
	private boolean allowPushes;
	private boolean allowRestsFirst;
	private boolean allowRestsMiddle;
	private boolean allowRestsLast;
	private int mixerPatchMelody;
	private int mixerPatchSoloist;
	private int mixerPatchRealSoloist;
	
	/**
	 * Raw "Key=value" lines that load did not consume, with the key in its first-seen spelling,
	 * written back unchanged at the end of saveToStream.
	 */
	ArrayList<String> unknownLines = new ArrayList<String>();
	/**
	 * fileChanged is set by every edit through setModify; songChanged only by edits that pass
	 * true, so marker and title changes leave it alone.
	 */
	private boolean fileChanged;
	private boolean songChanged;
	
	/**
	 * initChords must run before setDefaults, which only overwrites existing slots with set;
	 * neither calls setModify, and both flags are cleared here so a new song starts clean.
	 */
	public Song() {
		initChords();
		setDefaults();
		fileChanged = false;
		songChanged = false;
	}

	/**
	 * Any exception from load propagates, so no Song is returned for input that fails to parse.
	 */
	public Song(SongFile file, SongReader reader) throws Exception {
		this.songFile = file;
		initChords();
		setDefaults();
		load(reader);
		fileChanged = false;
		songChanged = false;
	}

	/**
	 * Appends rather than replaces, so a second call would grow both lists beyond CHORDS_NUM.
	 */
	void initChords() {
		for (int i = 0; i < CHORDS_NUM; i++) {
			ArrayList<String> l = new ArrayList<String>();
			l.add("");
			l.add("");
			l.add("");
			l.add("");
			chords.add(l); 
			markers.add(MARKER_NONE);
		}
	}
	
	/**
	 * Resets every bar in place and takes the style from the StyleManager's last used style, so a
	 * new song inherits the most recent choice.
	 */
	void setDefaults() {
		for (int i = 0; i < CHORDS_NUM; i++) {
			ArrayList<String> c = chords.get(i);
			for (int j = 0; j < 4; j++)
				c.set(j, "");
			markers.set(i, MARKER_NONE);
		}
		title = DEFAULT_TITLE;
		style = StyleManager.getSingleton().getLastStyle();
		keySignature = "C";  // should we ignore this field?
		tempo = 140;
		chorusBegin = 1;
		chorusEnd = 16;
		chorusNum = 3;
		for (int i = 0; i < 7; i++) {
			mixerVolume[i] = 90;
			mixerPanning[i] = 64;
			mixerReverb[i] = 40;
		}
		mixerVolumeMute = 0;
		tagEnabled = false;
		tagJump = 32;
		tagBegin = 37;
		tagEnd = 40;
		varyStyle = true;
		allowPushes = true;
		allowRestsFirst = true;
		allowRestsMiddle = true;
		allowRestsLast = true;
		mixerPatchMelody = 25;
		mixerPatchSoloist = 27;
		mixerPatchRealSoloist = 0;
	}
	
	/**
	 * Returns the bar's own list rather than a copy, so changes made through it do not set the
	 * dirty flags.
	 */
	public ArrayList<String> getChord(int index) {
		return chords.get(index);
	}
	
	public int getMarker(int index) {
		return markers.get(index);
	}
	
	public int getChordsCount() {
		return chords.size();
	}
	
	/**
	 * Example: 2 becomes (2 + 1) % 3 = 0, back to MARKER_NONE.
	 */
	public void toggleMarker(int index) {
		markers.set(index, (markers.get(index) + 1) % 3);
		setModify(false);
	}
	
	/**
	 * beat must be 0 to 3 and index 0 to 254, or the list throws IndexOutOfBoundsException.
	 */
	public void setChord(String chord, int index, int beat) {
		chords.get(index).set(beat, chord);
		setModify(true);
	}
	
	public void setTempo(int tempo) {
		this.tempo = tempo;
		setModify(true);
	}
	
	public int getTempo() {
		return tempo;
	}

	public void setChorusBegin(int chorusBegin) {
		this.chorusBegin = chorusBegin;
		setModify(true);
	}
	
	public int getChorusBegin() {
		return chorusBegin;
	}

	public void setChorusEnd(int chorusEnd) {
		this.chorusEnd = chorusEnd;
		setModify(true);
	}
	
	public int getChorusEnd() {
		return chorusEnd;
	}

	public void setChorusNum(int chorusNum) {
		this.chorusNum = chorusNum;
		setModify(true);
	}
	
	public int getChorusNum() {
		return chorusNum;
	}

	public void setTitle(String title) {
		this.title = title;
		setModify(false);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only the name is stored, and it is recorded as the last style so later new songs default to
	 * it; getStyle looks the name up again on each call.
	 */
	public void setStyle(Style style) {
		this.style = style.getName();
		StyleManager.getSingleton().setLastStyle(this.style);
		setModify(true);
	}

	public Style getStyle() {
		return StyleManager.getSingleton().getStyle(style);
	}

	public void setKeySignature(String keySignature) {
		this.keySignature = keySignature;
		setModify(true);
	}
	
	public String getKeySignature() {
		return keySignature;
	}

	public void setMixerVolume(int mixer, int volume) {
		mixerVolume[mixer] = volume;
		setModify(true);
	}
	
	public int getMixerVolume(int mixer) {
		return mixerVolume[mixer];
	}

	public void setMixerVolumeMute(int mute) {
		mixerVolumeMute = mute;
		setModify(true);
	}
	
	/**
	 * Clears the channel's bit, then ORs in the new one; example: mask 1 with channel 2 muted
	 * gives (1 & ~4) | 4 = 5.
	 */
	public void setMixerVolumeMute(int mixer, boolean mute) {
		int m = mute ? 1 : 0;
		mixerVolumeMute = (mixerVolumeMute & ~(1 << mixer)) | (m << mixer);
		setModify(true);
	}

	public int getMixerVolumeMute() {
		return mixerVolumeMute;
	}

	public boolean getMixerVolumeMute(int mixer) {
		return (mixerVolumeMute & (1 << mixer)) != 0; 
	}

	public void setMixerPanning(int mixer, int panning) {
		mixerPanning[mixer] = panning;
		setModify(true);
	}
	
	public int getMixerPanning(int mixer) {
		return mixerPanning[mixer];
	}

	public void setMixerReverb(int mixer, int reverb) {
		mixerReverb[mixer] = reverb;
		setModify(true);
	}
	
	public int getMixerReverb(int mixer) {
		return mixerReverb[mixer];
	}
	
	public void setTagEnabled(boolean tagEnabled) {
		this.tagEnabled = tagEnabled;
		setModify(true);
	}
	
	public boolean isTagEnabled() {
		return tagEnabled;
	}

	public void setTagJump(int tagJump) {
		this.tagJump = tagJump;
		setModify(true);
	}
	
	public int getTagJump() {
		return tagJump;
	}

	public void setTagBegin(int tagBegin) {
		this.tagBegin = tagBegin;
		setModify(true);
	}
	
	public int getTagBegin() {
		return tagBegin;
	}

	public void setTagEnd(int tagEnd) {
		this.tagEnd = tagEnd;
		setModify(true);
	}
	
	public int getTagEnd() {
		return tagEnd;
	}

	public void setVaryStyle(boolean varyStyle) {
		this.varyStyle = varyStyle;
		setModify(true);
	}
	
	public boolean isVaryStyle() {
		return varyStyle;
	}

	public void setAllowPushes(boolean allowPushes) {
		this.allowPushes = allowPushes;
		setModify(true);
	}
	
	public boolean isAllowPushes() {
		return allowPushes;
	}

	public void setAllowRestsFirst(boolean allowRestsFirst) {
		this.allowRestsFirst = allowRestsFirst;
		setModify(true);
	}
	
	public boolean isAllowRestsFirst() {
		return allowRestsFirst;
	}

	public void setAllowRestsMiddle(boolean allowRestsMiddle) {
		this.allowRestsMiddle = allowRestsMiddle;
		setModify(true);
	}
	
	public boolean isAllowRestsMiddle() {
		return allowRestsMiddle;
	}

	public void setAllowRestsLast(boolean allowRestsLast) {
		this.allowRestsLast = allowRestsLast;
		setModify(true);
	}
	
	public boolean isAllowRestsLast() {
		return allowRestsLast;
	}

	public void setMixerPatchMelody(int mixerPatchMelody) {
		this.mixerPatchMelody = mixerPatchMelody;
		setModify(true);
	}
	
	public int getMixerPatchMelody() {
		return mixerPatchMelody;
	}

	public void setMixerPatchSoloist(int mixerPatchSoloist) {
		this.mixerPatchSoloist = mixerPatchSoloist;
		setModify(true);
	}
	
	public int getMixerPatchSoloist() {
		return mixerPatchSoloist;
	}

	public void setMixerPatchRealSoloist(int mixerPatchRealSoloist) {
		this.mixerPatchRealSoloist = mixerPatchRealSoloist;
		setModify(true);
	}
	
	public int getMixerPatchRealSoloist() {
		return mixerPatchRealSoloist;
	}
	
	public void setSongFile(SongFile songFile) {
		this.songFile = songFile;
	}
	
	public SongFile getSongFile() {
		return songFile;
	}
	
	public boolean isFileChanged() {
		return fileChanged;
	}

	public boolean isSongChanged() {
		return songChanged;
	}

	/**
	 * Returns null when generation can proceed, otherwise a message describing the problem.
	 */
	public String checkForGenerateErrors() {
		if (style == null)
			return "No style selected";
		return null;
	}

	public void onSongHasBeenGenerated() {
		songChanged = false;
	}
	
	public void onSongHasBeenSaved() {
		fileChanged = false;
		songChanged = false;
	}

	public void saveToStream(SongWriter os) {
		// The writer type selects the header: an upload or generate mode line, or the two dirty
		// flags when saving a session.
		if (os.getType() == SongWriter.TYPE_UPLOAD)
			os.write("Mode", "MakeMGUSongFile");
		else if (os.getType() == SongWriter.TYPE_GENERATE) 
			os.write("Mode", "Song");
		else if (os.getType() == SongWriter.TYPE_SAVESESSION) {
			os.write("Session_FileChanged", fileChanged);
			os.write("Session_SongChanged", songChanged);
		}
		
		os.write("WantUTF8", "1");
		if (os.getType() == SongWriter.TYPE_UPLOAD) {
			// The assertion only runs when Java assertions are enabled.
			assert(songFile != null): "saveToStream(UPLOAD): songFile is null";
			os.write("DestinationMakeMGUSongFileName", songFile.getTxtRemotePath());
		}
		
		os.write("MakeAACFile", "1");
		os.write("ProgramName", "Band-In-A-Box");
		os.write("ProgramVersionNumber", "1");
		
		if (songFile != null)
			os.write("SongFileName", songFile.getFileName());
		
		os.write("ProgramEXEName", "com.zenmevel.bandinabox");
		os.write("RealTracksOK", "1");
		
		if (os.getType() == SongWriter.TYPE_SAVE && songFile != null && getTitle().equals(DEFAULT_TITLE))
			setTitle(songFile.getUIName());
		os.write("SongTitle", getTitle());
		os.write("Tempo", getTempo());
		os.write("Key", getKeySignature());
		os.write("ChorusBegin", getChorusBegin());
		os.write("ChorusEnd", getChorusEnd());
		os.write("TotalChoruses", getChorusNum());
		if (style != null)
			os.write("MIDIStyle", style);
		
		if (os.getType() == SongWriter.TYPE_GENERATE) {
			if (Preferences.getSubstituteRealDrums())
				os.write("Preference_SubstituteRealDrumsforMIDIDrums", 1);
			os.write("Preferences_dBVolumeBoost", Preferences.getVolumeBoost());
		}
		
		// Each per-bar tempo entry goes out as bar number and tempo; both strings must parse as
		// integers or NumberFormatException stops the write.
		if (barTempoMap != null)
		for(Map.Entry<String, String> entry: barTempoMap.entrySet()) {
			int iKey = Integer.parseInt(entry.getKey());
			int iVal = Integer.parseInt(entry.getValue());
			
			os.write("BarTempoNum", iKey, iVal);
		}
		Log.v(null, "===" + os.toString());
		
		
		os.write("SongTagExists", isTagEnabled());
		os.write("SongTagJump", getTagJump());
		os.write("SongTagBegin", getTagBegin());
		os.write("SongTagEnd", getTagEnd());
		os.write("SongVaryMiddleStyle", isVaryStyle());
		os.write("AllowPushesInMiddleChoruses", isAllowPushes());
		os.write("NewAllowRestsInFirstChorus", isAllowRestsFirst());
		os.write("AllowRestsInMiddleChoruses", isAllowRestsMiddle());
		os.write("AllowRestsInLastChorus", isAllowRestsLast());

		os.write("TrackMIDIPatch", MIXER_MELODY, getMixerPatchMelody());
		os.write("TrackMIDIPatch", MIXER_SOLOIST, getMixerPatchSoloist());
		os.write("RealTracksSoloistOnlyNumber", getMixerPatchRealSoloist());

		// Written as "plays" flags, the inverse of the mute bits.
		for (int i = 0; i < 7; i++)
			os.write("SongPlayTrack", i, !getMixerVolumeMute(i));

		// TrackData subtype 1 is volume, 2 panning and 3 reverb, the same numbering load switches
		// on.
		for (int i = 0; i < 7; i++) {
			os.write("TrackData", i, 1, getMixerVolume(i));
		}
		
		for (int i = 0; i < 7; i++)
			os.write("TrackData", i, 2, getMixerPanning(i));
		for (int i = 0; i < 7; i++)
			os.write("TrackData", i, 3, getMixerReverb(i));
		
		// Bars are written 1-based and bars without a marker are skipped.
		for (int i = 0; i < markers.size(); i++) {
			int marker = markers.get(i);
			if (marker != MARKER_NONE)
				os.write("PartMarker", i + 1, marker);
		}
		
		// Only filled beats are written, as 1-based bar and beat numbers; for example bar index 4,
		// beat index 2 becomes "5,3".
		for (int i = 0; i < chords.size(); i++) {
			ArrayList<String> beats = chords.get(i);
			for (int j = 0; j < beats.size(); j++) {
				String ch = beats.get(j);
				if (ch.length() > 0) {
					os.write("Chord", i + 1, j + 1, ch);
				}
			}
		}

		// Unconsumed lines go last, so known fields always come before them.
		for (String line: unknownLines)
			os.write(line);
		
		if (os.getType() == SongWriter.TYPE_SAVE) 
			fileChanged = false;
	}
	
	
	/**
	 * Maps bar number text to tempo text from BarTempoNum lines; it stays null until load runs.
	 */
	Map<String, String> barTempoMap = null;
	void load(SongReader reader) throws Exception {
		boolean session_fileChanged = false;
		boolean session_songChanged = false;
		ChordParser cp = new ChordParser();
		
		SongReader.StringWrapper wkey = new SongReader.StringWrapper(); 
		SongReader.StringWrapper wval = new SongReader.StringWrapper(); 
		Map<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();
		Map<String, String> umap = new HashMap<String, String>();
		// First pass: collect every line, grouping repeated keys into one list in file order.
		while (reader.readLine(wkey, wval)) {
			String ukey = wkey.get();
			String key = ukey.toLowerCase();
			String val = wval.get();
			addValue(map, umap, key, val, ukey);
		}

		ArrayList<String> aChords = arrayForKey(map, "chord", true);
		
		ArrayList<String> aMarkers = arrayForKey(map, "partmarker", true);
		ArrayList<String> aPlayTrack = arrayForKey(map, "songplaytrack", true);
		ArrayList<String> aTrackPatch = arrayForKey(map, "trackmidipatch", true);
		ArrayList<String> aTrackData = arrayForKey(map, "trackdata", true);
		ArrayList<String> aBarTempo = arrayForKey(map, "bartemponum", true);
		barTempoMap = new HashMap<String, String>();
		// Values look like "bar,tempo"; an entry that does not split into exactly two parts is
		// dropped.
		if (aBarTempo != null && aBarTempo.size() > 0)
			for (String st: aBarTempo) {
				String[] parts = st.split(","); 
				if (parts.length == 2)
					barTempoMap.put(parts[0], parts[1]);
			}
		Log.v(null, barTempoMap.toString());
		
		String v;
		// When a key repeats, the first value wins and the others are discarded with it.
		v = anyValueForKey(map, "chorusbegin", true);
		if (v != null)
			chorusBegin = Integer.parseInt(v);

		v = anyValueForKey(map, "chorusend", true);
		if (v != null)
			chorusEnd = Integer.parseInt(v);

		v = anyValueForKey(map, "totalchoruses", true);
		if (v != null)
			chorusNum = Integer.parseInt(v);

		v = anyValueForKey(map, "tempo", true);
		if (v != null)
			tempo = Integer.parseInt(v);
		
		v = anyValueForKey(map, "midistyle", true);
		if (v != null)
			style = v;

		// The key signature is passed through ChordParser, so it is stored in the parser's
		// normalized form.
		v = anyValueForKey(map, "key", true);
		if (v != null) {
			cp.setChord(v);
			keySignature = cp.toString();
		}
		
		v = anyValueForKey(map, "songtitle", true);
		if (v != null)
			title = v;
		
		v = anyValueForKey(map, "songtagexists", true);
		if (v != null)
			tagEnabled = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "songtagjump", true);
		if (v != null)
			tagJump = Integer.parseInt(v);

		v = anyValueForKey(map, "songtagbegin", true);
		if (v != null)
			tagBegin = Integer.parseInt(v);

		v = anyValueForKey(map, "songtagend", true);
		if (v != null)
			tagEnd = Integer.parseInt(v);

		v = anyValueForKey(map, "songvarymiddlestyle", true);
		if (v != null)
			varyStyle = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "allowpushesinmiddlechoruses", true);
		if (v != null)
			allowPushes = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "newallowrestsinfirstchorus", true);
		if (v != null)
			allowRestsFirst = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "allowrestsinmiddlechoruses", true);
		if (v != null)
			allowRestsMiddle = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "allowrestsinlastchorus", true);
		if (v != null)
			allowRestsLast = Integer.parseInt(v) != 0;

		v = anyValueForKey(map, "realtrackssoloistonlynumber", true);
		if (v != null)
			mixerPatchRealSoloist = Integer.parseInt(v);
		
		// These header keys are removed and discarded because saveToStream writes its own values
		// for them.
		arrayForKey(map, "mode", true);
		arrayForKey(map, "programname", true);
		arrayForKey(map, "programversionnumber", true);
		arrayForKey(map, "wantutf8", true);
		arrayForKey(map, "makeaacfile", true);
		arrayForKey(map, "songfilename", true);
		arrayForKey(map, "programexename", true);
		arrayForKey(map, "realtracksok", true);
		// Both session keys are required: if one is absent anyValueForKey returns null and
		// Integer.parseInt(null) throws NumberFormatException.
		if (reader.getType() == SongReader.TYPE_LOADSESSION) {
			if (Integer.parseInt(anyValueForKey(map, "session_filechanged", true)) != 0)
				session_fileChanged = true;
			else
				session_fileChanged = false;
			if (Integer.parseInt(anyValueForKey(map, "session_songchanged", true)) != 0)
				session_songChanged = true;
			else
				session_songChanged = false;
		}
		
		// remove=false here because removing entries while iterating the map's key set would throw
		// ConcurrentModificationException.
		Set<String> keys = map.keySet();
		for (String key: keys) {
			String ukey = umap.get(key);
			ArrayList<String> vals = arrayForKey(map, key, false);
			for (String val: vals)
				unknownLines.add(ukey + "=" + val);
		}
		// Values look like "track,plays"; a plays value of 0 mutes the channel, anything else
		// unmutes it.
		if (aPlayTrack != null) {
			for (String mute: aPlayTrack) {
				String[] vals = mute.split(",");
				if (vals.length != 2)
					throw new Exception("Parse error");
				int track = Integer.parseInt(vals[0]);
				checkIndex(track, mixerVolume.length);
				setMixerVolumeMute(track, Integer.parseInt(vals[1]) == 0);
			}
		}
		if (aTrackData != null) {
			for (String data: aTrackData) {
				String[] vals = data.split(",");
				if (vals.length != 3)
					throw new Exception("Parse error");
				int num = Integer.parseInt(vals[0]);
				int mixer = Integer.parseInt(vals[1]);
				int val = Integer.parseInt(vals[2]);
				// The channel is range-checked only for subtypes 1 to 3; other subtypes are kept
				// verbatim without a check.
				if (mixer >= 1 && mixer <= 3)
					checkIndex(num, mixerVolume.length);
				switch (mixer) {
				case 1:
					setMixerVolume(num, val);
					break;
				case 2:
					setMixerPanning(num, val);
					break;
				case 3:
					setMixerReverb(num, val);
					break;
				// umap gives the key's spelling as it appeared in the file, so the line is written
				// back unchanged.
				default: unknownLines.add(umap.get("trackdata") + "=" + data);
				}
			}
		}
		if (aTrackPatch != null) {
			for (String patch: aTrackPatch) {
				String[] vals = patch.split(",");
				if (vals.length != 2)
					throw new Exception("Parse error");
				int num = Integer.parseInt(vals[0]);
				int val = Integer.parseInt(vals[1]);
				// Only the melody and soloist patches are stored in fields; lines for other
				// channels are kept as unknown lines.
				switch (num) {
				case MIXER_MELODY: mixerPatchMelody = val; break;
				case MIXER_SOLOIST: mixerPatchSoloist = val; break;
				default: unknownLines.add(umap.get("trackmidipatch") + "=" + patch);
				}
			}
		}
		// Values look like "bar,beat,chord", 1-based; for example "5,3,Cm7" fills bar index 4,
		// beat index 2 with the parser's form of Cm7.
		if (aChords != null) {
			for (String ch: aChords) {
				String[] vals = ch.split(",");
				if (vals.length != 3)
					throw new Exception("Parse error");
				int c = Integer.parseInt(vals[0]) - 1;
				int b = Integer.parseInt(vals[1]) - 1;
				checkIndex(c, chords.size());
				checkIndex(b, chords.get(c).size());
				cp.setChord(vals[2]);
				chords.get(c).set(b, cp.toString());
			}
		}
		if (aMarkers != null) {
			for (String m: aMarkers) {
				String[] vals = m.split(",");
				if (vals.length != 2)
					throw new Exception("Parse error");
				int c = Integer.parseInt(vals[0]) - 1;
				int mm = Integer.parseInt(vals[1]);
				checkIndex(c, markers.size());
				markers.set(c, mm);
			}
		}
		
		// chorusEnd must lie between 0 and CHORDS_NUM inclusive.
		if (chorusEnd < 0 || chorusEnd > CHORDS_NUM)
			throw new Exception("Parse error");
		buildTempoBars();
		

		// A session load restores the saved flags; otherwise the setters called above would have
		// left the song marked dirty, so both flags are cleared.
		if (reader.getType() == SongReader.TYPE_LOADSESSION) {
			fileChanged = session_fileChanged;
			songChanged = session_songChanged;
		} else
			fileChanged = songChanged = false;
	}
	
	/**
	 * Any index outside 0 to size - 1 fails the whole load with the same generic message.
	 */
	private static void checkIndex(int index, int size) throws Exception {
		if (index < 0 || index >= size)
			throw new Exception("Parse error");
	}
	
	/**
	 * umap records the spelling only when a key is first seen, so later spellings of the same key
	 * are ignored.
	 */
	void addValue(Map<String, ArrayList<String> > map, Map<String, String> umap, 
			String key, String val, String ukey)
	{
		ArrayList<String> array = map.get(key);
		if (array == null) {
			array = new ArrayList<String>();
			map.put(key, array);
			umap.put(key, ukey);
		}
		array.add(val);
	}
	
	/**
	 * Returns null when the key is absent; with remove true the key is also taken out of the map.
	 */
	ArrayList<String> arrayForKey(Map<String, ArrayList<String> > map, String key, 
			boolean remove)
	{
		ArrayList<String> array = map.get(key);
		if (array != null && remove)
			map.remove(key);
		return array;
	}
	
	/**
	 * Returns the first value, or null when the key is absent or has an empty list.
	 */
	String anyValueForKey(Map<String, ArrayList<String> > map, String key, boolean remove) {
		ArrayList<String> array = arrayForKey(map, key, remove);
		if (array == null || array.size() == 0)
			return null;
		return array.get(0);
	}
	
	/**
	 * Every call marks the file dirty; the argument can only set songChanged, never clear it.
	 */
	void setModify(boolean songChanged) {
		fileChanged = true;
		if (songChanged)
			this.songChanged = true;
	}
	
	/**
	 * Milliseconds per bar: one entry for the song tempo, then one per bar across all choruses.
	 */
	ArrayList<Float> tempoBarTimeArray = null;

	/**
	 * Built from the current tempo and chorus values, so a new or edited song has its table too.
	 */
	public ArrayList<Float> getArrayTempoBars() {
		buildTempoBars();
		return tempoBarTimeArray;
	}

	/**
	 * The first entry comes from the song tempo; then bars chorusEnd*j to chorusEnd*(j+1)-1 of
	 * each chorus j look up barTempoMap, and a tempo found there carries over to later bars until
	 * the next entry. Example: tempo 140 gives 60000 / 140 = 428 by integer division, times 4 =
	 * 1712.0; with chorusEnd 16 and chorusNum 3 the list has 1 + 48 = 49 entries. A tempo of 0
	 * throws ArithmeticException.
	 */
	private void buildTempoBars() {
		tempoBarTimeArray = new ArrayList<Float>();
		
		int tt = tempo;
		tempoBarTimeArray.add((float) (60000 / tt) * 4);
		for (int j = 0; j < chorusNum; j++)
			for (int i = chorusEnd * j; i < chorusEnd * (j + 1); i++) {
				String _key = String.valueOf(i);
				
				if (barTempoMap != null && barTempoMap.get(_key) != null)
					tt = Integer.parseInt(barTempoMap.get(_key));
				tempoBarTimeArray.add((float) (60000 / tt) * 4);
			}
		Log.v(null, "dad" + tempoBarTimeArray.toString());
	}
}
