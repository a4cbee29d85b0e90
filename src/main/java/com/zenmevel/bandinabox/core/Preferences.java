/*
 * Static getters and setters for user preferences. Each preference maps to one key in
 * SettingsManager, and every read passes its default along. reset writes every default back.
 */
package com.zenmevel.bandinabox.core;

public class Preferences {

	/**
	 * Defaults passed to the reads and written back by reset.
	 */
	static final boolean		DEFAULT_LOOPSONG = true;
	static final boolean		DEFAULT_INCLUDELEADIN = true;
	static final boolean		DEFAULT_SUBSTITUTEREALDRUMS = true;
	static final int			DEFAULT_SKIN = 0;
	static final int			DEFAULT_VOLUMEBOOST = 6;
	static final int			DEFAULT_COLUMNSNUM = 4;
	static final int			DEFAULT_TRANSPOSE = 12;
	
	/**
	 * Each read goes through SettingsManager; nothing is cached here.
	 */
	public static boolean getLoopSong() {
		return SettingsManager.getSingleton().getBooleanForKey("Prefs_LoopSong", DEFAULT_LOOPSONG);
	}

	public static void setLoopSong(boolean loopSong) {
		SettingsManager.getSingleton().setBooleanForKey("Prefs_LoopSong", loopSong);
	}

	public static boolean getIncludeLeadIn() {
		return SettingsManager.getSingleton().getBooleanForKey("Prefs_IncludeLeadIn", DEFAULT_INCLUDELEADIN);
	}

	public static void setIncludeLeadIn(boolean includeLeadIn) {
		SettingsManager.getSingleton().setBooleanForKey("Prefs_IncludeLeadIn", includeLeadIn);
	}

	public static boolean getSubstituteRealDrums() {
		return SettingsManager.getSingleton().getBooleanForKey("Prefs_SubstituteRealDrums", DEFAULT_SUBSTITUTEREALDRUMS);
	}

	public static void setSubstituteRealDrums(boolean value) {
		SettingsManager.getSingleton().setBooleanForKey("Prefs_SubstituteRealDrums", value);
	}

	public static int getSkin() {
		return SettingsManager.getSingleton().getIntForKey("Prefs_Skin", DEFAULT_SKIN);
	}

	public static void setSkin(int skin) {
		SettingsManager.getSingleton().setIntForKey("Prefs_Skin", skin);
	}

	public static int getChordViewColumnsNum() {
		return SettingsManager.getSingleton().getIntForKey("Prefs_ChordViewColumnsNum", DEFAULT_COLUMNSNUM);
	}

	public static void setChordViewColumnsNum(int num) {
		SettingsManager.getSingleton().setIntForKey("Prefs_ChordViewColumnsNum", num);
	}

	public static int getVolumeBoost() {
		return SettingsManager.getSingleton().getIntForKey("Prefs_VolumeBoost", DEFAULT_VOLUMEBOOST);
	}

	public static void setVolumeBoost(int boost) {
		SettingsManager.getSingleton().setIntForKey("Prefs_VolumeBoost", boost);
	}

	/**
	 * Stored under the key Transpose, without the Prefs_ prefix the other keys use.
	 */
	public static void setTranspose(int transpose) {
		SettingsManager.getSingleton().setIntForKey("Transpose", transpose);
	}

	public static int getTranspose() {
		return SettingsManager.getSingleton().getIntForKey("Transpose", DEFAULT_TRANSPOSE);
	}

	/**
	 * Writes each default explicitly through the same setters, so a later read returns the value
	 * written here. The order does not matter, since each key is independent.
	 */
	public static void reset() {
		setLoopSong(DEFAULT_LOOPSONG);
		setIncludeLeadIn(DEFAULT_INCLUDELEADIN);
		setSubstituteRealDrums(DEFAULT_SUBSTITUTEREALDRUMS);
		setSkin(DEFAULT_SKIN);
		setVolumeBoost(DEFAULT_VOLUMEBOOST);
		setChordViewColumnsNum(DEFAULT_COLUMNSNUM);
		setTranspose(DEFAULT_TRANSPOSE);
	}

}
