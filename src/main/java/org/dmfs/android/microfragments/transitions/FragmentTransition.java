package org.dmfs.android.microfragments.transitions;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.microfragments.MicroFragmentHost;


/**
 * A change of the step a {@link MicroFragmentHost} shows.
 */
public interface FragmentTransition
{
	/**
	 * Adds this transition to the given transaction of the given host.
	 */
	public void a(Activity activity, FragmentTransaction transaction, MicroFragmentHost host);
}
