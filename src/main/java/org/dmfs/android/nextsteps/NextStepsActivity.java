/*
 * Shows a list of follow-up steps for an account, each entry with a title, an HTML description and
 * an optional action button. The steps are the classes named in the string array
 * org_dmfs_android_nextsteps. launch() starts the screen only if that array has entries, and
 * onCreate reads the title, message and account from the intent extras. Every onResume starts a
 * LoadNextStepsTask, which builds each listed class by reflection in the background and drops the
 * unavailable ones; then, on the UI thread, it inflates one entry per step into stepsContainer. An
 * action button carries its step as a tag, which onActionButtonClick uses to start the step's
 * intent.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;
import org.dmfs.log.Log2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Activity to display next steps / actions for the user, for instance what to do to get contacts in to a new address book or how to install the
 * workaround app for JB 4.1 - 4.3.
 */
public class NextStepsActivity extends Activity
{
    private final static String TAG = "NextStepsActivity";

    // public activity API

    /**
     * Intent extra name for the optional title.
     */
    private final static String ARG_TITLE = "org.dmfs.android.nextsteps.TITLE";

    /**
     * Intent extra name for the optional html description shown below the headline.
     */
    private final static String ARG_MESSAGE = "org.dmfs.android.nextsteps.MESSAGE";

    /**
     * Intent extra name for the optional {@link Account} of the next steps.
     */
    private final static String ARG_ACCOUNT = "org.dmfs.android.nextsteps.ACCOUNT";


