/*
 * Edits a song's per-channel mixer panning in a dialog of slider cells, with one cell for each of
 * seven channels and a master cell. onCreate must set the layout before initData and initCells
 * run, because the cells are added to the layout found there. initData must run before initCells
 * so that each cell starts at the song's value. Moves only change the local mixerPanning copy,
 * which reaches the song in ok.
 */
package com.zenmevel.bandinabox.ui.sett.mixer;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.BBDialog;

public class PanningDialog extends BBDialog implements ValueCell.ValueCellListener {
    static final String[] HEADERS = {"Bass", "Drums", "Piano", "Guitar", "Strings",
            "Melody", "Soloist", "Master"};

    Song song = null;
    /**
     * Holds only the seven channel cells, so cells[i], mixerPanning[i] and song channel i line up;
     * the master cell is created but not stored.
     */
    ValueCell[] cells = new ValueCell[7];
    LinearLayout panningLayout;
    int mixerPanning[] = new int[7];

    public PanningDialog(Song ref) {
        super("Pannning");
        song = ref;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSize0(du.pctw2px(90), du.pcth2px(80));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_mixer_vpr);
        panningLayout = (LinearLayout)getContentView().findViewById(R.id.dlgMixerContentLayout);

        initData();
        initCells();
        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    ValueCell newCell(int index, String text, boolean bChecked, int val) {

        ValueCell cv = ValueCell.createValueCell(R.layout.dlg_mixer_pr_cell,
                getInflater(), panningLayout);

        // Every panning cell spans 0 to 127 and starts checked, so its slider is enabled from the
        // start.
        cv.initCell(text, index, this,  bChecked, 0, 127,  val);
        panningLayout.addView(cv);

        return cv;
    }

    void initCells() {
        for (int i = 0; i < 7; i++) {
            cells[i] = newCell(i, HEADERS[i], true, mixerPanning[i]);
        }

        // index -1 is the master cell that sets all channels at once
        newCell(-1, HEADERS[7], true, 0);
    }

    void initData() {
        for (int i = 0; i < 7; i++) {
            mixerPanning[i] = song.getMixerPanning(i);
        }
    }

    @Override
    public void valueCellValueChanged(int index, int value) {
        // Moving the master to 64 writes 64 into all seven copies and moves each channel slider;
        // setValue mutes those cells' callbacks, so this loop is not re-entered per channel.
        if (index == -1) {
            for (int i = 0; i < 7; i++) {
                mixerPanning[i] = value;
                cells[i].setValue(value);
            }
        } else {
            mixerPanning[index] = value;
        }
    }

    @Override
    public void valueCellStateChanged(int index, boolean on) {
    }

    @Override
    public void ok() {
        // Writes all seven channels back from the local copy, including those the user never
        // moved.
        for (int i = 0; i < 7; i++) {
            song.setMixerPanning(i, mixerPanning[i]);
        }
        super.ok();
    }
}
