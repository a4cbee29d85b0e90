/*
 * Parses a chord symbol into up to two parts, the chord and the part after a slash, each held as
 * six integers: note, sharp/flat, extension index, rest dot count, push caret count and an
 * exception bitmask. setChord clears the state, then passes each part through a fixed chain of
 * parsers; each parser consumes a prefix and hands back the rest. The setters and toggles edit the
 * same arrays, and toString rebuilds text from them in the parsing order. Parsing, setNote and
 * setSharpFlat all drop an accidental when no note is set or when it would spell Cb, Fb, B# or E#.
 */
package com.zenmevel.bandinabox.core.util;

public class ChordParser
{
	final static String LIST_NOTES = "CDEFGAB";

	public static final int NONE = -1;
	public static final int NOTE_C = 0;
	public static final int NOTE_D = 1;
	public static final int NOTE_E = 2;
	public static final int NOTE_F = 3;
	public static final int NOTE_G = 4;
	public static final int NOTE_A = 5;
	public static final int NOTE_B = 6;

	final static String LIST_SF = "#b";

	public static final int SF_SHARP = 0;
	public static final int SF_FLAT = 1;

	/**
	 * parseChordExt takes the first entry that is a prefix of the text, so longer spellings must
	 * stay ahead of their prefixes, for example "13+" before "13" and "7alt" before "7". The EXT_
	 * constants are indices into this array and must move with it.
	 */
	final static String[] LIST_EXT ={
		"+",
		"11",
		"13+",
		"13",
		"2",
		"4",
		"5b",
		"5",

		"69",
		"6",
		"7+",
		"7alt",
		"7#11",
		"7b11",
		"7#5",
		"7b5",

		"7#9",
		"7b9",
		"7sus",
		"7",
		"9+",
		"9#11",
		"9sus",
		"9",

		"dim",
		"m11",
		"m6",
		"m7#5",
		"m7b5",
		"m7",
		"m9",
		"Maj7#5",

		"Maj7b5",
		"Maj7",
		"Maj9#11",
		"Maj9",
		"Maj13",
		"maug",
		"mMaj7",
		"m",

		"sus",
	};

	public static final int EXT_plus = 0;
	public static final int EXT_11 = 1;

	public static final int EXT_13plus = 2;
	public static final int EXT_13 = 3;
	public static final int EXT_2 = 4;
	public static final int EXT_4 = 5;
	public static final int EXT_5b = 6;
	public static final int EXT_5 = 7;

	public static final int EXT_69 = 8;
	public static final int EXT_6 = 9;
	public static final int EXT_7plus = 10;
	public static final int EXT_7alt = 11;
	public static final int EXT_7sharp11 = 12;
	public static final int EXT_7b11 = 13;
	public static final int EXT_7sharp5 = 14;
	public static final int EXT_7b5 = 15;

	public static final int EXT_7sharp9 = 16;
	public static final int EXT_7b9 = 17;
	public static final int EXT_7sus = 18;
	public static final int EXT_7 = 19;
	public static final int EXT_9plus = 20;
	public static final int EXT_9sharp11 = 21;
	public static final int EXT_9sus = 22;
	public static final int EXT_9 = 23;

	public static final int EXT_dim = 24;
	public static final int EXT_m11 = 25;
	public static final int EXT_m6 = 26;
	public static final int EXT_m7sharp5 = 27;
	public static final int EXT_m7b5 = 28;
	public static final int EXT_m7 = 29;
	public static final int EXT_m9 = 30;
	public static final int EXT_Maj7sharp5 = 31;

	public static final int EXT_Maj7b5 = 32;
	public static final int EXT_Maj7 = 33;
	public static final int EXT_Maj9sharp11 = 34;
	public static final int EXT_Maj9 = 35;
	public static final int EXT_Maj13 = 36;
	public static final int EXT_maug = 37;
	public static final int EXT_mMaj7 = 38;
	public static final int EXT_m = 39;

	public static final int EXT_sus  = 40;

	/**
	 * A letter's position is its bit number in the EXCEPT_ masks: 'b' at 0 gives EXCEPT_BASS
	 * (0x01), and 's' at 4 gives EXCEPT_STRINGS (0x10).
	 */
	final static String LIST_EXCEPT = "bdpgs";

	public static final int EXCEPT_BASS   = 0x01;
	public static final int EXCEPT_DRUMS  = 0x02;
	public static final int EXCEPT_PIANO  = 0x04;
	public static final int EXCEPT_GUITAR = 0x08;
	public static final int EXCEPT_STRINGS = 0x10;

	final static int INDEX_NOTE   = 0;
	final static int INDEX_SF     = 1;
	final static int INDEX_EXT    = 2;
	final static int INDEX_REST   = 3;
	final static int INDEX_PUSH   = 4;
	final static int INDEX_EXCEPT = 5;

	/**
	 * Row 0 is the main chord and row 1 the part after '/'; columns follow the INDEX_ constants.
	 * NONE marks an unset note, accidental or extension, while the counts and the mask start at 0.
	 */
	int[][] parts = {{NONE, NONE, NONE, 0, 0, 0}, {NONE, NONE, NONE, 0, 0, 0}};

