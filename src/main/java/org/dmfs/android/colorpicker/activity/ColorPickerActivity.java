package org.dmfs.android.colorpicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;


/**
 * Lets the user pick a colour from a palette and returns it in the extra {@link #EXTRA_COLOR}. It answers the action {@link #ACTION_PICK_COLOR}.
 */
public class ColorPickerActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * The action of an {@link Intent} that picks a colour.
	 */
	public final static String ACTION_PICK_COLOR = "org.openintents.action.PICK_COLOR";

	/**
	 * The result extra that holds the picked colour as an int.
	 */
	public final static String EXTRA_COLOR = "org.openintents.extra.COLOR";

	private final static int[] PALETTE = new int[] { 0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff03a9f4, 0xff00bcd4,
		0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39, 0xffffeb3b, 0xffffc107, 0xffff9800, 0xffff5722, 0xff795548, 0xff9e9e9e, 0xff607d8b, 0xff000000 };


	/**
	 * Starts the colour picker for a result.
	 * 
	 * @param activity
	 *            The {@link Activity} that receives the result.
	 * @param requestCode
	 *            The request code of the result.
	 */
	public static void start(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(activity, ColorPickerActivity.class), requestCode);
	}


	/**
	 * Returns the colour of a result {@link Intent}, or <code>null</code> if it holds none.
	 */
	public static Integer getColor(Intent result)
	{
		return result == null || !result.hasExtra(EXTRA_COLOR) ? null : result.getIntExtra(EXTRA_COLOR, 0);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (56 * getResources().getDisplayMetrics().density));
		grid.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return PALETTE.length;
			}


			@Override
			public Object getItem(int position)
			{
				return PALETTE[position];
			}


			@Override
			public long getItemId(int position)
			{
				return position;
			}


			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView != null ? convertView : new View(ColorPickerActivity.this);
				view.setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
				view.setBackgroundDrawable(new ColorDrawable(PALETTE[position]));
				return view;
			}
		});
		grid.setOnItemClickListener(this);
		setContentView(grid);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_COLOR, PALETTE[position]));
		finish();
	}
}
