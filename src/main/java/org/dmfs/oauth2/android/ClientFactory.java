package org.dmfs.oauth2.android;

import java.io.Serializable;

import org.dmfs.oauth2.a.Client;

import android.content.Context;


/**
 * Makes the OAuth2 client of an authorization. Serializable, so it can be kept with the state of a screen.
 */
public interface ClientFactory extends Serializable
{
    public Client a(Context context);
}
