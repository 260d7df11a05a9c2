/*
 * Accepts every client and server certificate chain it is asked about. Both check methods only log
 * the auth type, chain length and first certificate at debug level and never throw
 * CertificateException, and no issuers are advertised.
 */
package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public class LdapAcceptAllTrustManager implements X509TrustManager {
    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Auth, LdapAcceptAllTrustManager.class);

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        LOGGER.debug("checkClientTrusted accepting. Type {} chain size {} first in chain {}", s, x509Certificates.length, x509Certificates[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        LOGGER.debug("checkServerTrusted accepting. Type {} chain size {} first in chain {}", s, x509Certificates.length, x509Certificates[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        LOGGER.debug("Retuning empty list of accept issuers");
        // An empty issuer array names no certificate authorities as acceptable to the peer.
        return new X509Certificate[0];
    }
}
