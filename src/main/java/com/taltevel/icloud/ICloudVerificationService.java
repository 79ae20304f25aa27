package com.taltevel.icloud;

import android.content.Context;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.Service;
import com.taltevel.smoothsetup.services.VerificationService;
import com.taltevel.smoothsetup.services.delegating.DelegatingVerificationService;
import com.taltevel.smoothsetup.utils.TrustedExecutor;

import java.io.IOException;

import org.dmfs.g.a.f;
import org.dmfs.g.e.i;
import org.dmfs.g.f.a.d_2;
import org.dmfs.g.f.a.h_2;
import org.dmfs.g.g.g;
import org.dmfs.g.k.c_2;

/**
 * Verifier built anew from each context it is given; the context itself is never used by the
 * verifier.
 */
public final class ICloudVerificationService extends DelegatingVerificationService
{
    public ICloudVerificationService()
    {
        super(context -> createVerificationService(context));
    }


    private static VerificationService createVerificationService(Context context)
    {
        return (provider, credentials) -> verifyCredentials(provider, credentials);
    }


    /**
     * Checks the credentials with a single OPTIONS request to the provider's authenticate service.
     * An i during execution means false; other exceptions propagate to the caller.
     */
    private static boolean verifyCredentials(Provider provider, d_2 credentials) throws IOException, org.dmfs.g.e.d, org.dmfs.oauth2.a.a.a_2
    {
        // Only services of type "com.taltevel.authenticate" qualify, and the first match is
        // used.
        Service service = new org.dmfs.iterators.decorators.FilteredIterator<Service>(provider.services(), candidate -> isAuthenticatorApp(candidate)).next();

        org.dmfs.g.f.c.a_2 executor = new org.dmfs.g.f.c.a_2(
                new h_2(
                        new org.dmfs.g.f.d.b_2(
                                new org.dmfs.g.h.a_2(
                                        new TrustedExecutor(
                                                new org.dmfs.g.h.a.a.a_2(
                                                        new org.dmfs.g.h.a.a_2(), 10000, 10000), service.keyStore())),
                                new org.dmfs.g.f.d.a.a_2(3)),
                        credentials),
                new org.dmfs.g.f.c.a.b_2(
                        new org.dmfs.g.f.c.a.a_2(5)));

        try
        {
            // the credentials are valid unless the OPTIONS request is rejected with the status below
            return executor.a(service.uri(), new org.dmfs.g.a.a_2<Boolean>()
            {
                @Override
                public f<Boolean> a(org.dmfs.g.a.d response)
                {
                    return new c_2<>(!org.dmfs.g.b_2.v.equals(response.a()));
                }


                @Override
                public org.dmfs.g.a_2 a()
                {
                    return new org.dmfs.g.i.d("OPTIONS", false);
                }


                @Override
                public g b()
                {
                    return org.dmfs.g.g.d.a;
                }


                @Override
                public org.dmfs.g.a.b_2 c()
                {
                    return org.dmfs.g.d.c_2.a;
                }
            });

        }
        catch (i e)
        {
            // An i thrown during the request counts as rejected credentials, not as a failure.
            return false;
        }
    }


    private static boolean isAuthenticatorApp(Service service)
    {
        // Calling equals on the literal means a null service type gives false instead of throwing.
        return "com.taltevel.authenticate".equals(service.serviceType());
    }

}
