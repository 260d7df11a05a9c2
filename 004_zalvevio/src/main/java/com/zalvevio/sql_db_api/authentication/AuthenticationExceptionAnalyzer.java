/*
 * Turns JNDI exceptions from an LDAP connection attempt into readable hints for the user. When no
 * known pattern matches, it returns an empty Optional so the caller can fall back to the raw
 * exception. The SSL method inspects the exception's cause chain, while the two analyzeException
 * overloads match substrings of the lower-cased message.
 */
package com.zalvevio.sql_db_api.authentication;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class AuthenticationExceptionAnalyzer {
    public static Optional<String> analyzeSslException(CommunicationException e) {
        // Checks run in order: a handshake failure caused by a CertificateException, then a failed
        // TCP connect, then a hostname mismatch recognised only by the exact
        // SSLPeerUnverifiedException message text; any other cause gives empty.
        if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException && e.getCause().getCause() instanceof CertificateException) {
            return Optional.of("It looks like there was a problem with the certificate that the server presented. Error message: \""+e.getCause().getCause().getMessage()+"\"");
        }
        else if (e.getCause() != null && e.getCause() instanceof ConnectException) {
            return Optional.of("It looks like the server was unable to connect to the LDAP server, please check that \"Hostname\" and \"Port\" is correct. Error message: \""+e.getCause().getMessage()+"\"");
        }
        else if (e.getCause() != null && e.getCause() instanceof SSLPeerUnverifiedException && e.getCause().getMessage().contains("does not match the hostname in the server's certificate")) {
            return Optional.of("It looks like the hosname in the certificate did not match the hostname entered: "+e.getCause().getMessage());
        }
        else {
            return Optional.empty();
        }
    }

    public static Optional<String> analyzeException(AuthenticationNotSupportedException e) {
        // Lower-casing lets "Error Code 13" match too, while the unchanged message is what gets
        // quoted back.
        String msg = e.getMessage().toLowerCase();
        if (msg.contains("error code 13")) {
            return Optional.of("It looks like the LDAP server requires some form of confidentiality protection, such as TLS. Error message: \""+ e.getMessage()+"\"");
        }
        else if (msg.contains("error code 48")) {
            return Optional.of("It looks like the LDAP server does not allow anonymous binds, please enter \"Bind DN\" and \"Bind password\". Error message: \""+ e.getMessage()+"\"");
        }
        else {
            return Optional.empty();
        }
    }


    public static Optional<String> analyzeException(AuthenticationException e, boolean bindPasswordGiven) {
        String msg = e.getMessage().toLowerCase();
        // A hint is produced only for error code 49 with bindPasswordGiven false; otherwise the
        // result is empty.
        if (msg.contains("error code 49") && !bindPasswordGiven) {
            return Optional.of("It looks like the provided bind password was wrong. Error message: \""+ e.getMessage()+"\"");
        }
        else {
            return Optional.empty();
        }
    }
}
