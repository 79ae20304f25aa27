package org.dmfs.g.n;

/**
 * A group of a provider's services.
 */
public interface g
{
}
