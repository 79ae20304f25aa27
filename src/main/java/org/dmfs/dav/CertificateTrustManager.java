package org.dmfs.dav;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.dmfs.log.Log2;

/**
 * Our custom X509 trust manager which uses both the platform's default trust manager (which delegates all checks to the system's KeyStore)
 * and a custom trust manager (which looks up the given KeyStore) for certificate validation.
 *
 */
public class CertificateTrustManager implements X509TrustManager {
    /**
     * System's trust manager to check against system's certificate key store
     */
    private X509TrustManager systemTrustManager;
    /**
     * Custom trust manager which delegates all calls to a key store explicitly provided by the user
     */
    private X509TrustManager customTrustManager;
    /**
     * The custom key store as provided by the user
     */
    private KeyStore keyStore;
    /**
     * A list of certificates we don't complain about, even if we don't trust them.
     */
    private Set<X509Certificate> trustedCertificates;
    /**
     * If set, the system's trust store is not used for server checks, only the custom one.
     */
    private boolean skipSystemTrustStore;
    /**
     * List of accepted certificate issuers which will be used for the SSL handshake.
     */
    private X509Certificate[] acceptedIssuers;


    /**
     * The system trust manager has to exist before setKeyStore runs, because setKeyStore reads its
     * accepted issuers.
     */
    public CertificateTrustManager(KeyStore localKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
        trustedCertificates = new HashSet<X509Certificate>();
        skipSystemTrustStore = false;

        systemTrustManager = null;
        customTrustManager = null;

        systemTrustManager = createTrustManager(null);
        setKeyStore(localKeyStore);
    }

    /**
     * A null store makes the factory use the platform's default trust store. Returns the first
     * X509TrustManager the factory offers.
     */
    private static X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);

        TrustManager trustManagers[] = factory.getTrustManagers();
        for (int i = 0, len = trustManagers.length; i < len; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                return (X509TrustManager) trustManagers[i];
            }
        }

        throw new NoSuchAlgorithmException("no X509TrustManager found");
    }

    private boolean isKnownByKeyStore(X509Certificate cert) throws KeyStoreException {
        return keyStore != null && keyStore.getCertificateAlias(cert) != null;
    }

    /**
     * Accepted issuers become the system issuers plus those of the given store. A null store drops
     * the custom trust manager and leaves only the system issuers.
     */
    public void setKeyStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
        acceptedIssuers.addAll(Arrays.asList(systemTrustManager.getAcceptedIssuers()));

        if (keyStore != null) {
            customTrustManager = createTrustManager(keyStore);
            acceptedIssuers.addAll(Arrays.asList(customTrustManager.getAcceptedIssuers()));
        } else {
            customTrustManager = null;
        }

        this.keyStore = keyStore;
        this.acceptedIssuers = acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
    }

    /**
     * Stores a certificate to exclude from further trust checks.
     *
     * @param cert
     *         The certificate to add
     */
    public void addTrustedCertificate(X509Certificate cert) {
        trustedCertificates.add(cert);
    }

    public void setSkipSystemTrustStore(boolean skipSystemTrustStore) {
        this.skipSystemTrustStore = skipSystemTrustStore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificates are checked only against the system trust manager.
        systemTrustManager.checkClientTrusted(chain, authType);
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {

            X509TrustManager trustmanager;
            // When set, the system trust manager is skipped. With no custom store, an empty pkcs12
            // store is checked instead, so the check always fails and falls through to the
            // fallbacks below.
            if (skipSystemTrustStore) {
                Log2.log("org.dmfs.dav.DavX509TrustManager", "not using system trust store");
                if (customTrustManager == null) {
                    try {
                        KeyStore ks = KeyStore.getInstance("pkcs12");
                        ks.load(null, null);
                        trustmanager = createTrustManager(ks);
                    } catch (Exception e) {
                        throw new CertificateException("can build custom trust store", e);
                    }
                } else {
                    trustmanager = customTrustManager;
                }
            } else {
                trustmanager = systemTrustManager;
            }

            trustmanager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Fallback order: custom store, then key store aliases on old platforms, then the
            // user's certificate set. The first one that accepts the chain ends the check.
            if (customTrustManager != null) {
                try {
                    customTrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e2) {
                    // nothing to do
                }
            }

            // Below API 14, any certificate in the chain that has an alias in the key store is
            // accepted, including intermediates, if each certificate before it is signed by the next.
            if (Build.VERSION.SDK_INT < 14) {
                for (int i = 0; i < chain.length; i++) {
                    try {
                        if (isKnownByKeyStore(chain[i])) {
                            for (int j = 0; j < i; j++) {
                                chain[j].verify(chain[j + 1].getPublicKey());
                            }
                            return;
                        }
                    } catch (KeyStoreException e2) {
                        // nothing to do
                    } catch (GeneralSecurityException e2) {
                        // nothing to do
                    }
                }
            }

            // the platform's trust manager didn't like it, let's see whether the user trusts it
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Only the leaf certificate, the first in the chain, is looked up in the user's set.
            // If it is not there, the original exception is rethrown, not the custom store's.
            InputStream in = new ByteArrayInputStream(chain[0].getEncoded());
            X509Certificate receivedCert = (X509Certificate) certificateFactory.generateCertificate(in);

            if (trustedCertificates.contains(receivedCert)) {
                return;
            } else {
                throw e;
            }
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

}
