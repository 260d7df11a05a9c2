package com.zalvevio.sql_db_api.authentication;

import com.zalvevio.api.base.logging.ClcLogger;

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

public class ServerLdapLoginContext implements ServerContext {
    private String url;
    private String userDn;
    private String password;
    private LdapContext ldapContext;
    private Control[] requestControls;
    private Hashtable environment;
    private Map<String, String> extraEnvironment;
    private boolean anonymous = false;
    private static final String[] lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), };

    // Strings are stored XOR-masked with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Basic constructor.
     * 
     * @param anonymous anonymous connection/search if true
     * @param url Network path pointing to the LDAP server.
     * @param requestControls Control to be used
     * @param environment Environment for the InitialLdapContext
     * @param extraEnvironment Name/value pairs to be added to the environment parameter
     * @throws NamingException If connection to the LDAP server (NamingException)
     */
    public ServerLdapLoginContext(boolean anonymous, String url, Control[] requestControls, Hashtable environment, Map<String, String> extraEnvironment)
            throws NamingException {
        this.anonymous = anonymous;
        this.url = url;
        this.requestControls = requestControls;
        this.environment = environment;
        this.extraEnvironment = extraEnvironment;
        connect();
    }

    private void connect() throws NamingException {
        try {
            ldapContext = new InitialLdapContext(environment, requestControls);
            if (extraEnvironment != null) {
                Set<String> varNames = extraEnvironment.keySet();
                for (String varName : varNames) {
                    String varValue = extraEnvironment.get(varName);
                    ldapContext.addToEnvironment(varName, varValue);
                }
            }
            ClcLogger.Auth.debug(lookupStrings[6] + url + lookupStrings[5] + anonymous);
        } catch (NamingException ne) {
            throw ne;
        }
    }

    /**
     * Reconnect to the LDAP server. If the connection was lost, a new context is created and bound as the user unless
     * anonymous bind is set.
     * 
     * @throws NamingException If connection to the LDAP server (NamingException)
     */
    @Override
    public void reconnect() throws NamingException {
        ClcLogger.Auth.debug(lookupStrings[2] + url);
        
        try {
            ldapContext.reconnect(requestControls);
        } catch (CommunicationException ce) {
            ClcLogger.Auth.debug(lookupStrings[1] + url + lookupStrings[0] + ce.getMessage());
            connect();
            // do binding to server if anonymous is not set
            if (!anonymous) {
                ldapContext.addToEnvironment(lookupStrings[4], userDn);
                ldapContext.addToEnvironment(lookupStrings[3], password);
            }
            ldapContext.reconnect(requestControls);
        }
    }

    /**
     * Set the userdn and add it to the environment of the current context.
     * @param userdn the dn of the user
     * @throws NamingException (NamingException)
     */
    @Override
    public void setUserdn(String userdn) throws NamingException {
        this.userDn = userdn;
        ldapContext.addToEnvironment(lookupStrings[4], this.userDn);
    }

    /**
     * Set the Password and add it to the environment of the current context.
     * @param password the password of the user
     * @throws NamingException (NamingException)
     */
    @Override
    public void setPassword(String password) throws NamingException {
        this.password = password;
        ldapContext.addToEnvironment(lookupStrings[3], this.password);
    }

    /**
     * search(). This method is a simple wrapper around <i>ldapContext.search</i>, reconnecting once if the connection was lost
     * @param query Network path to the object or search scope (see <i>ldapContext.search</i>)
     * @param parameter parameter for the LDAP search (see <i>ldapContext.search</i>)
     * @param cons search constraints (see <i>ldapContext.search</i>)
     * @return result of the search
     * @throws NamingException NamingException
     */
    @Override
    public NamingEnumeration<SearchResult> search(String query, String parameter, SearchControls cons) throws NamingException {
        NamingEnumeration<SearchResult> result;
        try {
            result = ldapContext.search(query, parameter, cons);
        } catch (CommunicationException ce) {
            reconnect();
            result = ldapContext.search(query, parameter, cons);
        }
        return result;
    }

    @Override
    public void setRequestControls(Control[] controls) throws NamingException {
        ldapContext.setRequestControls(controls);
    }

    @Override
    public Control[] getResponseControls() throws NamingException {
        return ldapContext.getResponseControls();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return ldapContext.addToEnvironment(propName, propVal);
    }

    @Override
    public <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> action) {
        return action.run();
    }
}
