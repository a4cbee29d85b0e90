/*
 * Delivers events of four kinds to listeners: server connection, song generation, style list
 * updates and sound playback. The send methods pack an event into an Android Message and post it
 * to a Handler bound to the thread that built the controller. That Handler decodes the message and
 * calls the matching abstract on method, which a subclass implements. Separately, the notify
 * methods fan an event out to every observer in that kind's set. The add, remove and clear methods
 * maintain those sets, each under a lock on the set itself.
 */
package com.zenmevel.bandinabox.core.observer;

import android.os.Handler;
import android.os.Message;

import java.util.HashSet;

/**
 * Subclasses implement the abstract callbacks, which run later on the Handler's thread, never
 * inside the send call that produced them.
 */
public abstract class BBObserverController {
    
    /**
     * Values for Message.what; each selects one branch of handleMessage.
     */
    public static final int OBSERVER_SERVER = 0;
    public static final int OBSERVER_SONG = 1;
    public static final int OBSERVER_SOUND = 2;
    public static final int OBSERVER_STYLE = 3;
    
    /**
     * Sub-codes carried in arg1 when what is OBSERVER_STYLE; they may reuse the numbers of the
     * sound sub-codes because what already separates the two kinds.
     */
    private static final int STYLE_UPDATE = 0;
    private static final int STYLE_UPDATE_CANCEL = 1;
    private static final int STYLE_PARSE = 2;
    
    /**
     * Sub-codes carried in arg1 when what is OBSERVER_SOUND.
     */
    private static final int SOUND_CHORD = 0;
    private static final int SOUND_START = 1;
    private static final int SOUND_PAUSE = 2;
    private static final int SOUND_STOP = 3;
    private static final int SOUND_ERROR = 4;
    
    
    /**
     * One set per event kind, each guarded by locking on itself, so different kinds never block
     * each other; registering the same observer twice leaves one entry and one notification per
     * event.
     */
    private HashSet<ServerManagerObserver> serverObserver;
    private HashSet<StyleManagerObserver> styleObserver;
    private HashSet<SongManagerObserver> songObserver;
    private HashSet<SoundManagerObserver> soundObserver;
    
    public BBObserverController() {
        this.serverObserver = new HashSet<ServerManagerObserver>();
        this.styleObserver = new HashSet<StyleManagerObserver>();
        this.songObserver = new HashSet<SongManagerObserver>();
        this.soundObserver = new HashSet<SoundManagerObserver>();
    }
    
    /**
     * Adding under the set's lock keeps the set consistent while another thread's notify call
     * copies it.
     */
    public void addObserver(ServerManagerObserver observer) {
        synchronized (this.serverObserver) {
            this.serverObserver.add(observer);
        }
    }
    
    public void addObserver(StyleManagerObserver observer) {
        synchronized (this.styleObserver) {
            this.styleObserver.add(observer);
        }
    }
    
    public void addObserver(SongManagerObserver observer) {
        synchronized (this.songObserver) {
            this.songObserver.add(observer);
        }
    }
    
    public void addObserver(SoundManagerObserver observer) {
        synchronized (this.soundObserver) {
            this.soundObserver.add(observer);
        }
    }
    
    /**
     * Removing an observer that was never added leaves the set unchanged.
     */
    public void removeObserver(ServerManagerObserver observer) {
        synchronized (this.serverObserver) {
            this.serverObserver.remove(observer);
        }
    }
    
    public void removeObserver(StyleManagerObserver observer) {
        synchronized (this.styleObserver) {
            this.styleObserver.remove(observer);
        }
    }
    
    public void removeObserver(SongManagerObserver observer) {
        synchronized (this.songObserver) {
            this.songObserver.remove(observer);
        }
    }
    
    public void removeObserver(SoundManagerObserver observer) {
        synchronized (this.soundObserver) {
            this.soundObserver.remove(observer);
        }
    }
    
    /**
     * Drops every song observer at once; a notify already iterating its copy still reaches the
     * observers it copied.
     */
    public void clearSongObserver() {
        synchronized (this.songObserver) {
            this.songObserver.clear();
        }
    }
    
