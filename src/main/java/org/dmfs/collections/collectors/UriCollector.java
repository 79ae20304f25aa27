package org.dmfs.collections.collectors;

import java.util.LinkedHashSet;


/**
 * Collects URIs in the order they come, each one once.
 * 
 * @param <T>
 *            The type of the URIs.
 */
public final class UriCollector<T> extends LinkedHashSet<T>
{
	private static final long serialVersionUID = 1L;
}
