package com.zenmevel.bandinabox.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.DisplayUnits;

import java.util.ArrayList;

/**
 *  The Class ChordsView.
 */
public class ChordsView extends GridView implements ChordsViewAdapterInterface {

    private ChordsViewListener listener;    
    private int columnsCount = 4;
    private int currentChord = 0;
    private int currentBeat = 0;
    /**
     * -1 means no chord is marked as playing; isEditMode depends on this.
     */
    private int currentPlaying = -1;
    private boolean editMode = false;  
    private boolean playingMode = false;
    private int rowsCount = 10;
    private int verticalSpacing = 1;

    public ChordsView(Context context) {
        super(context);
    }

    public ChordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
        
    public ChordsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Inits the chords view.
     */
    public void initChordsView(ChordsViewListener viewListener) {
        
        // Must run before any cell touch is handled, since onCellHandler calls the listener
        // without a null check.
        listener = viewListener;

        verticalSpacing = DisplayUnits.getSingleton().dp2px(1);
        // A fully transparent selector hides the grid's own selection highlight.
        ColorDrawable res = new ColorDrawable();
        res.setAlpha(0);
        setSelector(res);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setVerticalSpacing(verticalSpacing);
        setHorizontalSpacing(0);
        setPadding(0, 0, 0, 0);
        setColumnWidth(getWidth() / 4);
        
        // No adapter exists yet, so this only applies the column count and background, and the
        // redraw does nothing.
        updateSkin();
        
        ChordsViewAdapter adapter = new ChordsViewAdapter(this);
        // Row height is computed from the view's current top, so it reflects where the view sits
        // at this moment.
        adapter.setRowHeight(getRowHeight());
        setAdapter(adapter);
    }
    
    /**
     * Sets the song.
     * 
     * @param song
     *            the new song
     */
    public void setSong(Song song) {
        getChordsAdapter().setSong(song);
    }
    
    /**
     *  Sets the rows count.
     *  
     *  @param count The count
     */
    public void setRowsCount(int count) {
        // Count must not be zero, as getRowHeight divides by it. Before initChordsView the value
        // is only stored, and it is used when the adapter is created.
        rowsCount = count;
        if (getAdapter() != null)
            getChordsAdapter().setRowHeight(getRowHeight());
    }
    
    /**
     *  Gets the rows count.
     *  
     *  @return the rows count
     */
    public int getRowsCount() {
        return rowsCount;
    }
    
    /**
     * Gets the row height.
     * 
     * @return the row height
     */
    private int getRowHeight() {
        // Rows share the screen height below the view's top, less the spacing, with a floor of 35
        // dp. For example, height 1920, top 200, 10 rows and spacing 3 give 1720 / 10 - 3 = 169
        // px.
        int hview = DisplayUnits.getSingleton().height - getTop();
        int h = hview / rowsCount - verticalSpacing;
        int hmin = DisplayUnits.getSingleton().dp2px(35);
        if (h < hmin)
            h = hmin;
        
        return h;
    }
    
    /**
     * Reload skin.
     */
    public void updateSkin() {
        
        columnsCount = Preferences.getChordViewColumnsNum();
        setNumColumns(columnsCount);
        setBackgroundColor(SkinManager.getSingleton().getChordsViewSkin().bg());
        redrawCells();
    }
    
    /**
     * Sets the current chord.
     * 
     * @param ch
     *            the ch
     * @param b
     *            the b
     * @param isScrollNeed
     *            the is scroll need
     */
    public void setCurrentChordAndBeat(int ch, int b, boolean isScrollNeed) {
        // Repeated calls with the same chord and beat do nothing, so there is no redraw or scroll.
        if (ch != currentChord || b != currentBeat) {
            currentChord = ch;
            currentBeat = b;
            redrawCells();
            if (isScrollNeed) {
                scrollToBar(ch);
            }
        }
    }
    
    /**
     * Scroll to bar.
     * 
     * @param index
     *            the index
     */
    private void scrollToBar(int index) {
        
        // Index is clamped to 0..254 and sent as the message code; the selection is applied 100 ms
        // later on the handler's thread.
        if (index < 0)
            index = 0;
        
        if (index >= Song.CHORDS_NUM) {
            index = Song.CHORDS_NUM - 1;
        }
        scrollHandler.sendEmptyMessageDelayed(index, 100);
    }
    
