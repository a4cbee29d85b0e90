/*
 * Provides a list row showing a file or folder icon and a name, with a details toggle and a strip
 * of extra buttons. FileListView fills it with setCellData and receives taps through CellListener.
 * A row tap reports the stored index as a file or folder depending on type, the toggle reports the
 * row position, and extra buttons report their tag. Data set before inflation is kept and shown
 * once onFinishInflate has wired the child views.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

public class FileListViewCell extends LinearLayout
{
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIR = 1;
	
	public interface CellListener
	{
		public void cellOnFileSelected(int index);
		public void cellOnDirSelected(int index);
		public void cellOnClickDetails(int pos);
		public void cellOnDetailButtonClicked(int tag);
	}
	
	CellListener listener;
	ImageView fileIcon;
	TextView fileName;
	LinearLayout detailsLayout;
	Button detailsButton;
	/**
	 * type picks the icon and which callback a row tap uses. position is the row index given to
	 * the details toggle, and index is the place in the file or folder list, -1 for the ".." row.
	 */
	int type;
	int position;
	int index;
	boolean inflated;
	String name;
	
	public FileListViewCell(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		type = TYPE_FILE;
		index = -1;
		position = -1;
		inflated = false;
	}
	
	/**
	 * The layout's root element must be a FileListViewCell or the cast fails; the view is not
	 * attached to parent.
	 */
	public static FileListViewCell createCell(int id, LayoutInflater inflater, ViewGroup parent)
	{
		return (FileListViewCell)inflater.inflate(id, parent, false);
	}

	@Override
	protected void onFinishInflate() 
	{
		fileIcon = (ImageView)findViewById(R.id.fileListViewCellImage);
		fileName = (TextView)findViewById(R.id.fileListViewCellName);
		detailsButton = (Button)findViewById(R.id.fileListViewCellDetailsButton);
		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDetailsButtonPushed();
			}
		});
		detailsLayout = (LinearLayout)findViewById(R.id.fileListViewCellDetailsLayout);
		// type and index are read at click time, so a recycled cell reports whatever setCellData
		// stored last.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (listener != null) 
				{
					if (type == TYPE_FILE)
						listener.cellOnFileSelected(index);
					else
						listener.cellOnDirSelected(index);
				}
			}
		});
		super.onFinishInflate();
		// Set before updateUI so that later setCellData calls refresh the views directly.
		inflated = true;
		updateUI();
	}
	
	void updateUI()
	{
		int i = (type == TYPE_FILE) ? R.drawable.icon_file : R.drawable.icon_folder;
		fileIcon.setImageDrawable(getResources().getDrawable(i));
		fileName.setText(name);
	}
	
	void onDetailsButtonPushed() 
	{
		if (listener != null)
			listener.cellOnClickDetails(position);
	} 

	protected boolean isInflated()
	{
		return inflated;
	}
	
	/**
	 * Before inflation this only stores the values; onFinishInflate shows them.
	 */
	public void setCellData(int pos, int type, int index, String name)
	{
		position = pos;
		this.type = type;
		this.name = name;
		this.index = index;
		if (isInflated())
			updateUI();
	}
	
	public void setCellListener(CellListener cl)
	{
		listener = cl;		
	}

	/**
	 * Needs the cell to be inflated, since fileName is only found in onFinishInflate.
	 */
	public void setNameColor(int color)
	{
		fileName.setTextColor(color);
	}

	public void setDetailsVisible(boolean visible)
	{
		detailsButton.setVisibility((visible)? View.VISIBLE : View.GONE); 
	}
	
	/**
	 * The tag is boxed here and unboxed on click to report which button was pressed. Each added
	 * button also changes the details toggle's background.
	 */
	public void addDetailsButton(String title, int tag) 
	{
		Button b = (Button)getInflater().inflate(R.layout.btn, detailsLayout, false);
		b.setTag(new Integer(tag));
		b.setText(title);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.cellOnDetailButtonClicked((Integer) v.getTag());
			}
		});
		detailsLayout.addView(b);
		detailsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.filelistviewcell_btn_up));
	}

	LayoutInflater getInflater()
	{
		return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