    public void clearSoundObserver() {
        synchronized (this.soundObserver) {
            this.soundObserver.clear();
        }
    }
    
    public void clearStyleObserver() {
        synchronized (this.styleObserver) {
            this.styleObserver.clear();
        }
    }
    
    public void clearServerObserver() {
        synchronized (this.serverObserver) {
            this.serverObserver.clear();
        }
    }
    
    /**
     * Copies the set under the lock and calls the observers outside it. A callback can therefore
     * add or remove observers without a ConcurrentModificationException, and a slow callback does
     * not block registration. HashSet iteration order is unspecified, so observers must not rely
     * on being called in a given order.
     */
    public void notifyServerObserver(boolean connected, String message) {
        HashSet<ServerManagerObserver> observerCopy;
        synchronized (this.serverObserver) {
            
            observerCopy =
                    new HashSet<ServerManagerObserver>(
                            this.serverObserver);
            
        }
        
        for (ServerManagerObserver observer : observerCopy) {
            // The message is used only on disconnect; on connect it is ignored.
            if (connected) {
                observer.onServerConnected();
            } else {
                observer.onServerDisconnected(message);
            }
        }
    }
    
    /**
     * Reports a style list update outcome: true calls onStyleListUpdated on each observer, false
     * passes message to onStyleListUpdateError.
     */
    public void notifyStyleObserver(boolean updated, String message) {
        
        HashSet<StyleManagerObserver> observerCopy;
        synchronized (this.styleObserver) {
            
            observerCopy =
                    new HashSet<StyleManagerObserver>(
                            this.styleObserver);
            
        }
        
        for (StyleManagerObserver observer : observerCopy) {
            if (updated) {
                observer.onStyleListUpdated();
            } else {
                observer.onStyleListUpdateError(message);
            }
        }
    }
    
    public void notifyStyleObserverUpdateCancelled() {
        
        HashSet<StyleManagerObserver> observerCopy;
        synchronized (this.styleObserver) {
            
            observerCopy =
                    new HashSet<StyleManagerObserver>(
                            this.styleObserver);
            
        }
        
        for (StyleManagerObserver observer : observerCopy) {
            observer.onStyleListUpdateCancelled();
        }
    }
    
    public void notifyStyleObserverStart() {
        
        HashSet<StyleManagerObserver> observerCopy;
        synchronized (this.styleObserver) {
            
            observerCopy =
                    new HashSet<StyleManagerObserver>(
                            this.styleObserver);
            
        }
        
        for (StyleManagerObserver observer : observerCopy) {
            observer.onStyleListParseStart();
        }
    }
    
    public void notifyStyleObserverFinish() {
        
        HashSet<StyleManagerObserver> observerCopy;
        synchronized (this.styleObserver) {
            
            observerCopy =
                    new HashSet<StyleManagerObserver>(
                            this.styleObserver);
            
        }
        
        for (StyleManagerObserver observer : observerCopy) {
            observer.onStyleListParseFinish();
        }
    }
    
    /**
     * When generated is true the message is unused; when false it is handed to
     * onSongGenerateError.
     */
    public void notifySongObserver(boolean generated, String message) {
        
        HashSet<SongManagerObserver> observerCopy;
        synchronized (this.songObserver) {
            
            observerCopy =
                    new HashSet<SongManagerObserver>(
                            this.songObserver);
            
        }
        
        for (SongManagerObserver observer : observerCopy) {
            if (generated) {
                observer.onSongGenerated();
            } else {
                observer.onSongGenerateError(message);
            }
        }
    }
    
    /**
     * The bar value is passed unchanged to every sound observer.
     */
    public void notifySoundObserverCurrentChord(int bar) {
        
        HashSet<SoundManagerObserver> observerCopy;
        synchronized (this.soundObserver) {
            
            observerCopy =
                    new HashSet<SoundManagerObserver>(this.soundObserver);
            
        }
        
        for (SoundManagerObserver observer : observerCopy) {
            observer.onSoundCurrentChord(bar);
        }
    }
    
