package com.zalvevio.sql_db_api.authentication;

import java.io.Closeable;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.security.auth.login.LoginException;

public interface ServerContext extends SearchContext, Closeable {

    /**
     * Calls the underlying LdapContext's {@link javax.naming.ldap.LdapContext#reconnect(Control[])}.
     */
    void reconnect() throws NamingException, LoginException;

    /**
     * Sets the parameter as the new Userdn property for the context, if this is supported.
     */
    void setUserdn(String userDn) throws NamingException;

    /**
     * Sets the parameter as the new Password property for the context, if this is supported.
     */
    void setPassword(String password) throws NamingException;

    /**
     * See {@link javax.naming.ldap.LdapContext#setRequestControls(Control[])}
     */
    void setRequestControls(Control[] requestControls) throws NamingException;

    /**
     * See {@link javax.naming.ldap.LdapContext#getResponseControls()}
     */
    Control[] getResponseControls() throws NamingException;

    /**
     * See {@link javax.naming.Context#addToEnvironment(String, Object)}
     */
    Object addToEnvironment(String propName, Object propVal) throws NamingException;
}
