/*
 * Holds the chord grid colors for one skin, picked once in the constructor from the skin id and
 * read through getters.
 */
package com.zenmevel.bandinabox.core;

import android.graphics.Color;

public class ChordsViewSkin {
	int _bg;
	int _bgeven;
	int _bgodd;
	int _bgcurr;
	int _bgbeat;
	int _bgplay;
	int _lnborder;
	int _lnleft;
	int _txindex;
	int _txchord;

	/**
	 * Only SKIN_WHITE and SKIN_BLACK set colors; for any other id every field keeps its default 0,
	 * which is fully transparent black.
	 */
	public ChordsViewSkin(int skin){
		// init colors
		if (skin == SkinManager.SKIN_WHITE) { // light
			_bg = color(1, 1, 1);
			_bgeven = color(1, 1, 1);
			_bgodd = color(0.92f, 0.94f, 0.95f);
			_bgcurr = color(0.5f, 0.5f, 0.5f);
			_bgbeat = color(1, 1, 1);
			_bgplay = color(0.5f, 0.5f, 0.5f);
			_lnborder = color(0.2f, 0.2f, 0.2f);
			_lnleft = color(0, 0, 0);
			_txindex = color(0, 0, 0);
			_txchord = color(0, 0, 0);
		} else if (skin == SkinManager.SKIN_BLACK) { // dark
			_bg = color(0, 0, 0);
			_bgeven = color(0, 0, 0);
			_bgodd = color(0.07f, 0.07f, 0.07f);
			_bgcurr = color(0.5f, 0.5f, 0.5f);
			_bgbeat = color(0, 0, 0);
			_bgplay = color(0.5f, 0.5f, 0.5f);
			_lnborder = color(0.8f, 0.8f, 0.8f);
			_lnleft = color(1, 1, 1);
			_txindex = color(1, 1, 1);
			_txchord = color(1, 1, 1);
		}
		
	}
	/**
	 * Scales 0..1 channels to 0..255 by truncation, with full alpha; for example 0.92 gives 234
	 * and 0.5 gives 127.
	 */
	int color(float r, float g, float b){
		return Color.rgb((int)(255*r), (int)(255*g), (int)(255*b));
	}
	
	public int bg() { return _bg;}
	public int bgeven() { return _bgeven;}
	public int bgodd() { return _bgodd;}
	public int bgcurr() { return _bgcurr;}
	public int bgbeat() { return _bgbeat;}
	public int bgplay() { return _bgplay;}
	public int lnleft() {return _lnleft;}
	public int lnborder() {return _lnborder;}
	public int txindex() {return _txindex;}
	public int txchord() { return _txchord;}
		
}
