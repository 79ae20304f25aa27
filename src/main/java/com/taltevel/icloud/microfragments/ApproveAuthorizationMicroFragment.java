/*
 * A wizard step that checks account details in the background and then moves on. The parcelable
 * step holds the details and a fragment factory, and its fragment gets both back through c() as an
 * AuthorizationSource. In onResume the fragment binds to a service found by an action in the app's
 * own package and asks it for the auth method. On the result it forwards to the factory's fragment
 * with the password prefixed by "mmeauthtoken" or "password", or to an error-retry step.
 */
package com.taltevel.icloud.microfragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevel.icloud.ICloudAuthenticator;
import com.taltevel.icloud.R;
import com.taltevel.icloud.services.AuthCheckException;
import com.taltevel.smoothsetup.microfragments.ErrorRetryMicroFragment;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.utils.AccountDetails;
import com.taltevel.smoothsetup.utils.AsyncTaskResult;
import com.taltevel.smoothsetup.utils.ThrowingAsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardTransition;
import org.dmfs.android.microfragments.transitions.XFaded;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.g.f.a.UserCredentials;

public final class ApproveAuthorizationMicroFragment implements MicroFragment
{
    /**
     * Reads the two boxes in the order writeToParcel writes them, details first and factory
     * second; the factory box's value is cast to FragmentFactory, so anything else in that slot
     * throws ClassCastException.
     */
    public final static Parcelable.Creator<ApproveAuthorizationMicroFragment> CREATOR = new Parcelable.Creator<ApproveAuthorizationMicroFragment>()
    {
        @Override
        public ApproveAuthorizationMicroFragment createFromParcel(Parcel source)
        {
            return new ApproveAuthorizationMicroFragment(
                    new org.dmfs.android.microwizard.box.ParcelledBox<AccountDetails>(source).value(),
                    (org.dmfs.android.microwizard.FragmentFactory<AccountDetails>) new org.dmfs.android.microwizard.box.ParcelledBox<>(source).value());
        }


        @Override
        public ApproveAuthorizationMicroFragment[] newArray(int size)
        {
            return new ApproveAuthorizationMicroFragment[size];
        }
    };

    private final AccountDetails authorization;
    /**
     * Builds the next step's fragment from the labelled account details once the check succeeds.
     */
    private final org.dmfs.android.microwizard.FragmentFactory<AccountDetails> authorizationBox;


    public ApproveAuthorizationMicroFragment(AccountDetails authorization, org.dmfs.android.microwizard.FragmentFactory<AccountDetails> authorizationBox)
    {
        this.authorization = authorization;
        this.authorizationBox = authorizationBox;
    }


    /**
     * A new fragment is made on each call; it gets the details not as arguments but through c() in
     * its onCreate.
     */
    @Override
    public Fragment a(Context context, MicroFragmentHost host)
    {
        return new ApproveAuthorizationFragment();
    }


    @Override
    public String a(Context context)
    {
        return context.getString(R.string.smoothsetup_wizard_title_authenticating);
    }


    @Override
    public boolean a()
    {
        return true;
    }


    /**
     * Each call returns a new view over the two final fields, so every source from one step yields
     * the same details and factory.
     */
    public AuthorizationSource getAuthorizationSource()
    {
        return new AuthorizationSource()
        {
            @Override
            public AccountDetails getAuthorization()
            {
                return authorization;
            }


            @Override
            public org.dmfs.android.microwizard.FragmentFactory<AccountDetails> getAuthorizationBox()
            {
                return authorizationBox;
            }
        };
    }


    @Override
    public Object c()
    {
        return getAuthorizationSource();
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * Both values are written as the boxes from their boxed() methods; CREATOR must read them in
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(authorization.boxed(), 0);
        dest.writeParcelable(authorizationBox.boxed(), 0);
    }


