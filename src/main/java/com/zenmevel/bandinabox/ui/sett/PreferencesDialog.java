/*
 * Edits the app-wide preferences in a dialog. onCreate loads every stored value into fields
 * through initData, then initControls sets each widget from those fields and attaches listeners
 * that change only the fields. Nothing is written to Preferences until ok() runs savePreferences.
 * The Reset and Erase buttons open a PreferencesResetDialog; once confirmed, they act through
 * BBManager and finish through BBDialog.ok without saving the edited fields. getAction tells the
 * caller which of the three paths closed the dialog.
 */
package com.zenmevel.bandinabox.ui.sett;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.Preferences;
import com.zenmevel.bandinabox.core.SkinManager;
import com.zenmevel.bandinabox.ui.util.BBDialog;

public class PreferencesDialog extends BBDialog {  
	/**
	 * When a caller sets this to true, the spinner's next onItemSelected callback only clears the
	 * flag instead of changing transpose, so the loaded value survives that callback.
	 */
	public boolean FirstLoad = false;
	
    /**
     * Result codes read through getAction: PREFS after a normal OK with save, RESET after the
     * program reset, ERASE after the songs were erased.
     */
    public static final int ACTION_PREFS = 0;
    public static final int ACTION_RESET = 1;
    public static final int ACTION_ERASE = 2;

    /**
     * Starts at 0, which equals ACTION_PREFS, until one of the completion paths assigns it.
     */
    int action;
    /**
     * Working copies of the stored preferences; the widget listeners change them and
     * savePreferences writes them back.
     */
    int columnsCount;
    boolean loopSong;
    boolean includeLeadIn;
    boolean substituteRealDrums;
    int skin;
    int volumeBoost;
    TextView volumeBoostText;
    int transpose;

    public int getAction() {
        return action;
    }

