/*
 * Provides a styled dialog frame. onCreate inflates a fixed layout with a title, a content area
 * and a bottom bar, and the setContentView overloads put views into the content area instead of
 * replacing the frame. Buttons made by createOKButton and createCancelButton close the dialog
 * through ok or cancel. Both first report to the single listener with the stored tag and an ok
 * flag, and both end in dismiss, which hides the keyboard.
 */
package com.zenmevel.bandinabox.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.ui.MainActivity;

public class BBDialog extends Dialog {
	LinearLayout dialogLayout;
	FrameLayout contentLayout;
	LinearLayout bottomLayout;
	TextView titleView;
	/**
	 * Taken from the DisplayUnits singleton when the dialog is built, so it is null unless
	 * initSingleton has already run.
	 */
	protected DisplayUnits du = DisplayUnits.getSingleton();
	View contentView;
	public interface BBDialogListener 
	{
		public void bbDialogDismiss(BBDialog dialog, int tag, boolean ok);
	}
	BBDialogListener listener = null;
	/**
	 * Width and height recorded before the views exist; onCreate applies them through setSize.
	 */
	int _wi = 0;
	int _he = 0;
	int bbTag;

	public BBDialog(Context ctx, String title)
	{
		super(ctx, R.style.dialog_parent);
		_title = title;
	}

	public BBDialog(Context ctx, String title, int wi, int he)
	{
		super(ctx, R.style.dialog_parent);
		_wi = wi;
		_he = he;
		_title = title;

	}

	public BBDialog(String title)
	{
		super(MainActivity.getActivity(), R.style.dialog_parent);
		_title = title;
	}

	/**
	 * Only records the size, for subclasses to call before onCreate, while dialogLayout is still
	 * null.
	 */
	protected void setSize0(int wi, int he)
	{
		_wi = wi;
		_he = he;
	}

	/**
	 * Needs onCreate to have run, because dialogLayout is only found there, and assumes its parent
	 * uses FrameLayout params. The values go straight into the params, so LayoutParams constants
	 * can be passed as well as pixel sizes.
	 */
	public void setSize(int wi, int he)
	{
		_wi = wi;
		_he = he;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dialogLayout.getLayoutParams();
		lp.width = _wi;
		lp.height = _he;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the superclass directly because the overrides below would try to place the frame
		// inside contentLayout, which does not exist yet.
		super.setContentView(R.layout.dlg);
		dialogLayout = (LinearLayout)findViewById(R.id.dialogLayout);
		contentLayout = (FrameLayout)findViewById(R.id.dialogContent);
		bottomLayout = (LinearLayout)findViewById(R.id.dialogBottom);
		titleView = (TextView)findViewById(R.id.dialogTitle);
		// The params are changed in place, so the requestLayout at the end of onCreate is what
		// makes the stored size take effect.
		setSize(_wi, _he);
		updateTitle();
		dialogLayout.requestLayout();
	}

	/**
	 * Overrides Dialog's layout-id version. The layout is inflated against contentLayout for its
	 * params but not attached, then added, and the earlier views are cleared first so only one
	 * content view remains.
	 */
	public void setContentView(int id)
	{
		contentLayout.removeAllViews();
		contentView = getInflater().inflate(id, contentLayout, false);
		contentLayout.addView(contentView);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		contentLayout.removeAllViews();
		contentLayout.addView(view, params);
		contentView = view;
	}

	@Override
	public void setContentView(View view) {
		contentLayout.removeAllViews();
		contentLayout.addView(view);
		contentView = view;
	}

	/**
	 * Kept so that a title given before onCreate is shown once titleView exists.
	 */
	String _title;

	public View getContentView()
	{
		return contentView;
	}
	/**
	 * Needs onCreate to have run, since updateTitle writes to titleView.
	 */
	public void setTitle(String title)
	{
		_title = title;
		updateTitle();
	}

	public void addBottomView(View child)
	{
		bottomLayout.addView(child);
	}

	/**
	 * Inflated against bottomLayout only for layout params; the caller attaches it, usually with
	 * addBottomView.
	 */
	public Button createButton(String title)
	{
		Button b = (Button)getInflater().inflate(R.layout.btn, bottomLayout, false);
		b.setText(title);
		return b;
	}
	public Button createOKButton(String title)
	{
		Button b = createButton(title);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok();
			}
		});
		return b;
	}
	public Button createCancelButton(String title)
	{
		Button b = createButton(title);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		return b;
	}

	protected LayoutInflater getInflater()
	{
		return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * Tells the listener ok=false before the framework cancel closes the dialog, which goes
	 * through the dismiss override below.
	 */
	@Override
	public void cancel() {
		if (listener != null)
			listener.bbDialogDismiss(this, getBBTag(), false);
		super.cancel();
	}

	/**
	 * Calling dismiss directly closes the dialog without notifying the listener; only ok and
	 * cancel report.
	 */
	public void ok()
	{
		if (listener != null)
			listener.bbDialogDismiss(this, getBBTag(), true);
		dismiss();
	}

	@Override
	public void dismiss()
	{
		// Runs on every close path, including cancel and ok.
		BBManager.getSingleton().hideKeyboard();
		super.dismiss();
	}

	public void setBBDialogListener(BBDialogListener l)
	{
		listener = l;
	}

	public void setBBTag(int tag)
	{
		bbTag = tag;
	}

	public int getBBTag()
	{
		return bbTag;
	}


	protected Resources getResources()
	{
		return getContext().getResources();
	}

	protected void updateTitle()
	{
		titleView.setText(_title);
	}

	public void showTitle(boolean show)
	{
		titleView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