    /**
     * Parcels AccountDetails by value by writing the account and the wrapped credentials.
     * Unparcelling rebuilds an anonymous AccountDetails, so a class such as LabeledAuthorization
     * is not kept, but a label already merged into the password is.
     */
    private static class AccountDetailsBox implements org.dmfs.android.microwizard.box.Box
    {
        public final static Parcelable.Creator<AccountDetailsBox> CREATOR = new Parcelable.Creator<AccountDetailsBox>()
        {
            @Override
            public AccountDetailsBox createFromParcel(Parcel source)
            {
                // Both reads use the class loader of this Creator's class.
                ClassLoader loader = getClass().getClassLoader();
                final Account account = source.readParcelable(loader);
                final UserCredentials userCredentials = source.readParcelable(loader);
                return new AccountDetailsBox(new AccountDetails()
                {
                    @Override
                    public Account getAccount()
                    {
                        return account;
                    }


                    @Override
                    public UserCredentials getAccountInfo()
                    {
                        return userCredentials;
                    }


                    @Override
                    public Box<AccountDetails> boxed()
                    {
                        return new AccountDetailsBox(this);
                    }
                });
            }


            @Override
            public AccountDetailsBox[] newArray(int size)
            {
                return new AccountDetailsBox[size];
            }
        };

        private final AccountDetails authorization;


        private AccountDetailsBox(AccountDetails authorization)
        {
            this.authorization = authorization;
        }


        public AccountDetails getAuthorization()
        {
            return authorization;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public Object value()
        {
            return getAuthorization();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Account first, then credentials, matching the two reads in createFromParcel.
            dest.writeParcelable(authorization.getAccount(), flags);
            // Account info is wrapped in the usercredentials Parcelable to be written, and
            // createFromParcel reads it back as UserCredentials.
            dest.writeParcelable(new com.taltevel.smoothsetup.utils.usercredentials.Parcelable(authorization.getAccountInfo()), flags);
        }
    }


    public interface AuthorizationSource
    {
        AccountDetails getAuthorization();


        org.dmfs.android.microwizard.FragmentFactory<AccountDetails> getAuthorizationBox();
    }


    /**
     * Account details that prefix the password with the given label.
     */
    private static final class LabeledAuthorization implements AccountDetails
    {
        private final String label;
        private final AccountDetails authorization;


        private LabeledAuthorization(String label, AccountDetails authorization)
        {
            this.label = label;
            this.authorization = authorization;
        }


        @Override
        public Account getAccount()
        {
            return authorization.getAccount();
        }


        @Override
        public UserCredentials getAccountInfo()
        {
            // A fresh credentials object is built per call and reads the wrapped details on each
            // access. a() passes through, and b() adds the label and a colon: label "password"
            // with b() of "abc" gives "password:abc", and a null b() becomes "password:null"
            // through string concatenation.
            return new UserCredentials()
            {
                @Override
                public CharSequence a()
                {
                    return authorization.getAccountInfo().a();
                }


                @Override
                public CharSequence b()
                {
                    return label + ":" + authorization.getAccountInfo().b();
                }
            };
        }


        /**
         * Boxing keeps the prefixed password, since the box writes this object's getAccountInfo().
         */
        @Override
        public Box<AccountDetails> boxed()
        {
            return new AccountDetailsBox(this);
        }
    }


    /**
     * Each onResume starts a check whose outcome comes back to onAuthResult through this callback.
     */
    public static class ApproveAuthorizationFragment extends Fragment implements ThrowingAsyncTask.OnResultCallback<ICloudAuthenticator.AuthMethod>
    {
        private AuthorizationSource authorizationSource;

        /**
         * Kept in a field so onDestroyView can remove the same runnable that onCreateView posted.
         */
        private final Runnable revealRunnable = () -> revealMessage();

        /**
         * The no-argument Handler binds to the looper of the thread that constructs the fragment,
         * and the delayed reveal runs there.
         */
        private Handler handler = new Handler();


        /**
         * Fades the message view in; it dereferences getView(), so it must not run after the view
         * is gone, which onDestroyView ensures.
         */
        private void revealMessage()
        {
            View view = getView();
            view.findViewById(android.R.id.message).animate().alpha(1).start();
        }


