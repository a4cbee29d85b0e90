/*
 * Shows a dialog with a list of values supplied by a ValuePickerInterface and a text view that
 * echoes the current pick. The interface gives the row count, the starting index and each row's
 * label. Tapping a row records its index and updates the text. OK reports the last recorded index
 * back through the interface before the base dialog's own OK handling.
 */
package com.zenmevel.bandinabox.ui.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;

public class ValuePickerDialog extends BBDialog {
     
    public ValuePickerDialog(String _title){
         super(_title);
    }
     
    public ValuePickerDialog(String _title, int tag){
         super(_title);
         setBBTag(tag);
         setValuePickerInterface(intf);
    }
     
    public ValuePickerDialog(String _title, int tag, ValuePickerInterface _intf){
         super(_title);
         setBBTag(tag);
         setValuePickerInterface(_intf);
    }
     
    ListView listView;
    TextView textView;
    /**
     * Stays -1 until a row is tapped or a starting index is read, and ok() passes it on unchanged.
     */
    int current_index = -1;
     
    public interface ValuePickerInterface {
         int valuePickerCount(ValuePickerDialog pickerView);
         int valuePickerCurrentIndex(ValuePickerDialog pickerView);
         String valuePickerValue(ValuePickerDialog pickerView, int index);
         void valuePickerOnItemChoosed(ValuePickerDialog pickerView, int index);
    }

    /**
     * May be null, and may be set after the dialog is created through setValuePickerInterface.
     */
    ValuePickerInterface intf;
         
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         setSize0(du.pctw2px(80), du.pcth2px(80));
         super.onCreate(savedInstanceState);
              
         setContentView(R.layout.dlg_valuepicker);
              
         listView = (ListView)findViewById(R.id.dlgValuePickerListView);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View sender, int index,
                       long id) {
                 updateValue(index);
            }
         });
         listView.setAdapter(new BaseAdapter(){
 
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                 // Reuses the recycled row the ListView offers; the cast requires the cell
                 // layout's root to be a TextView.
                 TextView ret = (TextView)convertView;
                 if (ret == null){
                     ret = (TextView) getInflater().inflate(R.layout.dlg_valuepicker_cell, parent, false);
                 }
                 // Labels are fetched at bind time, not cached, so notifyDataSetChanged shows new
                 // values.
                 ret.setText(intf.valuePickerValue(ValuePickerDialog.this, position));
                 return ret;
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
                 // no interface yet means an empty list
                 return intf == null ? 0 : intf.valuePickerCount(ValuePickerDialog.this);
            }
            // Reports empty only when there is no interface, even if its count is zero.
            @Override
            public boolean isEmpty(){
                 return intf == null;
            }
              
         });
         textView = (TextView)findViewById(R.id.dlgValuePickerValue);
         // The starting index is applied only if an interface exists at creation; setting one
         // later refreshes the rows but leaves the text and current_index alone.
         if (intf != null){
            int index = intf.valuePickerCurrentIndex(this);
            updateValue(index);
            listView.setSelection(index);
         }
		addBottomView(createOKButton("OK"));
		addBottomView(createCancelButton("Cancel"));
    }
 
    void initList(){
    } 
 
    void initListMinMax(){
    } 
 
    /**
     * Needs intf and textView to be non-null, so it works only after onCreate with an interface
     * set.
     */
    void updateValue(int index){
         current_index = index;
         textView.setText(intf.valuePickerValue(this, index));
    } 
 
    public void setValuePickerInterface(ValuePickerInterface _intf){
         this.intf = _intf;
         // Before onCreate there is no list yet, so the interface is only stored; the adapter
         // reads it lazily later.
         if (listView != null){
             BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
             if (adapter != null){
                adapter.notifyDataSetChanged();
             }
         }
    }
     
    @Override
    public void ok() {
         // Without an interface nothing is reported, and only the base OK handling runs.
         if (intf != null)
             intf.valuePickerOnItemChoosed(this, current_index);
         super.ok();
    }
}
