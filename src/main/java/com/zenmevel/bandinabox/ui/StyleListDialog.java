/*
 * Lets the user pick a song's style in two levels: first a list of genre names, then the sorted
 * and optionally filtered styles of the chosen genre. A single ListView swaps between genreAdapter
 * and styleAdapter, and whether currentGenre is null tells a tap which level it belongs to. show()
 * loads the genres at once if the style list is already processed. Otherwise it shows a spinner
 * and waits for the observer's parse-finish callback, which dismisses the spinner and loads the
 * genre names. The observer is added in onCreate and removed in dismiss; picking a style sets it
 * on the song and closes the dialog.
 */
package com.zenmevel.bandinabox.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevel.bandinabox.R;
import com.zenmevel.bandinabox.core.BBManager;
import com.zenmevel.bandinabox.core.StyleManager;
import com.zenmevel.bandinabox.core.observer.StyleManagerObserver;
import com.zenmevel.bandinabox.core.song.Song;
import com.zenmevel.bandinabox.core.style.Style;
import com.zenmevel.bandinabox.core.style.StyleGenre;
import com.zenmevel.bandinabox.ui.util.BBDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class StyleListDialog extends BBDialog {

	/**
	 * DIGITS and LETTERS are tested with contains on a one-character lowercase string, classing a
	 * name's first character as a digit, a letter or other. A letter's position in LETTERS plus
	 * one is its section index.
	 */
	private final static String DIGITS = "0123456789";
	private final static String LETTERS = "abcdefghijklmnopqrstuvwxyz";

	StyleGenre currentGenre;
	Song song;
	ListView listView;	
	ProgressDialog progressDialog;
	EditText filterField;
	ArrayList<Style> currentStyles;
	ArrayList<Style> filteredStyles;
	String[] genreNames;
	String filter;
	
	private StyleManagerObserver styleObserver = new StyleManagerObserver() {
		
		// inProgress keeps repeated parse-start events from showing the spinner again; it is
		// cleared on finish.
		private boolean inProgress = false;
		
		@Override
		public void onStyleListUpdated() {
		}
		
		@Override
		public void onStyleListUpdateError(String error) {
		}
		
		@Override
		public void onStyleListUpdateCancelled() {
		}
		
		@Override
		public synchronized void onStyleListParseStart() {
			if (!inProgress) {
				inProgress = true;
				progressDialog.show();
			}
		}
		
		@Override
		public synchronized void onStyleListParseFinish() {
			// The null check covers show() finding the list already processed and calling this
			// directly, when no progress dialog was ever created.
			if (progressDialog != null)
				progressDialog.dismiss();
			inProgress = false;
			setList();
		}
	};
	
	public StyleListDialog(Song song) {
		super("Style");
		setSize0(du.pctw2px(90), du.pcth2px(80));
		this.song = song;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_stylelist);
		// The dialog starts at the genre level with no names, so genreAdapter reports zero rows
		// until setList runs.
		currentGenre = null;
		genreNames = null;
		
		initFilter();
		initListView();
		initBottom();
		
		BBManager.getSingleton().getObserverController().addObserver(styleObserver);
	}
	
	private void initFilter() {		
		currentStyles = new ArrayList<Style>();
		filteredStyles = new ArrayList<Style>();
		filterField = (EditText)findViewById(R.id.dlgStyleFilter);
		Button b = (Button)findViewById(R.id.dlgStyleFilterUpdate);
		b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The filter is stored even at the genre level; there it takes effect
						// later, when updateStyles runs for the next chosen genre.
						filter = filterField.getText().toString();
						if (currentGenre != null) {
							applyFilter();							
							styleAdapter.updateList();
						}						
					}
				});
	}
	
	private void initListView() {
		listView = (ListView) findViewById(R.id.dlgStyleList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View cell,
							int pos, long id) {
						if (currentGenre == null) {
							// At the genre level, pos indexes genreNames directly, because
							// genreAdapter shows those names in order.
							currentGenre = StyleManager.getSingleton().getGenre(genreNames[pos]);
							updateStyles();
							listView.setAdapter(styleAdapter);
						} else {
							// At the style level, pos indexes filteredStyles, the same list
							// styleAdapter shows.
							song.setStyle(filteredStyles.get(pos));
							ok();
						}
					}
				});
		listView.setAdapter(genreAdapter);
	}
	
	@Override
	public void dismiss() {
		BBManager.getSingleton().getObserverController().removeObserver(styleObserver);
		super.dismiss();
	}

	private void initBottom() {
		Button btn = createButton("Up");
		btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Up only swaps back to the genre adapter; the filter is kept, and the
						// style lists are rebuilt when a genre is picked again.
						listView.setAdapter(genreAdapter);
						currentGenre = null;
					}
				});
		addBottomView(btn);
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		ll.setLayoutParams(ll_lp);
		ll.setGravity(Gravity.RIGHT);

		ll.addView(createCancelButton("Cancel"));
		addBottomView(ll);
	}

	BaseAdapter genreAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return genreNames == null ? 0 : genreNames.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) 
				v = getInflater().inflate(R.layout.dlg_stylelist_cell_genre, parent, false);
			TextView txt = (TextView) v.findViewById(R.id.styleListName);
			txt.setText(genreNames[pos]);
			return v;
		}
	};

	StyleAdapter styleAdapter = new StyleAdapter() {

		// Section "1" holds names starting with a digit, "A" to "Z" hold letters and "#" holds
		// everything else. rows counts the styles in each section and is filled by updateList.
		private final String[] sections = { "1", "A", "B", "C", "D", "E", "F",
				"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z", "#" };

		private final int[] rows = new int[sections.length];

		@Override
		public int getCount() {
			return filteredStyles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			 return 1;//return type count
		}
		
		@Override
		public int getItemViewType(int position) {			
			return 0;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section's first position is the sum of the counts before it. For example, with
			// rows starting 3, 2, section 2 ("B") starts at 5.
			int pos = 0;
			for (int i = 0; i < section; i++)
				pos += rows[i];
			return pos;
		}

		@Override
		public int getSectionForPosition(int position) {
			// This walks the running total until it passes position. With rows 3, 2, position 4
			// gives totals 3 and then 5 > 4, so section 1 ("A"). Positions past the end fall to
			// "#".
			int n = 0;
			for (int i = 0; i < sections.length; i++) {
				n += rows[i];
				if (n > position)
					return i;
			}
			return sections.length - 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getInflater().inflate(R.layout.dlg_stylelist_cell_style,
						parent, false);
			}
			Style s = filteredStyles.get(pos);			
			TextView txt = (TextView) v.findViewById(R.id.styleListName);			
			txt.setText(s.getUIName());

			txt = (TextView) v.findViewById(com.zenmevel.bandinabox.R.id.styleListDetails);
			txt.setText(s.getDescription() != null ? s.getDescription() : "");
			
			return v;
		}
		
		@Override
		public void updateList() {			
			for (int i = 0; i < rows.length; i++)
				rows[i] = 0;
			
			int index = 0; // styles are sorted, so the section index only moves forward
			for (Style s : filteredStyles) {
				// UI names must be non-empty here, since substring(0, 1) takes the first
				// character.
				String f = s.getUIName().substring(0, 1).toLowerCase();
				while (true) {	
					// Index 0 accepts digits and index k from 1 to 26 accepts LETTERS[k-1]. Past
					// 26 the loop stops at 27 ("#"). For "Bossa", "b" is not a digit and not 'a',
					// so the loop stops at index 2 and rows[2] is incremented.
					if (index == 0) {					
						if (DIGITS.contains(f))
							break;						
					}
					else
						if ((index > LETTERS.length()) || (LETTERS.charAt(index-1) == f.charAt(0)))						
							break;
					index++;
				}				
				rows[index]++;
			}
			notifyDataSetChanged();
		}
	};
	
	private void updateStyles() {
		currentGenre.getAllStyles(currentStyles);
		// Names starting with a digit come first (by that digit), then names starting with a
		// letter (by that letter), then all others by full name ignoring case. Ties on the first
		// character compare as 0, and Collections.sort is stable, so those keep the order
		// getAllStyles gave.
		Collections.sort(currentStyles, new Comparator<Style>() {
			@Override
			public int compare(Style o1, Style o2) {
				int result = -1;
				String s1 = o1.getUIName();
				String s2 = o2.getUIName();
				String f1 = s1.substring(0, 1).toLowerCase();
				String f2 = s2.substring(0, 1).toLowerCase();
				boolean d1 = DIGITS.contains(f1);
				boolean d2 = DIGITS.contains(f2);
				if (d1) {
					if (d2)
						result = f1.compareTo(f2);
				}
				else {
					if (d2)
						result = 1;
					else {	
						d1 = LETTERS.contains(f1);
						d2 = LETTERS.contains(f2);
						if (d1) {
							if (d2)
								result = f1.compareTo(f2);							
						}
						else 
							result = d2 ? 1 : s1.compareToIgnoreCase(s2);
					}
				}
				return result;
			}
		});
		// Filtering after sorting keeps filteredStyles in sorted order, which updateList's
		// forward-only section walk needs.
		applyFilter();
		styleAdapter.updateList();
	}
	
	private void applyFilter() {
		filteredStyles.clear();
		// A null or empty filter shows every style of the genre.
		if ((filter == null) || (filter.length() == 0))
			filteredStyles.addAll(currentStyles);
		else {
			// Quoting makes the filter match literally, as a case-insensitive substring: "jazz"
			// matches "Jazz Swing".
			Pattern p = Pattern.compile(".*" + Pattern.quote(filter) + ".*", Pattern.CASE_INSENSITIVE);
			for (Style s : currentStyles) 
				if (p.matcher(s.getUIName()).matches())
					filteredStyles.add(s);
		}
	}
	
	@Override
	public void show() {
		super.show();
		// If parsing already finished, the finish handler is called directly, so the genre list
		// loads without a spinner.
		if (StyleManager.getSingleton().isStyleListProcessed())
			styleObserver.onStyleListParseFinish();
		else {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Parsing Style List...");
			// Cancelling the spinner closes this dialog too, which also removes the observer.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismiss();
				}
			});
			progressDialog.show();
		}
	}
	
	private void setList() {
		// setList always returns the list to the genre level, even if a style list was showing.
		genreNames = StyleManager.getSingleton().getGenreList();
		listView.setAdapter(genreAdapter);			
	}
}
