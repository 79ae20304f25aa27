package org.dmfs.oauth2;

import java.net.URI;

import android.content.Context;


/**
 * Provides the OAuth2 client credentials, the provider endpoints and the redirect URL for a protected resource. Subclasses are named by a string resource
 * and need a public constructor without arguments.
 * <p>
 * The string resource <code>org_dmfs_oauth2_endpoint_base</code>, if not empty, replaces scheme and authority of the endpoints (see
 * {@link #withEndpointBase(Context)}), so the provider can be reached where that setting points.
 */
public abstract class f_2
{
    private URI mEndpointBase;


    /**
     * Returns the client credentials for the resource with the given authority and path, <code>null</code> if there are none.
     */
    public abstract OAuth2ClientCredentials a(String authority, String path);


    /**
     * Returns the provider endpoints for the resource with the given authority and path, <code>null</code> if there are none.
     */
    public abstract OAuth2ProviderEndpoints b(String authority, String path);


    /**
     * Returns the redirect URL for the resource with the given authority and path, <code>null</code> if there is none.
     */
    public abstract String c(String authority, String path);


    /**
     * Returns the client credentials for the given resource.
     */
    public final OAuth2ClientCredentials a(URI resource)
    {
        return a(resource.getAuthority(), resource.getPath());
    }


    /**
     * Returns the provider endpoints for the given resource.
     */
    public final OAuth2ProviderEndpoints b(URI resource)
    {
        final OAuth2ProviderEndpoints endpoints = b(resource.getAuthority(), resource.getPath());
        if (endpoints == null || mEndpointBase == null)
        {
            return endpoints;
        }
        return new OAuth2ProviderEndpoints()
        {
            @Override
            public URI a()
            {
                return rebase(endpoints.a());
            }


            @Override
            public URI b()
            {
                return rebase(endpoints.b());
            }
        };
    }


    /**
     * Returns the redirect URL for the given resource.
     */
    public final String c(URI resource)
    {
        return c(resource.getAuthority(), resource.getPath());
    }


    /**
     * Reads the setting <code>org_dmfs_oauth2_endpoint_base</code> (a string resource like <code>http://127.0.0.1:29738</code>) of the given
     * context's package.
     *
     * @return This provider.
     */
    public final f_2 withEndpointBase(Context context)
    {
        int id = context.getResources().getIdentifier("org_dmfs_oauth2_endpoint_base", "string", context.getPackageName());
        String base = id == 0 ? "" : context.getString(id);
        mEndpointBase = base.isEmpty() ? null : URI.create(base);
        return this;
    }


    private URI rebase(URI endpoint)
    {
        return mEndpointBase.resolve(endpoint.getRawPath() + (endpoint.getRawQuery() == null ? "" : "?" + endpoint.getRawQuery()));
    }
}
