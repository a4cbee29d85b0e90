/*
 * Shows a bottom-centred dialog with a progress bar, a status text and a cancel button. The views
 * are found in onCreate. Updates arrive as Messages through handler, which sets the progress, sets
 * the text or dismisses the dialog. The cancel button calls the ProgressListener.
 */
package com.zenmevel.bandinabox.ui.util;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.util.ProgressHandler;
import com.zenmevel.bandinabox.ui.MainActivity;

public class ProgressDialog extends Dialog {
	public static interface ProgressListener {
		public void onProgressCancel();
	}
	
	/**
	 * The DisplayUnits singleton sizes the layout in onCreate.
	 */
	DisplayUnits du = DisplayUnits.getSingleton();
	ProgressListener listener;
	
	LinearLayout dialogLayout;
	ProgressBar progressBar;
	TextView textView;
	Button cancelButton;

	public ProgressDialog(ProgressListener listener) {
		super(MainActivity.getActivity(), R.style.dialog_progress);
		this.listener = listener;
	}
	
	public ProgressDialog() {
		super(MainActivity.getActivity(), R.style.dialog_progress);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    super.setContentView(R.layout.dlg_progress);
	    
	    getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
	    
	    dialogLayout = (LinearLayout)findViewById(R.id.dlgProgressLayout);
	    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dialogLayout.getLayoutParams();
	    // The layout's width and height are set through DisplayUnits conversions.
	    lp.width = du.pctw2px(90);
	    lp.height = du.dp2px(50);
	    
	    cancelButton = (Button)findViewById(R.id.dlgProgressCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onProgressCancel();
			}
	    });
	    
	    progressBar = (ProgressBar)findViewById(R.id.dlgProgressProgress);
	    // The maximum is 100, so the progress values sent to the handler are on a 0 to 100 scale.
	    progressBar.setMax(100);
	    progressBar.setProgress(0);
	    
	    textView = (TextView)findViewById(R.id.dlgProgressText);
	}

	/**
	 * The bar is updated only when the value changes.
	 */
	void setProgress(int value) {
		if (progressBar.getProgress() != value) {
			progressBar.setProgress(value);
		}
	}
	void setText(String text) {
		textView.setText(text);
	}
	/**
	 * cancelButton is assigned in onCreate, so call this only after the dialog has been created.
	 */
	public void hideCancelButton() {
		cancelButton.setVisibility(View.GONE);
	}
	
	// message codes: 0 = progress, 1 = text, 2 = stop
	ProgressHandler handler = new ProgressHandler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the progress value, and obj carries the text as a String. Any other
			// code is ignored.
			if (msg.what == ProgressHandler.UPDATE_PROGRESS) {
				setProgress(msg.arg1);
			} else if (msg.what == ProgressHandler.UPDATE_TEXT) {
				setText((String)msg.obj);
			} else if (msg.what == ProgressHandler.HIDE_DIALOG) {
				dismiss();
			}
		}
	};
	/**
	 * Callers send their messages to this handler, so every update goes through handleMessage.
	 */
	public ProgressHandler getHandler() { return handler; }
}
