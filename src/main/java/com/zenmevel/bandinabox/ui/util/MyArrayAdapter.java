/*
 * Adapts a list of Dropbox entries into rows that show either a folder with an icon or a checkable
 * file name. Rows come from names. Song files are shown in green when allEntry holds a matching
 * audio render, which checkForRender looks for by base name and suffix. The check state is read
 * from MainActivity's list view each time a row is drawn.
 */
package com.zenmevel.bandinabox.ui.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.ui.MainActivity;

import java.util.ArrayList;

public class MyArrayAdapter extends ArrayAdapter<DropboxAPI.Entry> {
  private final Activity context;
  /**
   * These are the rows shown. getItem, getCount and getView all index into this list.
   */
  private ArrayList<?> names;
  /**
   * checkForRender searches this list for render audio files.
   */
  private ArrayList<DropboxAPI.Entry> allEntry;
  public MyArrayAdapter(Activity context,ArrayList<DropboxAPI.Entry> names,ArrayList<DropboxAPI.Entry> allfiles) 
   {
	  super(context, R.layout.my_list_item);
	  this.context = context;
	  this.names = names;
	  this.allEntry=allfiles;
   }
  /**
   * Only the references are swapped here. Nothing in this method notifies the list view.
   */
  public void setNamesAndAllEntry(ArrayList<DropboxAPI.Entry> names,ArrayList<DropboxAPI.Entry> allfiles)
  {
	  this.names = names;
	  this.allEntry=allfiles;
  }
  
  /**
   * The items come from names, because the super constructor is given no list.
   */
  public DropboxAPI.Entry getItem(int position) {
	  return (DropboxAPI.Entry)names.get(position);
  }
  
  public int getCount() {
	  return names.size();
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row reuses its ViewHolder from the tag, which avoids repeated findViewById calls.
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
    SparseBooleanArray checked = main.droplistView.getCheckedItemPositions();
    holder.textView.setChecked(false);
    for (int i=0; i<checked.size(); i++) {
        		if (checked.valueAt(i) && checked.keyAt(i)==position) {
        			 holder.textView.setChecked(true);
        		}      	
        }
    DropboxAPI.Entry entry=(DropboxAPI.Entry)names.get(position);
    String s=entry.fileName();
    holder.textView.setText(s);
    holder.folderTextView.setText(s);
    // for Folder
    holder.imageView.setVisibility(View.VISIBLE);
    // A folder shows the plain text and the icon. A file shows the checkable text instead.
    if(entry.isDir)
    {
    	holder.folderTextView.setVisibility(View.VISIBLE);
    	holder.textView.setVisibility(View.GONE);
    	holder.imageView.setVisibility(View.VISIBLE);
    }
    else{
    	holder.imageView.setVisibility(View.GONE);
    	String ext=getext(s);
    	// Only the first two letters of the extension are compared. For example, "mgu" becomes
    	// "mg" and "zip" becomes "zi".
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
  public void selectTextView()
  {
	  
  }
  static class ViewHolder {
	    public TextView folderTextView;
	    public ImageView imageView;
		public CheckedTextView textView;
  }
  
  /**
   * This returns the text after the last dot. "song.MGU" gives "MGU", and a name with no dot comes
   * back whole.
   */
  public String getext(String filename)
  { 
	   String[] filenameArray = filename.split("\\.");
	   return filenameArray[filenameArray.length-1];
  }
  public String getname(String filename)
  { 
	   // Keeps everything before the last dot, so "a.b.mgu" gives "a.b". A name without a dot
	   // comes back whole.
	   int dot=filename.lastIndexOf('.');
	   return dot<0 ? filename : filename.substring(0, dot);
  }
  /**
   * This returns true when allEntry holds an m4a or mp4 file whose base name equals this file's
   * base name plus " render" or "_render", ignoring case. For example, "Blues.MGU" matches
   * "blues_Render.m4a". Without a match, or with an empty list, it returns false.
   */
  public boolean checkForRender(String file)
  {
	  String currentFileName=getname(file);
	  for(DropboxAPI.Entry ent:allEntry)
	  {
		 String fullname=ent.fileName();
		 String name=getname(fullname);
		 String ext=getext(fullname);
		 boolean sameName=currentFileName.equalsIgnoreCase(name);
		 // sameName skips audio files whose base name equals the song's own base name.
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
