package org.dmfs.android.authorityservices;

import android.widget.ListAdapter;

/**
 * An extension to {@link ListAdapter} for {@link AuthorityManager}s. This interface role is to enable refreshing content
 * of the view and to tell whether an element is selectable or not.
 */
public interface SelectableListAdapter extends ListAdapter
{
	/**
	 * Notify the view that the content has been changed and that it's time to reload it.
	 */
	public void refresh();

	/**
	 * Returns true if the required element is selectable.
	 * 
	 * @param position
	 *            The required element position.
	 * 
	 * @return true if it is selectable, false otherwise.
	 */
	public boolean isSelectable(int position);
}
