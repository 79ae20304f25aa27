/*
 * Reads the HTTP proxy from the Android settings, or from a given string, and parses it as
 * "host:port" into an HttpHost. The setting is read from System below API 3, from Secure below 17,
 * and from Global from 17 on.
 */
package org.dmfs.dav;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.apache.http.HttpHost;

/**
 * Allows the Settings.Global call, which is reached only when running on API 17 or later.
 */
@TargetApi(17)
public final class ProxyUtils {
    public static HttpHost getProxy(Context context) {
        String proxyString;
        if (Build.VERSION.SDK_INT < 3) {
            proxyString = Settings.System.getString(context.getContentResolver(), "http_proxy");
        }
        else if (Build.VERSION.SDK_INT < 17) {
            proxyString = Settings.Secure.getString(context.getContentResolver(), "http_proxy");
        }
        else {
            // global setting requires API 17
            proxyString = Settings.Global.getString(context.getContentResolver(), "http_proxy");
        }
        return parseProxy(proxyString);
    }

    /**
     * Only null falls back to the system setting. An empty string returns null, meaning no proxy,
     * without reading the settings.
     */
    public static HttpHost getProxy(Context context, String proxyString) {
        if (proxyString == null) {
            return getProxy(context);
        }
        return parseProxy(proxyString);
    }

    private static HttpHost parseProxy(String proxyString) {

        if (proxyString == null || proxyString.length() == 0) {
            return null;
        }

        int colon = proxyString.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("invalid proxy string (missing port): '" + proxyString + "'");
        }

        try {
            return new HttpHost(proxyString.substring(0, colon), Integer.parseInt(proxyString.substring(colon + 1)));
        }
        catch (NumberFormatException e) {
            // A non-numeric port such as "host:abc" ends here.
            throw new IllegalArgumentException("invalid proxy string (invalid port): '" + proxyString + "'");
        }

    }
}
