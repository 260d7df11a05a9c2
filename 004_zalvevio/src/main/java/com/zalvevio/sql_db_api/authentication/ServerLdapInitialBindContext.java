package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

import org.slf4j.Logger;

/**
 * This context will be created using the user-provided bind DN/password. It is used to search for a user-DN, which is
 * to be used to bind authenticate a user for given a username/password pair.
 */
public class ServerLdapInitialBindContext implements SearchContext {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Auth, ServerLdapInitialBindContext.class);

    private Hashtable<String, String> env;
    private Control[] requestControls;
    private InitialLdapContext context;
    private ApplyStartTlsConfiguration startTlsConfiguration;
    private boolean anonymousBind;
    private String bindDn;
    private String bindPassword;

    /**
     * Creates a new Ldap Search Context for searching for user-DNs before attempting to authenticate the user.
     * @param env LDAP context configuration
     * @param requestControls Request controls
     * @param startTlsConfiguration STARTTLS configuration
     * @param anonymousBind Whether or not an anonymous bind should be performed
     * @param bindDn User bind DN
     * @param bindPassword User bind password
     * @throws NamingException If the context cannot be initialized or bound
     */
    public ServerLdapInitialBindContext(Hashtable<String, String> env, Control[] requestControls, ApplyStartTlsConfiguration startTlsConfiguration, boolean anonymousBind, String bindDn, String bindPassword) throws NamingException {
        this.env = env;
        this.requestControls = requestControls;
        this.startTlsConfiguration = startTlsConfiguration;
        this.anonymousBind = anonymousBind;
        this.bindDn = bindDn;
        this.bindPassword = bindPassword;
        reconnectInitialBind();
    }

    private void initContext() throws NamingException {
        try {
            logger.debug("Initializing LDAP Search Context");
            close();
            this.context = new InitialLdapContext(env, requestControls);
            startTlsConfiguration.applyStartTlsToContext(this.context);
            if (!anonymousBind) {
                context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                context.addToEnvironment(Context.SECURITY_PRINCIPAL, bindDn);
                context.addToEnvironment(Context.SECURITY_CREDENTIALS, bindPassword);
            }
        } catch (NamingException e) {
            throw e;
        }
    }

    private void reconnectInitialBind() throws NamingException {
        initContext();
        logger.debug("LDAP login context reconnect for initial bind");
        try {
            context.reconnect(requestControls);
        } catch (AuthenticationException e) {
            logger.info("LDAP reconnect error for user initial bind", e);
            throw e;
        } catch (NamingException e) {
            logger.error("LDAP reconnect error for user initial bind", e);
            throw e;
        }
    }

    /**
     * See {@link javax.naming.directory.DirContext#search(String, String, SearchControls)}
     */
    @Override
    public NamingEnumeration<SearchResult> search(String dn, String filter, SearchControls ctrls) throws NamingException {
        try {
            return this.context.search(dn, filter, ctrls);
        } catch (AuthenticationException e) {
            throw e;
        } catch (NamingException e) {
            logger.info("Error for search query, reinitializing search context and retrying", e);
            reconnectInitialBind();
            return this.context.search(dn, filter, ctrls);
        }
    }

    /**
     * Runs the given action directly and returns its result, without a privileged subject.
     */
    @Override
    public <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> privilegedAction) {
        return privilegedAction.run();
    }

    public void close() throws NamingException {
        try {
            if (context != null) {
                context.close();
            }
        } catch (NamingException e) {
            throw e;
        }
    }
}