    public PreferencesDialog() {
        super("Preferences");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog is sized to 90% of screen width and 80% of height before the base onCreate runs.
        setSize0(du.pctw2px(90), du.pcth2px(80));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_prefs);
        // initData has to run before initControls, because every widget takes its initial state
        // from these fields.
        initData();
        initControls();
        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    void initControls() {
        View cv = getContentView();

        // Only 2 and 4 columns are offered; if the stored count is anything else, neither button
        // starts checked and columnsCount keeps the stored value until one is clicked.
        RadioGroup columnsRadio = (RadioGroup)cv.findViewById(R.id.dlgPrefsColumns);
        RadioButton col2Radio = (RadioButton)columnsRadio.findViewById(R.id.dlgPrefsColumns2);
        col2Radio.setChecked(columnsCount == 2);
        col2Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                columnsCount = 2;
            }
        });
        RadioButton col4Radio = (RadioButton)columnsRadio.findViewById(R.id.dlgPrefsColumns4);
        col4Radio.setChecked(columnsCount == 4);
        col4Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                columnsCount = 4;
            }
        });

        CheckBox loopSongCheck = (CheckBox)cv.findViewById(R.id.dlgPrefsLoopSong);
        loopSongCheck.setChecked(loopSong);
        loopSongCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loopSong = isChecked;
            }
        });

        CheckBox includeLeadInCheck = (CheckBox)cv.findViewById(R.id.dlgPrefsIncludeLeadIn);
        includeLeadInCheck.setChecked(includeLeadIn);
        includeLeadInCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                includeLeadIn = isChecked;
            }
        });

        CheckBox substituteCheck = (CheckBox)cv.findViewById(R.id.dlgPrefsSubstitute);
        substituteCheck.setChecked(substituteRealDrums);
        substituteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                substituteRealDrums = isChecked;
            }
        });

        // If the stored skin matches neither constant, neither radio button starts checked and
        // skin is saved back unchanged unless the user picks one.
        RadioGroup skinRadio = (RadioGroup)cv.findViewById(R.id.dlgPrefsSkin);
        RadioButton skinWhiteRadio = (RadioButton)skinRadio.findViewById(R.id.dlgPrefsSkinWhite);
        skinWhiteRadio.setChecked(skin == SkinManager.SKIN_WHITE);
        skinWhiteRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skin = SkinManager.SKIN_WHITE;
            }
        });
        RadioButton skinBlackRadio = (RadioButton)skinRadio.findViewById(R.id.dlgPrefsSkinBlack);
        skinBlackRadio.setChecked(skin == SkinManager.SKIN_BLACK);
        skinBlackRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skin = SkinManager.SKIN_BLACK;
            }
        });

        // The label must be assigned before updateVolumeBoost is called, since that method writes
        // straight into it.
        volumeBoostText = (TextView)cv.findViewById(R.id.dlgPrefsVolumeBoostText);
        updateVolumeBoost();
        
        SeekBar volumeBoostSeek = (SeekBar)cv.findViewById(R.id.dlgPrefsVolumeBoost);
        // The bar runs 0..40 and maps to a boost of -20..+20 through an offset of 20; a stored -5
        // shows as progress 15, and dragging to 32 sets the boost to 12.
        volumeBoostSeek.setMax(40);
        volumeBoostSeek.setProgress(volumeBoost + 20);
        volumeBoostSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            volumeBoost = progress - 20;
	            updateVolumeBoost();
	        }
	    });

        Button resetBtn = (Button) cv.findViewById(R.id.dlgPrefsReset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPushed();
            }
        });
        
        Button eraseBtn = (Button)cv.findViewById(R.id.dlgPrefsErase);
        eraseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                erasePushed();
            }
        });
        
        // transpose is kept as a position index into transpose_arrays, so the stored value is used
        // directly as the spinner selection and read back the same way.
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            getContext(), R.array.transpose_arrays,  android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(transpose);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	        	// While FirstLoad is true, this callback is consumed only to clear the flag, so
	        	// whatever selection triggered it does not reach transpose.
	        	if(FirstLoad)
	        	    FirstLoad = false;
	        	else
	                transpose = spinner.getSelectedItemPosition();
	        }

	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
    }

    void initData() {
    	columnsCount = Preferences.getChordViewColumnsNum();
        loopSong = Preferences.getLoopSong();
        includeLeadIn = Preferences.getIncludeLeadIn();
        substituteRealDrums = Preferences.getSubstituteRealDrums();
        skin = Preferences.getSkin();
        volumeBoost = Preferences.getVolumeBoost();
        transpose = Preferences.getTranspose();
	}

    /**
     * Shows the boost with an explicit sign, 7 as "+7" and -3 as "-3", and zero as plain "0"
     * instead of "+0".
     */
    void updateVolumeBoost() {
        String text;
        if (volumeBoost != 0)
            text = String.format("%+d", volumeBoost);
        else
            text = "0";
        volumeBoostText.setText(text);
	}

    /**
     * Reset runs only if the confirmation dialog reports ok, which it does only after the user
     * types YES.
     */
    void resetPushed() {
        PreferencesResetDialog d = new PreferencesResetDialog(R.layout.dlg_resetprogram);
        d.setBBDialogListener(new BBDialog.BBDialogListener() {
            @Override
            public void bbDialogDismiss(BBDialog dlg, int tag, boolean ok) {
                if (ok)
                    resetProgram();
            }
        });
        d.show();
    }

    void erasePushed() {
        PreferencesResetDialog d = new PreferencesResetDialog(R.layout.dlg_erasesongs);
        d.setBBDialogListener(new BBDialog.BBDialogListener() {
            @Override
            public void bbDialogDismiss(BBDialog dlg, int tag, boolean ok) {
                if (ok)
                    eraseSongs();
            }
        });
        d.show();
    }

    /**
     * Calls super.ok rather than this class's ok so that savePreferences is skipped and
     * ACTION_RESET is not overwritten with ACTION_PREFS.
     */
    void resetProgram() {
        BBManager.getSingleton().reset();
        action = ACTION_RESET;
        super.ok();
    }

    /**
     * Same pattern as resetProgram: the pending preference edits are dropped and the action stays
     * ACTION_ERASE.
     */
    void eraseSongs() {
        BBManager.getSingleton().eraseSongs();
        action = ACTION_ERASE;
        super.ok();
    }

    /**
     * Writes all seven values whether they changed or not, then reloads the skin manager last so
     * that a newly stored skin is the one it picks up.
     */
    void savePreferences() {
    	Preferences.setChordViewColumnsNum(columnsCount);
        Preferences.setLoopSong(loopSong);
        Preferences.setIncludeLeadIn(includeLeadIn);
        Preferences.setSubstituteRealDrums(substituteRealDrums);
        Preferences.setSkin(skin);
        Preferences.setVolumeBoost(volumeBoost);
        Preferences.setTranspose(transpose);
        SkinManager.getSingleton().reload();
    }

    @Override
    public void ok() {
        savePreferences();
        action = ACTION_PREFS;
        super.ok();
    }
}
