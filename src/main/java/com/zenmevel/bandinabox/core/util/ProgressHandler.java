/*
 * Queues progress, text and hide requests as Message objects addressed to this same Handler and
 * tagged with the three what codes, so they are handled in send order on the thread whose Looper
 * owns the Handler.
 */
package com.zenmevel.bandinabox.core.util;

import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler
{
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_TEXT     = 1;
	public static final int HIDE_DIALOG     = 2;
	
	public void updateText( String text )
	{
		Message msg = Message.obtain( this );
		msg.what = UPDATE_TEXT;
		msg.obj = text;
		sendMessage( msg );
	}
	
	public void updateProgress( int progress )
	{
		Message msg = Message.obtain( this );
		msg.what = UPDATE_PROGRESS;
		msg.arg1 = progress;
		sendMessage( msg );
	}
	
	public void hideProgress()
	{
		Message msg = Message.obtain( this );
		msg.what = HIDE_DIALOG;
		sendMessage(msg);
	}
}
