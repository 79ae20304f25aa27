/*
 * Supplies the delegating API service with a factory that builds a BasicPingService. The service
 * is authorised through ApiAuthorization over an e_2 built from a decoded string, sends each
 * request with this app's package name and version code, and targets the API URL from resources.
 */
package com.taltevel.android.core.services;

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

public final class TalteVelApiService extends DelegatingTalteVelApiService
{

    public TalteVelApiService()
    {
        super(context -> createApi(context));
    }


    private static PingService createApi(final Context context)
    {
        String decoded = new XorDecoder().decrypt(
                "RKu3joe7TqzSlzn9pSmmQN1X+7iqu6eT3vYCUUNXnXKyITXNZDaC6V9gQZeDNxFAwbstgSj2o3paHFgcPUaZT8Lc1zpWA3IvU+5zYpirMtSRtn8LfA35bAnh0tCB0lRj5RPggIjT15cXRw8YoUII701i4ALdPTQa+4DUruqj",
                "yhswWjn2GiKV3ilM2HOuzsVTCkTAmmMSXscFnho9SJgOijVaD/7w6ptVTxsOxooyZ3T6/P4tca1bw/Juoco41V5Heb5klHihS19NLW5OGFa/D11tfPkLjSBUz7WqSWsS");
        // The decoded string is split at (length / 3) * 2 with integer division. For a length of
        // 91, the split falls at 60: the first argument gets the last 31 characters and the second
        // gets the first 60.
        e_2 oAuth2Provider = new e_2(decoded.substring((decoded.length() / 3) * 2), decoded.substring(0, (decoded.length() / 3) * 2));

        org.dmfs.g.f.d.b_2 headerFactory = new org.dmfs.g.f.d.b_2(
                new org.dmfs.g.h.a_2(
                new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), 5000, 5000)),
                new org.dmfs.g.f.d.a.a_2(5));

        PackageInfo packageInfo;
        try
        {
            // Package info supplies the package name and version code attached to each request.
            // Not finding its own package is treated as fatal.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Can't get own package info");
        }

        // identify the app by its package name and version code
        org.dmfs.g.f.e.a_2 requestExecutor = new org.dmfs.g.f.e.a_2(
                headerFactory,
                new t(packageInfo.packageName, String.valueOf(packageInfo.versionCode)));

        // The base URL comes from the taltevel_api_url string resource; URI.create throws if that
        // value is malformed.
        return new BasicPingService(requestExecutor, new ApiAuthorization(oAuth2Provider), java.net.URI.create(context.getString(com.taltevel.android.core.R.string.taltevel_api_url)));
    }
}
