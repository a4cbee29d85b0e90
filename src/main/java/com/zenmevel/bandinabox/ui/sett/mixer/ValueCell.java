/*
 * A mixer row view inflated from a layout with a title, an optional checkbox, a value button and a
 * seek bar. Child views are looked up in onFinishInflate, so a cell must come from createValueCell
 * before initCell is called. The seek bar's progress is the value minus minValue. The invoke flag
 * mutes listener calls while code sets the checkbox, range or value, so the listener hears only
 * user changes. Disabling the checkbox disables the button and seek bar.
 */
package com.zenmevel.bandinabox.ui.sett.mixer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

public class ValueCell extends LinearLayout {
    /**
     * Both callbacks carry the cell's own index, so one listener can serve many cells.
     */
    public interface ValueCellListener {
        void valueCellStateChanged(int index, boolean on);
        void valueCellValueChanged(int index, int value);
    }

    TextView titleView;
    CheckBox checkBox;
    Button valueButton;
    SeekBar seekBar;
    ValueCellListener listener;
    int index;
    int minValue, maxValue;
    /**
     * When false, the checkbox and seek bar handlers skip the listener but still update the button
     * text and enabled state.
     */
    boolean invoke = true;

    public ValueCell(Context context) {
        super(context);
    }

    public ValueCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ValueCell createValueCell(int layoutId, LayoutInflater inflater, ViewGroup parent)
    {
        // Inflates without attaching, so the caller must add the cell to its parent; the layout
        // root must be a ValueCell or the cast fails.
        return (ValueCell)inflater.inflate(layoutId, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        titleView = (TextView)findViewById(R.id.dlgMixerCellHeader);
        checkBox = (CheckBox)findViewById(R.id.dlgMixerCellSwitch);
        valueButton = (Button)findViewById(R.id.dlgMixerCellValue);
        seekBar = (SeekBar)findViewById(R.id.dlgMixerCellSeek);
        // Cells whose layout has no checkbox get no state callbacks.
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (invoke) {
                        listener.valueCellStateChanged(index, b);
                    }

                    // Runs even when the listener call is muted, so the controls always follow the
                    // checkbox.
                    enableControls(b);
                }
            });
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is offset by minValue: with limits 10 to 137, progress 5 reports 15;
                // with 0 to 127, progress matches the value.
                int val = minValue + i;
                valueButton.setText("" + val);

                if (invoke) {
                    listener.valueCellValueChanged(index, val);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        super.onFinishInflate();
    }

    void enableControls(boolean b) {
        valueButton.setEnabled(b);
        seekBar.setEnabled(b);
    }

    public void initCell(String title, int idx, ValueCellListener listener,
                         boolean bChecked, int minVal, int maxVal, int value) {

        // The listener is set first because the later steps can fire handlers, which read it.
        setValueCellListener(listener);
        setTitle(title);
        setIndex(idx);
        setOn(bChecked);
        // Limits come before the value, because setValue subtracts minValue and a progress above
        // the old maximum would be clipped.
        setLimits(minVal, maxVal);
        setValue(value);
    }

    public void setTitle(String msg) {
        this.titleView.setText(msg);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setValueCellListener(ValueCellListener listener) {
        this.listener = listener;
    }

    public void setLimits(int minVal, int maxVal) {
        minValue = minVal;
        maxValue = maxVal;
        // The seek bar range is the span of the limits. For example, 0 to 127 gives a max of 127.
        // A new max reports the progress again, which is not the user's change.
        invoke = false;
        seekBar.setMax(maxValue - minValue);
        invoke = true;
    }

    public void setValue(int value) {
        // suppress listener callbacks while the value is set programmatically
        invoke = false;
        seekBar.setProgress(value - minValue);
        invoke = true;

        // Text is set directly because the seek bar reports nothing when the progress is
        // unchanged, so the label would stay stale.
        valueButton.setText("" + value);
    }

    public void setOn(boolean bChecked) {
        if (checkBox != null) {
            invoke = false;
            checkBox.setChecked(bChecked);
            invoke = true;
        }

        // Runs even without a checkbox, so the cell still becomes enabled or disabled.
        enableControls(bChecked);
    }
}
