/*
 * Edits the tag and style options of a single Song. initData copies them into fields, initControls
 * binds widgets that change only those fields, and ok writes all nine values back to the song
 * before BBDialog.ok. Each of the three tag bar buttons opens a ValuePickerDialog tagged with a
 * PICKER_ code; this dialog is the picker's data source and receives the choice through the
 * ValuePickerInterface methods, dispatching on that tag. Bars are shown 1-based, while picker
 * indices are 0-based.
 */
package com.zenmevel.bandinabox.ui.sett;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.BBDialog;
import com.zenmevel.bandinabox.ui.util.ValuePickerDialog;

public class SongSettingsDialog extends BBDialog implements ValuePickerDialog.ValuePickerInterface {

    /**
     * Tags that tell the shared picker callbacks which bar field a ValuePickerDialog is editing;
     * passed into its constructor and read back with getBBTag.
     */
    final static int PICKER_JUMP  = 0;
    final static int PICKER_BEGIN = 1;
    final static int PICKER_END   = 2;

    /**
     * The song is changed in place, and only by ok; cancelling leaves it as it was.
     */
    Song song = null;

    /**
     * tagDetails holds the three bar buttons and is visible only while tagEnabled is true.
     */
    boolean tagEnabled;
    LinearLayout tagDetails;
    int tagJump;
    Button btnTagJump;
    int tagBegin;
    Button btnTagBegin;
    int tagEnd;
    Button btnTagEnd;

    boolean varyStyle;
    boolean allowPushes;
    boolean allowRestsFirst;
    boolean allowRestsMiddle;
    boolean allowRestsLast;

    public SongSettingsDialog(Song song) {
        super("Song Settings");
        this.song = song;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sized to 90% of screen width and 80% of height before the base onCreate runs, as in the
        // preferences dialog.
        setSize0(du.pctw2px(90), du.pcth2px(80));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_songsett);
        initData();
        initControls();
        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    void initControls() {
        View cv = getContentView();

        CheckBox tagEnableCheck = (CheckBox)cv.findViewById(R.id.dlgSongSettTagEnable);
        // Checked before the listener is attached. Otherwise the listener would call
        // updateTagDetailsVisibility while tagDetails is still null.
        tagEnableCheck.setChecked(tagEnabled);
        tagEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tagEnabled = isChecked;
                updateTagDetailsVisibility();
            }
        });

        // Visibility is applied right after lookup, so the initial state matches tagEnabled
        // without waiting for a checkbox event.
        tagDetails = (LinearLayout)cv.findViewById(R.id.dlgSongSettTagDetails);
        updateTagDetailsVisibility();

        btnTagJump = (Button)cv.findViewById(R.id.dlgSongSettTagJump);
        // Bar numbers are shown as plain decimal text, and valuePickerOnItemChoosed refreshes that
        // text after each pick.
        btnTagJump.setText(tagJump + "");
        btnTagJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer dialog is passed as the picker interface so that all three pickers
                // share one set of callbacks, told apart by the tag.
                ValuePickerDialog dlg = new ValuePickerDialog("Tag Jump After Bar", PICKER_JUMP, SongSettingsDialog.this);
                dlg.show();
            }
        });

        btnTagBegin = (Button)cv.findViewById(R.id.dlgSongSettTagBegin);
        btnTagBegin.setText(tagBegin + "");
        btnTagBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog dlg = new ValuePickerDialog("Tag Begin At Bar", PICKER_BEGIN, SongSettingsDialog.this);
                dlg.show();
            }
        });

        btnTagEnd = (Button)cv.findViewById(R.id.dlgSongSettTagEnd);
        btnTagEnd.setText(tagEnd + "");
        btnTagEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog dlg = new ValuePickerDialog("Tag Ends After Bar", PICKER_END, SongSettingsDialog.this);
                dlg.show();
            }
        });

        CheckBox varyStylesCheck = (CheckBox)cv.findViewById(R.id.dlgSongSettVaryStyles);
        varyStylesCheck.setChecked(varyStyle);
        varyStylesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                varyStyle = isChecked;
            }
        });

        CheckBox allowPushesCheck = ((CheckBox)cv.findViewById(R.id.dlgSongSettAllowPushes));
        allowPushesCheck.setChecked(allowPushes);
        allowPushesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowPushes = isChecked;
            }
        });

        CheckBox allowRestsFirstCheck = ((CheckBox)cv.findViewById(R.id.dlgSongSettAllowRestsFirst));
        allowRestsFirstCheck.setChecked(allowRestsFirst);
        allowRestsFirstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowRestsFirst = isChecked;
            }
        });

        CheckBox allowRestsMiddleCheck = ((CheckBox)cv.findViewById(R.id.dlgSongSettAllowRestsMiddle));
        allowRestsMiddleCheck.setChecked(allowRestsMiddle);
        allowRestsMiddleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowRestsMiddle = isChecked;
            }
        });

        CheckBox allowRestsLastCheck = ((CheckBox)cv.findViewById(R.id.dlgSongSettAllowRestsLast));
        allowRestsLastCheck.setChecked(allowRestsLast);
        allowRestsLastCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowRestsLast = isChecked;
            }
        });
    }

    void initData() {
        tagEnabled = song.isTagEnabled();
        tagJump = song.getTagJump();
        tagBegin = song.getTagBegin();
        tagEnd = song.getTagEnd();

        varyStyle = song.isVaryStyle();
        allowPushes = song.isAllowPushes();
        allowRestsFirst = song.isAllowRestsFirst();
        allowRestsMiddle = song.isAllowRestsMiddle();
        allowRestsLast = song.isAllowRestsLast();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden details take no space in the layout.
     */
    void updateTagDetailsVisibility() {
        tagDetails.setVisibility(tagEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void ok() {
        // Tag bar values are written even while the tag is disabled, so they are kept for the next
        // time it is enabled.
        song.setTagEnabled(tagEnabled);
        song.setTagJump(tagJump);
        song.setTagBegin(tagBegin);
        song.setTagEnd(tagEnd);

        song.setVaryStyle(varyStyle);
        song.setAllowPushes(allowPushes);
        song.setAllowRestsFirst(allowRestsFirst);
        song.setAllowRestsMiddle(allowRestsMiddle);
        song.setAllowRestsLast(allowRestsLast);
        super.ok();
    }

    @Override
    public void valuePickerOnItemChoosed(ValuePickerDialog dlg, int index) {
        switch (dlg.getBBTag()) {
            case PICKER_JUMP: tagJump = index + 1; btnTagJump.setText(tagJump + ""); break;
            case PICKER_BEGIN: tagBegin = index + 1; btnTagBegin.setText(tagBegin + ""); break;
            case PICKER_END: tagEnd = index + 1; btnTagEnd.setText(tagEnd + ""); break;
        }
    }

    @Override
    public int valuePickerCount(ValuePickerDialog dlg) { return Song.CHORDS_NUM; }

    @Override
    public String valuePickerValue(ValuePickerDialog dlg, int index) {
        // Label for an index is its bar number, index + 1.
        return (index + 1) + "";
    }

    @Override
    public int valuePickerCurrentIndex(ValuePickerDialog dlg) {
        int tag = dlg.getBBTag();
        return tag == PICKER_JUMP ? tagJump - 1 : tag == PICKER_BEGIN ? tagBegin - 1 : tagEnd - 1;
    }
}
