package com.zenmevel.bandinabox.core;

import android.os.Handler;
import android.os.Message;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.observer.BBObserverController;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.style.StyleGenre;
import com.zenmevel.bandinabox.core.style.StyleListParser;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The Style Manager manages built-in style map and retrieves server-side
 * style list if available
 */

public class StyleManager implements ServerManager.ConnectionListener{

	/// Default genre name
    static final String DEFAULT_GENRE = "All Styles";
    
    /**
     * Status codes used for the style list update.
     */
    public final static int MESSAGE_OK = 0;      /// style list update ok
    public final static int MESSAGE_ERROR = 1;   /// error saving style list

	private static StyleManager singleton;
	
    BBObserverController observer; /// Observer callback object
  
	HashMap<String,StyleGenre> stylesBuiltin; /// built-in style list	
	/**
	 * This stays null until the parser callback runs, so getStyleList falls back to the built-in
	 * list.
	 */
	HashMap<String,StyleGenre> stylesServer; /// remote style list (null if not loaded)
	
	File styleListFile; ///< file to store style list in
	StyleListParser styleListParser; ///< style list parser for processing
								    /// local style list
	
	/**
	 * Singleton style manager initialization
	 */
	StyleManager()
	{
	    stylesBuiltin = new HashMap<String,StyleGenre>();
	    stylesServer = null;
	}
	
	/**
     * Return singleton for local use.
     * @return stylelist manager singleton
     */
	public static StyleManager getSingleton()
	{
		if (singleton == null)
			singleton = new StyleManager();
		return singleton;
	}
	
	
    /**
     * Called from controller to initialize module
     * @param controller Observer callback object
     */
	protected void initialize(BBObserverController controller)
	{
	    observer = controller;
		
		// Find style list file
		FileManager fm = FileManager.getSingleton();
		
		// Without a root dir styleListFile stays null; the stream getters then return null and
		// loadServerStyles does nothing.
		if (fm.isRootDirAvailable()) {
			styleListFile = fm.getFileInRootDir("StyleList.txt");
		}
		
		// parse builtin styles
		loadBuiltinStyles();
		
		// create style list parser and establish callback
		styleListParser = new StyleListParser(DEFAULT_GENRE, stylesBuiltin, new Handler() {
			
			/**
			 * Callback after style list has been parsed
			 * @param msg callback arguments (unused)
			 */
			@Override
			public void handleMessage(Message msg) {
				// new Handler() binds to the looper of the thread that ran initialize, so this
				// replacement runs on that thread once parsing finishes.
				stylesServer = styleListParser.getServerStyles();
				observer.sendStyleParseFinish();
			}
		});
		
		//load style list stored from the server
		loadServerStyles();
	}
	
	
	/**
	 * Update style list from the server
	 */
	public void updateStyleList() {
		// The reply is buffered in memory and handed to serverFinished under the key "os".
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("os", os);
		ServerManager.getSingleton().makeServerRequest(
				"Mode=StyleList\nWantUTF8=1\n", os, this, map);
	}

	/**
	 * Returns stream to output style list data to
	 * @return output stream
	 */
	FileOutputStream getStyleFileOutputStream()
	{
		if(styleListFile == null){
            return null;
		}
        FileOutputStream os = null;
        try{
        // On failure null is returned, which serverFinished reports as a save error.
        os = new FileOutputStream(styleListFile);
        }
        catch (FileNotFoundException e)
        {
        }
        return os;
	}
	
	/**
	 * Returns stream to read style list from
	 * @return input stream
	 */
  InputStream getStyleFileInputStream()
  {
    if (styleListFile == null)
            return null;
    FileInputStream is = null;
    try{
    is = new FileInputStream(styleListFile);
    }
    catch (FileNotFoundException e)
    {
 
    }
    return is;
  }

  // IMPLEMENTATION
  // ConnectionListener
	
