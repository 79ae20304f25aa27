/*
 * Lets the user choose one address book from the "addressbooks" bundle extra, which maps URLs
 * (keys) to display names. onCreate turns each entry into an Addressbook and shows the list
 * through AddressbookAdapter. Tapping an item returns RESULT_OK with its "url" and "name", while
 * onBackClick returns RESULT_CANCELED.
 */
package org.dmfs.carddav.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SelectAddressbookActivity extends Activity
{
	private Bundle addressbooksExtras;
	private ListView listView;
	/**
	 * Order follows the bundle's keySet iteration; list positions index into this list in
	 * itemClickListener.
	 */
	private ArrayList<Addressbook> addressbookList = new ArrayList<Addressbook>();

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent result = new Intent();
			Addressbook addressbook = addressbookList.get(position);
			result.putExtra("url", addressbook.url);
			result.putExtra("name", addressbook.name);
			setResult(RESULT_OK, result);
			finish();
		}
	};


	public void onNextClick(View v)
	{
	}


	public void onBackClick(View v)
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}


	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(org.dmfs.carddav.lib.R.layout.select_addressbook);

		// get the addressbooks extra
		addressbooksExtras = getIntent().getBundleExtra("addressbooks");

		// The caller must supply the "addressbooks" extra, because it is iterated without a null
		// check.
		for (String key : addressbooksExtras.keySet())
		{
			addressbookList.add(new Addressbook(key, addressbooksExtras.getString(key)));
		}

		listView = (ListView) findViewById(org.dmfs.carddav.lib.R.id.select_addressbook_addressbooklist);
		listView.setAdapter(new AddressbookAdapter(this, org.dmfs.carddav.lib.R.layout.addressbook_item, addressbookList));
		listView.setOnItemClickListener(itemClickListener);
	}

	private class Addressbook
	{
		protected final String url;
		protected final String name;


		public Addressbook(String url, String name)
		{
			this.url = url;
			this.name = name;
		}

	}

	private class AddressbookAdapter extends ArrayAdapter<Addressbook>
	{
		private final int resourceId;
		private final LayoutInflater inflater;


		public AddressbookAdapter(Context context, int resource, List<Addressbook> objects)
		{
			super(context, resource, objects);
			resourceId = resource;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Addressbook item = getItem(position);
			TwoLineListItem view;

			// guard
			if (item == null)
			{
				// A null item yields a null view.
				return null;
			}

			// Recycled rows are reused; the item layout's root must be a TwoLineListItem, or the
			// cast fails.
			if (convertView == null)
			{
				view = (TwoLineListItem) inflater.inflate(resourceId, parent, false);
			}
			else
			{
				view = (TwoLineListItem) convertView;
			}

			if (view.getText1() != null)
			{
				view.getText1().setText(item.name);
			}

			if (view.getText2() != null)
			{
				view.getText2().setText(URI.create(item.url).getPath());
			}

			return view;
		}
	}

}
