/*
 * Shows the progress of a contact copy done by a worker service and lets the user hide the screen
 * or cancel pending work. onAttach registers progressReceiver for three local broadcasts and binds
 * the service. With an intent from setCopyIntent, set before attach, it binds with
 * BIND_AUTO_CREATE; otherwise it binds to CopyWorkerService with flag 0 and finishes the host if
 * that fails. Once connected it broadcasts a register request. Progress broadcasts update the bar
 * and counts, a waiting broadcast shows an indeterminate bar with cancel, and completion shows the
 * final state and unbinds. onDetach unbinds, sends an unregister request unless cancelled, and
 * removes the receiver.
 */
package org.dmfs.android.contactutils.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.log.Log2;
import org.dmfs.carddav.lib.R;

public class CopyProgressFragment extends Fragment implements View.OnClickListener
{
    protected final static String TAG = "CopyProgressFragment";

    /**
     * Values from the most recent progress broadcast, stored even while the fragment is not added.
     */
    protected int totalCount;

    protected int copiedCount;

    /**
     * True from a waiting broadcast until the next progress update; the cancel button acts only
     * while it is set.
     */
    protected boolean waiting;

    // indicate whether this service is bound
    protected boolean serviceBound;

    /**
     * Set when the user cancels pending records; onDetach then skips the unregister broadcast.
     */
    protected boolean cancelled;

    private Activity hostActivity;
    private ProgressBar progressBar;
    private Button primaryButton;
    private Button cancelButton;
    private TextView statusText;
    private Context appContext;
    /**
     * Read only in onAttach, so it must be set before the fragment is attached.
     */
    private Intent copyIntent;


    // Broadcast receiver for receiving status updates
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("contact_copy_progress_broadcast"))
            {
                // Missing extras count as 0.
                int pendingRecords = intent.getIntExtra("pending_contacts", 0);
                int copiedRecords = intent.getIntExtra("copied_contacts", 0);
                // A copied count of 1 marks the first record; it only adds a log line.
                if (copiedRecords == 1)
                {
                    Log2.log(TAG, "Broadcast received: Copy started");
                }
                // The pending_contacts value is passed as the total.
                updateProgress(pendingRecords, copiedRecords, "");
            }
            else if (intent.getAction().equals("contact_copy_waiting_broadcast"))
            {
                Log2.log(TAG, "Broadcast received: Waiting to copy");
                waiting = true;
                showWaitingState();
            }
            else if (intent.getAction().equals("contact_copy_complete"))
            {
                Log2.log(TAG, "Broadcast received: Copy complete");
                showCompletedState();
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, which is ignored; clearing serviceBound stops onDetach from unbinding
                // again.
                if (serviceBound)
                {
                    try
                    {
                        hostActivity.unbindService(serviceConnection);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // do nothing
                    }
                }

                serviceBound = false;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log2.log(TAG, "onServiceConnected");
            // The register request is sent only once the service connection is up.
            registerWorker();
            serviceBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log2.log(TAG, "onServiceDisconnected");
            // The binding stays in place until unbindService is called.
        }

    };


    private void registerWorker()
    {
        // Sent through the app-local broadcast manager, flagged with extra_register.
        Intent registerIntent = new Intent("contact_copy_worker_service_broadcast");
        registerIntent.putExtra("extra_register", true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(registerIntent);
    }


    private void unregisterWorker()
    {
        Intent registerIntent = new Intent("contact_copy_worker_service_broadcast");
        registerIntent.setPackage(getActivity().getPackageName());
        registerIntent.putExtra("extra_unregister", true);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(registerIntent);
    }


    private void cancelPendingRecords()
    {
        Intent registerIntent = new Intent("cancel_pending_records");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(registerIntent);
    }


    protected void showWaitingState()
    {
        // No counts are known while waiting, so the bar is indeterminate and cancel is offered.
        progressBar.setIndeterminate(true);
        cancelButton.setVisibility(View.VISIBLE);
        primaryButton.setText(getString(R.string.dialog_hide));
    }


    protected void updateProgress(int total, int progress, String status)
    {

        // Views are touched only while the fragment is added; the counts below are stored either
        // way.
        if (isAdded())
        {
            progressBar.setIndeterminate(false);

            waiting = false;

            // Float division gives a percentage, e.g. 3 of 12 becomes 0.25 * 100 = 25; with total
            // 0 and progress 0 the result is NaN, which the int cast turns into 0.
            progressBar.setProgress((int) ((float) progress / total * 100));
            String progressText = String.format(getString(R.string.jobs_progress), progress, total);
            statusText.setText(progressText);
            // The primary button reads Close once progress equals total, otherwise Hide.
            primaryButton.setText(getString(progress == total ? R.string.dialog_close : R.string.dialog_hide));
            cancelButton.setVisibility(View.GONE);
        }

        this.totalCount = total;
        this.copiedCount = progress;
    }


    public void setCopyIntent(Intent intent)
    {
        copyIntent = intent;
    }


    protected void showCompletedState()
    {
        progressBar.setIndeterminate(false);
        // Fills the bar to its maximum whatever the last count was.
        progressBar.setProgress(progressBar.getMax());
        statusText.setText(R.string.jobs_completed);
        primaryButton.setText(getString(R.string.dialog_close));
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        hostActivity = activity;
        appContext = hostActivity.getApplicationContext();

        // Registers the ProgressReceiver and its intent filters
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);

        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_progress_broadcast"));

        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_waiting_broadcast"));

        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_complete"));

        if (copyIntent != null)
        {
            Log2.log(TAG, "Copy intent received. Starting worker service");
            // BIND_AUTO_CREATE creates the service if it is not running, so the copy can start.
            serviceBound = activity.bindService(copyIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            Log2.log(TAG, "No copy intent received. Binding worker service");
            // Flag 0 does not create the service; if bindService reports failure the host activity
            // closes.
            serviceBound = activity.bindService(new Intent(activity, CopyWorkerService.class), serviceConnection, 0);
            if (!serviceBound)
            {
                hostActivity.finish();
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        // Both buttons finish the host; button2 also cancels pending records, but only while
        // waiting. Other views return without finishing.
        switch (v.getId())
        {
            case android.R.id.button1:
                break;

            case android.R.id.button2:
                if (waiting)
                {
                    cancelPendingRecords();
                    cancelled = true;
                }
                break;

            default:
                return;
        }

        hostActivity.finish();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sync_progress_view, container, false);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        statusText = (TextView) view.findViewById(android.R.id.text1);
        primaryButton = (Button) view.findViewById(android.R.id.button1);
        cancelButton = (Button) view.findViewById(android.R.id.button2);
        // The primary button starts as Hide until a progress update or completion changes it.
        primaryButton.setText(getString(R.string.dialog_hide));
        primaryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

        if (serviceBound)
        {
            hostActivity.unbindService(serviceConnection);
        }

        // After a cancel the unregister broadcast is not sent.
        if (!cancelled)
        {
            unregisterWorker();
        }

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(progressReceiver);
    }
}
