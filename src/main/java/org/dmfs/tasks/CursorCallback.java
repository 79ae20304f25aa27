package org.dmfs.tasks;

import android.database.Cursor;


/**
 * Receives the rows a {@link TaskStore} reads.
 */
public interface CursorCallback
{
	/**
	 * Called with each task row of a list.
	 */
	public void addFromCursor(Cursor cursor);


	/**
	 * Called with each row of a task or of its instances.
	 */
	public void onCursorDone(Cursor cursor);
}
