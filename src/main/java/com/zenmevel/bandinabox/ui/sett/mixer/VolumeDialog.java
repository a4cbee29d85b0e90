/*
 * Edits a song's per-channel mixer volume and mute flags through seven channel cells and a master
 * cell. Mutes are held in a bitmask in which a set bit i means channel i is muted, so a checked
 * cell means an unmuted channel. Volumes and the mask are copied from the song in initData and
 * written back only in ok. The master cell starts unchecked, so its slider is disabled until it is
 * checked, and checking or unchecking it sets every channel the same way.
 */
package com.zenmevel.bandinabox.ui.sett.mixer;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.BBDialog;

public class VolumeDialog extends BBDialog implements ValueCell.ValueCellListener {
    static final String[] HEADERS = {"Bass", "Drums", "Piano", "Guitar", "Strings",
            "Melody", "Soloist", "Master"};

    Song song = null;
    ValueCell[] cells = new ValueCell[7];
    LinearLayout volumeLayout;
    int mixerVolume[] = new int[7];
    /**
     * Bit i set means channel i is muted; only the low seven bits are edited here.
     */
    int  mixerMute;

    public VolumeDialog(Song ref) {
        super("Volume");
        song = ref;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSize0(du.pctw2px(90), du.pcth2px(80));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_mixer_vpr);
        volumeLayout = (LinearLayout)getContentView().findViewById(R.id.dlgMixerContentLayout);

        initData();
        initCells();
        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    ValueCell newCell(int index, String text, boolean bChecked, int val) {

        // Volume rows use their own cell layout, unlike panning and reverb.
        ValueCell cv = ValueCell.createValueCell(R.layout.dlg_mixervolume_cell,
                getInflater(), volumeLayout);

        cv.initCell(text, index, this,  bChecked, 0, 127,  val);
        volumeLayout.addView(cv);

        return cv;
    }

    void initCells() {
        // a set bit in mixerMute means the channel is muted
        for (int i = 0; i < 7; i++) {
            // A clear bit means checked: a mask of 0b101 starts channels 0 and 2 unchecked with
            // their sliders disabled.
            cells[i] = newCell(i, HEADERS[i],  ((mixerMute & (1 << i)) == 0), mixerVolume[i]);
        }

        // index -1 is the master cell that sets all channels at once
        newCell(-1, HEADERS[7], false, 0);
    }

    void initData() {
        for (int i = 0; i < 7; i++) {
            mixerVolume[i] = song.getMixerVolume(i);
        }

        mixerMute = song.getMixerVolumeMute();
    }

    @Override
    public void valueCellValueChanged(int index, int value) {
        if (index == -1) {
            for (int i = 0; i < 7; i++) {
                mixerVolume[i] = value;
                cells[i].setValue(value);
            }
        } else {
            mixerVolume[index] = value;
        }
    }

    @Override
    public void valueCellStateChanged(int index, boolean on) {

        // Unchecking a cell sets the mute bit.
        int bit = (on)? 0 : 1;

        if (index == -1) {
            for (int i = 0; i < 7; i++) {
                // Clears bit i and then ORs in the new bit: a mask of 0b0000 with channel 3 turned
                // off becomes 0b1000.
                mixerMute = (mixerMute & ~(1 << i)) | (bit << i);
                // setOn mutes each cell's callback, so the mask is changed only by this loop.
                cells[i].setOn(on);
            }
        } else {
            mixerMute = (mixerMute & ~(1 << index)) | (bit << index);
        }
    }

    @Override
    public void ok() {
        for (int i = 0; i < 7; i++) {
            song.setMixerVolume(i, mixerVolume[i]);
        }
        // The mute mask is written after the volumes, as one value for all channels.
        song.setMixerVolumeMute(mixerMute);

        super.ok();
    }
}
