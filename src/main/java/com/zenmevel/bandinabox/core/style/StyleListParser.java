package com.zenmevel.bandinabox.core.style;

import android.os.Handler;

import com.zenmevel.bandinabox.core.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse server style list on separate thread and stores result in internal data structure
 */
public class StyleListParser {

    /**
     * Null before the first parse, while a parse runs, and after a parse that failed or was
     * stopped.
     */
    private HashMap<String, StyleGenre> stylesServer = null;
    private InputStream is;
    private Handler listener;
    private HashMap<String, StyleGenre> stylesBuiltin;
    private String defaultGenre;
    File listFile;

    Object mutex = new Object();

    private Thread parseThread = null;
    private volatile boolean needStop;


    public StyleListParser(String defaultGenre, HashMap<String, StyleGenre> builtinList, Handler onFinish) {
        this.listener = onFinish;
        this.defaultGenre = defaultGenre;
        stylesBuiltin = builtinList;
        needStop = false;
    }

    public synchronized boolean inProgress() {
        return parseThread != null && parseThread.isAlive();
    }

    /**
     * Any running parse is stopped and joined first, so only one thread reads at a time. This
     * caller blocks until it exits.
     */
    public synchronized void parseList(File file) {

        // check if in progress
        if(inProgress()) {
            stopThread();
        }

        // Make a copy so original might be deleted.
        // Delete the copy in Parser thread when done.

        listFile = FileManager.getSingleton().createTempFile("stylelist",".txt");
        FileManager.fileCopy(file,listFile);
        // A null stream starts no thread and sends no message.
        this.is = getInputStream(listFile);

        if(is != null) {
            newThread();
        }

    }

    public synchronized  HashMap<String, StyleGenre> getServerStyles() {
        return stylesServer;
    }

    private void newThread() {

        // Create new private thread class
        parseThread = new Thread() {
            public void run(){

                HashMap<String, StyleGenre> list;
                String line;

                // Reset style list
                stylesServer = null;

                // Read server style list from input stream
                InputStreamReader isr = null;
                BufferedReader reader = null;
                try {
                    isr = new InputStreamReader(is);
                    reader = new BufferedReader(isr);

                    list = new HashMap<String, StyleGenre>();
                    while ((line = reader.readLine()) != null) {

                        // Stop prematurely if needStop is set to true
                        if (needStop) {
                            break;
                        }

                        // Lines matching a built-in style by display name reuse that Style and its
                        // genre. Other lines become new styles without a genre and go under
                        // defaultGenre.
                        Style style = getStyle(stylesBuiltin, line, true);
                        if (style == null) {
                            style = new Style(line);
                        }
                        addServerStyle(list, style);
                    }

                    // And the sign of success
                    if (!needStop) {
                        // Published only after the whole file is read. An IOException or a stop
                        // leaves it null.
                        stylesServer = list;
                    }

                } catch (IOException e) {
                }

                try {
                    if (reader != null) reader.close();
                    if (isr != null) isr.close();
                } catch (Exception ex) {

                }

                // Removes the temp copy made in parseList.
                listFile.delete();

                // Notify listener of progress completion
                listener.sendEmptyMessage(0);
            }
        };

        // Start the thread
        parseThread.start();

    }

    private void stopThread() {

        // Signal the thread loop to exit
        needStop = true;

        // Wait until it does.
        try {
            parseThread.join();
            // reset flag
            needStop = false;
        } catch (InterruptedException e) {
        }

    }

    InputStream getInputStream(File styles_txt) {

        // We don't really expect these to fail since file exists.
        FileInputStream input = null;
        try {
            input = new FileInputStream(styles_txt);
        } catch (FileNotFoundException e) {
        }

        return input;
    }

    /**
     * Groups styles into genres by genre name, creating each genre on its first style.
     */
    private void addServerStyle(HashMap<String, StyleGenre> list, Style style) {

        String gname = style.getGenre();
        if (gname == null) gname = defaultGenre;

        StyleGenre genre = list.get(gname);
        if (genre == null) {
            genre = new StyleGenre(gname);
            list.put(gname, genre);
        }

        genre.addStyle(style);
    }

    private Style getStyle(Map<String, StyleGenre> genreList, String styleName, boolean isUIName) {
        for (Map.Entry<String, StyleGenre> entry : genreList.entrySet()) {
            StyleGenre genre = entry.getValue();
            Style style = genre.getStyle(styleName, isUIName);
            if (style != null) {
                return style;
            }
        }
        return null;
    }

}
