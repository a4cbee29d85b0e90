/*
 * Adapts a list of Google Drive files into rows that show either a folder with an icon or a
 * checkable file name. Rows come from allFiles. checkForRender searches allGoogleFiles for audio
 * renders to colour song rows green. The check state is read on each draw from the drive view's
 * list in MainActivity.
 */
package com.zenmevel.bandinabox.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class MyDriveAdapter extends ArrayAdapter<File> {
  private final Activity context;
  private ArrayList<String> names;
  private List<File> allFiles;
  /**
   * This list is searched by checkForRender. setAllGoogleFiles must be called before any mg or sg
   * file row is drawn.
   */
  private List<File> allGoogleFiles;
  public MyDriveAdapter(Context context, List<File> resultList) 
   {
	  super(context, R.layout.my_list_item);
	  this.context =(Activity) context;
	  this.allFiles = resultList;
	  
   }
  
  /**
   * Rows come from allFiles, not from ArrayAdapter's own storage. setAllFiles replaces that list.
   */
  public File getItem(int position) {
	  return allFiles.get(position);
  }
  
  public int getCount() {
	  return allFiles.size();
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    ViewHolder holder;
    if (rowView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
        rowView = inflater.inflate(R.layout.my_list_item, null, true);

        holder = new ViewHolder();
        holder.textView = (CheckedTextView) rowView.findViewById(R.id.textView1);
        holder.imageView = (ImageView) rowView.findViewById(R.id.icon);
        holder.folderTextView = (TextView) rowView.findViewById(R.id.textView2);
        rowView.setTag(holder);
    } else {
        holder = (ViewHolder) rowView.getTag();
    }

    MainActivity main = (MainActivity)context;
    // This is a sparse array of positions. The row is checked only if its position has a true
    // entry.
    SparseBooleanArray checked = main.getDriveView().getGoogleListView().getCheckedItemPositions();
    holder.textView.setChecked(false);
    for (int i=0; i<checked.size(); i++) {
        		if (checked.valueAt(i) && checked.keyAt(i)==position) {
        			 holder.textView.setChecked(true);
        		}      	
        }
    File file=allFiles.get(position);
    String s=file.getTitle();
    holder.textView.setText(s);
    holder.folderTextView.setText(s);
    // for Folder
    holder.imageView.setVisibility(View.VISIBLE);
    // A file counts as a folder when its MIME type is the Drive folder type, and the comparison
    // ignores case.
    if(file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder"))
    {
    	holder.folderTextView.setVisibility(View.VISIBLE);
    	holder.textView.setVisibility(View.GONE);
    	holder.imageView.setVisibility(View.VISIBLE);
    }
    else{
    	holder.imageView.setVisibility(View.GONE);
    	String ext=getext(s);
       	// Only the first two letters of the extension are compared, so "sgu" becomes "sg".
       	String fileExt=ext.length()>=2 ? ext.substring(0,2) : ext;
    	holder.textView.setVisibility(View.VISIBLE);
    	holder.folderTextView.setVisibility(View.GONE);
    	// A song file turns green when a render exists and stays black otherwise.
    	if(fileExt.equalsIgnoreCase("mg")||fileExt.equalsIgnoreCase("sg"))
    	{
    		boolean isRender=checkForRender(s);
    		if(isRender)
    		holder.textView.setTextColor(Color.GREEN);
    		else 
    		holder.textView.setTextColor(Color.BLACK);	
    	}else if(fileExt.equalsIgnoreCase("zi"))
    	{
    		holder.textView.setTextColor(Color.BLACK);
    	}else holder.textView.setTextColor(Color.BLACK);
    }
    
    return rowView; 
    
  }
  
  static class ViewHolder {
	    public TextView folderTextView;
	    public ImageView imageView;
		public CheckedTextView textView;
  }
 
  /**
   * This returns the text after the last dot, or the whole title if there is no dot.
   */
  public String getext(String filename)
  { 
	   String[] filenameArray = filename.split("\\.");
	   return filenameArray[filenameArray.length-1];
  }
  public String getname(String filename)
  { 
	   // Keeps everything before the last dot, so "a.b.sgu" gives "a.b". A name without a dot
	   // comes back whole.
	   int dot=filename.lastIndexOf('.');
	   return dot<0 ? filename : filename.substring(0, dot);
  }
  /**
   * Only the list reference is swapped here. Nothing in this method notifies the list view.
   */
  public void setAllFiles(List<File> files){
	  this.allFiles = files;
  }
  public void setAllGoogleFiles(List<File> ent){
	  this.allGoogleFiles = ent;
  }
  public void setName(ArrayList<String> ent){
	  this.names = ent;
  }
  
  /**
   * This is the same rule the Dropbox adapter uses. An m4a or mp4 title whose base name equals
   * this base name plus " render" or "_render", ignoring case, makes the result true. For example,
   * "Song.SGU" matches "song render.mp4".
   */
  public boolean checkForRender(String file)
  {
	  String currentFileName=getname(file);
	  for(File ent:allGoogleFiles)
	  {
		 String fullname=ent.getTitle();
		 String name=getname(fullname);
		 String ext=getext(fullname);
		 boolean sameName=currentFileName.equalsIgnoreCase(name);
		 if((!sameName)&&((ext.equalsIgnoreCase("m4a"))||ext.equalsIgnoreCase("mp4")))
		 {
			 String tmp1=currentFileName+" Render";
			 String tmp2=currentFileName+" render";
			 String tmp3=currentFileName+"_render";
			 String tmp4=currentFileName+"_Render";
			 if(name.equalsIgnoreCase(tmp1)||name.equalsIgnoreCase(tmp2)||name.equalsIgnoreCase(tmp3)||name.equalsIgnoreCase(tmp4))
			 return true;
		 }
	  }
	  return false;
  }
  
}
