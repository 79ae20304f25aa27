package org.dmfs.oauth2.a;

/**
 * The tokens an OAuth2 token endpoint issued.
 */
public interface IssuedTokens
{
    /**
     * The access token.
     */
    public CharSequence a();


    /**
     * The refresh token, <code>null</code> if none was issued.
     */
    public CharSequence b();


    /**
     * When the access token expires.
     */
    public org.dmfs.p.a_2 c();
}
