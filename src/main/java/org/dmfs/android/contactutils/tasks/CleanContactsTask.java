package org.dmfs.android.contactutils.tasks;

import android.content.Context;

import org.dmfs.android.contactutils.data.ContactsManager;

/**
 * This class implements a {@link Runnable} which runs the contact clean-up of the {@link ContactsManager}.
 * 
 */
public class CleanContactsTask extends CancellableTask
{
	Context context;


	public CleanContactsTask(Context context)
	{
		this.context = context;
	}


	private void cleanContacts()
	{
		// Every run uses a fresh manager, and the clean-up always sits between begin() and
		// finish().
		ContactsManager manager = new ContactsManager(context);

		manager.begin();
		manager.cleanContacts();
		manager.finish();
	}


	@Override
	public void run()
	{
		// do the work
		cleanContacts();

		// notify
		super.run();
	}

}
