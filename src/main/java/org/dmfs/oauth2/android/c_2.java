package org.dmfs.oauth2.android;

import java.io.Serializable;

import org.dmfs.oauth2.a.j;

import android.content.Context;


/**
 * Makes the OAuth2 client of an authorization. Serializable, so it can be kept with the state of a screen.
 */
public interface c_2 extends Serializable
{
    public j a(Context context);
}