    public void notifySoundObserverStart() {
        
        HashSet<SoundManagerObserver> observerCopy;
        synchronized (this.soundObserver) {
            
            observerCopy =
                    new HashSet<SoundManagerObserver>(this.soundObserver);
            
        }
        
        for (SoundManagerObserver observer : observerCopy) {
            observer.onSoundStart();
        }
    }
    
    public void notifySoundObserverStop() {
        
        HashSet<SoundManagerObserver> observerCopy;
        synchronized (this.soundObserver) {
            
            observerCopy =
                    new HashSet<SoundManagerObserver>(this.soundObserver);
            
        }
        
        for (SoundManagerObserver observer : observerCopy) {
            observer.onSoundStop();
        }
    }
    
    public void notifySoundObserverPause() {
        
        HashSet<SoundManagerObserver> observerCopy;
        synchronized (this.soundObserver) {
            
            observerCopy =
                    new HashSet<SoundManagerObserver>(this.soundObserver);
            
        }
        
        for (SoundManagerObserver observer : observerCopy) {
            observer.onSoundPause();
        }
    }
    
    public void notifySoundObserverError(String message) {
        
        HashSet<SoundManagerObserver> observerCopy;
        synchronized (this.soundObserver) {
            
            observerCopy =
                    new HashSet<SoundManagerObserver>(this.soundObserver);
            
        }
        
        for (SoundManagerObserver observer : observerCopy) {
            observer.onSoundError(message);
        }
    }
    