	public ChordParser()
	{
	}

	/**
	 * Copies each int into this instance's own arrays, so later edits to either object don't
	 * affect the other.
	 */
	public ChordParser(ChordParser cp)
	{
		for (int i = 0; i < 2; ++i)
		{
			parts[i][INDEX_NOTE]   = cp.parts[i][INDEX_NOTE];
			parts[i][INDEX_SF]     = cp.parts[i][INDEX_SF];
			parts[i][INDEX_EXT]    = cp.parts[i][INDEX_EXT];
			parts[i][INDEX_REST]   = cp.parts[i][INDEX_REST];
			parts[i][INDEX_PUSH]   = cp.parts[i][INDEX_PUSH];
			parts[i][INDEX_EXCEPT] = cp.parts[i][INDEX_EXCEPT];
		}
	}

	public void clear()
	{
		for (int i = 0; i < 2; ++i)
		{
			parts[i][INDEX_NOTE]   = NONE;
			parts[i][INDEX_SF]     = NONE;
			parts[i][INDEX_EXT]    = NONE;
			parts[i][INDEX_REST]   = 0;
			parts[i][INDEX_PUSH]   = 0;
			parts[i][INDEX_EXCEPT] = 0;
		}
	}

	public void setChord(String c)
	{
		clear();
		// Only the first slash splits the text; a second slash stays inside part 1's text. For
		// "C7/E", part 0 parses "C7" and part 1 parses "E".
		int i = c.indexOf('/');
		if (i != -1)
		{
			parseChord(c.substring(0, i), 0);
			parseChord(c.substring(i + 1), 1);
		}
		else
			parseChord(c, 0);
	}
	/**
	 * The order is required: carets precede the note, the accidental needs the note already
	 * stored, and exception letters are read only after the dots.
	 */
	private void parseChord(String chord, int part)
	{
		String remaining = chord;
		remaining = parseChordPush(remaining, part);
		remaining = parseChordNote(remaining, part);
		remaining = parseChordSF(remaining, part);
		remaining = parseChordExt(remaining, part);
		remaining = parseChordRest(remaining, part);
		parseChordExcept(remaining, part);
	}

