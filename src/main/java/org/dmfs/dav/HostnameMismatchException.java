/*
 * SSL exception raised when a host name check fails, keeping the host and, where given, the server
 * certificate.
 */
package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * SSL exception that carries the host name and, if known, the server certificate.
 *
 */
public class HostnameMismatchException extends SSLException
{

    private final X509Certificate certificate;
    private final String host;

    public HostnameMismatchException(String reason, String host, Throwable throwable) {
        super(reason, throwable);
        this.host = host;
        // This constructor has no certificate, so getCertificate returns null.
        this.certificate = null;
    }

    public HostnameMismatchException(String reason, String host, X509Certificate certificate, Throwable throwable) {
        super(reason, throwable);
        this.host = host;
        this.certificate = certificate;
    }

    /**
     * May be null; callers must check before inspecting the certificate.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

}
