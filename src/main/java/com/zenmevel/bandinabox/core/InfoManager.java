/*
 * Static helpers that build and show alert dialogs on the main activity: errors, plain messages,
 * text input and yes/no questions. Button clicks go to the small listener interfaces declared at
 * the end. The simpler overloads fill in defaults and call the fuller ones.
 */
package com.zenmevel.bandinabox.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.ui.MainActivity;

/**
 * The InfoManager class is responsible of displaying information
 * and messages to the user in real time.
 */
public class InfoManager {

	public static void showError(String message) {
		showError(message, null);
	}

	/**
	 * With a listener, OK calls dialogOnOK; with none, OK only closes the dialog.
	 */
	public static void showError(final String message, final ErrorDialogListener listener) {
		AlertDialog.Builder alert;
		
		alert = new AlertDialog.Builder(MainActivity.getActivity());
		alert.setTitle("Band In A Box");
		alert.setMessage(message);
		if (listener != null)
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) { listener.dialogOnOK(); }
			}); 
		else
			alert.setNegativeButton("OK", null); 
		alert.show();
	}
	
	public static void showMessage(final String message) {
		AlertDialog.Builder alert;
		
		alert = new AlertDialog.Builder(MainActivity.getActivity());
		alert.setTitle("Band In A Box");
		alert.setMessage(message);
		alert.setNegativeButton("OK", null); 
		alert.show();
	}

	/**
	 * The txt layout must inflate to an EditText root. Both buttons hide the soft keyboard, but
	 * only OK calls the listener, passing the typed text; Cancel reports nothing.
	 */
	public static void showInputDialog(String title, String content, boolean isPassword, final InputDialogListener listener) {
		Context current = MainActivity.getActivity();
		LayoutInflater inflater = (LayoutInflater)current.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder alert = new AlertDialog.Builder(current);
		final EditText input = (EditText)inflater.inflate(R.layout.txt, null);
		input.setText(content);
		if (isPassword)
			input.setTransformationMethod(new PasswordTransformationMethod());
		
		alert.setTitle(title);
		alert.setView(input);
		  
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				BBManager.getSingleton().hideKeyboard();
				listener.dialogOnOK(input.getText().toString());
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				BBManager.getSingleton().hideKeyboard();
			}
		});
		
		alert.show();
	}

	public static void showInputDialog(String title, String content, final InputDialogListener listener) {
		showInputDialog(title, content, false, listener);
	}
	
	public static void showInputDialog(String title, final InputDialogListener listener) {
		// Passes null content, so the field starts with no preset text.
		showInputDialog(title, null, listener);
	}
	
	public static void showYesNoDialog(String message, boolean cancel, final YesNoDialogListener listener) {
		String [] btnText = { "Yes", "No", "Cancel" };
		showYesNoDialog(message, cancel, btnText, listener);
	}
	
	/**
	 * btnText needs at least two labels, or three when cancel is true, in yes, no, cancel order.
	 */
	public static void showYesNoDialog(String message, boolean cancel, String [] btnText, final YesNoDialogListener listener) {
		AlertDialog.Builder alert;
		
		alert = new AlertDialog.Builder(MainActivity.getActivity());
		alert.setMessage(message);
		alert.setPositiveButton(btnText[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) { listener.dialogOnYes(); }
		});
		alert.setNegativeButton(btnText[1], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) { listener.dialogOnNo(); }
		});
		
		// The neutral button only cancels the dialog and calls no listener method. Without it the
		// dialog cannot be dismissed by Back or an outside touch, so the user must answer yes or
		// no.
		if (cancel) {
			alert.setNeutralButton(btnText[2], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) { dialog.cancel(); }
			});
			alert.setCancelable(true);
		} else
			alert.setCancelable(false);
		
		alert.show();
	}

	public static void showYesNoDialog(String message, final YesNoDialogListener listener) {
		// Not cancelable: the user must answer yes or no.
		showYesNoDialog(message, false, listener);
	}
	
	/**
	 * One of these methods runs per Yes or No click; a cancel calls neither.
	 */
	public interface YesNoDialogListener {
		void dialogOnYes();
		void dialogOnNo();
	}
	
	public interface InputDialogListener {
		void dialogOnOK(String text);
	}

	public interface ErrorDialogListener {
		void dialogOnOK();
	}
}
