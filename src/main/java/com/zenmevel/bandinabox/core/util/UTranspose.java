/*
 * Transposes a chord symbol (a root note, an extension and an optional slash bass note) by a
 * signed amount, using note and key tables read from app resources into static arrays.
 * getSingleton must run before any transposition, because the static helpers read those arrays and
 * they stay null until then. The chord is split into root, extension and slash part. Each note is
 * turned into a value modulo 12, shifted, and spelled again through the table row chosen for the
 * shifted key.
 */
package com.zenmevel.bandinabox.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.zenmevel.bandinabox.R;

public class UTranspose {
	public static String[] arrKeyName = null;
	public static String[] arrNoteName = null;
	public static int[] modNoteOfKeyNum;
	public static int[][] noteNumOf;
	private  static UTranspose singleton = null;
	private Context context;
	private Resources res = null;
	
	
	/**
	 * Loads every table once. Each entry of the notenumof resource names another int array, and a
	 * row whose resource id is 0 stays null in noteNumOf.
	 */
	private UTranspose(Context _context) {
		context = _context;
		arrKeyName = context.getResources().getStringArray(R.array.keyName);
		modNoteOfKeyNum = context.getResources().getIntArray(R.array.modNoteOfKeyNum);
		arrNoteName = context.getResources().getStringArray(R.array.noteName);

		res = context.getResources();
		TypedArray ta = res.obtainTypedArray(R.array.notenumof);
	    int n = ta.length();
	    noteNumOf = new int[n][];
	    for (int i = 0; i < n; ++i) {
	        int id = ta.getResourceId(i, 0);
	        if (id > 0) {
	            noteNumOf[i] = res.getIntArray(id);
	        }
	    }
	    ta.recycle();
	}

	/**
	 * Creates the instance on the first call and keeps it, so later calls ignore their Context
	 * argument and return the same object.
	 */
	public static UTranspose getSingleton (Context context){
	 if ( singleton == null ) { 
		 singleton = new UTranspose (context);
	 }
	 
	 return singleton;
	}

/**
 * Pads the name with spaces and cuts it to three characters, so 'C' compares as 'C  ', then checks
 * the first 34 key names. The last match wins, and an unknown name falls back to 1.
 */
private static int KeyNumofKeyName(String aKeyname)
{
    int result = 1;

    String tmp = (aKeyname + " "+" "+" ").substring(0, 3);

    for (int i = 0; i < 34; i++) {
        if (tmp.equals(arrKeyName[i])) result = i;
    }
	return result;

}

private static String TransposeNoteName(String TheNoteName, String TheKeyName, int TheTransposeAmount)
{
	int TheKeyNum = KeyNumofKeyName(TheKeyName);
    int TheKeyMod = modNoteOfKeyNum[TheKeyNum];

    // Adding 48 keeps the sum non-negative for shifts down to -48. For example, key value 7 and
    // shift -3 give (7+48-3)%12 = 4, so row 5; the +1 keeps rows in the range 1 to 12.
    int NewKeyNum = ((TheKeyMod + 48 + TheTransposeAmount) % 12) + 1;

    int TheNoteNum = KeyNumofKeyName(TheNoteName);
    int NoteMod = modNoteOfKeyNum[TheNoteNum];
    int NewNoteMod = (NoteMod + 48 + TheTransposeAmount) % 12;
    // The row is picked by the new key and the column by the shifted note value, so the spelling
    // of the result follows the new key.
    int NewNoteNum = noteNumOf[NewKeyNum][NewNoteMod];

    return arrNoteName[NewNoteNum];
}

private static int getIndexOf( char c, String string){
	 for( int i = 0; i < string.length(); i ++ ){
		 if ( c == string.charAt(i))
			 return i;
	 }
	return -1;
	

}

private static String TransposeChordNameWithName(String TheChordName, String TheKeyName, int TheTransposeAmount)
{
    String result = TheChordName;
    
	// A zero shift returns the input unchanged, before any parsing.
	if (TheTransposeAmount == 0)
		return result;

	// Pushes ('^') stand before the note name: they are kept aside and put back in front.
	if (TheChordName.startsWith("^"))
		return "^" + TransposeChordNameWithName(TheChordName.substring(1), TheKeyName, TheTransposeAmount);

	String S = TheChordName;
    String TheNoteName = "";
    String TheExtension = "";
    String TheSlashName = "";
    int SlashPos = 0;

    int A = 0;
    int Counter = 0;

    if (TheChordName.length() > 0 ) {
        // Only the first slash splits the chord, and a slash at position 0 is left in the chord
        // because SlashPos must be above 0.
        SlashPos = getIndexOf('/',TheChordName);
    }
    if (SlashPos > 0) {
        TheSlashName = S.substring(SlashPos +1);
        S = S.substring(0, SlashPos);
    }

    {
        boolean flag = false;
        // First pass matches only multi-character note names, second pass any note name
        for (Counter = 0; Counter <= 1; Counter++) {
            // Note names at indices 1 to 17 are tried. The first pass accepts only names longer
            // than one character, so a chord starting with a two-letter name is not read as its
            // first letter plus an extension.
            for (A = 1; A < 18; A++) {
                int r = arrNoteName[A].length();
                // Clamps the compare length so substring never runs past the end of a short chord.
                if ( r > S.length() )
                    r = S.length();

                if (arrNoteName[A].equals(S.substring(0, r)) && ((Counter == 1) || (arrNoteName[A].length() > 1) )) {
                    TheNoteName = S.substring(0 , arrNoteName[A].length());
                    if (S.length() > arrNoteName[A].length() )
                        TheExtension = S.substring(arrNoteName[A].length(), S.length());
                    flag = true;
                    break;
                }
            }
            if (flag) break;
        }

    // If no note name matched, TheNoteName and TheExtension are still empty here.
    String NewChordName = TransposeNoteName(TheNoteName, TheKeyName, TheTransposeAmount);
    NewChordName += TheExtension;
    if (!TheSlashName.equalsIgnoreCase("")) {
        NewChordName += "/";
        NewChordName += TransposeNoteName(TheSlashName, TheKeyName, TheTransposeAmount);
    }
    result = NewChordName;
    }
    return result;
}

/**
 * The public entry point falls back to the original chord text when the transposed result is
 * empty.
 */
public String  returnNewChordWithParam(String _TheChordName, String _TheKeyName, int _TheTransposeAmount  ){
	String result = TransposeChordNameWithName(_TheChordName, _TheKeyName, _TheTransposeAmount);
	if (result == null || result.length() ==0 )
		result = _TheChordName;
	return result;
	
}

};
