package org.dmfs.android.microfragments;

/**
 * What a hosted fragment knows of its step: the {@link MicroFragment} it shows and the {@link MicroFragmentHost} it's shown in.
 *
 * @param <P>
 *            The type of the step's parameter.
 */
public interface MicroFragmentEnvironment<P>
{
	public MicroFragment<P> a();


	public MicroFragmentHost b();
}