    /**
     * Launches the {@link NextStepsActivity} if any next step classes are registered in string-array org_dmfs_android_nextsteps.
     */
    public static void launch(Context context, String title, String message, Account account)
    {
        // An empty array means nothing would be shown, so no activity is started at all.
        String[] steps = context.getResources().getStringArray(R.array.org_dmfs_android_nextsteps);
        if (steps == null || steps.length == 0)
        {
            // nothing to do
            return;
        }

        // Title, message and account may each be null; onCreate and the step constructors receive
        // them unchanged.
        Intent intent = new Intent(context, NextStepsActivity.class);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_MESSAGE, message);
        intent.putExtra(ARG_ACCOUNT, account);
        context.startActivity(intent);
    }

    /*
     * private implementation
     */

    /**
     * The {@link Account} the next steps are for.
     */
    private Account account;

    /**
     * Layout that assembles all {@link NextStep}s.
     */
    private LinearLayout stepsContainer;


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState)
    {
        // don't show this activity if there are no next steps
        String[] steps = getResources().getStringArray(R.array.org_dmfs_android_nextsteps);
        // The same check is repeated here, so an intent built elsewhere still closes the screen at
        // once; on this path no layout is set and stepsContainer and account stay null.
        if (steps == null || steps.length == 0)
        {
            // nothing to do
            super.onCreate(savedInstanceState);
            finish();
        }
        else
        {
            // Window features must be requested before setContentView; without this the progress
            // indicator that the loading task turns on and off would not be available.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.next_steps);

            TextView title = (TextView) findViewById(android.R.id.title);
            TextView message = (TextView) findViewById(android.R.id.message);
            stepsContainer = (LinearLayout) findViewById(R.id.next_steps);

            // prepare the title, message and account.
            Intent data = getIntent();
            String titleText = data.getStringExtra(ARG_TITLE);
            String messageText = data.getStringExtra(ARG_MESSAGE);
            // Without an ARG_ACCOUNT extra this is null, and every step is then constructed with a
            // null account.
            account = data.getParcelableExtra(ARG_ACCOUNT);

            title.setText(titleText);
            // The message is treated as HTML, and the link movement method makes any links in it
            // clickable.
            message.setText(messageText == null ? null : Html.fromHtml(messageText));
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Logged on both paths, including the one that finishes right away.
        Log2.info(TAG, "finished NextSteps");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.next_steps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The done menu item only closes the screen; it takes no step action.
            case R.id.done:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // A new task runs on every resume, so availability is checked again. For example,
        // WorkaroundNextStep disappears once the user has installed the app and returned.
        new LoadNextStepsTask(this, account).execute((Void) null);
    }


    /**
     * Resolves classname with Class.forName and calls its public (Context, Account) constructor.
     * Each of the caught failures is logged and yields null, which loadSteps skips. This includes
     * a missing class, a missing constructor, and an exception thrown inside the constructor
     * (wrapped as InvocationTargetException).
     */
    @SuppressWarnings("unchecked")
    private static NextStep instantiateStep(Context context, Account account, String classname)
    {
        try
        {
            Class<? extends NextStep> clazz = (Class<? extends NextStep>) Class.forName(classname);
            Constructor<? extends NextStep> constructor = clazz.getConstructor(Context.class, Account.class);
            return constructor.newInstance(context, account);
        }
        catch (ClassNotFoundException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        catch (NoSuchMethodException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        catch (IllegalArgumentException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        catch (InstantiationException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        catch (IllegalAccessException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        catch (InvocationTargetException e)
        {
            Log2.error(TAG, "could not instantiate next step class");
        }
        return null;
    }


    /**
     * The button's tag is set to its step only when that step has an intent, so an untagged view
     * does nothing. getIntent is called again here, so a null result at click time is also
     * ignored.
     */
    public void onActionButtonClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof NextStep)
        {
            // this step has an intent to perform its action
            Intent intent = ((NextStep) tag).getIntent();
            if (intent != null)
            {
                startActivity(intent);
            }
        }
    }


    public void onClose(View view) {
        finish();
    }


    /**
     * Keeps the activity only through a WeakReference, and at each use checks that the activity
     * still exists before touching it.
     */
    private class LoadNextStepsTask extends AsyncTask<Void, Integer, List<NextStep>>
    {
        private final Account account;
        private final WeakReference<NextStepsActivity> activityRef;


        public LoadNextStepsTask(NextStepsActivity activity, Account account)
        {
            activityRef = new WeakReference<NextStepsActivity>(activity);
            this.account = account;
        }


        @Override
        protected List<NextStep> doInBackground(Void... args)
        {
            return loadSteps(args);
        }


        protected List<NextStep> loadSteps(Void... args)
        {
            // The array order is the display order, since steps are added to the list in the order
            // they are listed.
            String[] steps = getResources().getStringArray(R.array.org_dmfs_android_nextsteps);

            List<NextStep> nextStepList = new ArrayList<NextStep>();

            for (String step : steps)
            {
                // Retrieving the Activity from its WeakReference, which may be null if it has been garbage collected
                NextStepsActivity activity = activityRef.get();
                if (activity == null)
                {
                    // A null result tells showSteps that there is nothing to display.
                    return null;
                }
                // The activity is passed as the context, so each step reads its strings through
                // the activity.
                NextStep stepObj = instantiateStep(activity, account, step);
                // Classes that failed to load, and steps whose isAvailable() is false, are left
                // out of the list without any message to the user.
                if (stepObj == null || !stepObj.isAvailable())
                {
                    continue;
                }
                nextStepList.add(stepObj);
            }
            return nextStepList;
        }


        @Override
        protected void onPostExecute(List<NextStep> stepList)
        {
            showSteps(stepList);
        }


        protected void showSteps(List<NextStep> stepList)
        {
            final NextStepsActivity activity = activityRef.get();
            if (stepList == null || activity == null)
            {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(activity);

            // onPreExecute already cleared the container, but clearing again here means
            // overlapping tasks from successive resumes cannot leave duplicate entries behind.
            activity.stepsContainer.removeAllViews();

            for (NextStep step : stepList)
            {
                /*
                 * The entry layout looks like this:
                 *
                 * +------------------------------- --------+
                 * | title |
                 * +----------------------------------------+
                 * | description |
                 * +----------------------------------------+
                 * | ------------- hLine----------------- | <--- optional
                 * +----------------------------------------+
                 * | [ACTION BUTTON] |
                 * +----------------------------------------+
                 */
                // inflate a new step entry
                View stepEntry = inflater.inflate(R.layout.next_step_item, activity.stepsContainer, false);

                // now let's fill in the data
                TextView title = (TextView) stepEntry.findViewById(android.R.id.text1);
                title.setText(step.getTitle());
                TextView description = (TextView) stepEntry.findViewById(android.R.id.text2);
                description.setText(Html.fromHtml(step.getDescription()));
                description.setMovementMethod(LinkMovementMethod.getInstance());

                TextView actionButton = (TextView) stepEntry.findViewById(android.R.id.button1);
                View hLine = stepEntry.findViewById(R.id.hline);

                // With a null intent the button is removed from the layout (GONE). The optional
                // separator is only made INVISIBLE, so its space is kept. The separator check is
                // needed because the item layout may lack hline.
                if (step.getIntent() == null)
                {
                    // hide the button and the horizonal line
                    actionButton.setVisibility(View.GONE);
                    if (hLine != null)
                    {
                        hLine.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // setup the calling object for onActionButtonClick()
                    actionButton.setTag(step);
                    actionButton.setText(step.getActionLabel());
                }

                activity.stepsContainer.addView(stepEntry);
            }

            // The indicator is turned off only after all entries have been added.
            activity.setProgressBarIndeterminateVisibility(false);
        }


        @Override
        protected void onPreExecute()
        {
            final NextStepsActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            // Runs on the UI thread before doInBackground, so the indicator shows and old entries
            // are cleared while the steps load.
            activity.setProgressBarIndeterminateVisibility(true);
            activity.stepsContainer.removeAllViews();
        }
    }

}
