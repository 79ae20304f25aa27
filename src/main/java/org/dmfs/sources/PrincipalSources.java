package org.dmfs.sources;

import java.util.Collections;
import java.util.Iterator;

import org.dmfs.dav.resources.Principal;


/**
 * Factory methods for {@link PrincipalSource}s.
 */
public final class PrincipalSources
{
	private PrincipalSources()
	{
	}


	/**
	 * A {@link PrincipalSource} without any principal.
	 */
	public static <T extends Principal> PrincipalSource<T> empty()
	{
		return new PrincipalSource<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				return Collections.<T> emptyList().iterator();
			}
		};
	}
}
