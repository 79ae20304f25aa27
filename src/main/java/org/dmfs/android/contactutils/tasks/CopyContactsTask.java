package org.dmfs.android.contactutils.tasks;

import android.content.Context;

import org.dmfs.android.contactutils.data.ContactsManager;

/**
 * This class implements a {@link Runnable} which runs the contact copy of the {@link ContactsManager}.
 * 
 */
public class CopyContactsTask extends CancellableTask
{
	Context context;


	/**
	 * Creates a new {@linkplain CopyContactsTask}.
	 * 
	 * @param context
	 *            The Context in which this task will be run.
	 */
	public CopyContactsTask(Context context)
	{
		this.context = context;
	}


	private void copyContacts()
	{
		// A fresh manager per run; the copy is wrapped in begin() and finish() and runs
		// synchronously on the caller's thread.
		ContactsManager manager = new ContactsManager(context);

		manager.begin();
		manager.copyContacts();
		manager.finish();
	}


	@Override
	public void run()
	{
		// do the work
		copyContacts();

		// notify
		super.run();
	}

}
