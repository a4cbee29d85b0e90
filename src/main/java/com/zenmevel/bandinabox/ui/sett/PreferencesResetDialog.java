/*
 * Confirmation dialog that shows a caller-supplied layout resource, so the same class serves both
 * the reset and the erase prompts under one title. ok completes only when the text field holds
 * exactly YES; otherwise an error is shown and the dialog stays open.
 */
package com.zenmevel.bandinabox.ui.sett;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.InfoManager;
import com.zenmevel.bandinabox.ui.util.BBDialog;

public class PreferencesResetDialog extends BBDialog {

    int contentId;
    EditText editText;

    public PreferencesResetDialog(int contentId) {
        super("Reset Program");
        this.contentId = contentId;
        setSize0(du.pctw2px(90), LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentId);
        initControls();
        addBottomView(createOKButton("OK"));
        addBottomView(createCancelButton("Cancel"));
    }

    void initControls() {
        editText = (EditText)findViewById(R.id.dlgResetEdit);
    }

    @Override
    public void ok() {
        String text = editText.getText().toString();
        // The comparison is exact and case-sensitive, so "yes" or "YES " fails; the constant comes
        // first so the check never calls equals on the user text.
        if (!"YES".equals(text))
            InfoManager.showError("Enter \"YES\" to confirm");
        else
            super.ok();
    }

}
