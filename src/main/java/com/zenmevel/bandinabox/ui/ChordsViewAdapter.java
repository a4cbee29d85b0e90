package com.zenmevel.bandinabox.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmevel.bandinabox.core.song.Song;

/**
 * Data adapter for Chords View
 *
 */
class ChordsViewAdapter extends BaseAdapter {

    /** The song. */
    Song song = null;
    
    /** The row height. */
    int rowHeight = 30;
    /**
     * Supplies the column count so getView can compute each cell's row.
     */
    ChordsViewAdapterInterface intf;

    public ChordsViewAdapter(ChordsViewAdapterInterface intf) {
        super();
        this.intf = intf;
    }

    /**
     * Sets the song.
     * 
     * @param s
     *            the new song
     */
    public void setSong(Song s) {
        // Setting a song, including null, refreshes the grid contents.
        song = s;
        notifyDataSetChanged();
    }
    
    /**
     * Sets the row height.
     * 
     * @param height
     *            the new row height
     */
    public void setRowHeight(int height) {
        rowHeight = height;
        notifyDataSetInvalidated();
    }
    
    /**
     * Gets the song.
     * 
     * @return the song
     */
    public Song getSong() {
        return song;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // No song means an empty grid.
        return song == null ? 0 : song.getChordsCount();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int pos) {
        return song.getChord(pos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int index, View freeView, ViewGroup parent) {

        ChordsViewCell item;

        // initItem gives new and recycled cells the current row height; initCell refills them.
        if (freeView != null) {
            item = (ChordsViewCell) freeView;
        }
        else {
            item = new ChordsViewCell(parent.getContext());
        }
        item.initItem(rowHeight);

        // Row parity drives the alternating flag: with 4 columns, index 9 is row 2, so it gets
        // true.
        int row = index / intf.getColumnsCount();
        item.initCell(song.getChord(index), index, row % 2 == 0);

        return item;
    }
}
