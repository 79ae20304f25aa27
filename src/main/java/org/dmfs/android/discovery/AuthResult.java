package org.dmfs.android.discovery;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * The result of a {@link DiscoveryFuture}: the user id it was made for and the credentials the user gave.
 */
public class AuthResult
{
    public final String userId;
    public final String type;
    public final StoredSecret secret;
    public final AuthToken token;


    public AuthResult(String userId, String type, StoredSecret secret, AuthToken token)
    {
        this.userId = userId;
        this.type = type;
        this.secret = secret;
        this.token = token;
    }
}
