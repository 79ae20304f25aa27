/*
 * Shows the given step. It builds the step's fragment and adds the step and host to its arguments,
 * where FragmentEnvironment reads them back. It then replaces the container's content with it. The
 * first fragment put into an empty container gets no back stack entry, so going back never returns
 * to an empty container.
 */
package org.dmfs.android.microfragments.transitions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;


/**
 * Moves on to the given step; going back returns to the current one.
 *
 * @param <P>
 *            The type of the step's parameter.
 */
public final class ForwardTransition<P> implements FragmentTransition
{
	private final MicroFragment<P> mMicroFragment;


	public ForwardTransition(MicroFragment<P> microFragment)
	{
		mMicroFragment = microFragment;
	}


	@Override
	public void a(Activity activity, FragmentTransaction transaction, MicroFragmentHost host)
	{
		Fragment fragment = mMicroFragment.a(activity, host);
		// Keeps any arguments the step already set and adds to them.
		Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
		args.putParcelable(MicroFragmentHost.ARG_MICRO_FRAGMENT, mMicroFragment);
		args.putParcelable(MicroFragmentHost.ARG_HOST, host);
		fragment.setArguments(args);
		// Checked against the current state, since the pending transaction isn't committed yet.
		boolean first = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(host.containerId()) == null;
		transaction.replace(host.containerId(), fragment);
		if (!first)
		{
			transaction.addToBackStack(null);
		}
		activity.setTitle(mMicroFragment.a(activity));
	}
}
