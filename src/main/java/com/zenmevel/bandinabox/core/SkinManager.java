/*
 * Keeps the skin chosen in Preferences together with a ChordsViewSkin built for it, and maps the
 * skin to a theme; reload reads the preference again and rebuilds the chord view skin.
 */
package com.zenmevel.bandinabox.core;

import com.zenmevel.bandinabox.R;

public class SkinManager {
	public static final int SKIN_WHITE = 0;
	public static final int SKIN_BLACK = 1;

	static SkinManager singleton = null;
	
	int currentSkin;
	ChordsViewSkin chordsViewSkin = null;
	
	public static SkinManager getSingleton() {
		if (singleton == null) singleton = new SkinManager();
		return singleton;
	}
	
	private SkinManager() {
		reload();
	}
	
	public ChordsViewSkin getChordsViewSkin() {
		return chordsViewSkin;
	}
	
	public void reload() {
		currentSkin = Preferences.getSkin();
		chordsViewSkin = new ChordsViewSkin(currentSkin);
	}
	
	public void reset() {
		reload();
	}
	
	public int getThemeId() {
		// Any skin other than SKIN_WHITE gives the black theme.
		return currentSkin == SKIN_WHITE ? R.style.Theme_White : R.style.Theme_Black;
	}
}
