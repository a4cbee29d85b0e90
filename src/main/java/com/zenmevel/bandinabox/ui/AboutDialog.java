/*
 * Shows a dialog with the installed app version and an OK button that closes it. The constructor
 * reads the version, inflates the layout, fills the text, and then sizes the dialog through
 * ScreenSize, choosing the height by device type and orientation.
 */
package com.zenmevel.bandinabox.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.ui.util.ScreenSize;

/**
 * About dialog with application version inside
 *
 */
public class AboutDialog extends Dialog implements View.OnClickListener {
    
    private String version;
    private RelativeLayout dialogLayout;
    private Button okButton;
    private TextView versionTextView;
    
    public AboutDialog(Context context) {
        super(context, R.style.dialog_parent2);
        PackageManager packageManager = context.getPackageManager();
        try {
            version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Used when the package manager cannot find this package, so the text view still gets
            // a value.
            version = "??";
        }
        // Must come before the findViewById calls, which return views only after the layout is
        // set.
        setContentView(R.layout.file_about_dialog);
        
        dialogLayout = (RelativeLayout) findViewById(R.id.file_about_layout);
        okButton = (Button) findViewById(R.id.file_about_ok_button);
        okButton.setOnClickListener(this);
        versionTextView = (TextView) findViewById(R.id.file_about_version_text);
        versionTextView.setText(version);
        ScreenSize.setDialogLayoutSize(dialogLayout);
        // Orientation comes from MainActivity, not from this dialog's context. A tablet in
        // portrait gets 40 percent height; every other case gets 55.
        if (ScreenSize.isTablet() && MainActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ScreenSize.setLayoutHeightPercent(dialogLayout, 40);
        } else {
            ScreenSize.setLayoutHeightPercent(dialogLayout, 55);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Only okButton registers this listener, so any click here closes the dialog.
        dismiss();
    }
}
