package org.dmfs.android.contactutils.service;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.contactutils.broadcast.ProgressBroadcaster;
import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.gui.NotificationHelper;
import org.dmfs.android.contactutils.tasks.CancellableTask;
import org.dmfs.android.contactutils.tasks.CleanContactsTask;
import org.dmfs.android.contactutils.tasks.CopyContactsTask;
import org.dmfs.android.contactutils.tasks.SingleAccountTask;
import org.dmfs.android.contactutils.tasks.SyncAccountsTask;
import org.dmfs.android.contactutils.tasks.SyncWorkerTask;
import org.dmfs.log.Log2;

/**
 * Service which copies contact records from source accounts to a destination account.<br/>
 * Jobs are queued and run one after another. An insert job may wait for a sync of the destination account to finish before the copy job for that account
 * is queued.
 */

@TargetApi(9)
public class CopyWorkerService extends Service implements CancellableTask.TaskListener
{

	public class LocalBinder extends Binder
	{

	}

	/**
	 * Represents the state of the service.
	 * 
	 */
	private enum WorkerState
	{
		/**
		 * Initial state, when the service is waiting for work.
		 */
		WAITING,

		/**
		 * Service is copying contact records from one account to another.
		 */
		COPYING,

		/**
		 * Service finished copying contacts.
		 */
		COMPLETE,

		/**
		 * Service is in shutdown-process.
		 */
		STOPPING,

		/**
		 * Shutdown-process complete.
		 */
		STOPPED
	}

	/*
	 * Keep an eye on the counts. counts will be updated when contact updates and insertions are completed.
	 */

	/** Total contacts records to copy */
	private int totalCount = 0;

	/** Copied contacts records since the copy job started */
	private int copiedCount = 0;

	/** Handles record copies. */
	private ContactCopyExecutor copyExecutor;

	/**
	 * Executor running the queued jobs one after another.
	 */
	private final JobThreadPool jobExecutor = new JobThreadPool(1, 1, 1, TimeUnit.MINUTES,
		new LinkedBlockingQueue<Runnable>());

	/**
	 * Current state of the service, default is <code>WAITING</code>.
	 * 
	 * @see WorkerState
	 */
	private WorkerState state = WorkerState.WAITING;

	/**
	 * Contact database helper.
	 */
	private ContactsManager recordStore;

	/**
	 * Manages notifications.
	 */
	private NotificationHelper notifier;

	/**
	 * Controls if foreground notification for this service is set to true.
	 */
	private boolean showNotification = false;

	/**
	 * The number of currently registered dialogs. The dialogs are used to inform the user that the app is currently busy processing contact records.
	 */
	private int registeredDialogs;

	/**
	 * Sends broadcasts to inform registered dialogs about the copy progress.
	 */
	private ProgressBroadcaster broadcaster;

	/**
	 * Holds accounts that are waiting for a sync to finish.
	 */
	private ArrayList<Account> pendingAccounts = new ArrayList<Account>();

	/**
	 * Default constructor.
	 */
	public CopyWorkerService()
	{
	}

