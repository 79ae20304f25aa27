package com.taltevel.smoothsetup.wizard;

import android.support.v4.app.Fragment;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.transitions.ForwardTransition;
import org.dmfs.android.microfragments.transitions.XFaded;


/**
 * The base of the fragments that show the steps of the setup wizards.
 *
 * @param <D>
 *            The type of the data of the step.
 */
public abstract class StepFragment<D> extends Fragment
{
	/**
	 * Returns the step this fragment shows.
	 */
	@SuppressWarnings("unchecked")
	protected final StepMicroFragment<D> step()
	{
		return (StepMicroFragment<D>) new FragmentEnvironment<StepMicroFragment<D>>(this).a().c();
	}


	/**
	 * Moves on to the given step.
	 */
	protected final void forward(MicroFragment<?> next)
	{
		new FragmentEnvironment<>(this).b().a(getActivity(), new XFaded(new ForwardTransition<>(next)));
	}
}
