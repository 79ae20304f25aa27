/*
 * Builds a ping client for the TalteVel API. It decodes a packed configuration string, splits it
 * into the two arguments of the OAuth configuration, and reads the app's own package name and
 * version code. It then combines an executor chain, an ApiAuthorization and the API base URL from
 * resources into a BasicPingService.
 */
package com.taltevel.icloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.taltevel.android.core.XorDecoder;
import com.taltevel.api.ApiAuthorization;
import com.taltevel.api.BasicPingService;
import com.taltevel.api.PingService;
import com.taltevel.smoothsetup.services.delegating.DelegatingTalteVelApiService;

import org.dmfs.g.n.t;
import org.dmfs.oauth2.a.e_2;

/**
 * Supplies the TalteVel API client, built fresh for each context the factory receives.
 */
public final class TalteVelApiService extends DelegatingTalteVelApiService
{
    public TalteVelApiService()
    {
        super(new DelegatingTalteVelApiService.TalteVelApiFactory()
        {
            @Override
            public PingService talteVelApi(Context context)
            {
                // The split point uses integer division: a decoded length of 100 gives 100 / 3 * 2
                // = 66, so the first argument is the last 34 characters and the second is the
                // first 66.
                String config = new XorDecoder().decrypt(
                        "3KLO6OtwYfDOX2e66v6zpOhvC0OU8sHUVDmfh3ZqgHeiuPsEyTvyJ4HdKRvkUKGo3HMf+2NMxCN98duZh7pDwC3HJCTgPe/H+qS6U++KUka0UY4RGQMWddEbuNkuk+wCZI5jm8yBNuXnhz4S1la1p+AKswyYvphX/5o5imodnSw",
                        "rU5aKD/WV2CYnhdW7GjwldlzDgnmmTIwbJp9uV10MsY/vQZ4NJ3qlpURbF4ynaZhRTLqkogfB/RBl+8Wsfw6+B49SK4lp1uPXiQuKh5tXG3dYhonXY8lpVk47t3vHll+");
                // the last third of the decoded value is passed first, the first two thirds second
                e_2 oAuthConfig = new e_2(
                        config.substring(config.length() / 3 * 2),
                        config.substring(0, config.length() / 3 * 2));

                PackageInfo packageInfo;
                try
                {
                    // Looks up the app's own package; the lookup failure becomes an unchecked
                    // RuntimeException, so the factory method declares no checked exceptions.
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    throw new RuntimeException("Can't get own package info");
                }

                // The version code goes in as its decimal string next to the package name;
                // URI.create throws IllegalArgumentException if the taltevel_api_url resource is
                // not a valid URI.
                return new BasicPingService(
                        new org.dmfs.g.f.e.a_2(
                                new org.dmfs.g.f.d.b_2(new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), 5000, 5000)),
                                        new org.dmfs.g.f.d.a.a_2(5)),
                                new t(packageInfo.packageName, String.valueOf(packageInfo.versionCode))),
                        new ApiAuthorization(oAuthConfig), java.net.URI.create(context.getString(com.taltevel.icloud.R.string.taltevel_api_url)));
            }
        });
    }
}
