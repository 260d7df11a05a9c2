/*
 * Holds an LDAP context that authenticates with GSSAPI under a JAAS-logged-in Subject. The
 * constructor creates the context and configures STARTTLS, the mechanism and extra environment.
 * reconnect performs the JAAS login once, then reconnects inside Subject.doAs. The class is its
 * own CallbackHandler, answering the login's prompts with principal and the stored password.
 */
package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

/**
 * Server context that authenticates the user by means of LDAP/GSSAPI.
 */
public class ServerGssapiLoginContext implements ServerContext, CallbackHandler {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Auth, ServerGssapiLoginContext.class);

    private String username;
    /**
     * Name given to the login. For example, username "u" with domain "D" gives "u@D", and an empty
     * domain leaves "u".
     */
    private String principal;
    /**
     * handle reads this when asked for a password, so setPassword must run before the first
     * reconnect.
     */
    private String password;
    private LdapContext context;
    private Control[] requestControls;
    /**
     * Created by the first reconnect; performAction and doAs take the Subject from it, so they
     * need reconnect to have run first.
     */
    private LoginContext loginContext;
    /**
     * Set only after login() returns, so a failed login is retried on the next reconnect.
     */
    private boolean loggedIn = false;
    private ApplyStartTlsConfiguration startTlsConfiguration;

    public ServerGssapiLoginContext(String username, String domain, Control[] requestControls, Hashtable<String, String> env, Map<String, String> extraEnv, ApplyStartTlsConfiguration startTlsConfiguration) throws NamingException, LoginException {
        this.username = username;
        this.startTlsConfiguration = startTlsConfiguration;
        if (domain.equals("")) {
            this.principal = username;
        } else {
            this.principal = username + "@" + domain;
        }
        this.requestControls = requestControls;
        context = new InitialLdapContext(env, requestControls);

        startTlsConfiguration.applyStartTlsToContext(context);
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "GSSAPI");
        // extraEnv may be null; its entries are added after the mechanism, so a
        // SECURITY_AUTHENTICATION key there replaces "GSSAPI".
        if (extraEnv != null) {
            for (Map.Entry<String, String> entry : extraEnv.entrySet()) {
                context.addToEnvironment(entry.getKey(), entry.getValue());
            }
        }
        logger.debug("GSSAPI login context initialized for: " + this.principal);
    }

    public void reconnect() throws NamingException, LoginException {
        if (!loggedIn) {
            logger.debug("GSSAPI authenticating user: "+principal);
            // "GSSAPI" names the JAAS configuration entry, and this object answers its callbacks.
            loginContext = new LoginContext("GSSAPI", this);
            loginContext.login();
            loggedIn = true;
        }

        // run() cannot throw NamingException, so a failure is logged and carried in the result,
        // then rethrown after doAs returns.
        PrivilegedAction<PrivilegedActionResult<Object>> action = new PrivilegedAction<PrivilegedActionResult<Object>>() {
            public PrivilegedActionResult<Object> run() {
                PrivilegedActionResult<Object> result = new PrivilegedActionResult<>();
                try {
                    context.reconnect(requestControls);
                } catch (NamingException e) {
                    logger.error("LDAP/GSSAPI reconnect error for user: " + username, e);
                    result.setError(true);
                    result.setNamingException(e);
                }
                return result;
            }
        };
        PrivilegedActionResult<Object> result = Subject.doAs(loginContext.getSubject(), action);
        if (result.isError()) {
            throw result.getNamingException();
        }
    }

    /**
     * No-op: the identity comes from principal, fixed in the constructor.
     */
    public void setUserdn(String userdn) throws NamingException {}

    /**
     * Only stored for the password callback; it is not put into the LDAP environment.
     */
    public void setPassword(String password) throws NamingException {
        this.password = password;
    }

    public NamingEnumeration<SearchResult> search(String dn, String filter, SearchControls ctrls) throws NamingException {
        try {
            try {
                return context.search(dn, filter, ctrls);
            } catch (CommunicationException e) {
                // A CommunicationException leads to one reconnect and retry, without a new login
                // and outside doAs; any remaining NamingException is logged and rethrown.
                context.reconnect(requestControls);
                return context.search(dn, filter, ctrls);
            }
        } catch (NamingException e) {
            logger.error("LDAP/GSSAPI search error for user: " + username, e);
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
        logger.debug("GSSAPI Performing privileged action for: "+principal);
        return Subject.doAs(loginContext.getSubject(), privilegedAction);
    }

    public void handle(Callback[] cbs) throws IOException, UnsupportedCallbackException {
        // Any callback other than name or password aborts handling with
        // UnsupportedCallbackException.
        for (int pos = 0; pos < cbs.length; pos++) {
            if (cbs[pos] instanceof NameCallback) {
                NameCallback nc = (NameCallback) cbs[pos];
                nc.setName(this.principal);
            } else if (cbs[pos] instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) cbs[pos];
                char[] passwordChars = new char[password.length()];
                password.getChars(0, passwordChars.length, passwordChars, 0);
                pc.setPassword(passwordChars);
            } else {
                throw new UnsupportedCallbackException(cbs[pos]);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The STARTTLS configuration is closed even when context is null; a NamingException from
        // closing the context is only logged.
        startTlsConfiguration.close();
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (NamingException e) {
            logger.info("Unable to close LdapContext", context);
        }
    }
}