    /**
     * Scroll handler.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setSelection(msg.what);
            super.handleMessage(msg);
        }  
    };
    
    /**
     * Sets the current beat.
     * 
     * @param beat
     *            the new current beat
     */
    public void setCurrentBeat(int beat) {
        setCurrentChordAndBeat(currentChord, beat, false);
    }
    
    /**
     * Reload data.
     */
    public void reloadData() {
        ChordsViewAdapter adapter = getChordsAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }   
    
    /**
     * Redraw cells.
     */
    public void redrawCells() {
        ChordsViewAdapter adapter = getChordsAdapter();
        if (adapter != null)
            adapter.notifyDataSetInvalidated();
    }   
    
    /**
     * Gets the current beat.
     * 
     * @return the current beat
     */
    public int getCurrentBeat() {
        return currentBeat;
    }

    /**
     * Gets the current chord.
     * 
     * @return the current chord
     */
    public int getCurrentChord() {
        return currentChord;
    }
    
    /**
     * Gets the current playing.
     * 
     * @return the current playing
     */
    public int getCurrentPlaying() {
        return currentPlaying;
    }
    
    /**
     * Sets the current playing.
     * 
     * @param playing
     *            the new current playing
     */
    public void setCurrentPlaying(int playing) {
        // Ignored outside playing mode, so currentPlaying stays -1 there.
        if (playingMode) {
            currentPlaying = playing;
            redrawCells();
        }
    }
    
    /**
     * Sets the edits the mode.
     * 
     * @param edit
     *            the new edits the mode
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        redrawCells();          
        if (playingMode) {
            scrollToBar(currentPlaying);
        }
        else {
            scrollToBar(currentChord);
        }
    }
    
    /**
     * Sets the playing mode.
     * 
     * @param val
     *            the new playing mode
     */
    public void setPlayingMode(boolean val) {
        playingMode = val;
        // currentPlaying is reset to -1 first, so entering playing mode scrolls to bar 0 after
        // clamping.
        currentPlaying = -1;
        if (playingMode) {
            scrollToBar(currentPlaying);
        }
        else {
            scrollToBar(currentChord);
        }
        redrawCells();
    }
    
    /**
     * Gets the chords.
     * 
     * @param index
     *            the index
     * @return the chords
     */
    public ArrayList<String> getChords(int index) {
        return getSong().getChord(index);
    }
    
    /**
     * Checks if is edits the mode.
     * 
     * @return true, if is edits the mode
     */
    public boolean isEditMode() {
        // Edit mode only counts while no chord is marked as playing.
        return editMode && getCurrentPlaying() == -1;
    }

    /**
     * Checks if is playing mode.
     * 
     * @return true, if is playing mode
     */
    public boolean isPlayingMode() {
        return playingMode;
    }
    
    /**
     * Gets the marker.
     * 
     * @param index
     *            the index
     * @return the marker
     */
    public int getMarker(int index) {
        return getSong().getMarker(index);
    }
    
    /**
     * Gets the chords adapter.
     * 
     * @return the chords adapter
     */
    private ChordsViewAdapter getChordsAdapter() {
        return (ChordsViewAdapter) super.getAdapter();
    }
    
    /**
     * Gets the song.
     * 
     * @return the song
     */
    private Song getSong() {
        return getChordsAdapter().getSong();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see ChordsViewAdapterInterface#getColumnsCount()
     */
    @Override
    public int getColumnsCount() {
        return columnsCount;
    }
    
    /**
     * Callback Touch type
     */
    protected static final int TYPE_TOUCH = 0x0;
    /**
     * Callback LongClick type
     */
    protected static final int TYPE_LONGCLICK = 0x1;
    
    /**
     * Callback Handler on View touch
     */
    protected Handler onCellHandler = new Handler() {
        // A touch makes arg1 the current chord with beat 0, without scrolling, and reports it; any
        // other code reports arg1 as the playing index.
        public void handleMessage(Message msg) {
            if (msg.what == TYPE_TOUCH) {
                ChordsView.this.setCurrentChordAndBeat(msg.arg1, 0, false);
                listener.chordsViewUpdateChordIndex(currentChord);
            }
            else {
                listener.chordsViewSetPlayingChordIndex(msg.arg1);
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * The listener interface for receiving chordsView events.
     */
    public interface ChordsViewListener {
        void chordsViewUpdateChordIndex(int chordIndex);
        void chordsViewSetPlayingChordIndex(int playingIndex);
    }
}
