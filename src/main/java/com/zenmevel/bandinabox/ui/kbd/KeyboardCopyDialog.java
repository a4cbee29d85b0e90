/*
 * Asks for a starting bar and a bar count to copy, both typed as 1-based numbers, and checks that
 * the whole run stays within Song.CHORDS_NUM bars. A failed check shows an error and returns
 * before the dialog's ok handling runs. After a successful ok, the caller reads the values through
 * the getters, with the start converted to 0-based.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.ui.util.BBDialog;

public class KeyboardCopyDialog extends BBDialog {
	
	private EditText fromField;
	private EditText countField;
	private int fromValue;
	private int countValue;

	public KeyboardCopyDialog() {
		super("Copy bars");
		setSize0(du.pctw2px(90), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dlg_kbd_copy);
		
		initControls();
		initBottom();
	}
	
	private void initControls() {
		fromField = (EditText) findViewById(R.id.dlgKbdCopyFrom);
		countField = (EditText) findViewById(R.id.dlgKbdCopyCount);
		
		countField.setText("0");
		fromField.setText("1");
	}
	
	private void initBottom() {
		addBottomView(createOKButton("OK"));
		addBottomView(createCancelButton("Cancel"));
	}
	
	/**
	 * Converts the 1-based bar typed by the user to a 0-based index, so bar 1 yields 0.
	 */
	public int getFromValue() { return fromValue - 1; }
	public int getCountValue() { return countValue; }

	@Override
	public void ok() {
		try {
			fromValue = Integer.parseInt(fromField.getText().toString());
			if(fromValue < 1 || fromValue > Song.CHORDS_NUM)
				throw new NumberFormatException();
		} catch(NumberFormatException ex) {
			String err = String.format("Bar index must be integer number from 1 to %d", Song.CHORDS_NUM);
			InfoManager.showError(err);
			return;
		}

		try {
			countValue = Integer.parseInt(countField.getText().toString());
			// countValue + fromValue - 1 is the last bar copied: starting at 3 with a count of 4
			// reaches bar 6, which must not exceed CHORDS_NUM.
			if(countValue < 1 || countValue + fromValue - 1 > Song.CHORDS_NUM)
				throw new NumberFormatException();
		} catch(NumberFormatException ex) {
			String err = String.format("Bars count must be integer positive number");
			InfoManager.showError(err);
			return;
		}
		
		// Reached only when both fields parsed and passed their range checks.
		super.ok();
	}
}