	/**
	 * Wraps the shared copy executor in a task. The service is the listener, so onTaskFinished
	 * removes the job from the pending list and updates the state.
	 */
	private void startCopyJob()
	{
		SyncWorkerTask job = new SyncWorkerTask(copyExecutor);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	/**
	 * Queues a task for one account whose sync has finished. When it finishes, onTaskFinished
	 * recomputes the record counts.
	 */
	private void startAccountJob(Account account)
	{
		SingleAccountTask task = new SingleAccountTask(this, account);
		task.setListener(this);
		jobExecutor.submitJob(task);
	}

	/**
	 * Dispatches on the intent action: "insert_records", "cleanup" or "boot". Any other action
	 * queues nothing, so the service stops below unless jobs are still tracked.
	 */
	private void handleStart(Intent startIntent)
	{

		Log2.log("ContactCopyWorkerService", "WorkerService onStart");
		// extract the action from the intent
		String request = startIntent.getAction();

		// The state is reset to WAITING before the job is queued, so the notification shows the
		// waiting view first.
		if ("insert_records".equals(request))
		{
			state = WorkerState.WAITING;
			if (startIntent.hasExtra("extra_show_notification"))
			{
				showNotification = startIntent.getBooleanExtra("extra_show_notification", false);
				updateForeground();
			}
			startInsertJob(startIntent);
		}
		else if ("cleanup".equals(request))
		{
			handleCleanup(startIntent);
		}
		else if ("boot".equals(request))
		{
			state = WorkerState.WAITING;
			handleBoot(startIntent);
		}
		// Jobs leave pendingJobs only in onTaskFinished, so zero means no job is queued or still
		// running.
		if (jobExecutor.pendingJobs.size() == 0 && pendingAccounts.isEmpty())
		{
			/*
			 * no job has been queued, so the service can stop
			 */
			startForeground(2,
				notifier.getBuilder(2).build());
			// Notification 2 is used only here, apart from the progress notification 1. Removing
			// it with stopForeground(true) leaves notification 1 alone.
			stopForeground(true);
			stopSelf();
		}
	}

	/**
	 * Queues a job to cancel pending copy records.
	 */
	private void startCancelJob()
	{
		CleanContactsTask cancelJob = new CleanContactsTask(this);
		cancelJob.setListener(this);
		jobExecutor.submitJob(cancelJob);
	}

	/**
	 * Requests a sync for all accounts of the record store, or starts the copy job directly if there are none.
	 * 
	 */
	private void handleBoot(final Intent intent)
	{
		Log2.log("ContactCopyWorkerService", "onBoot");
		if (intent.hasExtra("extra_show_notification"))
		{
			showNotification = intent.getBooleanExtra("extra_show_notification", false);
			updateForeground();
		}

		// load the accounts to sync
		recordStore.open();
		Account[] syncAccounts = recordStore.getAccounts(true);
		recordStore.close();
		// When there are accounts, this method only requests syncs and queues no job. Without
		// accounts, the copy job is queued at once.
		if (syncAccounts != null && syncAccounts.length > 0)
		{
			for (Account acc : syncAccounts)
			{
				pendingAccounts.add(acc);
				ContentResolver.requestSync(acc, ContactsContract.AUTHORITY, new Bundle());
				state = WorkerState.WAITING;
				broadcaster.sendWaiting();
				updateForeground();
			}
		}
		else
		{
			startCopyJob();
		}
	}

	/**
	 * Queues the cleanup job.
	 * 
	 */
	private void startCleanupJob()
	{
		// When this task finishes, onTaskFinished sets the state to STOPPED. The service may then
		// stop.
		CopyContactsTask job = new CopyContactsTask(this);
		job.setListener(this);
		jobExecutor.submitJob(job);
	}

	/**
	 * Handles clean-up requests.
	 */
	private void handleCleanup(final Intent intent)
	{
		// STOPPING makes the receiver ignore dialog register and unregister broadcasts until the
		// service is done.
		state = WorkerState.STOPPING;
		if (intent.getBooleanExtra("critical_account", false))
		{
			// stopAll runs before the cleanup job is submitted. It cancels only jobs tracked so
			// far, never the cleanup job queued next.
			stopAll();
		}
		startCleanupJob();
	}

	/**
	 * Reloads the total from the record store and restarts the progress at zero. Progress then
	 * reflects records added by the account tasks.
	 */
	private void refreshCounts()
	{
		recordStore.open();
		totalCount = recordStore.countRecords(false, true);
		copiedCount = 0;
		recordStore.close();
	}

	/**
	 * Handles requests to cancel pending records.
	 */
	private void handleCancelPending(final Intent intent)
	{
		state = WorkerState.STOPPING;
		if (intent.getBooleanExtra("critical_account", false))
		{
			// As in handleCleanup, the cancel reaches only jobs submitted before the cancel job.
			stopAll();
		}
		startCancelJob();
	}

	/**
	 * Cancels all queued jobs and marks the service as stopping.
	 */
	private void stopAll()
	{
		// Calls cancel() on every tracked task, queued or running. How each task stops is up to
		// the task.
		state = WorkerState.STOPPING;
		updateForeground();
		broadcaster.sendComplete();
		jobExecutor.cancelAll();
	}

	/**
	 * Starts an insert job.
	 */
	private void startInsertJob(final Intent intent)
	{
		Log2.log("ContactCopyWorkerService", "starting insert job");

		Account[] accountsToCopyFrom = null;
		Account accountToCopyTo = null;

		Parcelable[] copyFrom = intent.getParcelableArrayExtra("source_accounts");
		accountsToCopyFrom = new Account[copyFrom.length];
		for (int i = 0; i < copyFrom.length; i++)
		{
			accountsToCopyFrom[i] = (Account) copyFrom[i];
		}
		accountToCopyTo = (Account) intent.getParcelableExtra("destination_account");
		// The service waits for a sync only if the destination account is given.
		boolean waitForSync = intent.getBooleanExtra("initial_sync", false)
			&& accountToCopyTo != null;
		boolean shouldMergeSourceRawContacts = intent.getBooleanExtra(
			"merge_source_raw_contacts", true);
		boolean shouldMergeDestinationRawContacts = intent.getBooleanExtra(
			"should_merge_destination", true);
		boolean shouldOverwritePhotos = intent.getBooleanExtra("shoul_override_photos", true);

		if (waitForSync)
		{
			// The destination stays in pendingAccounts until an "account_synced" broadcast for it
			// arrives. The receiver then queues the account job and the copy job.
			pendingAccounts.add(accountToCopyTo);
			// Only the hash of the account name is logged, never the name itself.
			Log2.log("ContactCopyWorkerService", accountToCopyTo.name.hashCode() + " is waiting for sync");
		}

		Log2.log("ContactCopyWorkerService", "Start Insert job for "
			+ (accountToCopyTo == null ? "no account" : String.valueOf(accountToCopyTo.name.hashCode())));

		SyncAccountsTask task = new SyncAccountsTask(this, accountsToCopyFrom, accountToCopyTo, shouldMergeSourceRawContacts,
			shouldMergeDestinationRawContacts, waitForSync, shouldOverwritePhotos);
		task.setListener(this);
		jobExecutor.submitJob(task);

		// With one worker thread, the copy job runs after the SyncAccountsTask queued above.
		if (!waitForSync)
		{
			Log2.log("ContactCopyWorkerService", "not waiting for sync, will start directly");
			startCopyJob();
		}
		else
		{
			Log2.log("ContactCopyWorkerService", "Sync started");
			// The sync is requested after the task is submitted. A fast sync result therefore
			// still finds the account in pendingAccounts.
			ContentResolver.requestSync(accountToCopyTo, ContactsContract.AUTHORITY, new Bundle());
		}
	}

	/**
	 * Update foreground notification set the state and counters.
	 */
	private void updateForeground()
	{
		// Does nothing while notifications are off or a progress dialog is registered, because the
		// dialog shows the progress then.
		if (showNotification && registeredDialogs <= 0)
		{
			switch (state)
			{
				case WAITING:
					notifier.showWaiting(1);
					break;

				case COPYING:
					notifier.updateProgress(1, totalCount, copiedCount);
					break;

				case STOPPING:
				case COMPLETE:
				case STOPPED:
					notifier.showCompleted(1);
					// Terminal states leave the foreground but keep the completed notification.
					// They return before startForeground.
					stopForeground(false);
					return;

				default:
					return;
			}
			// Both WAITING and COPYING re-post notification 1 as the foreground notification on
			// every call.
			startForeground(1,
				notifier.getBuilder(1).build());
		}
	}

	private final IBinder binder = new LocalBinder();

	/*
	 * Interface methods
	 */

	/**
	 * Receives the progress of the copy executor.
	 */
	private ContactCopyExecutor.ContactCopyExecutorListener copyListener = new ContactCopyExecutor.ContactCopyExecutorListener()
	{

		// totalCount comes from the last refreshCounts. Only copiedCount is reset here.
		@Override
		public void onCopyStart()
		{
			Log2.log("ContactCopyWorkerService", "onCopyStart");

			state = WorkerState.COPYING;
			copiedCount = 0;

			// only update UI in registered dialogs
			broadcaster.sendProgress(totalCount, copiedCount);
			updateForeground();
		}

		@Override
		public void onCopiedContacts(final int amount)
		{
			// Progress advances by one per callback; the amount argument is not used. For example,
			// with totalCount 5 the fifth call switches to COMPLETE.
			copiedCount++;
			Log2.log("ContactCopyWorkerService", "onCopiedContacts " + copiedCount + "/" + totalCount);
			if (copiedCount < totalCount)
			{
				state = WorkerState.COPYING;
				broadcaster.sendProgress(totalCount, copiedCount);
			}
			else
			{
				state = WorkerState.COMPLETE;
				broadcaster.sendComplete();
			}
			updateForeground();
		}

		@Override
		public void onCopyComplete()
		{
			Log2.log("ContactCopyWorkerService", "onCopyComplete");
			state = WorkerState.COMPLETE;
			broadcaster.sendComplete();
			updateForeground();
		}
	};

	/**
	 * Registered through LocalBroadcastManager, so only broadcasts sent inside this process arrive
	 * here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action;
			if (intent != null)
			{
				action = intent.getAction();

				if ("contact_copy_worker_service_broadcast".equals(action))
				{
					// While shutting down, every extra of this action is ignored, including a
					// repeated shutdown.
					if (state == WorkerState.STOPPING || state == WorkerState.STOPPED)
					{
						// ignore while shutting down
					}
					else if (intent.hasExtra("extra_unregister") && intent.getBooleanExtra("extra_unregister", false))
					{
						Log2.log("ContactCopyWorkerService", "Broadcast received: Unregister progress dialog");
						// When the last dialog unregisters, the notification is switched on again.
						// This happens even if the start intent had turned it off.
						registeredDialogs--;
						if (registeredDialogs <= 0)
						{
							showNotification = true;
						}
						updateForeground();
					}
					else if (intent.hasExtra("extra_register") && intent.getBooleanExtra("extra_register", false))
					{
						Log2.log("ContactCopyWorkerService", "Broadcast received: Register progress dialog");
						// A dialog takes over from notification 1. It is then sent the current
						// state right away, so it doesn't wait for the next progress event.
						registeredDialogs++;
						showNotification = false;
						if (registeredDialogs > 0)
						{
							notifier.cancelNotification(1);
						}

						// notify the dialog immediately with the current stats
						if (state == WorkerState.WAITING)
						{
							broadcaster.sendWaiting();
						}
						else if (state == WorkerState.COPYING)
						{
							broadcaster
								.sendProgress(totalCount, copiedCount);

						}
						else
						{
							broadcaster.sendComplete();
						}
					}
					else if (intent.hasExtra("extra_boot") && intent.getBooleanExtra("extra_boot", false))
					{
						Log2.log("ContactCopyWorkerService", "Broadcast received: Booted");
					}
					else if (intent.hasExtra("extra_shutdown") && intent.getBooleanExtra("extra_shutdown", false))
					{
						Log2.log("ContactCopyWorkerService", "Broadcast received: Shutdown");
						state = WorkerState.STOPPING;
					}
				}
				else if ("account_synced".equals(action) || "org.dmfs.android.contacts.SYNC_COMPLETE".equals(action))
				{
					// Sync completions for other authorities are ignored, the contact sync adapter's come without one.
					if (ContactsContract.AUTHORITY.equals(intent.getStringExtra("authority")) || !intent.hasExtra("authority"))
					{
						Log2.log("ContactCopyWorkerService", "Broadcast received: Sync finished");
						Account finished = intent.getParcelableExtra(ContentResolver.SYNC_EXTRAS_ACCOUNT);

						Iterator<Account> iterator = pendingAccounts.iterator();
						while (iterator.hasNext())
						{
							Account a = iterator.next();
							// Account equality compares name and type. The iterator removes each
							// match safely during the loop, and every duplicate entry queues its
							// own pair of jobs.
							if (a.equals(finished))
							{
								iterator.remove();
								// The account job is queued before the copy job. With one worker
								// thread they run in that order.
								startAccountJob(finished);
								startCopyJob();
								Log2.log("ContactCopyWorkerService", "Adding copy job for account: " + finished.name.hashCode());
							}
						}
					}
				}
				else if ("shutdown".equals(action))
				{
					stopAll();
				}
				else if ("cleanup".equals(action))
				{
					handleCleanup(intent);
				}
				else if ("cancel_pending_records".equals(action))
				{
					handleCancelPending(intent);
				}
			}
		}
	};

	/**
	 * Called when a queued task has finished.
	 */
	@Override
	public void onTaskFinished(CancellableTask task)
	{
		if (task != null)
		{
			// Removing the finished task keeps pendingJobs limited to unfinished jobs, for the
			// empty check in handleStart and for cancelAll.
			jobExecutor.removeJob(task);
			if (task instanceof SyncAccountsTask)
			{
				refreshCounts();
				state = WorkerState.WAITING;
			}
			else if (task instanceof SingleAccountTask)
			{
				refreshCounts();
			}
			else if (task instanceof SyncWorkerTask)
			{
				// Only COPYING moves to COMPLETE here. A STOPPING or WAITING state is kept.
				if (state == WorkerState.COPYING)
				{
					state = WorkerState.COMPLETE;
				}
			}
			else if (task instanceof CopyContactsTask || task instanceof CleanContactsTask)
			{
				state = WorkerState.STOPPED;
				broadcaster.sendComplete();
				updateForeground();
			}
		}
		// The service stops only in a terminal state, with an empty work queue and no account
		// still waiting for a sync. The queue does not include the task that is running.
		if ((state == WorkerState.COMPLETE || state == WorkerState.STOPPED) && jobExecutor != null && jobExecutor.getQueue().size() == 0
			&& pendingAccounts.size() == 0)
		{
			Log2.log("ContactCopyWorkerService", "Completed all jobs. Stop service.");
			stopSelf();
		}
	}

	/*
	 * Service implementation
	 */

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Binding starts work only for "insert_records". Other actions just return the binder.
		if (intent != null && "insert_records".equals(intent.getAction()))
		{
			handleStart(intent);
		}
		return binder;
	}

