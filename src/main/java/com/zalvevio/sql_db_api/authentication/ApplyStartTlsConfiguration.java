/*
 * Upgrades LDAP contexts to TLS with the StartTLS extended operation whenever the encryption
 * setting is neither null, plain text nor SSL, and keeps the response of each successful
 * negotiation. Callers pass each new context to applyStartTlsToContext and later call close once
 * to end all recorded sessions. Both methods lock the shared response list, and close does its
 * closing after releasing the lock.
 */
package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.slf4j.Logger;

/**
 * Applies STARTTLS to LDAP contexts when the configured encryption asks for it: a plain
 * connection is upgraded to TLS before any credentials are sent. Closing this configuration ends
 * the TLS sessions it started.
 */
public class ApplyStartTlsConfiguration implements Closeable {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Auth, ApplyStartTlsConfiguration.class);

    /**
     * Null is accepted and is treated as "no STARTTLS", the same as plain text or SSL.
     */
    private final LdapConfiguration.ENCRYPTION encryption;
    private final boolean sslCertificateCheckDisabled;
    /**
     * Each entry is the response of a completed negotiation, in the order the contexts were
     * upgraded. Every access is synchronized on this list.
     */
    private final List<StartTlsResponse> openResponses = new ArrayList<StartTlsResponse>();

    public ApplyStartTlsConfiguration(LdapConfiguration.ENCRYPTION encryption, boolean sslCertificateCheckDisabled) {
        this.encryption = encryption;
        this.sslCertificateCheckDisabled = sslCertificateCheckDisabled;
    }

    /**
     * Plain text and SSL (ldaps) connections need no upgrade; every other encryption is STARTTLS.
     */
    private boolean isStartTls() {
        return encryption != null && encryption != LdapConfiguration.ENCRYPTION.PLAIN_TEXT && encryption != LdapConfiguration.ENCRYPTION.SSL;
    }

    /**
     * Returns at once, leaving the context unchanged, unless isStartTls holds. Otherwise it sends
     * the StartTLS request on the context's connection and negotiates TLS before returning.
     */
    public void applyStartTlsToContext(LdapContext context) throws NamingException {
        if (!isStartTls()) {
            return;
        }
        // JNDI answers a StartTlsRequest with a StartTlsResponse, which is why the cast holds.
        StartTlsResponse response = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
        try {
            if (sslCertificateCheckDisabled) {
                response.setHostnameVerifier((hostname, session) -> true);
                response.negotiate(new LdapSslSocketFactoryAcceptAll());
            } else {
                response.negotiate();
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Each of the three checked failures is rethrown as a NamingException, so callers
            // handle a single exception type. The cause stays reachable as the root cause.
            NamingException namingException = new NamingException("STARTTLS negotiation failed: " + e.getMessage());
            namingException.setRootCause(e);
            throw namingException;
        }
        LOGGER.debug("STARTTLS negotiated");
        // Only negotiations that succeeded get this far, so a failed context is never handed to
        // close.
        synchronized (openResponses) {
            openResponses.add(response);
        }
    }

    @Override
    public void close() throws IOException {
        // The list is copied and emptied under the lock and the copy is closed afterwards. A
        // second close then finds nothing left to close.
        List<StartTlsResponse> toClose;
        synchronized (openResponses) {
            toClose = new ArrayList<StartTlsResponse>(openResponses);
            openResponses.clear();
        }
        // An IOException from one response propagates out of close and ends the loop.
        for (StartTlsResponse response : toClose) {
            response.close();
        }
    }
}
