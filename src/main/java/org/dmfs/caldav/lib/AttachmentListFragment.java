package org.dmfs.caldav.lib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.dmfs.android.retentionmagic.SupportFragment;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.calendarsync.Attachment;
import org.dmfs.calendarsync.AttachmentBase;
import org.dmfs.calendarsync.LinkedAttachment;
import org.dmfs.log.Log2;

import data.provider.contract.AttachmentsContract;

/**
 * Displays the list of attachments of an event.
 * 
 */
public class AttachmentListFragment extends SupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{

	/**
	 * Creates a new instance of {@link AttachmentListFragment}
	 * 
	 * @param eventId
	 *            The id of related event.
	 * @return A new instance of {@link AttachmentListFragment}
	 */
	public final static AttachmentListFragment newInstance(long eventId)
	{
		// The key "eventid" must match the name in the @Retain annotation on mEventId, because
		// this class reads the event id only through that field.
		AttachmentListFragment result = new AttachmentListFragment();
		Bundle args = new Bundle();
		args.putLong("eventid", eventId);
		result.setArguments(args);
		return result;
	}

	/**
	 * Never assigned in this class; the value arrives under the retained name "eventid", which is
	 * the key newInstance puts in the arguments.
	 */
	@Retain(name = "eventid")
	private long mEventId;

	private CursorAdapter adapter;


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects extended-property rows of this event whose name ends in "Attachment". The id is
		// concatenated as a number, while the LIKE pattern is a bound argument.
		return new CursorLoader(getActivity(), AttachmentsContract.ExtendedProperties.CONTENT_URI, null,
			"event_id=" + mEventId + " and name like ?", new String[] { "%Attachment" }, null);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		adapter.swapCursor(data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(AppResources.LayoutResources.managed_attachment_list, container, false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		// The adapter is created before the loader is started because the loader callbacks use it.
		// It starts without a cursor; rows appear once a cursor reaches onLoadFinished.
		adapter = new AttachmentAdapter(getActivity(), null);
		getLoaderManager().initLoader(0, null, this);

		listView.setAdapter(adapter);

		Log2.v("", "" + mEventId);

		return view;
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Only bindView sets the tag, and only after the attachment parsed. With no attachment or
		// an empty URL the click does nothing.
		Attachment attachment = (Attachment) view.getTag();
		if (attachment != null && !TextUtils.isEmpty(attachment.getUrl()))
		{
			// start an intent to open the url
			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setData(Uri.parse(attachment.getUrl()));
			getActivity().startActivity(openIntent);
		}
	}

	/**
	 * The {@link CursorAdapter} implementation.
	 */
	private final class AttachmentAdapter extends CursorAdapter
	{
		private final LayoutInflater inflater;
		private final Context appContext;


		public AttachmentAdapter(Context context, Cursor c)
		{
			// false: no automatic requery. New cursors arrive through the loader callbacks.
			super(context, c, false);

			appContext = context.getApplicationContext();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		/**
		 * A size of 0 gives an empty string, so no size is shown. Below 1024 the raw byte count is
		 * used. Below 1048576 (1024 * 1024) the size is divided by 1024, e.g. 2048 gives 2.0 KB.
		 * Larger sizes are divided by 1048576 and shown in MB.
		 */
		private String formatSize(long size)
		{
			if (size == 0)
			{
				return "";
			}
			else if (size < 1024)
			{
				return appContext.getString(AppResources.StringResources.attachment_size_bytes, size);
			}
			else if (size < 1048576)
			{
				return appContext.getString(AppResources.StringResources.attachment_size_kbytes, size / 1024f);
			}
			else
			{
				return appContext.getString(R.string.attachment_size_mbytes, size / 1048576f);
			}
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return inflater.inflate(AppResources.LayoutResources.managed_attachment_list_item, parent, false);
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{

			// If parsing fails the view's texts are cleared and its tag is removed.
			Attachment attachment;
			try
			{
				// try to parse the attachment
				attachment = (Attachment) AttachmentBase.fromCursor(cursor);
			}
			catch (Exception e)
			{
				// TODO: create a new view to indicate that the attachment can't be parsed.
				view.setTag(null);
				((TextView) view.findViewById(android.R.id.title)).setText(null);
				((TextView) view.findViewById(android.R.id.text2)).setText(null);
				return;
			}

			// store the whole attachment in the tag, we need it later again
			view.setTag(attachment);

			String name;
			name = attachment.getFileName();
			// This fallback applies only when there is no file name and the URL is not empty.
			if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(attachment.getUrl()))
			{
				if (attachment instanceof LinkedAttachment)
				{
					name = attachment.getUrl();
				}
				else
				{
					// for binary attachments show only the last path segment of the URL
					name = Uri.parse(attachment.getUrl()).getLastPathSegment();
				}
			}

			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			titleView.setText(name);
			// enable the marquee
			titleView.setSelected(true);

			((TextView) view.findViewById(android.R.id.text2)).setText(formatSize(attachment.getSize()));
		}

	}
}
