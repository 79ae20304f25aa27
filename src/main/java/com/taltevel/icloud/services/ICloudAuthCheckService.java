/*
 * Bound service whose binder decides how an iCloud login authenticates. authenticate sends an
 * ICloudLoginRequest with the account's credentials to the sign-in URL through a layered
 * connection and a retrying executor. It maps the reply "sa" to MmeAuthtoken and "non-sa" to
 * Basic; any other reply throws AuthCheckException. When the server answers with
 * UnauthorizedException, the method looks up verification services for the provider's
 * "com.taltevel.authenticate" services and lets the first one found decide between TwoFactor and
 * failure.
 */
package com.taltevel.icloud.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.api.model.ProviderService;
import com.taltevel.icloud.ICloudAuthenticator;
import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.services.VerificationService;
import com.taltevel.smoothsetup.utils.AccountDetails;
import com.taltevel.smoothsetup.utils.ServiceIntents;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.g.f.d.b_2;

/**
 * Service that determines the authentication method of an iCloud login.
 */
public final class ICloudAuthCheckService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new binder that keeps the service itself as its context.
        return new AuthBinder(ICloudAuthCheckService.this);
    }


    private final static class AuthBinder extends Binder implements ICloudAuthenticator
    {
        private final Context context;


        private AuthBinder(Context context)
        {
            this.context = context;
        }

        private org.dmfs.android.services.binding.BoundService newLoginTask(Intent intent)
        {
            // Only wraps the intent; the service is requested later, through service(1000L), for
            // the first task only.
            return new ServiceBinder<>(context, intent);
        }


        private static boolean isAuthenticateService(ProviderService service)
        {
            // Only provider services whose type is exactly this string take part in the two-factor
            // fallback.
            return "com.taltevel.authenticate".equals(service.getServiceType());
        }


        private Iterator queryVerificationServices(ProviderService service)
        {
            // The query intent uses the provider service's type as the URI scheme and its ASCII
            // URI as the scheme-specific part, and it is limited to this app's package, so only
            // verification services declared by this app can match.
            return new ServiceIntents(context,
                    new Intent("com.taltevel.SERVICE_TEST_SERVICE").setData(Uri.fromParts(service.getServiceType(), service.getUri().toASCIIString(), null))
                            .setPackage(context.getPackageName()))
                    .iterator();
        }


        @Override
        public AuthMethod authenticate(AccountDetails verificationRequest) throws AuthCheckException, IOException, InterruptedException, TimeoutException,
                org.dmfs.android.services.binding.exceptions.ServiceException, org.dmfs.http.exceptions.ProtocolException, org.dmfs.oauth2.a.a.a_2
        {
            // Three connection layers are stacked; the middle one receives 10000 and 10000.
            org.dmfs.g.h.a.a_2 connection = new org.dmfs.g.h.a.a_2();
            org.dmfs.g.h.a.a.a_2 connection2 = new org.dmfs.g.h.a.a.a_2(connection, 10000, 10000);

            org.dmfs.g.h.a_2 connection3 = new org.dmfs.g.h.a_2(connection2);

            b_2 requestFactory = new b_2(
                    connection3,
                    new org.dmfs.g.f.d.a.a_2(3));

            // The executor pairs the request factory with a retry policy built on AttemptLimit(5).
            org.dmfs.g.f.c.a.RetryPolicy requestExecutor = new org.dmfs.g.f.c.a.RetryPolicy(
                    new org.dmfs.g.f.c.a.AttemptLimit(5));

            org.dmfs.g.f.c.RetryingExecutor connector = new org.dmfs.g.f.c.RetryingExecutor(requestFactory, requestExecutor);

            try
            {
                URI uri = URI.create(context.getString(R.string.icloud_signin_url));
                UserCredentials credentials = verificationRequest.getAccountInfo();
                // A null reply from connector.a would throw NullPointerException at this switch,
                // because switching on a String dereferences it.
                switch (connector.a(uri, new org.dmfs.icloud.login.ICloudLoginRequest(credentials)))
                {
                    case "sa":
                        return AuthMethod.MmeAuthtoken;
                    case "non-sa":
                        return AuthMethod.Basic;
                    default:
                        throw new AuthCheckException("Unsupported Apple Two-Factor Authentication");
                }
            }
            catch (UnauthorizedException e)
            {
                // this could be an authentication error, or the server has two factor authentication enabled.

                // try to perform two-factor authentication
                Iterator<ProviderService> services = verificationRequest.getAccount().getProvider().getServices();

                // Keeps only provider services of type "com.taltevel.authenticate", maps each to
                // the verification services found for it, flattens the result, and turns every
                // intent into a bind task.
                Iterator loginTasks =
                        new org.dmfs.k.e.b.TransformedIterator<Intent, org.dmfs.android.services.binding.BoundService>(
                                intent -> AuthBinder.this.newLoginTask(intent),                     // from intent to login task
                                new org.dmfs.j.a.FlattenedIterator<>(
                                        new org.dmfs.k.e.b.TransformedIterator<ProviderService, Iterator>(
                                                serviceInfo -> AuthBinder.this.queryVerificationServices(serviceInfo),
                                                new org.dmfs.iterators.decorators.FilteredIterator<ProviderService>(services,
                                                        serviceInfo -> AuthBinder.isAuthenticateService(serviceInfo)))));

                // Only the first login task is taken; any others are never bound.
                if (loginTasks.hasNext())
                {
                    // perform verification with the first verification service found
                    org.dmfs.android.services.binding.BoundService loginTask = (org.dmfs.android.services.binding.BoundService) loginTasks.next();
                    // Waits on this single task with a limit of 1000L, which is much shorter than
                    // the 10000L used for the API ping.
                    VerificationService service = (VerificationService) loginTask.service(1000L);
                    // A false result is thrown as UnauthorizedException. Because it is thrown inside the catch block,
                    // it reaches the caller rather than being handled again. No matching service
                    // gives a RuntimeException instead.
                    if (service.verify(verificationRequest.getAccount().getProvider(),
                            new org.dmfs.g.f.a.i.BasicAuthenticator(new org.dmfs.g.f.a.h.ScopedCredentials<>(new org.dmfs.icloud.ICloudUrlFilter(), verificationRequest.getAccountInfo()))))
                    {
                        return AuthMethod.TwoFactor;
                    }
                    else
                    {
                        // verification failed
                        throw new UnauthorizedException("Authentication failed.");
                    }
                }
                else
                {
                    // no verification service registered
                    throw new RuntimeException("No verification service found");
                }
            }
        }


    }

}
