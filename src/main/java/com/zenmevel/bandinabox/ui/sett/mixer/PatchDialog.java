/*
 * Lets the user choose three patches: melody, soloist and real soloist. Each row opens a
 * ValuePickerDialog tagged with one of three constants. This dialog acts as that picker's data
 * source and chooser callback, and it branches on getBBTag to know which value is meant. Melody
 * and soloist are kept as patch numbers. The real soloist is kept as a position in the
 * MixerPatchValues real-soloist list. It is converted from the song's stored key on open and back
 * to a key in ok, so the song is written only there.
 */
package com.zenmevel.bandinabox.ui.sett.mixer;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.util.MixerPatchValues;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.ValuePickerDialog;

public class PatchDialog extends BBDialog implements ValuePickerDialog.ValuePickerInterface {

    /**
     * Tags handed to the pickers; every branch treats any tag other than melody or soloist as the
     * real soloist.
     */
    static final int PATCH_MELODY = 0;
    static final int PATCH_SOLOIST = 1;
    static final int PATCH_RSOLOIST = 2;

    Song song = null;
    TextView melodyText, soloistText, rsoloistText;
    LinearLayout melodyLayout, soloistLayout, rsoloistLayout;
    /**
     * melodyValue and soloistValue are used directly as midiName indexes, while rsoloistValue is a
     * list position rather than the stored key.
     */
    int melodyValue, soloistValue, rsoloistValue;

    public PatchDialog(Song ref) {
        super("Patch");
        this.song = ref;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSize0(du.pctw2px(90), du.pcth2px(80));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_mixerpatch);

        melodyValue = song.getMixerPatchMelody();
        soloistValue = song.getMixerPatchSoloist();
        // The song stores a key, so it is turned into a list position here to let the picker
        // preselect it and the label look it up.
        rsoloistValue = MixerPatchValues.realSoloistIndex(song.getMixerPatchRealSoloist());

        melodyLayout = (LinearLayout) getContentView().findViewById(R.id.dlgMixerPatchMelody);
        melodyText = (TextView) getContentView().findViewById(R.id.dlgMixerPatchMelodyText);
        updateMelody();
        melodyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing this dialog as the interface makes it answer the picker's count, label
                // and selection queries for the tag given.
                ValuePickerDialog d = new ValuePickerDialog("Melody Patch", PATCH_MELODY, PatchDialog.this);
                d.show();
            }
        });

        soloistLayout = (LinearLayout) getContentView().findViewById(R.id.dlgMixerPatchSoloist);
        soloistText = (TextView) getContentView().findViewById(R.id.dlgMixerPatchSoloistText);
        updateSoloist();
        soloistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValuePickerDialog d = new ValuePickerDialog("Soloist Patch", PATCH_SOLOIST, PatchDialog.this);
                d.show();
            }
        });

        rsoloistLayout = (LinearLayout) getContentView().findViewById(R.id.dlgMixerPatchRealSoloist);
        rsoloistText = (TextView) getContentView().findViewById(R.id.dlgMixerPatchRealSoloistText);
        updateRSoloist();
        rsoloistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValuePickerDialog d = new ValuePickerDialog("Real Soloist", PATCH_RSOLOIST, PatchDialog.this);
                d.show();
            }
        });

        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    void updateMelody() {
        melodyText.setText(getPatchValue(PATCH_MELODY, melodyValue));
    }

    void updateSoloist() {
        soloistText.setText(getPatchValue(PATCH_SOLOIST, soloistValue));
    }

    void updateRSoloist() {
        rsoloistText.setText(getPatchValue(PATCH_RSOLOIST, rsoloistValue));
    }

    /**
     * Builds a "number: name" label; melody index 5 gives "5: " plus midiName(5), but for the real
     * soloist the shown number is realSoloistKey(index), so the label shows the key, not the list
     * position.
     */
    String getPatchValue(int bbTag, int index) {
        String result;
        if (bbTag == PATCH_MELODY) {
            result = String.format("%d: %s", index, MixerPatchValues.midiName(index));
        } else if (bbTag == PATCH_SOLOIST) {
            result = String.format("%d: %s", index, MixerPatchValues.midiName(index));
        } else {
            result = String.format("%d: %s", MixerPatchValues.realSoloistKey(index),
                    MixerPatchValues.realSoloistValue(index));
        }
        return result;
    }

    @Override
    public void valuePickerOnItemChoosed(ValuePickerDialog sender, int sel) {
        int tag = sender.getBBTag();
        if (tag == PATCH_MELODY) {
            this.melodyValue = sel;
            updateMelody();
        } else if (tag == PATCH_SOLOIST) {
            this.soloistValue = sel;
            updateSoloist();
        } else {
            this.rsoloistValue = sel;
            updateRSoloist();
        }
    }

    @Override
    public int valuePickerCount(ValuePickerDialog sender) {
        // The real-soloist picker lists realSoloistCount entries; both other pickers share
        // midiCount.
        if (sender.getBBTag() == PATCH_RSOLOIST)
            return MixerPatchValues.realSoloistCount();
        else
            return MixerPatchValues.midiCount();
    }

    @Override
    public String valuePickerValue(ValuePickerDialog sender, int index) {
        // Reuses the row formatting, so picker entries read the same as the labels in the dialog.
        return getPatchValue(sender.getBBTag(), index);
    }

    @Override
    public int valuePickerCurrentIndex(ValuePickerDialog sender) {
        // Gives the picker its starting selection from the current local value, so reopening a
        // picker shows the last choice.
        int tag = sender.getBBTag();
        if (tag == PATCH_MELODY)
            return this.melodyValue;
        if (tag == PATCH_SOLOIST)
            return this.soloistValue;
        return this.rsoloistValue;
    }

    @Override
    public void ok() {
        song.setMixerPatchMelody(melodyValue);
        song.setMixerPatchSoloist(soloistValue);
        // Turns the list position back into a key, the reverse of the conversion done on open.
        song.setMixerPatchRealSoloist(MixerPatchValues.realSoloistKey(rsoloistValue));
        super.ok();
    }
}
