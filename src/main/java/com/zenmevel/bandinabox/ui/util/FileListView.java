/*
 * Browses a folder tree of songs, either on local storage through LocalFileList or from a
 * ServerFileList, one folder at a time. dirTree holds the path from the root as folder names; each
 * navigation call changes it and then updateTable reloads the folder, sorts folders and files, and
 * refreshes the adapter. Rows are an optional ".." row, then folders, then files. The one expanded
 * row, detailedIndex, is built with extra detail buttons, and cell callbacks send taps either to
 * navigation or to the listener.
 */
package com.zenmevel.bandinabox.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.file.LocalFileList;
import com.zenmevel.bandinabox.core.file.ServerFileList;
import com.zenmevel.bandinabox.core.song.SongFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListView extends ListView implements FileListViewCell.CellListener 
{
	public interface FileListViewListener
	{
		public void fileListViewOnFileSelected(SongFile file);
		public void fileListViewOnFileDetailClicked(SongFile file, int idx);
		public void fileListViewOnDirDetailClicked(String dirName, int idx);
	}

	public interface FileListViewListenerDownload
	{
		public void fileListUpdateStringPath();
	}
	
	private FileListViewListener listener;
	private FileListViewListenerDownload downloadListener;
	private LocalFileList localFileList;
	private ServerFileList serverFileList;
	private boolean serverMode;
	/**
	 * Slot 0 is the open action and later slots come from setDetailButtons; each button's tag is
	 * its slot number.
	 */
	private String[] detailTitles;

	private static final int TYPE_SIMPLE = 0;
	private static final int TYPE_DETAILED = 1;
	/**
	 * Folder names from the root down to the folder on show; an empty list means the root.
	 */
	private ArrayList<String> dirTree = new ArrayList<String>();
	private ArrayList<String> dirList = new ArrayList<String>();
	private ArrayList<SongFile> fileList = new ArrayList<SongFile>();
	private String rootDir;
	private boolean showParent;
	/**
	 * Index of the expanded row, counted over folders and then files without the ".." row, or -1
	 * for none. With 2 folders, the second file is 3.
	 */
	private int detailedIndex = -1;
	
	public FileListView(Context context) {
		super(context);
		init();
	}

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() 
	{		
		showParent = false;
		setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean isParent;
				FileListViewCell cell;

				int dc = dirList.size();
				cell = (FileListViewCell) convertView;

				// New cells are made only when nothing is recycled. Recycling is per view type, so
				// detailed cells keep the buttons added here. setDetailButtons must run before the
				// first detailed row is built.
				if (cell == null)
				{
					if (getItemViewType(position) == TYPE_SIMPLE)
						cell = FileListViewCell.createCell(R.layout.filelistview_cell, getInflater(), parent);
					else
					{
						cell = FileListViewCell.createCell(R.layout.filelistview_cell, getInflater(), parent);
						addDetailButtons(cell);
					}
					cell.setCellListener(FileListView.this);
					// In server mode the details toggle is hidden, so no row can be expanded
					// there.
					cell.setDetailsVisible(!serverMode);
				}
				isParent = (showParent)&&(position == 0);

				if (isParent)
				{
					// The ".." row carries index -1, which cellOnDirSelected turns into goBack.
					cell.setCellData(position, FileListViewCell.TYPE_DIR, -1, "..");
					cell.setNameColor(Color.BLACK);
				}
				else
				if (showParent)
				{
					position--;
				}
				
				if (!isParent)
				{
					// Example with ".." shown, 2 folders and 3 files: adapter position 4 becomes
					// 3, which is not below 2, so it is file index 1 with cell position 3.
					if (position < dc)
					{
						cell.setCellData(position, FileListViewCell.TYPE_DIR, position, dirList.get(position));
						cell.setNameColor(Color.BLACK);
					}
					else
					{
						position -= dc;
						SongFile file = fileList.get(position);
						// The cell position counts folders plus files without "..", which matches
						// how detailedIndex is counted.
						cell.setCellData(position+dc, FileListViewCell.TYPE_FILE, position, file.getUIName());
						if (!serverMode)
						{
							// Local rows are green when isMp4Exists is true and red otherwise.
							// Server rows are gray when isTxtExists, then green when
							// isRemoteMp4Exists, else red.
							cell.setNameColor(file.isMp4Exists() ? Color.GREEN : Color.RED);
						}
						else						
						{
							int col;
							if (file.isTxtExists())
								col = Color.GRAY;
							else
							if (file.isRemoteMp4Exists())
								col = Color.GREEN;
							else
								col = Color.RED;
							cell.setNameColor(col);							
						}
							
					}
				}
				return cell;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return (showParent ? 1 : 0) + dirList.size() + fileList.size();
			}

			@Override
			public int getItemViewType(int position) 
			{
				// detailedIndex does not count the ".." row.
				return (detailedIndex >= 0 && position - (showParent ? 1 : 0) == detailedIndex) ? TYPE_DETAILED : TYPE_SIMPLE;
			}

			@Override
			public int getViewTypeCount() 
			{
				return 2;
			}
		});
	}

	/**
	 * Null titles are skipped, but the later buttons keep their own slot number as tag.
	 */
	void addDetailButtons(FileListViewCell cell)
	{
		for (int i=0; i<detailTitles.length; i++)
		{
			String s = detailTitles[i];
			if (s != null)
			{
				cell.addDetailsButton(detailTitles[i], i);
			}
		}
	}
	LayoutInflater getInflater()
	{
		return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns to the root of a new local tree. rootDir is given a trailing separator because
	 * getSongFileWithName passes it as the base path.
	 */
	public void setRootDirectory(String root)
	{
		serverMode = false;
		localFileList = new LocalFileList(root);
		rootDir  = root;
		if (!rootDir.endsWith(File.separator))
			rootDir += File.separator;

		dirTree.clear();
		updateTable();
	}

	public void setServerFileList(ServerFileList list) 
	{
		serverMode = true;
		serverFileList = list;
		dirTree.clear();
		updateTable();
	}
	
	public void setParentDirectoryVisible(boolean show)
	{
		showParent = show;
		updateTable();
	}

	public void updateTable()
	{
		// Reset because row indexes can change after a reload, so the old expanded row would point
		// at the wrong entry.
		detailedIndex = -1;
		if (!serverMode)
		{
			// Only the local list is reread from storage; the server list is used as it was given.
			localFileList.reloadDir(dirTree);
			dirList = localFileList.getDirs(dirTree);
			fileList = localFileList.getFiles(dirTree);
		}
		else
		{
			dirList = serverFileList.getDirs(dirTree);
			fileList = serverFileList.getFiles(dirTree);
		}
		
		Collections.sort(dirList);
		Collections.sort(fileList, new SongFileComparator());

		((BaseAdapter)getAdapter()).notifyDataSetChanged();
		
		if (downloadListener != null)
		{
			downloadListener.fileListUpdateStringPath();
		}
	}
	
	/**
	 * dirTree ["a", "b"] gives "a/b/" with the platform separator, and an empty tree gives "".
	 */
	private String buildRelativePath() 
	{
		String path = "";
		for (String dir : dirTree) 
		{
			path += dir;
			path += File.separator;
		}
		return path;
	}

	public void goBack() 
	{
		int c = dirTree.size();
		if (c != 0)
			dirTree.remove(c - 1);
		
		updateTable();
	}

	public ArrayList<SongFile> getNewSongs(boolean recursive)
	{
		// Returns null in local mode, so callers must check for it.
		if (!serverMode) return null;
		return serverFileList.getNewServerSongs(dirTree, recursive);
	}

	public void setFileListViewListener(FileListViewListener l)
	{
		listener = l;
	}
	
	public void setFileListViewListenerDownload(FileListViewListenerDownload l)
	{
		downloadListener = l;
	}
	
	public SongFile getSongFileWithName(String name)
	{
		return new SongFile(this.rootDir, buildRelativePath(), name);
	}

	/**
	 * An empty tree gives "/" + name, and ["a"] gives "a/" + name.
	 */
	public String getPathToFolder(String name)
	{
		String p =  buildRelativePath();
		if (!p.endsWith(File.separator))
			p += File.separator;
		return p + name;
	}
	
	/**
	 * Splits on "/" and drops empty parts, so "/a//b/" opens a, then b.
	 */
	public void setRelativePath(String path) 
	{
		String[] dirs = path.split("/");
		dirTree.clear();
		for(String s : dirs)
		{
			if (s.length()>0)
				dirTree.add(s);
		}
		updateTable();
	}

	/**
	 * ("Open", {"A", "B"}) gives ["Open", "A", "B"]; a tap on tag 2 reaches the listener as index
	 * 1.
	 */
	public void setDetailButtons(String openTitle, String[] titles) 
	{
		detailTitles = new String[titles.length+1];
		detailTitles[0] = openTitle;
		for (int i=0; i<titles.length; i++)
		{
			detailTitles[i+1] = titles[i];
		}
	}

	private void onSelectedDir(int index)
	{
		dirTree.add(dirList.get(index));
		updateTable();
	}

	private void onSelectedFile(int index)
	{
		if (listener != null)
			listener.fileListViewOnFileSelected(fileList.get(index));
	}

	@Override
	public void cellOnClickDetails(int pos) 
	{
		// A second tap on the same row's toggle collapses it, and a tap on another row moves the
		// expansion there.
		if (pos == detailedIndex)
			detailedIndex = -1;
		else
			detailedIndex = pos;
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void cellOnFileSelected(int index)
	{
		// index is a file index, and detailedIndex minus the folder count is the expanded file's
		// index. A tap on the expanded file row is ignored, so its detail buttons stay in use.
		// With 2 folders and detailedIndex 3, file 1 is ignored.
		if ((detailedIndex-dirList.size()) != index)
		{
			onSelectedFile(index);
		}
	}

	@Override
	public void cellOnDirSelected(int index)
	{
		// The ".." row (index -1) goes up a folder. A tap on the expanded directory row is ignored.
		if (index < 0)
			goBack();
		else
		if (detailedIndex != index)
		{
			onSelectedDir(index);
		}
	}

	@Override
	public void cellOnDetailButtonClicked(int tag) 
	{
		// Acts on the expanded row: indexes below the folder count are folders and the rest are
		// files. Tag 0 opens the item; any other tag is passed to the listener shifted down by
		// one.
		if (detailedIndex < dirList.size())
		{
			if (tag == 0)
				onSelectedDir(detailedIndex);
			else
			if (listener != null)
			{
				listener.fileListViewOnDirDetailClicked(dirList.get(detailedIndex), tag-1);
			}
		}
		else
		{
			int index = detailedIndex-dirList.size();
			if (tag == 0)
			{
				onSelectedFile(index);
			}
			else 
			if (listener != null)
			{
				SongFile file = fileList.get(index);
				listener.fileListViewOnFileDetailClicked(file, tag-1);
			}
		}		
	}
	
	/**
	 * Orders songs by the value from getTxtLocalFile, using that value's own compareTo.
	 */
	public class SongFileComparator implements Comparator<SongFile> {

		@Override
		public int compare(SongFile object1, SongFile object2) {
			return object1.getTxtLocalFile().compareTo(object2.getTxtLocalFile());
		}

	}
}
