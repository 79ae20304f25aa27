package org.dmfs.android.content.specifications;

import org.dmfs.android.content.Specification;


/**
 * A {@link Specification} that stands for another one.
 */
public final class DecoratedSpecification<T> implements Specification<T>
{
	private final Specification<T> mDelegate;


	public DecoratedSpecification(Specification<T> delegate)
	{
		mDelegate = delegate;
	}
}
