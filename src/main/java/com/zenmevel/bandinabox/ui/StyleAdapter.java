/*
 * List adapter with section indexing whose rows are rebuilt through updateList.
 */
package com.zenmevel.bandinabox.ui;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

abstract class StyleAdapter extends BaseAdapter
	implements SectionIndexer {
	
	public abstract void updateList();

}
