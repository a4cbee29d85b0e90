/*
 * Plays a song's generated mp4 through one MediaPlayer and reports start, pause, stop, error and
 * current-chord events to the observer. playSong loads the file's meta, prepares and starts the
 * player, then starts a Timer that periodically maps the playback position to a bar index using
 * the song's tempo bar durations and the meta's chorus and tag layout. release tears down the
 * player and timer together, and the player being non-null is what isLoaded reports, so it gates
 * every control method. timeForBar and barForTime read playCurSong, so setPlayCurSong has to be
 * called before playback starts.
 */
package com.zenmevel.bandinabox.core;

import android.media.MediaPlayer;
import android.util.Log;

import com.zenmevel.bandinabox.core.observer.BBObserverController;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.song.SongFile;
import com.zenmevel.bandinabox.core.song.SongMeta;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager 
{
    public static final int MESSAGE_PLAY = 0;
    public static final int MESSAGE_STOP = 1;
    public static final int MESSAGE_PAUSE = 2;
    public static final int MESSAGE_ERROR = 3;
    public static final int MESSAGE_CHORD = 4;

	private static final int TIME_DELTA = 50;
    static SoundManager singleton = null;
    
	private MediaPlayer player = null;
	private Timer timer = null;
	private BBObserverController observer;
	private Song playCurSong; 
	private SongMeta meta;
    /**
     * Last chord index sent to the observer; reset to -1 on load and release so the next differing
     * index is reported.
     */
    private int previousChord;


    public static SoundManager getSingleton()
    {
        if (singleton == null)
            singleton = new SoundManager();
        return singleton;
    }
    
    protected void initialize(BBObserverController controller) {
    	observer = controller;
    }
    
    public synchronized void playSong(SongFile file) throws Exception
    {
        // A song already loaded is not replaced; stop() must be called first.
        if (isLoaded())
        	return;
        
        try  {              

        	meta = SongManager.getSongMetaForFile(file);
        	
            player = new MediaPlayer();

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					release();
					observer.sendSoundError("Error occured while playing song");
					return true;
				}
            });
            
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Looping restarts through start(), so each loop begins at the same lead-in or
					// bar-0 position as the first play.
					if (Preferences.getLoopSong()) {
						SoundManager.this.start();
					} else {
						SoundManager.this.release();
						observer.sendSoundStop();
					}
				}
            	
            });
            
            
            previousChord = -1;

            player.setDataSource(file.getMp4LocalFullPath());
            player.prepare();
            SoundManager.this.start();
            
            timer = new Timer();
            // First chord update after 100 ms, then every 200 ms, on the Timer's own thread;
            // synchronized methods keep it from interleaving with callers.
            timer.scheduleAtFixedRate(new TimerTask(){

				@Override
				public void run() {
					SoundManager.this.updateCurrentChord();
				}
            	
            }, 100, 200);
            
        }
        catch(Exception e)
        {
        	// The player is cleared so isLoaded() stays false after a failed load; only the
        	// cause's message is rethrown.
        	if (player != null)
        		player.release();
            player = null;
    		throw new Exception(e.getLocalizedMessage()); 
        } 
		
		observer.sendSoundStart();      
    }
    
    private synchronized void release()
    {
    	if (player != null)
    		player.release();
        player = null;
        
        //stop timer
        timer.cancel();
        timer = null;
        
        previousChord = -1;
    }
    
    public synchronized boolean isLoaded()
    {
        return player != null;
    }
    
    public synchronized boolean isPaused()
    {
        return isLoaded() && !player.isPlaying();
    }
    
    private synchronized void start()
    {
        if (!isLoaded())
            return;
        
        //start from begining of chorus or intro, depends on settings
        int startFromTime = Preferences.getIncludeLeadIn() ? 0 : timeForBar(0);
        
        // Without lead-in, playback seeks to timeForBar(0), the sum of the first two tempo
        // entries.
        player.seekTo(startFromTime);
    	player.start();
    }
    
    public synchronized void stop()
    {
        if (!isLoaded())
        	return;
        player.stop();
        release();
        observer.sendSoundStop();
    }
    
    public synchronized void togglePause()
    {
        if (!isLoaded())
            return;        
        if (player.isPlaying()) {
            player.pause();
            observer.sendSoundPause();
        } else {
            player.start();
    		observer.sendSoundStart();
        }
    }

    public synchronized void playFromBar(int bar)
    {
        if (!isLoaded())
            return;
        // timeForBar returns -1 for bars past the chorus end, and the seek is then skipped.
        int clickedTime = timeForBar(bar);
        	if(clickedTime != -1)
        player.seekTo(clickedTime);
      
    }
    
    private synchronized void updateCurrentChord()
    {
    	if (!isLoaded())
            return;
        
        int curTime = player.getCurrentPosition();
		
			int chordIndex =  barForTime(curTime);
    		Log.v(null,"Current = "+chordIndex);
    		// barForTime returns -2 or -1 inside the two leading entries; those pass through
    		// unchanged, while bars from 0 are mapped 1-based through highlightBarForBar and back.
    		if(chordIndex >=0)
				chordIndex = highlightBarForBar(chordIndex + 1) -1;
				
    		if (chordIndex != previousChord){
				observer.sendSoundChord(chordIndex);
    			previousChord = chordIndex;
    		}

    }

   /**
    * Sums the first bar+2 tempo entries, truncating to int at each step; with durations 500, 500,
    * 480 and bar 1 it returns 1480.
    */
   int timeForBar(int bar)
   {           
	   ArrayList<Float> tmp = playCurSong.getArrayTempoBars();
	   int barStartTime  =0;
	  
	   if(bar <= meta.getChorusEnd())
		   {       
	           Log.v(null,"Start From  Bar "+bar);
			   int index = bar+2;
			for(int i =0 ;i<index;i++)
			{
			
			
			if(index>tmp.size())
			{
					barStartTime = (int) (tmp.get(tmp.size()-1)+barStartTime);
			   
			}
			else
			{		
	
				barStartTime = (int) (tmp.get(i) + barStartTime) ;
			}

		}
			Log.v(null,"Clicked time = "+barStartTime);
	   }
	   else
	   {	barStartTime =-1;
	   Log.v(null,"Ignored");
	   }
	   return 	barStartTime;
   

   
   }

   /**
    * Walks the running total of durations until the position falls before it and returns that
    * index minus 2; durations 500, 500, 480 and time 1200 give 0. Positions past the total return
    * the chorus end.
    */
   int  barForTime(int time)
   {   
	   ArrayList<Float> tmp = playCurSong.getArrayTempoBars();
	   int offPos = meta.getChorusEnd();
	   float curtime = (float)time;
	   float deltaTime = (float)0.0;
	   for(int i = 0 ; i<tmp.size();i++)
	   { 
		   deltaTime = deltaTime+ tmp.get(i);
		   if( curtime  < deltaTime)
		   {
			   offPos = i-2;
			   break;
		   }
	   }
	   return offPos;
   }
   
   /**
    * Maps a played bar onto the written chart bar when choruses repeat: with chorus 1 to 8, three
    * choruses and no tag, bar 12 has offset 11, falls in chorus 2 at offset 3, and maps to bar 4.
    */
   int highlightBarForBar(int bar)
   {
		if(meta.getChorusNum() == 1 || bar < meta.getChorusEnd())
			return bar;
		int offsetFromStart = bar - meta.getChorusBegin();
		int numBars = meta.getChorusEnd() + 1 - meta.getChorusBegin();	
		int chorusSkip = offsetFromStart / numBars;
	
		int chorusNum = chorusSkip + 1;
		int modOffsetFromChorusStart = offsetFromStart % numBars;

		// Bars from the tag start map into tagBegin onward, and bars beyond the tag's length map
		// to tagEnd+1.
		if (meta.isTagEnabled() && meta.getChorusNum() > 1) {
			int tagStartBar = meta.getChorusBegin() + 1 +
	    		(meta.getChorusNum() - 1) * numBars + (meta.getTagJump() - meta.getChorusBegin());
			int barInTag = bar - tagStartBar;
			if (barInTag >= 0) {
				if (barInTag > (meta.getTagEnd() - meta.getTagBegin())) {
					bar = meta.getTagEnd() + 1;
				} else {
					bar = meta.getTagBegin() + barInTag;
				}
				return bar;
			}
		}
		
		// After the last chorus, the first bar maps to chorusEnd+1 and later ones to chorusEnd+2.
		if (chorusNum > meta.getChorusNum()) {
			if (modOffsetFromChorusStart == 0) {
				bar = meta.getChorusEnd() + 1;
			} else {
				bar = meta.getChorusEnd() + 2;
			}
		} else {
			bar = meta.getChorusBegin() + modOffsetFromChorusStart;
		}
		return bar;
	}

	public Song getPlayCurSong()
	{
		return playCurSong;
	}

	public void setPlayCurSong(Song playCurSong)
	{
		this.playCurSong =playCurSong;    
	}
}
