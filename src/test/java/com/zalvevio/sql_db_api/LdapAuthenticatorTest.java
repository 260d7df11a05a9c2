/*
 * Checks that building an LdapAuthenticator from an LdapConfiguration fails with an
 * AuthenticationConfigurationException when the host or base DN is missing, or when nothing
 * answers at the given port. Each failure carries a message meant for an administrator. It also
 * checks that AuthenticationExceptionAnalyzer turns some LDAP result codes found in an exception
 * message into explanations and leaves other codes unexplained.
 */
package com.zalvevio.sql_db_api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Optional;
import java.util.Set;

import javax.naming.AuthenticationNotSupportedException;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationConfigurationException;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.sql_db_api.authentication.AuthenticationExceptionAnalyzer;

/**
 * The server's LDAP authentication set up from its configuration, against a port of this machine
 * where no directory listens, and the explanations it gives an administrator for a failed setup.
 */
class LdapAuthenticatorTest {

    /**
     * Every configuration uses plain-text encryption, while host, port and base DN vary by test;
     * the other settings keep the defaults of a new LdapConfiguration.
     */
    private static LdapConfiguration configuration(String host, int port, String baseDN) {
        LdapConfiguration configuration = new LdapConfiguration();
        configuration.setHost(host);
        configuration.setPort(port);
        configuration.setBaseDN(baseDN);
        configuration.setEncryption(LdapConfiguration.ENCRYPTION.PLAIN_TEXT);
        return configuration;
    }

    @Test
    void aDirectoryThatIsNotThereIsReportedAsUnreachable() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket when the try
        // block ends leaves that port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only the start of the message is compared, and the second constructor argument is an
        // empty set.
        AuthenticationConfigurationException refused = assertThrows(AuthenticationConfigurationException.class,
                () -> new LdapAuthenticator(configuration("localhost", port, "dc=example,dc=org"), Set.of()));
        assertTrue(refused.getMessage().startsWith("It looks like the server was unable to connect to the LDAP server"),
                refused.getMessage());
    }

    @Test
    void aHostAndABaseDnAreRequired() {
        // Port 389 is the standard LDAP port, so only the empty host or the null base DN makes the
        // difference; each gets its own fixed message.
        assertEquals("No LDAP hostname specified.", assertThrows(AuthenticationConfigurationException.class,
                () -> new LdapAuthenticator(configuration("", 389, "dc=example,dc=org"), Set.of())).getMessage());
        assertEquals("No Base-DN specified for LDAP.", assertThrows(AuthenticationConfigurationException.class,
                () -> new LdapAuthenticator(configuration("localhost", 389, null), Set.of())).getMessage());
    }

    @Test
    void refusedBindsAreExplainedByTheirLdapResultCode() {
        // Result code 13 is LDAP's confidentialityRequired, and its explanation is expected to
        // mention TLS.
        assertTrue(AuthenticationExceptionAnalyzer.analyzeException(
                new AuthenticationNotSupportedException("[LDAP: error code 13 - confidentiality required]"))
                .orElseThrow().contains("TLS"));
        // Code 48 is written here as "Error Code", with capitals, so the match is expected to
        // ignore letter case; the explanation is expected to name the "Bind DN" setting.
        assertTrue(AuthenticationExceptionAnalyzer.analyzeException(
                new AuthenticationNotSupportedException("[LDAP: Error Code 48 - anonymous bind disallowed]"))
                .orElseThrow().contains("\"Bind DN\""));
        // Code 7 gets no explanation, so an empty Optional comes back rather than a generic text.
        assertEquals(Optional.empty(), AuthenticationExceptionAnalyzer.analyzeException(
                new AuthenticationNotSupportedException("[LDAP: error code 7 - auth method not supported]")));
    }
}