        @Override
        public void onAuthResult(AsyncTaskResult<ICloudAuthenticator.AuthMethod> result)
        {
            // A result that arrives while paused is dropped; the next onResume starts a fresh
            // check.
            if (!isResumed())
            {
                // user moved away already
                return;
            }

            try
            {
                // UnauthorizedException and AuthCheckException get their own error messages; every other failure is
                // shown as a network error. A null value makes the switch throw
                // NullPointerException, which also ends there.
                switch (result.value())
                {
                    // Example: MmeAuthtoken with password "abc" hands the factory details whose
                    // password reads "mmeauthtoken:abc"; Basic and TwoFactor use the "password"
                    // label instead.
                    case MmeAuthtoken:
                        environment.b().a(getActivity(), new XFaded(
                                new ForwardTransition<>(authorizationSource.getAuthorizationBox().createFragment(getActivity(), new LabeledAuthorization("mmeauthtoken", authorizationSource.getAuthorization())))));
                        break;

                    case Basic:
                    case TwoFactor:
                        environment.b().a(getActivity(), new XFaded(
                                new ForwardTransition<>(authorizationSource.getAuthorizationBox().createFragment(getActivity(), new LabeledAuthorization("password", authorizationSource.getAuthorization())))));
                        break;
                }
            }
            catch (UnauthorizedException e)
            {
                environment.b().a(getActivity(), new XFaded(
                        new ForwardTransition<>(new ErrorRetryMicroFragment(getString(R.string.smoothsetup_error_authentication), null, getString(R.string.smoothsetup_wizard_title_authentication_error)))));
            }
            catch (AuthCheckException ace)
            {
                environment.b().a(getActivity(), new XFaded(
                        new ForwardTransition<>(new ErrorRetryMicroFragment(getString(R.string.taltevel_apple_two_step_auth_error), null, getString(R.string.smoothsetup_wizard_title_authentication_error)))));
            }
            catch (Exception e)
            {
                // Only this branch omits a title and shows just the network error message.
                environment.b().a(getActivity(), new XFaded(
                        new ForwardTransition<>(new ErrorRetryMicroFragment(getString(R.string.smoothsetup_error_network)))));
            }
        }


        /**
         * Set in onCreate; onAuthResult depends on it, and the lifecycle runs onCreate before
         * onResume starts the task.
         */
        private MicroFragmentEnvironment<AuthorizationSource> environment;


        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            environment = new FragmentEnvironment<>(this);
            // The cast holds when the step's c() returns an AuthorizationSource, as
            // ApproveAuthorizationMicroFragment.c() does; any other object throws
            // ClassCastException here.
            authorizationSource = (AuthorizationSource) environment.a().c();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.smoothsetup_microfragment_loading, container, false);
            // The message fades in only after the loading view has shown for 2500 ms.
            handler.postDelayed(revealRunnable, 2500);
            return v;
        }


        @Override
        public void onDestroyView()
        {
            // Removing the pending reveal keeps revealMessage from running once getView() returns
            // null.
            handler.removeCallbacks(revealRunnable);
            super.onDestroyView();
        }


        @Override
        public void onResume()
        {
            super.onResume();

            // Captured on the main thread before the background work, which uses it to bind the
            // service.
            final Context context = getContext();
            // A new task starts on every resume, so returning to this step repeats the check;
            // THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks rather than in the serial
            // default queue.
            new ThrowingAsyncTask<Void, Void, ICloudAuthenticator.AuthMethod>(this)
            {
                @Override
                protected ICloudAuthenticator.AuthMethod runInBackground(Void[] params) throws AuthCheckException, IOException, InterruptedException, TimeoutException, org.dmfs.android.services.binding.exceptions.ServiceException, ProtocolException, org.dmfs.oauth2.a.a.a_2
                {
                    // The intent is limited to the app's own package, so only a service declared
                    // there for this action can be bound.
                    ICloudAuthenticator apiService = new org.dmfs.android.services.binding.connections.ServiceBinder<ICloudAuthenticator>(context, new Intent("com.taltevel.action.ICLOUD_AUTH_CHECK").setPackage(context.getPackageName())).service(1000);
                    return apiService.authenticate(authorizationSource.getAuthorization());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
