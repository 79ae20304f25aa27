/*
 * Resolves each visited conflict by handing one fixed action, set at construction, back to the
 * resolver, ignoring both entities.
 */
package org.dmfs.sync;

import org.dmfs.sync.entities.SyncEntity;

public class ActionDispatcher implements ConflictVisitor
{
	private final int mAction;


	public ActionDispatcher(int action)
	{
		mAction = action;
	}


	@Override
	public void visit(int id, SyncEntity source, SyncEntity destination, ConflictResolver resolver) throws Exception
	{
		resolver.resolveConflict(id, mAction);
	}

}
