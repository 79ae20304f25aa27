package org.dmfs.android.services.binding;

import android.os.IBinder;


/**
 * Turns the {@link IBinder} of a bound service into its interface, like the <code>asInterface</code> method of an AIDL stub.
 * 
 * @param <T>
 *            The interface of the service.
 */
public interface BinderAdapter<T>
{
	T asInterface(IBinder binder);
}
