/*
 * A bare Dialog with the default theme and no content of its own.
 */
package com.zenmevel.bandinabox.ui;

import android.app.Dialog;
import android.content.Context;

public class DropBoxPopup extends Dialog {

	public DropBoxPopup(Context context) {
		super(context);
	}
}
