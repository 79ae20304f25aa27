/*
 * Shows a list of named entries, sorted by name, and returns the user's choice to the calling
 * activity. onCreate reads names, summaries and colors from saved state or the starting Intent. It
 * wraps each index in a MultiselectItem that reads and writes those shared lists, and feeds the
 * items to MultiselectAdapter. A selection ends in finishWithSelection, reached by a tap in plain
 * single mode or by onNextClick, and it reports original list indices rather than sorted
 * positions. Name edits through a dialog and color edits through ColorPickerActivity write
 * straight into the shared lists, so both the result and the saved state carry them.
 */
package org.dmfs.dialogtoolbox.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dmfs.android.colorpicker.activity.ColorPickerActivity;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.android.retentionmagic.annotations.RetainPersistable;
import org.dmfs.carddav.lib.R;
import org.dmfs.dialogtoolbox.utils.GradientDrawableFactory;

/**
 * An activity that allows the user to select an item from a list.
 * 
 * Parameters that define the behavior are passed in in the {@link Intent} that starts the activity.
 * 
 * <ul>
 * <li>names</li>
 * <li>summaries</li>
 * <li>title</li>
 * <li>key</li>
 * <li>allowmodify</li>
 * <li>showcolors</li>
 * <li>showsummary</li>
 * <li>back</li>
 * <li>next</li>
 * </ul>
 * 
 * The result includes:
 * <ul>
 * <li>names - the current (possibly changed) list of names</li>
 * <li>colors - the current (possibly changed) list of colors</li>
 * <li>key</li>
 * <li>changed_color_or_name - <code>true</code> if the user changed any color or item name, otherwise <code>false</code></li>
 * </ul>
 * 
 * 
 */
public class MultiselectActivity extends FragmentActivity
{
	/**
	 * The default color palette.
	 */
	private final static int[] palette = new int[] { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff, 0xff800000, 0xffff0000, 0xffff8080, 0xff008000,
		0xff00ff00, 0xff80ff80, 0xff000080, 0xff0000ff, 0xff8080ff, 0xff808000, 0xffffff00, 0xffffff80 };

	/**
	 * Row layouts that getView picks between: a plain row, or a row with a checkbox for checkable
	 * lists.
	 */
	private static final int itemLayoutId = R.layout.multiselect_activity_item;
	private static final int checkboxItemLayoutId = R.layout.multiselect_activity_checkbox_item;

	/**
	 * Shared with every MultiselectItem, so edits change this list in place; this same list goes
	 * into the result and the saved state.
	 */
	private ArrayList<String> names;

	private ArrayList<String> summaries;

	private ArrayList<Integer> colors;

	private ListView listView;

	private boolean multiselect;

	private boolean showColors;

	/**
	 * In single mode, the adapter (sorted) position of the current choice, or -1 when there is
	 * none; finishWithSelection turns it back into an original index.
	 */
	private int selectedKey;

	private boolean nextButtonVisible;

	/**
	 * Minimum number of checked entries a multiselect result needs, read from the minsel extra.
	 */
	private int minSelection;

	/**
	 * When true, names are put into the result; onCreate also uses it to decide whether a long
	 * click edits the name or the color.
	 */
	private boolean allowModify;

	private MultiselectAdapter adapter;


	public MultiselectActivity()
	{
		super();

		nextButtonVisible = false;
		allowModify = false;
		editColor = false;
		changed = false;
	}

	/**
	 * When true, colors are put into the result.
	 */
	private boolean editColor;

	/**
	 * Set once a name or color edit is confirmed, and reported as changed_color_or_name.
	 */
	private boolean changed;

	/**
	 * One entry per original index, reordered by the adapter's sort, so a list position here
	 * differs from MultiselectItem.position after sorting.
	 */
	private final ArrayList<MultiselectActivity.MultiselectItem> items = new ArrayList<MultiselectActivity.MultiselectItem>();


	/**
	 * Helper class to handle adding/changing entries to names/colors in this activity
	 * 
	 * 
	 */
	private final class MultiselectItem
	{
		/**
		 * Index into the three shared lists; it stays fixed when the adapter reorders items, and
		 * it is the value the result reports.
		 */
		private final int position;

