/*
 * Offers two download sources as buttons tagged 1 and 2. A click stores that tag, reports it to
 * the listener and closes the dialog. The layout is sized to 80 percent width, and to 40 percent
 * height on a tablet in portrait or 25 percent otherwise.
 */
package com.zenmevel.bandinabox.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.ui.util.ScreenSize;

public class DownloadDialog extends Dialog implements android.view.View.OnClickListener{

	
	/**
	 * Stays 0 until a button is clicked, then holds that button's tag.
	 */
	private int index = 0 ;
	DownloadDialogListener listener;
	private Button dropboxButton ;
	private Button googleButton ;
	private RelativeLayout dialogLayout;

	
	public DownloadDialog(Context context,DownloadDialogListener l) {
		super(context,R.style.dialog_parent2);
		this.listener = l;
		setContentView(R.layout.hdrdownloadpopup);			
			dropboxButton = (Button)findViewById(R.id.download_dropbox);
			dropboxButton.setOnClickListener(this);
			dropboxButton.setTag(1);
			googleButton = (Button)findViewById(R.id.download_google);
			googleButton.setOnClickListener(this);
			googleButton.setTag(2);

			dialogLayout = (RelativeLayout) findViewById(R.id.file_about_layout1);
			ScreenSize.setDialogLayoutWidth(dialogLayout, 80);
			Configuration config = MainActivity.getActivity().getResources().getConfiguration();
			if(ScreenSize.isTablet() && config.orientation == Configuration.ORIENTATION_PORTRAIT){
			ScreenSize.setLayoutHeightPercent(dialogLayout, 40);
			}else{
			ScreenSize.setLayoutHeightPercent(dialogLayout, 25);
			}
	}
	public interface DownloadDialogListener{
		void buttonValue(int value);
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer set in the constructor; the listener is called before dismiss.
		int i = (Integer) v.getTag();
		index = i;
		listener.buttonValue(i);
		dismiss();
	}
	public int getSelectedButton(){
		return index;
	}

}
