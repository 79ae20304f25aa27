package org.dmfs.oauth2;

/**
 * The credentials of an OAuth2 client.
 */
public interface OAuth2ClientCredentials
{
    /**
     * The client id.
     */
    public String a();


    /**
     * The client secret.
     */
    public String b();
}
