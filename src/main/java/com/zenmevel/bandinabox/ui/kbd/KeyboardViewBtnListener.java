/*
 * Shared click handler: every button passed to addButton forwards its clicks to the owning
 * KeyboardView's onButtonPushed.
 */
package com.zenmevel.bandinabox.ui.kbd;

import android.view.View;

class KeyboardViewBtnListener implements View.OnClickListener {

	KeyboardView kbd;
	
	public KeyboardViewBtnListener(KeyboardView kv) {
		super();
		kbd = kv;
	}

	public void addButton(View btn) {
		btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View btn) {
		kbd.onButtonPushed(btn);
	}
}