	private String parseChordPush(String chord, int part)
	{
		int i = 0;
		try
		{
			// Counts at most three leading carets. Reading past the end throws, and the catch
			// keeps the count reached so far, so "^" gives 1 and "" gives 0.
			for (i = 0; i < 3 && chord.charAt(i) == '^'; ++i)
				;
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		parts[part][INDEX_PUSH] = i;
		return chord.substring(i);
	}
	private String parseChordNote(String chord, int part)
	{
		if (chord.length() == 0)
			return chord;
		char c = chord.charAt(0);
		for (int i = 0; i < LIST_NOTES.length(); ++i)
		{
			if (c == LIST_NOTES.charAt(i))
			{
				parts[part][INDEX_NOTE] = i;
				return chord.substring(1);
			}
		}
		// An unknown first letter leaves the note NONE and returns "", so every later field of
		// this part stays unset.
		parts[part][INDEX_NOTE] = NONE;
		return "";
	}

	private String parseChordSF(String chord, int part)
	{
		if (chord.length() == 0)
			return chord;
		char c = chord.charAt(0);
		for (int i = 0; i < LIST_SF.length(); ++i)
		{
			if (c == LIST_SF.charAt(i))
			{
				parts[part][INDEX_SF] = i;
				// Runs after the note is stored so the check can see it. For "Cb7" the 'b' is
				// still consumed, but the accidental is cleared and the extension becomes "7".
				adjustSharpFlat(part);
				return chord.substring(1);
			}
		}
		parts[part][INDEX_SF] = NONE;
		return chord;
	}

	private String parseChordExt(String chord, int part)
	{
		// If no entry matches, the text is returned unchanged. For example, "m7b5" passes over
		// "m11", "m6" and "m7#5" and stops at index 28.
		for (int i = 0; i < LIST_EXT.length; ++i)
		{
			if (chord.startsWith(LIST_EXT[i]))
			{
				parts[part][INDEX_EXT] = i;
				return chord.substring(LIST_EXT[i].length());
			}
		}
		parts[part][INDEX_EXT] = NONE;
		return chord;
	}

	private String parseChordRest(String chord, int part)
	{
		int i = 0;
		try
		{
			// Dots are counted the same way as carets, up to three.
			for (i = 0; i < 3 && chord.charAt(i) == '.'; ++i)
				;
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		parts[part][INDEX_REST] = i;
		return chord.substring(i);
	}

	private void parseChordExcept(String chord, int part)
	{
		int except = 0;
		// Exception letters count only when at least one dot was read; otherwise the rest of the
		// text is ignored. Unknown characters are skipped, and a repeated letter sets the same bit
		// again. "C.bd" gives rest 1 and mask 0x03.
		if (parts[part][INDEX_REST] != 0)
		{
			for (int i = 0; i < chord.length(); ++i)
			{
				int index = LIST_EXCEPT.indexOf(chord.charAt(i));
				if (index != -1)
					except |= (1 << index);
			}
		}
		parts[part][INDEX_EXCEPT] = except;
	}

	/**
	 * Only the given part is checked. The accidental is cleared when there is no note, for a flat
	 * on C or F, and for a sharp on B or E.
	 */
	private void adjustSharpFlat(int part)
	{
		int sf = parts[part][INDEX_SF];
		int note = parts[part][INDEX_NOTE];
		if( note == NONE )
			parts[part][INDEX_SF] = NONE;
		else if( sf == SF_FLAT )
		{
			if( note == NOTE_C || note == NOTE_F )
				parts[part][INDEX_SF] = NONE;
		}
		else if( sf == SF_SHARP )
		{
			if( note == NOTE_B || note == NOTE_E )
				parts[part][INDEX_SF] = NONE;
		}

	}


	public void setNote(int note, int part)
	{
		parts[part][INDEX_NOTE] = note;
		adjustSharpFlat(part);
	}
	public int getNote(int part)
	{
		return parts[part][INDEX_NOTE];
	}

	public void setSharpFlat(int sf, int part)
	{
		parts[part][INDEX_SF] = sf;
		adjustSharpFlat(part);
	}
	public int getSharpFlat(int part)
	{
		return parts[part][INDEX_SF];
	}

	/**
	 * The value is used as an index into LIST_EXT by toString, or NONE for no extension.
	 */
	public void setExt(int ext, int part)
	{
		parts[part][INDEX_EXT] = ext;
	}
	public int getExt(int part)
	{
		return parts[part][INDEX_EXT];
	}

	public void setPush(int push, int part)
	{
		parts[part][INDEX_PUSH] = push;
	}
	public int getPush(int part)
	{
		return parts[part][INDEX_PUSH];
	}

	/**
	 * A rest of 0 also clears the exceptions, keeping the parser's rule that exceptions need dots.
	 */
	public void setRest(int rest, int part)
	{
		parts[part][INDEX_REST] = rest;
		if (rest == 0)
			parts[part][INDEX_EXCEPT] = 0;
	}
	public void toggleRest(int part)
	{
		int rest = parts[part][INDEX_REST];
		// Cycles 0, 1, 2, 3 and back to 0, matching the three-dot limit in parsing. Wrapping to 0
		// drops the exceptions.
		rest = (rest + 1) % 4;
		parts[part][INDEX_REST] = rest;
		if (rest == 0)
			parts[part][INDEX_EXCEPT] = 0;
	}
	public int getRest(int part)
	{
		return parts[part][INDEX_REST];
	}

	public void toggleExcept(int except, int part)
	{
		// XOR flips the given bits. It does nothing while the part has no rest.
		if (parts[part][INDEX_REST] != 0)
			parts[part][INDEX_EXCEPT] ^= except;
	}
	public boolean getExcept(int except, int part)
	{
		return (parts[part][INDEX_EXCEPT] & except) != 0;
	}

	@Override
	public String toString()
	{
		String ret = "";
		for (int part = 0; part < 2; ++part)
		{
			// A part without a note ends the output. If part 0 has no note the result is "", even
			// when part 1 is set.
			if (parts[part][INDEX_NOTE] == NONE)
				break;
			if (part == 1)
				ret += '/';
			for (int i = 0; i < parts[part][INDEX_PUSH]; ++i)
				ret += '^';
			ret += LIST_NOTES.charAt(parts[part][INDEX_NOTE]);
			if (parts[part][INDEX_SF] != NONE)
				ret += LIST_SF.charAt(parts[part][INDEX_SF]);
			if (parts[part][INDEX_EXT] != NONE)
				ret += LIST_EXT[parts[part][INDEX_EXT]];
			for (int i = 0; i < parts[part][INDEX_REST]; ++i)
				ret += '.';
			// Letters are written in LIST_EXCEPT order, not input order, so parsing "C.db" prints
			// "C.bd".
			for (int i = 0; i < LIST_EXCEPT.length(); ++i)
				if ((parts[part][INDEX_EXCEPT] & (1 << i)) != 0)
					ret += LIST_EXCEPT.charAt(i);
		}
		return ret;
	}

	/**
	 * Compares all six values of both parts, and returns false for null.
	 */
	public boolean equals(ChordParser cp)
	{
		boolean ret = false;
		if (cp != null)
		{
			ret = true;
			for (int i = 0; i < 2; ++i)
			{
				ret &= (parts[i][INDEX_NOTE] == cp.parts[i][INDEX_NOTE]);
				ret &= (parts[i][INDEX_SF] == cp.parts[i][INDEX_SF]);
				ret &= (parts[i][INDEX_EXT] == cp.parts[i][INDEX_EXT]);
				ret &= (parts[i][INDEX_REST] == cp.parts[i][INDEX_REST]);
				ret &= (parts[i][INDEX_PUSH] == cp.parts[i][INDEX_PUSH]);
				ret &= (parts[i][INDEX_EXCEPT] == cp.parts[i][INDEX_EXCEPT]);
			}
		}
		return ret;
	}

}
