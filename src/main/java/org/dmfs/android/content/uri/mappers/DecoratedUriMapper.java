/*
 * Passes each builder straight to its delegate and returns the delegate's result unchanged, adding
 * nothing of its own.
 */
package org.dmfs.android.content.uri.mappers;

import org.dmfs.android.content.UriMapper;

import android.net.Uri;


/**
 * A {@link UriMapper} that stands for another one.
 */
public final class DecoratedUriMapper implements UriMapper
{
	private final UriMapper mDelegate;


	public DecoratedUriMapper(UriMapper delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public Uri.Builder apply(Uri.Builder builder)
	{
		return mDelegate.apply(builder);
	}
}
