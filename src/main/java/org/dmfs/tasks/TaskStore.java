package org.dmfs.tasks;

/**
 * A store of tasks that reads tasks and hands out {@link Task2} editors.
 */
public interface TaskStore
{
	/**
	 * Returns an editor of the task with the given id.
	 */
	public Task2 getTaskById(long taskId);


	/**
	 * Returns an editor of a new task with the given sync id.
	 */
	public Task2 getTaskBySyncId(String syncId);


	/**
	 * Hands the row of the task with the given id to {@link CursorCallback#onCursorDone(android.database.Cursor)}.
	 */
	public boolean readTask(long taskId, CursorCallback callback);


	/**
	 * Hands each instance of the given task to {@link CursorCallback#onCursorDone(android.database.Cursor)}.
	 */
	public boolean readInstances(long originalInstanceId, CursorCallback callback);


	/**
	 * Returns whether the tasks have a "pinned" column.
	 */
	public boolean isPinnedSupported();


	/**
	 * Returns whether an instance of the given task in the given list is dirty or deleted.
	 */
	public boolean hasPendingChanges(long listId, long originalInstanceId);
}
