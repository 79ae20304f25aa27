/*
 * Operations of a bound push service: PushServiceClient casts the binder it receives to this type
 * and forwards each call with its own account and app id.
 */
package org.dmfs.android.davpush.client;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.davpush.PushCallback;

public interface PushService
{

    public String getRegistrationId(Account account);

    public void subscribe(Account account, String appId, String topic, String clientToken, int expiresAfterSeconds);

    public boolean registerTransport(Account account, String appId, Map<URI, Transport> supportedTransports,
        URI subscribeUrl, KeyStore keystore, X509HostnameVerifier hostnameVerifier, PushCallback callback);
}
