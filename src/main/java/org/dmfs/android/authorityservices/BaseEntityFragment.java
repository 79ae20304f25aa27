package org.dmfs.android.authorityservices;

import android.support.v7.app.AppCompatActivity;
import org.dmfs.android.retentionmagic.SupportFragment;

/**
 * Common methods to the various entities that can be edited.
 */
public abstract class BaseEntityFragment extends SupportFragment
{

	/**
	 * Get the {@link AppCompatActivity}.
	 *
	 * @return The {@link AppCompatActivity}.
	 */
	protected AppCompatActivity getSupportActivity()
	{
		// Throws ClassCastException if the host is not an AppCompatActivity. Returns null while
		// detached.
		return (AppCompatActivity) getActivity();
	}

	/**
	 * Sets the collection binder to use.
	 * 
	 * @param entity The collection binder.
	 */
	public abstract void setEntity(SyncServiceBinder entity);
}
