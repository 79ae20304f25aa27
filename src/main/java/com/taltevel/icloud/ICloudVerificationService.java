/*
 * Verifies a provider's credentials with one OPTIONS request. The constructor gives the base class
 * a per-context factory whose VerificationService forwards every check to verifyCredentials. That
 * method picks the provider's first authenticate service and sends the request through an executor
 * chain that applies the credentials and retries. A 401 status or an UnauthorizedException yields
 * false.
 */
package com.taltevel.icloud;

import android.content.Context;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.services.VerificationService;
import com.taltevel.smoothsetup.services.delegating.DelegatingVerificationService;
import com.taltevel.smoothsetup.utils.TrustedExecutor;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.g.f.a.Authenticator;
import org.dmfs.g.f.a.AuthenticatingExecutor;
import org.dmfs.g.k.ConstantResponseHandler;

public final class ICloudVerificationService extends DelegatingVerificationService
{
    public ICloudVerificationService()
    {
        // The lambda builds a new VerificationService each time the base class calls it with a
        // context.
        super(context -> createVerificationService(context));
    }


    private static VerificationService createVerificationService(Context context)
    {
        // Each check goes straight to verifyCredentials with the provider and credentials; nothing
        // is kept between calls.
        return (provider, credentials) -> verifyCredentials(provider, credentials);
    }


    /**
     * Checks the credentials with a single OPTIONS request to the provider's authenticate service.
     * An UnauthorizedException during execution means false; other exceptions propagate to the caller.
     */
    private static boolean verifyCredentials(Provider provider, Authenticator credentials) throws IOException, org.dmfs.http.exceptions.ProtocolException, org.dmfs.oauth2.a.a.a_2
    {
        // Only services of type "com.taltevel.authenticate" qualify, and the first match is
        // used.
        ProviderService service = new org.dmfs.iterators.decorators.FilteredIterator<ProviderService>(provider.getServices(), candidate -> isAuthenticatorApp(candidate)).next();

        // From the outside in: the retrying executor allows at most 5 attempts, the authenticating
        // executor applies the given credentials, and innermost the TrustedExecutor is given the
        // selected service's key store.
        org.dmfs.g.f.c.RetryingExecutor executor = new org.dmfs.g.f.c.RetryingExecutor(
                new AuthenticatingExecutor(
                        new org.dmfs.g.f.d.b_2(
                                new org.dmfs.g.h.a_2(
                                        new TrustedExecutor(
                                                new org.dmfs.g.h.a.a.a_2(
                                                        new org.dmfs.g.h.a.a_2(), 10000, 10000), service.getKeyStore())),
                                new org.dmfs.g.f.d.a.a_2(3)),
                        credentials),
                new org.dmfs.g.f.c.a.RetryPolicy(
                        new org.dmfs.g.f.c.a.AttemptLimit(5)));

        try
        {
            // the credentials are valid unless the OPTIONS request is rejected with the status below
            return executor.a(service.getUri(), new HttpRequest<Boolean>()
            {
                @Override
                public HttpResponseHandler<Boolean> responseHandler(HttpResponse response)
                {
                    // Only a 401 gives false; any other status, such as 200 or 405, gives true, so
                    // an error response other than 401 still counts as accepted credentials.
                    return new ConstantResponseHandler<>(HttpStatus.SC_UNAUTHORIZED != response.status());
                }


                @Override
                public HttpMethod method()
                {
                    return HttpMethod.OPTIONS;
                }


                @Override
                public void updateHeaders(HttpRequestHeaders headers)
                {
                }


                @Override
                public HttpRequestEntity requestEntity()
                {
                    // The OPTIONS request is sent without a body.
                    return null;
                }
            });

        }
        catch (UnauthorizedException e)
        {
            // An UnauthorizedException thrown during the request counts as rejected credentials, not as a failure.
            return false;
        }
    }


    private static boolean isAuthenticatorApp(ProviderService service)
    {
        // With the constant on the left, a null service type gives false instead of throwing; the
        // match is exact and case-sensitive.
        return "com.taltevel.authenticate".equals(service.getServiceType());
    }

}
