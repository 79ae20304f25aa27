package org.dmfs.sync;

/**
 * Interface to resolve conflicts between two entities.
 */
public interface ConflictResolver
{
	/**
	 * Settles the conflict registered under id by the given action value.
	 */
	public void resolveConflict(int id, int action) throws Exception;
}