	/**
     * error callback 
     * @param userMap callback arguments
     * @param error error description
     */
	@Override
		 public void serverError(Map<String, Object> userMap, String error) {
			observer.sendStyleUpdated(error);
		}
	/**
	 * Style list has been downloaded server callback
	 * @param userMap callback arguments
	 * @param extra int passed by server (unused)
	 */
	@Override
	public void serverFinished(Map<String, Object> userMap, int extra) {
		// The list is saved to disk and then reparsed from the file, so a download survives
		// restarts. stylesServer changes later in the parser callback, not here.
		ByteArrayOutputStream os = (ByteArrayOutputStream) userMap.get("os");
		
		// save downloaded style list to file
		FileOutputStream fos = getStyleFileOutputStream();
		if (fos != null) {
			try {
				os.writeTo(fos);
				fos.close();
			}
			catch (IOException e) {
			    // Setting fos to null marks the write as failed for the check below.
			    try { fos.close(); } catch (IOException e2) { }
			    fos = null;
 			}
		}
		
		if (fos == null) {
		    observer.sendStyleUpdated("Unable to save style list");
		}
		else {
    		//load server styles from the downloaded list
    		loadServerStyles();
    		
    		// Success is reported while the reparse may still be running.
    		observer.sendStyleUpdated(null);
		}
	}
	
	/**
	 * Called when the server request has been cancelled
	 * @param userMap callback arguments
	 */
	@Override
	public void serverCancelled(Map<String, Object> userMap) {
		observer.sendStyleUpdateCancelled();
	}
	
	/**
	 * Request if progress should be hidden from user
	 * @param userMap dialog arguments
	 */
	@Override
	public boolean serverHideProgress(Map<String, Object> userMap) {
		return true;
	}
	
	/**
	 * Progress dialog text request
	 * @param type  dialog type, determines text string type
	 * @param step  step number
	 * @param total total step count
	 * @param userMap callback arguments
	 */
    @Override
    public String serverProgressText(int type, int step, int total, Map<String, Object> userMap) 
    {
        return "Updating Style List...";
    }
    
	/**
	 * Load builtin style list
	 */
	void loadBuiltinStyles() {
	    // A "~" line starts a genre named by the rest of the line. An "@" line adds a style to the
	    // current genre from its first two backslash-separated fields. The regex "\\\\" matches
	    // one literal backslash.
	    InputStream res = MainActivity.getActivity().getResources().openRawResource(R.raw.stylelist);
	    InputStreamReader res_isr = new InputStreamReader(res);
	    BufferedReader reader = new BufferedReader(res_isr); 
	    
	    String line;
		StyleGenre genre = null;
		
	    try {
    		while((line = reader.readLine()) != null) {
    			if (line.startsWith("~")) {
    				// genre start - add prev genre if any to the list
    				if (genre != null) {
    					// A genre is stored when the next one starts or at end of input; a
    					// repeated genre name replaces the earlier one.
    					stylesBuiltin.put(genre.getName(), genre);
    				}
    				// create new style genre
    				genre = new StyleGenre(line.substring(1));
    			} else if (genre != null && line.startsWith("@")) {
    				// adding style to the genre
    				String[] parts = line.substring(1).split("\\\\");
    				// Style lines with fewer than two fields, or lines before the first genre, are
    				// skipped.
    				if (parts.length > 1) {
    					Style style = new Style(parts[0], parts[1]);
    					genre.addStyle(style);
    				}
    			}
    		}
    		if (genre != null) {
    			stylesBuiltin.put(genre.getName(), genre);
    		}
	    }
	    catch (IOException e) {
	    	// A read error leaves the built-in list empty rather than partly filled.
	    	stylesBuiltin.clear();
	    }
	    finally {
	    	try { reader.close(); } catch (IOException e) { }
	    }
	}
	
