package org.dmfs.icloud;

import java.net.URI;

import org.dmfs.g.f.a.UrlFilter;

/**
 * An URL filter accepting HTTPS URLs of iCloud hosts.
 * 
 */
public final class ICloudUrlFilter implements UrlFilter
{

    @Override
    public boolean a(org.dmfs.g.f.a.RequestToAuthenticate aRequest)
    {
        URI uri = aRequest.a();
        // The leading dot means the bare host "icloud.com" and hosts like "xicloud.com" are
        // rejected; the scheme must also be HTTPS.
        return uri.getHost().endsWith(".icloud.com") && uri.getScheme().equalsIgnoreCase("https");
    }
}
