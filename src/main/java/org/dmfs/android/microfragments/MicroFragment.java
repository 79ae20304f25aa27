package org.dmfs.android.microfragments;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;


/**
 * One step of a wizard: it makes the {@link Fragment} that shows the step and holds the parameter the fragment works with. It's
 * {@link Parcelable}, so the host can keep it with the fragment.
 *
 * @param <P>
 *            The type of the parameter.
 */
public interface MicroFragment<P> extends Parcelable
{
	/**
	 * Returns a new {@link Fragment} showing this step in the given host.
	 */
	public Fragment a(Context context, MicroFragmentHost host);


	/**
	 * Returns the title of this step.
	 */
	public String a(Context context);


	/**
	 * Returns whether going back skips this step (e.g. a step that only shows progress).
	 */
	public boolean a();


	/**
	 * Returns the parameter of this step, which the fragment reaches through its {@link MicroFragmentEnvironment}.
	 */
	public P c();
}
