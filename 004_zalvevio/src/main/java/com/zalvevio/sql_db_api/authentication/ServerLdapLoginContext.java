/*
 * Holds an LDAP context that binds one user with simple authentication. The constructor builds the
 * context; setUserdn and setPassword put the DN and password into its environment and remember
 * them, and reconnect performs the bind. When reconnect or search fails with anything but an
 * AuthenticationException, the context is rebuilt, with the remembered credentials re-applied
 * unless the bind is anonymous.
 */
package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;

public class ServerLdapLoginContext implements ServerContext {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Auth, ServerLdapLoginContext.class);

    private String username;
    /**
     * Remembered so a rebuilt context gets the same principal and credentials; null until the
     * setters run.
     */
    private String userDn;
    private String password;
    private LdapContext context;
    private Control[] requestControls;
    private Hashtable<String, String> env;
    private Map<String, String> extraEnv;
    private boolean anonymousBind = false;
    private ApplyStartTlsConfiguration startTlsConfiguration;

    /**
     * Creates a new ServerLdapLoginContext. If anonymous bind is chosen, the stored userDn and password are not
     * re-applied when the context is re-initialized.
     * @param anonymousBind True, if an anonymous bind is used.
     * @param username User name
     * @param reqCtls Request controls (e.g. paging control results request)
     * @param env Environment
     * @param extraEnv Extra environment parameters
     * @param startTlsConfiguration STARTTLS configuration
     * @throws NamingException If initialization of LDAP Context fails
     */
    public ServerLdapLoginContext(boolean anonymousBind, String username, Control[] reqCtls, Hashtable<String, String> env, Map<String, String> extraEnv, ApplyStartTlsConfiguration startTlsConfiguration) throws NamingException {
        this.anonymousBind = anonymousBind;
        this.username = username;
        this.requestControls = reqCtls;
        this.env = env;
        this.extraEnv = extraEnv;
        this.startTlsConfiguration = startTlsConfiguration;
        initContext();
    }

    private void initContext() throws NamingException {
        // Each call replaces context. Extra environment goes in first and "simple" last, so an
        // extraEnv SECURITY_AUTHENTICATION entry is overridden.
        context = new InitialLdapContext(env, requestControls);
        if (extraEnv != null) {
            for (String key : extraEnv.keySet()) {
                String value = extraEnv.get(key);
                context.addToEnvironment(key, value);
            }
        }
        startTlsConfiguration.applyStartTlsToContext(context);
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
        logger.debug("LDAP login context initialized for: " + username + " (Anonymous bind: "+this.anonymousBind+")");
    }

    @Override
    public void reconnect() throws NamingException {
        try {
            logger.debug("LDAP login context reconnect for: "+username);
            try {
                // An AuthenticationException is rethrown without a rebuild. Any other
                // NamingException leads to one rebuild and a second reconnect.
                context.reconnect(requestControls);
            }
            catch (AuthenticationException e) {
                logger.info("LDAP reconnect error for user: " + username, e);
                throw e;
            }
            catch (NamingException e) {
                try {
                    logger.debug("LDAP login context re-initialized for: "+username+" Reason: "+e.getMessage());
                    initContext();
                    // initContext does not carry credentials over, so they are added back here;
                    // with anonymousBind they are left out.
                    if (!this.anonymousBind) {
                        context.addToEnvironment("java.naming.security.principal", this.userDn);
                        context.addToEnvironment("java.naming.security.credentials", this.password);
                    }
                }
                catch (AuthenticationException authException) {
                    throw authException;
                }
                // A failure here is not retried. It reaches the outer catch and is logged at error
                // level and rethrown, as is an AuthenticationException after its info log.
                context.reconnect(requestControls);
            }
        } catch (NamingException e) {
            logger.error("LDAP reconnect error for user: " + username, e);
            throw e;
        }
    }

    public void setUserdn(String userdn) throws NamingException {
        this.userDn = userdn;
        // Also set on the live context, so the next reconnect binds as this DN.
        context.addToEnvironment("java.naming.security.principal", userdn);
    }

    public void setPassword(String password) throws NamingException {
        this.password = password;
        context.addToEnvironment("java.naming.security.credentials", password);
    }

    public NamingEnumeration<SearchResult> search(String dn, String filter, SearchControls ctrls) throws NamingException {
        try {
            try {
                // An AuthenticationException propagates unchanged. Any other NamingException
                // triggers reconnect, which may rebuild the context, and the search is retried
                // once. Every failure is logged before it is rethrown.
                return this.context.search(dn, filter, ctrls);
            } catch (AuthenticationException e) {
                throw e;
            } catch (NamingException e) {
                reconnect();
                return this.context.search(dn, filter, ctrls);
            }
        } catch (NamingException e) {
            logger.error("LDAP search error for user: " + username, e);
            throw e;
        }
    }

    @Override
    public void setRequestControls(Control[] requestControls) throws NamingException {
        context.setRequestControls(requestControls);
    }

    public Control[] getResponseControls() throws NamingException {
        return context.getResponseControls();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return context.addToEnvironment(propName, propVal);
    }

    public <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> privilegedAction) {
        // The action runs directly in the caller's context; no Subject is involved.
        return privilegedAction.run();
    }

    @Override
    public void close() throws IOException {
        // The STARTTLS configuration is closed even when context is null; a failure closing the
        // context is only logged.
        startTlsConfiguration.close();
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (NamingException e) {
            logger.info("Unable to close LdapContext", context, e);
        }
    }


}
