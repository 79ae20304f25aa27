package org.dmfs.android.microwizard;

import android.content.Context;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.box.Boxable;

/**
 * Interface for {@link MicroFragment} factories. A factory creates a fragment for the given context and data.
 * <p>
 * To keep the factory parcelable it must be {@link Boxable} and implement {@link Boxable#boxed()}.
 * </p>
 *
 * @param <V>
 *         The type of the data passed to the factory.
 */
public interface FragmentFactory<V> extends Boxable<FragmentFactory<V>>
{
    /**
     * Return a {@link MicroFragment} instance.
     */
    MicroFragment<?> createFragment(Context context, V data);
}