	/**
	 * Parse locally stored styles
	 */
	void loadServerStyles() {
		if (styleListFile != null && styleListFile.exists()) {
			observer.sendStyleParseStart();
			styleListParser.parseList(styleListFile);
		}
	}

	
	/**
	 * Get style by filename (or UI name) search through the genre list
	 * The name may be partial so search may be not unique
	 * @param styleList the style list to find style in
	 * @param name style name
	 * @param isUIName name is UI name - search in style UI names
	 * @return found style object
	 */
	Style getStyle(Map<String,StyleGenre> styleList, String name, boolean isUIName) {
		
		// browse through the whole list
		for (Map.Entry<String,StyleGenre> entry : styleList.entrySet()) {
			// try to find style in the current genre
			Style s = (entry.getValue()).getStyle(name, isUIName);
			// found style
			if (s != null)
				return s;
		}
		//nothing was found - return null
		return null;
	}
	
	/**
	 * Add downloaded style to style list (or create new) 
	 * @param list style list where the style shall be added
	 * @param style style object to craete
	 */
	void addServerStyle(HashMap<String,StyleGenre> list, Style style) {
	    // Styles with no genre go under the default genre.
	    String gname = style.getGenre();
	    if (gname == null)
	        gname = DEFAULT_GENRE;
	    // find a genre if it exists or create a new
	    StyleGenre genre = list.get(gname);
	    if (genre == null) {
	        genre = new StyleGenre(gname);
	        list.put(gname, genre);
	    }
	    // add current style to the genre object
	    genre.addStyle(style);
	}
	
	/**
	 * Return current loaded style list
	 * @return style list
	 */	
	Map<String, StyleGenre> getStyleList() {
		//return server list if it was loaded or builtin
		return (stylesServer != null) ? stylesServer : stylesBuiltin;
	}
	
	
	// External interface
	
	/**
	 * Get list of styles genres
	 * @return
	 */
    public String[] getGenreList() {

		Vector<String> list = new Vector<String>();
		
		boolean all = false;
		
		String[] genres = getStyleList().keySet().toArray(new String[0]);
		// genre list is kept as a map - browse through all keys
		for (String s : genres) {
		   // keep the default genre at top
		   if (!s.equals(DEFAULT_GENRE))
		       list.add(s);
		   else
		       all = true;
		}
		// The default genre is moved to the front only if present; the others follow in HashMap
		// iteration order.
		if (all)
		    list.insertElementAt(DEFAULT_GENRE, 0);
	    return list.toArray(new String[0]);
    }
    
    
	/**
	 * Get genre by name
	 * @param name genre name
	 * @return requested genre object or null if it is not found
	 */
	public StyleGenre getGenre(String name) {

	    Map<String, StyleGenre> list = getStyleList();
	    for (Map.Entry<String, StyleGenre> entry : list.entrySet()) {
	        if (entry.getKey().equals(name)) {
	            return entry.getValue();
	        }
	    }
	    return null;
	}
	
	/**
	 * Get style by filename (or UI name)
	 * @param name style name
	 * @return found style object
	 */
	public Style getStyle(String name) {
	    if (name == null)
	        return null;
	    // search through all style lists
	    Style s = getStyle(getStyleList(), name, false);
	    // An unknown name gets a placeholder style in the default genre, so a non-null name never
	    // yields null.
	    if (s == null) {
	    	
	    	//if style doesn't exist in the list, create a style object for it
	        s = new Style(name, null, DEFAULT_GENRE);

	    }
	    return s;
	}
	
	/**
	 * Store last style name
	 * @param styleName style name (filename)
	 */
	public void setLastStyle(String styleName) {
	    SettingsManager.getSingleton().setStringForKey("laststyle", styleName);
	}
	
	/**
	 * Load last style name
	 * @return style name (filename)
	 */
	public String getLastStyle() {
	    return SettingsManager.getSingleton().getStringForKey("laststyle", null);
	}
	
	/**
	 * Reset All
	 */
	public void reset() {
		if (styleListFile != null)
			styleListFile.delete();
		SettingsManager.getSingleton().setStringForKey("laststyle", null);
	}

	/**
	 * Ask if the style list has been parsed
	 * @return true if style list is parsed
	 */
	public boolean isStyleListProcessed() {
		return !styleListParser.inProgress();
	}
	

}
