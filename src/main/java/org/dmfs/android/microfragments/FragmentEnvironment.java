package org.dmfs.android.microfragments;

import android.support.v4.app.Fragment;


/**
 * The {@link MicroFragmentEnvironment} of a hosted {@link Fragment}, read from its arguments.
 *
 * @param <P>
 *            The type of the step's parameter.
 */
public final class FragmentEnvironment<P> implements MicroFragmentEnvironment<P>
{
	private final Fragment mFragment;


	public FragmentEnvironment(Fragment fragment)
	{
		mFragment = fragment;
	}


	@SuppressWarnings("unchecked")
	@Override
	public MicroFragment<P> a()
	{
		return (MicroFragment<P>) mFragment.getArguments().getParcelable(MicroFragmentHost.ARG_MICRO_FRAGMENT);
	}


	@Override
	public MicroFragmentHost b()
	{
		return mFragment.getArguments().getParcelable(MicroFragmentHost.ARG_HOST);
	}
}