    /**
     * Posts rather than calls: the callback runs after messages already queued to this Handler.
     * Only arg1 is set, 1 for connected and 0 otherwise, so onServerDisconnected receives no text.
     */
    public void sendServerConnected(boolean connected) {
        // Message.obtain with the handler takes a message from the pool and sets its target, so
        // sendMessage delivers it back to this same Handler.
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SERVER;
        msg.arg1 = connected ? 1 : 0;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * A null message signals success and a non-null one is error text: a null argument ends in
     * onSongGenerated, any string ends in onSongGenerateError with that string.
     */
    public void sendSongGenerated(String message) {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SONG;
        msg.obj = message;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * Uses the same null-means-success rule: with arg1 STYLE_UPDATE, handleStyle calls
     * onStyleListUpdated for null and onStyleListError for any text.
     */
    public void sendStyleUpdated(String message) {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_STYLE;
        msg.arg1 = STYLE_UPDATE;
        msg.obj = message;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * For STYLE_PARSE, arg2 is the start/finish flag. This message is what=3, arg1=2, arg2=1,
     * which handleStyle receives as flag true and routes to onStyleListParseStart.
     */
    public void sendStyleParseStart() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_STYLE;
        msg.arg1 = STYLE_PARSE;
        msg.arg2 = 1;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * arg2 of 0 becomes flag false, which routes to onStyleListParseFinish.
     */
    public void sendStyleParseFinish() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_STYLE;
        msg.arg1 = STYLE_PARSE;
        msg.arg2 = 0;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * handleStyle ignores arg2 for STYLE_UPDATE_CANCEL; only arg1 picks the cancel callback.
     */
    public void sendStyleUpdateCancelled() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_STYLE;
        msg.arg1 = STYLE_UPDATE_CANCEL;
        msg.arg2 = 0;
        
        this.handler.sendMessage(msg);
    }
    
    public void sendSoundStart() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SOUND;
        msg.arg1 = SOUND_START;
        
        this.handler.sendMessage(msg);
    }
    
    public void sendSoundStop() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SOUND;
        msg.arg1 = SOUND_STOP;
        
        this.handler.sendMessage(msg);
    }
    public void sendSoundPause() {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SOUND;
        msg.arg1 = SOUND_PAUSE;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * The chord index travels in arg2 and reaches onSoundCurrentChord unchanged; for example,
     * sendSoundChord(5) yields what=2, arg1=0, arg2=5 and then onSoundCurrentChord(5).
     */
    public void sendSoundChord(int currentChord) {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SOUND;
        msg.arg1 = SOUND_CHORD;
        msg.arg2 = currentChord;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * The error text travels in obj; handleSound passes it on to onSoundError.
     */
    public void sendSoundError(String error) {
        Message msg = Message.obtain(this.handler);
        
        msg.what = OBSERVER_SOUND;
        msg.arg1 = SOUND_ERROR;
        msg.obj = error;
        
        this.handler.sendMessage(msg);
    }
    
    /**
     * Built in a field initializer, so during construction, with the no-argument Handler
     * constructor. That binds it to the Looper of the constructing thread, so the controller must
     * be created on a thread with a Looper, and every abstract callback runs on that thread.
     */
    private Handler handler = new Handler() {
        
        public void handleMessage(Message msg) {
            
            // A what value outside the four codes matches no case and reaches only the super call.
            switch(msg.what) {
            case OBSERVER_SERVER:
                if (msg.arg1 == 1) {
                    onServerConnected();
                } else {
                    onServerDisconnected();
                }
                break;
            case OBSERVER_SONG:
                // Song messages carry no arg1 code; obj alone decides between success and error.
                if (msg.obj == null) {
                    onSongGenerated();
                } else {
                    onSongGenerateError((String) msg.obj);
                }
                break;
                
            case OBSERVER_SOUND:
                
                // obj is cast to String for every sound message; it is null unless sendSoundError
                // set it.
                handleSound(msg.arg1, msg.arg2, (String)msg.obj);
                
                break;
            case OBSERVER_STYLE:
                // arg2 becomes a boolean here, nonzero meaning true, before handleStyle sees it.
                handleStyle(msg.arg1, msg.arg2 != 0, (String) msg.obj);
                break;
            }
            
            // Handler's default handleMessage does nothing, so this call adds no behaviour.
            super.handleMessage(msg);
        }
        
        // Dispatches on the style sub-code. flag is read only for STYLE_PARSE and error only for
        // STYLE_UPDATE, and an unknown sub-code calls nothing.
        private void handleStyle(int arg1, boolean flag, String error) {
            
            switch (arg1) {
            case STYLE_UPDATE:
                if (error == null) {
                    onStyleListUpdated();
                } else {
                    onStyleListError(error);
                }
                break;
            case STYLE_UPDATE_CANCEL:
                onStyleListUpdateCancelled();
                break;
            case STYLE_PARSE:
                if (flag) {
                    onStyleListParseStart();
                } else {
                    onStyleListParseFinish();
                }
                break;
            }
        }
        
        // Dispatches on the sound sub-code. arg2 is read only for SOUND_CHORD and error only for
        // SOUND_ERROR, and unknown sub-codes are dropped.
        private void handleSound(int arg1, int arg2, String error) {
            
            switch (arg1) {
            case SOUND_CHORD:
                onSoundCurrentChord(arg2);
                break;
            case SOUND_PAUSE:
                onSoundPause();
                break;
            case SOUND_START:
                onSoundStart();
                break;
            case SOUND_STOP:
                onSoundStop();
                break;
            case SOUND_ERROR:
                onSoundError(error);
                break;
            }
        }
    };
    
    /**
     * Called on the Handler's thread for a server message whose arg1 is 1; any other arg1 calls
     * onServerDisconnected.
     */
    protected abstract void onServerConnected();
    
    protected abstract void onServerDisconnected();
    
    protected abstract void onSongGenerated();
    
    protected abstract void onSongGenerateError(String message);
    
    protected abstract void onStyleListUpdated();
    
    protected abstract void onStyleListUpdateCancelled();
    
    /**
     * Receives the text given to sendStyleUpdated when that text is non-null.
     */
    protected abstract void onStyleListError(String message);
    
    protected abstract void onStyleListParseStart();
    
    protected abstract void onStyleListParseFinish();
    
    protected abstract void onSoundStart();
    
    protected abstract void onSoundStop();
    
    protected abstract void onSoundPause();
    
    /**
     * Receives the arg2 value set by sendSoundChord.
     */
    protected abstract void onSoundCurrentChord(int bar);
    
    protected abstract void onSoundError(String message);
}
