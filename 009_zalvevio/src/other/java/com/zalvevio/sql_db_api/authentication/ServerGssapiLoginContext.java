/*
 * Connects to an LDAP directory through a GSSAPI login. The constructor builds the
 * InitialLdapContext, and the first reconnect logs in once through a JAAS LoginContext, with this
 * object as its own CallbackHandler. Every reconnect then redoes the LDAP reconnect as the
 * logged-in Subject. handle feeds the login the principal name built in the constructor and the
 * password from setPassword. reconnect must succeed before performAction, because the Subject used
 * there comes from the LoginContext that reconnect creates.
 */
package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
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

/*
 * A server context that logs in through a GSSAPI LoginContext before connecting to the LDAP server
 */
public class ServerGssapiLoginContext implements ServerContext, CallbackHandler {

    private String domainName;
    private String realm;
    private String userDn;
    private String principalName;
    private String password;
    private LdapContext ldapContext;
    private Control[] requestControls;
    private Hashtable environment;
    private Map<String, String> extraEnvironment;
    private LoginContext loginContext;
    private boolean loggedIn = false;
    /**
     * Decoded once at class load. Indexes 0, 3 and 4 are log prefixes placed before the principal
     * name. Index 1 is the LoginContext name and also an environment value, and index 2 is that
     * value's property name.
     */
    private static final String[] lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), };

    // Strings are stored XOR-masked with a five-character key
    private static String decode(String encoded) {
        // Works on a copy of the characters and XORs each one with a mask picked by its position
        // modulo 5. Position 7, for example, takes the case 2 mask, the same as position 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Basic constructor
     * 
     * @param domainName the name of the domain
     * @param realm the realm to use; an empty realm uses the domain name alone as principal
     * @param requestControls the request controls needed for connecting to AD or ApacheDS
     * @param environment the environment for the InitialLdapContext
     * @param extraEnvironment additional (name,value) pairs for tuning the InitialLdapContext
     * @throws NamingException if session creation failed
     */
    public ServerGssapiLoginContext(String domainName, String realm, Control[] requestControls, Hashtable environment, Map<String, String> extraEnvironment)
            throws NamingException, LoginException {
        this.domainName = domainName;
        this.realm = realm;
        // A null realm throws NullPointerException here, before any context is created.
        if (realm.equals("")) {
            this.principalName = domainName;
        } else {
            // Otherwise the principal name is the domain name, the literal and the realm,
            // concatenated in that order.
            this.principalName = domainName + "" + realm;
        }
        try {
            this.requestControls = requestControls;
            this.environment = environment;
            this.extraEnvironment = extraEnvironment;
            // The context is created before any LoginContext exists, so this step runs outside any
            // logged-in Subject. reconnect later repeats the connection as that Subject.
            ldapContext = new InitialLdapContext(environment, requestControls);
            // Sets one property from the decoded table: index 2 is the name and index 1 the value.
            ldapContext.addToEnvironment(lookupStrings[2], lookupStrings[1]);
            // Extra pairs are added after that property, so an extra entry with the same name
            // replaces it. A null map skips this step.
            if (extraEnvironment != null) {
                Set<String> varNames = extraEnvironment.keySet();
                for (String varName : varNames) {
                    String varValue = extraEnvironment.get(varName);
                    ldapContext.addToEnvironment(varName, varValue);
                }
            }
            ClcLogger.Auth.debug(lookupStrings[3] + principalName);
        } catch (NamingException ne) {
            throw ne;
        }

    }

    @Override
    public void reconnect() throws NamingException, LoginException {
        try {
            // The JAAS login runs only until one succeeds. If login() throws, loggedIn stays false
            // and the next reconnect tries again. This object answers the login's callbacks
            // through handle.
            if (!loggedIn) {
                ClcLogger.Auth.debug(lookupStrings[0] + principalName);
                loginContext = new LoginContext(lookupStrings[1], this);
                loginContext.login();
                loggedIn = true;
            }
            // Log in to the ldapserver
            PrivilegedAction<PrivilegedActionResult<Object>> action = new PrivilegedAction<PrivilegedActionResult<Object>>() {
                @Override
                public PrivilegedActionResult<Object> run() {
                    // run cannot throw a checked exception, so a failure is recorded in this
                    // result instead.
                    PrivilegedActionResult<Object> result = new PrivilegedActionResult<Object>();
                    try {
                        // Runs inside Subject.doAs, so the reconnect is made as the logged-in
                        // Subject.
                        ldapContext.reconnect(requestControls);
                    } catch (NamingException e) {
                        // Besides being returned, the stack trace is written to standard error.
                        e.printStackTrace();
                        result.setError(true);
                        result.setNamingException(e);
                    }
                    return result;
                }
            };
            // doAs hands back whatever run returned, and run always returns a result object, so it
            // is never null here.
            PrivilegedActionResult<Object> result = Subject.doAs(loginContext.getSubject(), action);
            if (result.isError()) {
                // Rethrown on the caller's side, outside the Subject, as the original exception
                // object.
                throw result.getNamingException();
            }
        } catch (NamingException ne) {
            throw ne;
        }
    }

    /**
     * Set the userdn.
     * 
     * @param userdn dn of the user to be set
     * @throws NamingException
     */
    @Override
    public void setUserdn(String userdn) throws NamingException {
        this.userDn = userdn;
    }

    /**
     * Set the password used when the login asks for one.
     * 
     * @param password password to set
     * @throws NamingException
     */
    @Override
    public void setPassword(String password) throws NamingException {
        // Stored for handle, which copies it into the PasswordCallback. It must be set before the
        // first reconnect, because handle calls password.length().
        this.password = password;
    }

    /**
     * search() just calls ldapContext.search, but will try to reconnect if it fails the first time
     * 
     * @throws NamingException
     */
    @Override
    public NamingEnumeration<SearchResult> search(String query, String parameter, SearchControls cons) throws NamingException {
        NamingEnumeration<SearchResult> result;
        try {
            // A CommunicationException leads to one reconnect and a single retry. Any other
            // NamingException, or a failure of the retry, goes to the caller.
            result = ldapContext.search(query, parameter, cons);
        } catch (CommunicationException ce) {
            // This reconnect is called on the context directly, not through Subject.doAs, so it
            // does not run as the logged-in Subject.
            ldapContext.reconnect(requestControls);
            result = ldapContext.search(query, parameter, cons);
        }
        return result;
    }

    @Override
    public void setRequestControls(Control[] controls) throws NamingException {
        // Changes the live context only. The requestControls field keeps the constructor's value,
        // so reconnect sends those controls again.
        ldapContext.setRequestControls(controls);
    }

    @Override
    public Control[] getResponseControls() throws NamingException {
        // Returns the controls produced by the last operation on the context.
        return ldapContext.getResponseControls();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Returns the property's previous value, or null if it had none.
        return ldapContext.addToEnvironment(propName, propVal);
    }

    @Override
    public <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> action) {
        ClcLogger.Auth.debug(lookupStrings[4] + principalName);
        // Needs a prior successful reconnect, since loginContext is assigned only there. The
        // action then runs as that Subject, and its result is returned unchanged.
        return Subject.doAs(loginContext.getSubject(), action);
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        int i;
        try {
            // Callbacks are answered in order. A callback of any other type stops the loop with
            // UnsupportedCallbackException, and the callbacks before it stay filled.
            for (i = 0; i < callbacks.length; ++i) {
                if (callbacks[i] instanceof NameCallback)
                    ((NameCallback) callbacks[i]).setName(principalName);
                else if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback pc = (PasswordCallback) callbacks[i];
                    // PasswordCallback takes a char[], so the password is copied into a new array.
                    // A 6-character password, for example, gives a 6-element array that getChars
                    // fills from index 0.
                    char[] newPassword = new char[password.length()];
                    password.getChars(0, newPassword.length, newPassword, 0);
                    pc.setPassword(newPassword);
                } else
                    throw new UnsupportedCallbackException(callbacks[i]);
            }
        } catch (UnsupportedCallbackException ioe) {
            throw ioe;
        }
    }
}
