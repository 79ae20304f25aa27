package org.dmfs.android.content.specifications;

import org.dmfs.android.content.Specification;

import android.net.Uri;


/**
 * The {@link Specification} of the rows of the table at a content {@link Uri}.
 */
public final class UriSpecification<T> implements Specification<T>
{
	private final Uri mUri;


	public UriSpecification(Uri uri)
	{
		mUri = uri;
	}
}
