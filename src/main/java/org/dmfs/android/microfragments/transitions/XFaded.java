/*
 * Wraps another transition and adds fade animations to its transaction.
 */
package org.dmfs.android.microfragments.transitions;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.microfragments.MicroFragmentHost;


/**
 * A {@link FragmentTransition} whose steps fade into each other.
 */
public final class XFaded implements FragmentTransition
{
	private final FragmentTransition mDelegate;


	public XFaded(FragmentTransition delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public void a(Activity activity, FragmentTransaction transaction, MicroFragmentHost host)
	{
		// Set before the delegate runs, because custom animations only apply to operations added
		// after them.
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
		mDelegate.a(activity, transaction, host);
	}
}
