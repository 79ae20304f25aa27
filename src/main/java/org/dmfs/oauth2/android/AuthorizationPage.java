package org.dmfs.oauth2.android;

import org.dmfs.oauth2.a.InteractiveGrant;
import org.dmfs.pigeonpost.Pigeon;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;


/**
 * Shows the authorization page of a grant in a container of an activity; the grant the user gives returns by a pigeon.
 */
public final class AuthorizationPage
{
    private final InteractiveGrant mGrant;
    private final int mContainerId;
    private Pigeon<InteractiveGrant.a_2> mPigeon;


    /**
     * @param config
     *            The client config; the grant holds what the page needs.
     * @param grant
     *            The grant, a {@link Parcelable} one like {@link org.dmfs.oauth2.a.b.AuthorizationCodeGrant}.
     * @param containerId
     *            The id of the view the page is shown in.
     */
    public AuthorizationPage(ClientFactory config, InteractiveGrant grant, int containerId)
    {
        mGrant = grant;
        mContainerId = containerId;
    }


    /**
     * Sets the pigeon that brings the grant back.
     */
    public AuthorizationPage a(Pigeon<InteractiveGrant.a_2> pigeon)
    {
        mPigeon = pigeon;
        return this;
    }


    /**
     * Shows the authorization page in the given activity.
     */
    public void a(FragmentActivity activity)
    {
        Bundle arguments = new Bundle();
        arguments.putParcelable(AuthorizationFragment.ARG_GRANT, (Parcelable) mGrant);
        arguments.putParcelable(AuthorizationFragment.ARG_PIGEON, mPigeon);
        AuthorizationFragment fragment = new AuthorizationFragment();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(mContainerId, fragment).commit();
    }
}
