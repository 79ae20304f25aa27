/*
 * Shows a single fixed row asking the user to grant a set of runtime permissions, with a button
 * that requests them through ActivityCompat. The constructor builds groups from the permissions in
 * several steps: duplicates are removed, each permission is mapped to its group name, duplicate
 * names are removed, each name is looked up as a PermissionGroupInfo, and failed lookups are
 * dropped. getView joins the labels of these groups into the row's text.
 */
package org.dmfs.android.authorityservices;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;

import java.util.ArrayList;

public final class PermissionRequestAdapter
        implements SelectableListAdapter
{
    private final PackageManager packageManager;
    private final Activity activity;
    private final Iterable<PermissionGroupInfo> groups;
    private final Iterable<String> permissions;


    public PermissionRequestAdapter(Activity activity, String host, ProviderInfo provider, Iterable<String> permissions)
    {
        this.activity = activity;
        packageManager = activity.getPackageManager();

        this.permissions = permissions;
        this.groups = new org.dmfs.iteration.decorators.FilteredIterable<>(
                new org.dmfs.functional.iterables.decorators.Transform<>(this::findGroup,
                        new org.dmfs.i.Distinct<>(new org.dmfs.functional.iterables.decorators.Transform<>(this::groupName,
                                new org.dmfs.i.Distinct<>(permissions)))), PermissionRequestAdapter::isGroupFound);

    }


    /**
     * Loads the group's localized label through the PackageManager.
     */
    private CharSequence groupLabel(PermissionGroupInfo groupInfo)
    {
        return groupInfo.loadLabel(packageManager);
    }


    private String groupName(String permission)
    {
        try
        {
            return packageManager.getPermissionInfo(permission, 0).group;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }


    /**
     * Appends to the same list and returns it, so it serves as the accumulation step when the
     * permissions are collected for the request.
     */
    private static ArrayList<String> addPermission(ArrayList<String> array, String element)
    {
        array.add(element);
        return array;
    }


    /**
     * Takes a View so it can be used directly as the button's click listener; the result reaches
     * the activity's onRequestPermissionsResult with request code 0.
     */
    private void requestPermissions(View v)
    {
        // The zero-length array only gives toArray its element type.
        String[] P = new String[0];
        ActivityCompat.requestPermissions(activity,
                new org.dmfs.k.j.b.Reduced<>(new ArrayList<String>(), PermissionRequestAdapter::addPermission, permissions).value().toArray(P), 0);
    }


    /**
     * Receives group names from groupName despite the parameter name; returns null when no such
     * group exists, so isGroupFound drops it.
     */
    private PermissionGroupInfo findGroup(String permission)
    {
        try
        {
            return packageManager.getPermissionGroupInfo(permission, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }


    private static boolean isGroupFound(PermissionGroupInfo groupInfo)
    {
        return groupInfo != null;
    }


    @Override
    public void refresh()
    {

    }


    @Override
    public boolean isSelectable(int position)
    {
        return false;
    }


    /**
     * No observers are kept, since this adapter never reports changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {

    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {

    }


    @Override
    public int getCount()
    {
        // There is a single row, however many permissions or groups are given.
        return 1;
    }


    @Override
    public Object getItem(int position)
    {
        return null;
    }


    @Override
    public long getItemId(int position)
    {
        return 0;
    }


    @Override
    public boolean hasStableIds()
    {
        return true;
    }


    @Override
    public boolean isEmpty()
    {
        return false;
    }


    @Override
    public int getViewTypeCount()
    {
        return 1;
    }


    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result = convertView == null ? LayoutInflater.from(activity).inflate(R.layout.list_item_grant_permission, parent, false) : convertView;


        // Appends each label followed by a space, so labels Contacts and Calendar give "Contacts
        // Calendar ", which then fills the permission_required string.
        Object text = new org.dmfs.k.j.b.Reduced<>(new StringBuilder(20), (b, s) -> { b.append(s).append(' '); return b; },
                new org.dmfs.functional.iterables.decorators.Transform<>(this::groupLabel, groups)).value();

        TextView title_tv = result.findViewById(android.R.id.text1);
        title_tv.setText(activity.getString(R.string.permission_required, text));

        // The listener is set on every bind, so recycled views also request this adapter's
        // permissions.
        result.findViewById(R.id.button).setOnClickListener(this::requestPermissions);

        return result;
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }


    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
}
