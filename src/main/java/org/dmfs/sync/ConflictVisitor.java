package org.dmfs.sync;

import org.dmfs.sync.entities.SyncEntity;

/**
 * Interface to visit conflicts.
 */
public interface ConflictVisitor
{
	/**
	 * Handle a conflict.
	 * 
	 * @param id
	 *            The id of the conflict as passed to {@link ConflictResolver#resolveConflict(int, int)}.
	 * @param source
	 *            The source.
	 * @param destination
	 *            The destination.
	 * @param resolver
	 *            The {@link ConflictResolver}.
	 * @throws Exception
	 *             Any exception that occured during processing the conflict.
	 */
	public void visit(int id, SyncEntity source, SyncEntity destination, ConflictResolver resolver) throws Exception;

}