		/**
		 * The activity's own lists as passed in onCreate, so the getters and setters read and
		 * write them directly.
		 */
		private final List<String> names;

		private final List<String> summaries;

		private final List<Integer> colors;


		/**
		 * 
		 * @param position
		 *            The position of the item this {@link MultiselectItem} represents.
		 * @param names
		 *            The names list
		 * @param summaries
		 *            The summaries list
		 * @param colors
		 *            The colors list
		 */
		protected MultiselectItem(int position, List<String> names, List<String> summaries, List<Integer> colors)
		{
			this.position = position;
			this.names = names;
			this.summaries = summaries;
			this.colors = colors;
		}


		public String getName()
		{
			return names.get(position);

		}


		public void setColor(int color)
		{
			colors.set(position, color);
		}


		public void setName(String name)
		{
			names.set(position, name);
		}


		public String getSummary()
		{
			return summaries.get(position);
		}


		public int getColor()
		{
			return colors.get(position);
		}
	}

	/**
	 * A simple adapter that shows the list of items.
	 * 
	 * 
	 */
	private final class MultiselectAdapter extends ArrayAdapter<MultiselectActivity.MultiselectItem>
	{

		private final LayoutInflater inflater;

		private final boolean showSummary;

		private final boolean showCheckbox;


		/**
		 * The layout passed to super is not used for rows because getView inflates its own;
		 * showCheckbox selects the checkbox layout.
		 */
		public MultiselectAdapter(Context context, List<MultiselectActivity.MultiselectItem> objects, boolean showSummary, boolean showCheckbox)
		{
			super(context, itemLayoutId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.showSummary = showSummary;
			this.showCheckbox = showCheckbox;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MultiselectItem item = getItem(position);

			if (item == null)
			{
				return null;
			}

			View view;

			// Recycled views are reused as they are; showCheckbox is fixed for each adapter, so
			// every recycled view has the right layout.
			if (convertView == null)
			{
				view = inflater.inflate(showCheckbox ? checkboxItemLayoutId : itemLayoutId, parent, false);
			}
			else
			{
				view = convertView;
			}

			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);

			if (text1 != null)
			{
				text1.setText(item.getName());
			}

			if (showSummary)
			{
				if (text2 != null)
				{
					text2.setText(item.getSummary());
				}
			}
			else
			{
				text2.setVisibility(View.GONE);
			}

			View color = view.findViewById(R.id.color);
			// Each row gets a gradient swatch built from the item's color, or the swatch is hidden
			// when colors are off.
			if (showColors)
			{
				if (color != null)
				{
					color.setBackgroundDrawable(GradientDrawableFactory.createDrawable(item.getColor()));
				}
			}
			else
			{
				if (color != null)
				{
					color.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

	/**
	 * Adapter position of the entry being recolored; it is retained across recreation so
	 * onActivityResult can still find the entry after the color picker returns.
	 */
	@RetainPersistable
	private int mColorIndex = -1;

	@RetainPersistable(b = true, d = "")
	private String mPaletteId = null;


	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect_activity);

		Intent i = getIntent();

		String title = i.getStringExtra("title");
		if (!TextUtils.isEmpty(title))
		{
			setTitle(title);
		}

		this.showColors = i.getBooleanExtra("showcolors", false);

		this.multiselect = i.getBooleanExtra("multiselect", false);

		String textBack = i.getStringExtra("back");

		if (!TextUtils.isEmpty(textBack))
		{
			Button back = (Button) findViewById(R.id.multiselect_activity_back);
			back.setVisibility(View.VISIBLE);
			back.setText(textBack);
		}

		String textNext = i.getStringExtra("next");

		if (!TextUtils.isEmpty(textNext))
		{
			Button next = (Button) findViewById(R.id.multiselect_activity_next);
			next.setVisibility(View.VISIBLE);
			next.setText(textNext);
			nextButtonVisible = true;
		}

		// After recreation the lists come from saved state, so earlier name and color edits
		// survive; otherwise they come from the Intent extras.
		if (savedInstanceState != null)
		{
			names = savedInstanceState.getStringArrayList("names");
			summaries = savedInstanceState.getStringArrayList("summaries");
			colors = savedInstanceState.getIntegerArrayList("colors");
		}
		else
		{
			names = i.getStringArrayListExtra("names");
			summaries = i.getStringArrayListExtra("summaries");
			colors = i.getIntegerArrayListExtra("colors");
		}

		// The names list sets the count, and summaries and colors are read at the same indices
		// through each MultiselectItem.
		int numEntries = names.size();
		for (int j = 0; j < numEntries; ++j)
		{
			items.add(new MultiselectItem(j, names, summaries, colors));
		}

		listView = (ListView) findViewById(R.id.multiselect_activity_list);
		adapter = new MultiselectAdapter(this, items, i.getBooleanExtra("showsummary", false), multiselect || nextButtonVisible);
		listView.setAdapter(adapter);
		// Sorts case-insensitively by name; for example, names [b, A, c] display as A, b, c with
		// item positions 1, 0, 2, so every later lookup must map between adapter position and
		// item.position.
		adapter.sort(new Comparator()
		{

			public int compareItems(MultiselectItem left, MultiselectItem right)
			{
				return left.getName().compareToIgnoreCase(right.getName());
			}


			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareItems((MultiselectItem) lhs, (MultiselectItem) rhs);
			}
		});

		// Multiselect lets any number of rows be checked; otherwise a tap only marks one row when
		// there is a next button, and finishes at once when there is none.
		if (multiselect)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		else
		{
			listView.setChoiceMode(nextButtonVisible ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
			listView.setOnItemClickListener(itemClickListener);
		}

		allowModify = i.getBooleanExtra("allowmodify", false);
		editColor = i.getBooleanExtra("editcolor", false);

		// When both edits are allowed, a context menu with ids 2 and 3 offers both; with only one,
		// a long click opens that editor directly.
		if ((allowModify ? 1 : 0) + (editColor ? 1 : 0) > 1)
		{
			listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
				{
					if (allowModify)
					{
						menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.multiselect_activity_edit_name));
					}
					if (editColor)
					{
						menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.multiselect_activity_edit_color));
					}
				}
			});
		}
		else if (i.getBooleanExtra("allowmodify", false) || i.getBooleanExtra("editcolor", false))
		{
			listView.setLongClickable(true);
			listView.setOnItemLongClickListener(itemLongClickListener);
			// Exactly one flag is set here, so allowModify stays true only in name-editing mode,
			// which keeps names out of the result in color-only mode.
			allowModify = !editColor;
		}

		if (multiselect)
		{
			// Initial checks come from original indices mapped to sorted positions; this reads the
			// Intent again after recreation as well.
			ArrayList<Integer> keys = i.getIntegerArrayListExtra("keys");

			if (keys != null)
			{
				for (int key : keys)
				{
					listView.setItemChecked(positionOf(key), true);
				}
			}
		}
		else
		{
			// The saved value is already an adapter position, while the Intent key is an original
			// index that positionOf converts, giving -1 if it is absent or not found.
			selectedKey = savedInstanceState != null ? savedInstanceState.getInt("key", -1) : positionOf(i.getIntExtra("key", -1));
		}

		minSelection = i.getIntExtra("minsel", 0);

		// If the minimum needs every item, or select_all is set, every row starts checked; for
		// example, minsel 3 with 3 items checks all three, and selectedKey 0 makes next usable in
		// single mode.
		if ((minSelection >= items.size()) || i.getBooleanExtra("select_all", false))
		{
			selectedKey = 0;
			numEntries = items.size();
			for (int j = 0; j < numEntries; ++j)
			{
				listView.setItemChecked(j, true);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	/**
	 * Returns the adapter position of the item with the given original index, or -1 if there is none.
	 */
	private int positionOf(int key)
	{
		// Linear scan over the sorted adapter; multiselect calls it once per initial key.
		for (int position = 0, count = adapter.getCount(); position < count; ++position)
		{
			if (adapter.getItem(position).position == key)
			{
				return position;
			}
		}
		return -1;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is an adapter position, which is what both editors take.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
			case 2:
				showEditNameDialog(info.position);
				return true;
			case 3:
				startColorPicker(info.position);
				return true;
			default:
				return false;
		}
	}


	/**
	 * Start the color picker.
	 * 
	 * @param index
	 *            The index position of the item for which the color picker is launched.
	 */
	private void startColorPicker(int index)
	{
		// Request code 12345 is matched in onActivityResult, where mColorIndex identifies the
		// entry.
		ColorPickerActivity.start(this, 12345);
		mColorIndex = index;
	}


	/**
	 * Shows the edit name dialog for the item at the given index position.
	 * 
	 * @param index
	 *            The index position for which the dialog is shown.
	 */
	private void showEditNameDialog(int index)
	{
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		// The dialog keeps this item, so OK writes into its original index in the shared names
		// list.
		final MultiselectItem item = adapter.getItem(index);

		builder.setTitle(getString(R.string.multiselect_activity_edit_name));
		final EditText text = new EditText(MultiselectActivity.this);
		text.setText(item.getName());
		builder.setView(text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				item.setName(text.getText().toString());

				adapter.notifyDataSetChanged();

				changed = true;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}


	/**
	 * Installed only in single mode; without a next button a tap returns at once, otherwise it
	 * records the position for onNextClick.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (!nextButtonVisible)
			{
				finishWithSelection(position);
			}
			else
			{
				selectedKey = position;
			}
		}
	};

	OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (editColor)
			{
				startColorPicker(position);
			}
			else
			{
				showEditNameDialog(position);
			}
			return true;
		}
	};


	/**
	 * position is used only in single mode; multiselect reads the checked positions from the
	 * ListView instead.
	 */
	private void finishWithSelection(int position)
	{
		Intent result = new Intent();

		if (!multiselect)
		{
			MultiselectItem item = adapter.getItem(position);
			result.putExtra("key", item.position);
		}
		else
		{
			ArrayList<Integer> keys = new ArrayList<Integer>();
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			int numItems = items.size();
			for (int i = 0; i < numItems; ++i)
			{
				if (checked.get(i))
				{
					keys.add(adapter.getItem(i).position);
				}
			}

			// With too few checks the activity stays open; for example, minsel 2 with 5 items and
			// 1 checked returns, while minsel 7 with 5 items never blocks.
			if (keys.size() < minSelection && minSelection <= numItems)
			{
				return;
			}

			result.putIntegerArrayListExtra("keys", keys);
		}

		// Only the lists the user could edit are returned.
		if (allowModify)
		{
			result.putStringArrayListExtra("names", names);
		}
		if (editColor)
		{
			result.putIntegerArrayListExtra("colors", colors);
		}

		result.putExtra("changed_color_or_name", changed);

		setResult(RESULT_OK, result);
		finish();
	}


	public void onNextClick(View view)
	{
		int position;
		// Single mode needs a recorded choice; multiselect passes 0, which finishWithSelection
		// ignores.
		if (!multiselect && selectedKey >= 0)
		{
			position = selectedKey;
		}
		else if (multiselect)
		{
			position = 0;
		}
		else
		{
			return;
		}

		finishWithSelection(position);
	}


	/**
	 * Leaves with RESULT_CANCELED and an Intent without extras.
	 */
	public void onBackClick(View view)
	{
		Intent result = new Intent();
		setResult(RESULT_CANCELED, result);
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && requestCode == 12345)
		{
			// chosen color
			Integer color = ColorPickerActivity.getColor(data);
			// mColorIndex is the adapter position stored by startColorPicker.
			MultiselectItem item = adapter.getItem(mColorIndex);

			// OR-ing 0xff000000 forces full alpha, so any picked color is stored opaque.
			if ((item != null) && (color != null))
			{
				// set new color
				item.setColor(color | 0xff000000);
				adapter.notifyDataSetChanged();
				changed = true;
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("names", names);
		outState.putStringArrayList("summaries", summaries);
		// onCreate rebuilds the same sorted order from the saved names, so this adapter position
		// stays valid.
		outState.putInt("key", selectedKey);
		outState.putIntegerArrayList("colors", colors);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's up button cancels just like the back button.
		if (item.getItemId() == android.R.id.home)
		{
			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