	/**
	 * Creates the helpers and registers the local broadcast receiver.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// initialise main components
		recordStore = new ContactsManager(this);
		// This one executor, with copyListener, is reused by every copy job the service queues.
		copyExecutor = new ContactCopyExecutor(this, new CopyRecordIterator(this), copyListener);
		notifier = new NotificationHelper(getApplicationContext());
		broadcaster = new ProgressBroadcaster(this);

		// set up receiver
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// One receiver is registered under five filters. The single unregisterReceiver call in
		// onDestroy removes all of them.
		broadcastManager.registerReceiver(receiver, new IntentFilter("contact_copy_worker_service_broadcast"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("account_synced"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("shutdown"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("cleanup"));
		broadcastManager.registerReceiver(receiver, new IntentFilter("cancel_pending_records"));
		// the contact sync adapter tells this package that a sync has finished
		if (Build.VERSION.SDK_INT >= 26)
		{
			registerReceiver(receiver, new IntentFilter("org.dmfs.android.contacts.SYNC_COMPLETE"), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, new IntentFilter("org.dmfs.android.contacts.SYNC_COMPLETE"));
		}
		Log2.log("ContactCopyWorkerService", "WorkerService onCreate");
	}

	/**
	 * Unregisters the receiver.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
	}

	/**
	 * Handles start requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			handleStart(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
