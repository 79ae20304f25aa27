package org.dmfs.android.microwizard.box;

import android.os.Parcelable;

import org.dmfs.common.single.Single;

/**
 * A {@link Parcelable} that resolves to a single value.
 *
 * @param <T>
 *         The type of the value.
 */
public interface Box<T> extends Parcelable, Single<T>
{

}
