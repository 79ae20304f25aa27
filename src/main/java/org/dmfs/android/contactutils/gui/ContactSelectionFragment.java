/*
 * Shows the contacts from the contacts provider in a checkable list and sends the ids of the
 * checked rows to the host when the confirm button is pressed. onCreateView inflates the layout
 * and keeps the list and button. onActivityCreated starts a CursorLoader, and each loaded cursor
 * reaches onLoadComplete, which swaps it into ContactAdapter. Options menu items check or uncheck
 * every row or pop the back stack. onDestroyView detaches the loader and closes the last cursor.
 */
package org.dmfs.android.contactutils.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.dmfs.carddav.lib.R;

/**
 * A general fragment to select contacts and pass the result back to a hosting activity via a callback in
 * ContactSelectionInterface.
 */
public class ContactSelectionFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor>, View.OnClickListener
{

    /**
     * A callback interface that must be implemented by hosting activities.
     */
    public interface ContactSelectionInterface
    {
        /**
         * Receives the ids of the checked rows, which the adapter takes from the cursor's _id
         * column.
         */
        public void onContactsSelected(long[] ids);
    }

    /**
     * A CursorAdapter that creates views using the contact_list_item layout.
     */
    public class ContactAdapter extends CursorAdapter
    {
        /**
         * Column indexes are looked up again on every changeCursor, so they always refer to the
         * current cursor.
         */
        int nameColumn;
        int photoUriColumn;
        LayoutInflater inflater;


        public ContactAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return inflater.inflate(R.layout.contact_list_item, parent, false);
        }


        /**
         * super.changeCursor closes the previous cursor before the new column indexes are read.
         */
        @TargetApi(11)
        @Override
        public void changeCursor(Cursor cursor)
        {
            super.changeCursor(cursor);

            nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

        }


        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ContactItemView v = (ContactItemView) view;
            // Rows show only the display name.
            v.setContactName(cursor.getString(nameColumn));
            return;
        }

    }

    private ContactSelectionInterface listener;
    private ListView listView;
    private Button confirmButton;
    private CursorAdapter adapter;
    /**
     * Kept so onDestroyView can unregister from and reset the loader.
     */
    private CursorLoader loader;


    /**
     * Checks or unchecks every row currently in the list, by position.
     */
    private void setAllChecked(boolean checked)
    {
        for (int i = 0; i < listView.getCount(); i++)
        {
            listView.setItemChecked(i, checked);
        }
    }


    @Override
    public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // Each load result replaces, and closes, the adapter's previous cursor.
        adapter.changeCursor(cursor);
    }


    @TargetApi(11)
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        // _ID is included because CursorAdapter needs an _id column for row ids and
        // getCheckedItemIds.
        String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
        loader = new CursorLoader(getActivity(), contactsUri, projection, null, null, null);
        // Registered on the loader directly rather than through a LoaderManager, so this fragment
        // must unregister and reset it itself in onDestroyView.
        loader.registerListener(1, this);
        loader.startLoading();
        // The adapter starts with no cursor; rows appear once onLoadComplete supplies one.
        adapter = new ContactAdapter(getActivity(), null, false);
        listView.setAdapter(adapter);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onAttach(Activity activity)
    {
        if (!(activity instanceof ContactSelectionInterface))
        {
            throw new IllegalArgumentException(activity.toString() + "should implement ContactsSelectionInterface to use this fragment.");
        }

        listener = (ContactSelectionInterface) activity;
        super.onAttach(activity);

    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Only the confirm button is handled; clicks from other views are ignored.
        if (id == android.R.id.button1)
        {
            // send selected contact to host
            long[] ids = listView.getCheckedItemIds();

            listener.onContactsSelected(ids);
        }

    }


    @TargetApi(11)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The action bar call is limited to API 11 and later.
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.contact_selection_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.contact_list_selection, container, false);
        listView = (ListView) linear.findViewById(android.R.id.list);
        confirmButton = (Button) linear.findViewById(android.R.id.button1);
        return linear;
    }


    @Override
    public void onDestroyView()
    {
        if (loader != null)
        {
            loader.unregisterListener(this);
            // Stops the loader and releases its data after the listener is removed, so no result
            // arrives after the view is gone.
            loader.reset();
            loader = null;
        }
        if (adapter != null)
        {
            // swapCursor hands back the old cursor without closing it, so it is closed here.
            Cursor old = adapter.swapCursor(null);
            if (old != null && !old.isClosed())
            {
                old.close();
            }
        }
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();
        if (id == R.id.action_select_all_contacts)
        {
            setAllChecked(true);
        }

        else if (id == R.id.action_unselect_all_contacts)
        {
            setAllChecked(false);
        }

        else if (id == android.R.id.home)
        {
            // Up goes back by popping the fragment manager's back stack.
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
