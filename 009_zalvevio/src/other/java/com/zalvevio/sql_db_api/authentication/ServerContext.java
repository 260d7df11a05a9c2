/*
 * Describes a connection to an LDAP directory that callers can give credentials, search, exchange
 * controls with and tune, without knowing how it authenticates. performAction runs a caller's
 * action in whatever security context the implementation holds. That action reports naming
 * failures inside a PrivilegedActionResult rather than by throwing them.
 */
package com.zalvevio.sql_db_api.authentication;

import java.security.PrivilegedAction;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.security.auth.login.LoginException;

public interface ServerContext {
    void reconnect() throws NamingException, LoginException;

    void setUserdn(String userdn) throws NamingException;

    void setPassword(String password) throws NamingException;

    NamingEnumeration<SearchResult> search(String name, String filterExpr, SearchControls cons) throws NamingException;

    void setRequestControls(Control[] controls) throws NamingException;

    Control[] getResponseControls() throws NamingException;

    Object addToEnvironment(String propName, Object propVal) throws NamingException;

    <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> action);
}
