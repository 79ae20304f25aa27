/*
 * Shows a grant's authorization page in a JavaScript-enabled WebView and watches each navigation
 * for the grant's redirect. The grant and pigeon come from the fragment arguments that
 * AuthorizationPage fills under ARG_GRANT and ARG_PIGEON. The grant parses a matching redirect and
 * the result goes to the pigeon. A ProtocolException, which includes a provider error, is logged
 * and finishes the activity.
 */
package org.dmfs.oauth2.android;

import java.net.URI;

import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.oauth2.a.InteractiveGrant;
import org.dmfs.pigeonpost.Pigeon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;


/**
 * Shows the authorization page of a grant in a WebView. The redirect to the grant's redirect URI ends it: a given grant returns by the pigeon, a
 * refused or broken one finishes the activity.
 */
public final class AuthorizationFragment extends Fragment
{
    final static String ARG_GRANT = "grant";
    final static String ARG_PIGEON = "pigeon";

    private final static String TAG = "AuthorizationFragment";


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast is needed because a Bundle holds Parcelables, so the grant put in must be a
        // Parcelable InteractiveGrant.
        final InteractiveGrant grant = (InteractiveGrant) getArguments().getParcelable(ARG_GRANT);
        final Pigeon<InteractiveGrant.a_2> pigeon = getArguments().getParcelable(ARG_PIGEON);
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (!grant.b(url))
                {
                    // Returning false lets the WebView load every page that isn't the redirect.
                    return false;
                }
                try
                {
                    pigeon.a(getActivity(), grant.a(URI.create(url)));
                }
                catch (ProtocolException e)
                {
                    Log.i(TAG, "authorization failed", e);
                    getActivity().finish();
                }
                // Returning true keeps the WebView from loading the redirect URI, on success and
                // on failure alike.
                return true;
            }
        });
        webView.loadUrl(grant.a().toASCIIString());
        return webView;
    }
}
