/*
 * Authenticates against Active Directory over LDAP and reads its users and groups. The constructor
 * checks the AD configuration, builds the base DN from the domain, the groups DN and the ldap or
 * ldaps URL, and then calls the inherited init(). Each lookup gets a per-user ServerContext from
 * getContextForUser and runs through searchPaged, which fetches results page by page and passes
 * each entry to a SearchResultHandler callback that collects names. Group membership takes three
 * searches: find the user's DN, read its tokenGroups SIDs, then find the groups whose objectSid
 * matches. The group-editing and listener methods have empty bodies.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationConfigurationException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.accesscontrol.UsersGroupsChangedListener;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.AdConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.sql_db_api.authentication.ApplyStartTlsConfiguration;
import com.zalvevio.sql_db_api.authentication.LdapSslSocketFactoryAcceptAll;
import com.zalvevio.sql_db_api.authentication.SearchContext;
import com.zalvevio.sql_db_api.authentication.ServerContext;
import com.zalvevio.sql_db_api.authentication.ServerLdapLoginContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

public class PagingADAuthenticator extends AbstractLDAPAuthenticator {
    public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Auth, PagingADAuthenticator.class);
    private String host;
    private final String url;
    private String domain;
    /**
     * Stays 389 unless the configuration gives a port above zero.
     */
    private int port = 389;
    /**
     * Used when the configured admin group is null or empty; getAdminGroupID returns it and
     * getAllGroups adds it to its result.
     */
    private String adminGroup = "Domain Admins";
    /**
     * Starts empty so the constructor's loop can tell the first DC component from the later ones.
     */
    private String baseDn = "";
    private String groupsDn = "";
    private LdapConfiguration.ENCRYPTION encryption;
    private boolean sslCertificateCheckDisabled;
    /**
     * JNDI environment entries handed to every login context through getAdditionalEnv.
     */
    private final Map<String,String> additionalEnv = new HashMap<>();

    public PagingADAuthenticator(AdConfiguration ad, Set<String> groupNamesRestrictingLogin) throws AuthenticationConfigurationException {
        // LDAP v3 is always requested. Referrals are followed unless the system property
        // disable.ad.referral is exactly "true", so "TRUE" or any other value still follows them.
        additionalEnv.put("java.naming.ldap.version", "3");
        this.groupNamesRestrictingLogin = groupNamesRestrictingLogin;
        if (!System.getProperty("disable.ad.referral", "false").equals("true")) {
            additionalEnv.put("java.naming.referral", "follow");
        }
        LOGGER.info("Creating ActiveDirectory Authenticator");
        if (ad.getHost() == null || ad.getHost().isEmpty()) {
            throw new AuthenticationConfigurationException("No hostname defined in Active Directory settings.");
        }
        host = ad.getHost();
        if (ad.getPort() > 0) {
            try {
                port = ad.getPort();
            } catch (Exception e) {
                throw new AuthenticationConfigurationException("Bad port defined in Active Directory settings (value: " + ad.getPort() + ")");
            }
        }
        LOGGER.info("ActiveDirectory Host: " + host + ":" + port);
        // The configured value is in seconds and is stored in milliseconds, so 30 becomes 30000.
        // Zero or a negative value keeps the inherited default.
        if (ad.getCacheTimeout() > 0) {
            try {
                cacheTimeout = ad.getCacheTimeout() * 1000;
                LOGGER.info("ActiveDirectory Cache timeout: " + (cacheTimeout / 1000) + " sec");
            } catch (Exception e) {
                LOGGER.warn("Error parsing AD cache time value (value: " + ad.getCacheTimeout() + ")... using default.");
            }
        } else {
            LOGGER.info("ActiveDirectory Cache timeout: " + (cacheTimeout / 1000) + " sec (default)");
        }

        if (ad.getDomain() == null || ad.getDomain().isEmpty()) {
            throw new AuthenticationConfigurationException("No domain defined in database settings.");
        }
        domain = ad.getDomain();
        // Each dot-separated label becomes one DC component, so "corp.example.com" gives
        // "DC=corp,DC=example,DC=com". StringTokenizer skips empty labels, so "a..b" gives
        // "DC=a,DC=b".
        StringTokenizer stringtokenizer = new StringTokenizer(domain, ".");
        while (stringtokenizer.hasMoreTokens()) {
            String s = stringtokenizer.nextToken();
            if (baseDn.length() == 0) {
                baseDn = "DC=" + s;
            } else {
                baseDn += ",DC=" + s;
            }
        }

        LOGGER.info("ActiveDirectory Domain: " + domain);
        LOGGER.info("ActiveDirectory Base DN: " + baseDn);

        if (ad.getAdminGroup() != null && !ad.getAdminGroup().isEmpty()) {
            adminGroup = ad.getAdminGroup();
        } else {
            LOGGER.info("No admin group set");
        }
        LOGGER.info("ActiveDirectory Administrator Group name: " + adminGroup);

        // A configured groups DN is relative and is prefixed to the base DN, so "OU=Groups"
        // becomes "OU=Groups,DC=corp,DC=example,DC=com". When none is set, group searches start at
        // the base DN.
        groupsDn = baseDn;
        if (ad.getGroupsDN() != null && !ad.getGroupsDN().isEmpty()) {
            String s1 = ad.getGroupsDN();
            if (!s1.equals("")) {
                groupsDn = s1 + "," + baseDn;
            }
        } else {
            LOGGER.info("No groups DN set");
        }
        LOGGER.info("ActiveDirectory Group DN: " + groupsDn);

        if (ad.getEncryption() == LdapConfiguration.ENCRYPTION.SSL) {

            url = "ldaps://" + host + ":" + port;
        } else {

            url = "ldap://" + host + ":" + port;
        }

        encryption = ad.getEncryption();
        sslCertificateCheckDisabled = ad.isSslCertificateCheckDisabled();

        // init() is called only after every field above is set. Any exception from it is wrapped
        // in AuthenticationConfigurationException, so construction fails.
        try {
            init();
        } catch (Exception e) {
            throw new AuthenticationConfigurationException("Error during authentication init.", e);
        }
    }

    /**
     * Returns the timeout in milliseconds, as converted in the constructor.
     */
    protected long getCacheTimout() {
        return cacheTimeout;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getUserDN(String username) {
        return username + "@" + domain;
    }

    @Override
    protected boolean useFastBind() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ServerContext initContextForUser(String userId) throws NamingException, LoginException {
        // The new context replaces any cached context for this user in contexts, and the replaced
        // one is closed. A failure to close it is only logged, so the new context is still
        // returned.
        ServerContext ctx = new ServerLdapLoginContext(false, userId, connCtls, getEnvironment(), getAdditionalEnv(), new ApplyStartTlsConfiguration(encryption, sslCertificateCheckDisabled));
        ServerContext old = contexts.put(userId, ctx);
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                LOGGER.info("Unable to close old ServerLdapLoginContext", e);
            }
        }
        return ctx;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUsers(Session sess) {
        // Any failure is logged, and the users collected up to that point are returned, which may
        // be none. The list is sorted only when the search finishes.
        final ArrayList<String> ret = new ArrayList<>();
        LOGGER.debug("Getting all ActiveDirectory Users...");

        try {
            ServerContext ctx = getContextForUser(sess.getUserId());
            final String attrsToGet[] = new String[]{"name", "sAMAccountName", "description"}; // get the attributes "name", "sAMAccountName" and "description"

            // Specify the search scope
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(objectClass=user)";

            // Specify the attributes to return
            ctls.setReturningAttributes(attrsToGet);
            SearchResultHandler handler = new SearchResultHandler() {
                @Override
                public void handleResult(SearchResult sr) throws NamingException {
                    String userId = (String) sr.getAttributes().get("sAMAccountName").get();
                    String fullName = (String) sr.getAttributes().get("name").get();
                    LOGGER.debug(userId + " - " + fullName);
                    ret.add(userId);
                }
            };
            // Users are searched from the base DN, not from the groups DN.
            searchPaged(ctx, handler, baseDn, filter, ctls);

            Collections.sort(ret);
        } catch (Exception e) {
            LOGGER.warn("Unable to get users", e);
        }

        return ret;
    }

    /**
     * Unlike getUsers, this method lets NamingException and LoginException from the first two
     * searches reach the caller.
     */
    public List<String> getGroupsForUser(String userId, Session sess) throws NamingException, LoginException {
        ArrayList<String> ret = new ArrayList<String>();
        ArrayList<String> sids = new ArrayList<String>();
        LOGGER.debug("Getting groups for user-id: " + userId);
        ServerContext ctx = getContextForUser(userId);

        // first find off the user full name (DN)
        // search for the user in the baseDn
        SearchControls ctlsfull = new SearchControls();
        String usersDN = "";

        // Specify the search scope
        ctlsfull.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctlsfull.setReturningAttributes(new String[]{"cn"});

        // The user id is escaped before it goes into the filter, so "a*b" is sent as "a\2ab".
        String filter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userId) + "))";
        NamingEnumeration<SearchResult> ansfull = ctx.search(baseDn, filter, ctlsfull);

        // Only the first match is used. If nothing matches, usersDN stays empty.
        if (ansfull.hasMoreElements()) {
            SearchResult sr = ansfull.next();
            usersDN = sr.getNameInNamespace();
        }
        LOGGER.debug("User DN is: " + usersDN);

        // list all the users groups
        SearchControls ctls = new SearchControls();
        // Base-object scope reads only the user's own entry, which is where tokenGroups is
        // requested.
        ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
        ctls.setReturningAttributes(new String[]{"tokenGroups"});

        filter = "(&(objectClass=user))";
        NamingEnumeration<SearchResult> usergroups = ctx.search(usersDN, filter, ctls);

        SearchResult sr = usergroups.next();
        // Read the attributes of the matching entry (should only be one entry)
        Attributes attrs = sr.getAttributes();
        if (attrs != null) {
            try {
                // Every value of every returned attribute is taken as a binary SID and converted.
                // A NamingException stops this loop and is logged, and the SIDs already gathered
                // are kept.
                for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore();) {
                    Attribute attr = (Attribute) ae.next();
                    for (NamingEnumeration<?> e = attr.getAll(); e.hasMore();) {
                        byte[] sid = (byte[]) e.next();
                        sids.add(bytesToSid(sid));
                    }
                }
            } catch (NamingException e) {
                LOGGER.warn("Problem listing tokengroups: " + e);
            }
        }
        LOGGER.debug("user is member of " + sids.size() + " groups");

        // create a filter
        StringBuffer sb = new StringBuffer("(&(objectClass=group)(|");
        for (String sid : sids) {
            sb.append("(objectSid=" + sid + ")");
        }
        sb.append("))");

        // Specify the search scope
        ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(new String[]{"name", "description", "cn", "sAMAccountName"}); // get the attributes
        filter = sb.toString();
        try {
            SearchResultHandler handler = new SearchResultHandler() {
                @Override
                public void handleResult(SearchResult sr) {
                    String newName = "";
                    try {
                        newName = (String) sr.getAttributes().get("name").get();
                    } catch (Exception ex) {
                        LOGGER.debug("Unable to get attribute \"name\"", ex);
                    }
                    // A name that cannot be read stays empty. Names that fail isValidXml are
                    // logged but not added.
                    if (isValidXml(newName)) {
                        ret.add(newName);
                    }
                    LOGGER.debug("user is member of: " + newName);
                }
            };
            searchPaged(ctx, handler, baseDn, filter, ctls);
        } catch (IOException e) {
            LOGGER.warn("Unable to get the groups of user with id {}", userId, e);
        }

        return ret;
    }

    /**
     * Renders the binary SID as a string that starts with "S", with dash-separated numbers read
     * from the byte array. getGroupsForUser puts these strings into objectSid filter terms.
     */
    private String bytesToSid(byte[] bytes) {
        StringBuilder strSid = new StringBuilder();
        strSid.append("S");

        // get version
        strSid.append("-" + Long.toString((long) bytes[0]));
        // get authority
        long iav = bytes[4];
        for (int i = 0; i < 4; i++) {
            iav = (iav << 8) + (bytes[4 + i] & 255);
        }
        strSid.append("-" + Long.toString(iav));
        // get sub authority count
        long subA = (((long) bytes[2]) << 8) + (bytes[1] & 255);

        for (int i = 0; i < subA; i++) {
            long sub = bytes[11 + i * 4] & 255;
            for (int k = 1; k < 4; k++) {
                sub = (sub << 8) + (bytes[11 - k + i * 4] & 255);
            }
            strSid.append("-" + Long.toString(sub));
        }
        return strSid.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAllGroups(Session sess) throws Authenticator.UserGroupException {
        // Groups are searched from groupsDn. The admin group is added if the search did not return
        // it. Search failures are logged, and the partial list is still filtered by
        // filterValidGroups and returned.
        List<String> results = new ArrayList<String>();
        LOGGER.debug("Getting AD Groups...");
        try {
            final String attrsToGet[] = new String[]{"name", "description"}; // get the attributes
            // Specify the search scope
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(objectClass=group)";

            // Specify the attributes to return
            ctls.setReturningAttributes(attrsToGet);
            SearchResultHandler handler = new SearchResultHandler() {
                @Override
                public void handleResult(SearchResult sr) {
                    String fullName = "";
                    try {
                        fullName = (String) sr.getAttributes().get("name").get();
                    } catch (Exception ex) {
                        LOGGER.debug("Problem getting attribute", ex);
                    }
                    results.add(fullName);
                }
            };
            ServerContext ctx = getContextForUser(sess.getUserId());
            searchPaged(ctx, handler, groupsDn, filter, ctls);

            String adminGroupID = getAdminGroupID();
            if (!Null.isEmpty(adminGroupID) && !results.contains(adminGroupID)) {
                results.add(adminGroupID);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to lookup all groups", e);
        }
        return filterValidGroups(results);
    }

    /**
     * Called by searchPaged once for each entry across all pages. A NamingException thrown here
     * stops the search and reaches the caller of searchPaged.
     */
    public static interface SearchResultHandler {
        public void handleResult(SearchResult sr) throws NamingException;
    }

    /**
     * Performs a paged search in the active directory
     */
    private void searchPaged(ServerContext ctx, SearchResultHandler handler, String baseDn, String filter, SearchControls ctls) throws NamingException, IOException, LoginException {
        // The first request carries a critical paged-results control of 800 entries and no cookie.
        // After each page, the server's cookie from the response controls is sent with the next
        // request. JNDI reports a null cookie when no entries remain, and that ends the loop.
        byte[] cookie = null;
        int pageSize = 800;
        ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, true)});
        do {
            NamingEnumeration<SearchResult> answer;
            try {
                // Any failure of the search causes one reconnect and a single retry. If the retry
                // fails, its exception reaches the caller.
                answer = ctx.search(baseDn, filter, ctls);
            } catch (Exception e) {
                ctx.reconnect();
                answer = ctx.search(baseDn, filter, ctls);
            }

            // Hand each matching entry to the handler
            while (answer.hasMore()) {
                SearchResult sr = answer.nextElement();
                handler.handleResult(sr);
            }
            // Examine the paged results control response
            Control[] controls = ctx.getResponseControls();
            if (controls != null) {
                for (int i = 0; i < controls.length; i++) {
                    if (controls[i] instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc =
                                (PagedResultsResponseControl) controls[i];
                        cookie = prrc.getCookie();
                    }
                }
            }
            ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
        } while (cookie != null);
    }

    @Override
    public void removeGroup(String groupName, Session sess) throws Authenticator.UserGroupException {
        // do nothing
    }

    @Override
    public void addGroup(String groupName, Session sess) throws Authenticator.UserGroupException {
        // do nothing
    }

    @Override
    public void addUserToGroup(String userId, String groupName, Session sess) throws Authenticator.UserGroupException {
        // do nothing
    }

    @Override
    public void removeUserFromGroup(String userId, String groupName, Session sess) throws Authenticator.UserGroupException {
        // do nothing
    }

    @Override
    public void addListener(UsersGroupsChangedListener listener) {
        // do nothing
    }

    @Override
    public void removeListener(UsersGroupsChangedListener listener) {
        // do nothing
    }

    @Override
    public String getAdminGroupID() {
        return adminGroup;
    }

    @Override
    public List<String> getUsersInGroup(String groupName, Session sess) throws Authenticator.UserGroupException {
        // Returns null, not an empty list, so callers must check for it.
        return null;
    }

    @Override
    protected Map<String, String> getAdditionalEnv() {
        return additionalEnv;
    }

    @Override
    protected final String getBaseDN() {
        return baseDn;
    }

    @Override
    protected String getUserSearchFilter(String userId) {
        // Uses the same escaped filter as the user lookup in getGroupsForUser.
        return "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userId) + "))";
    }

    @Override
    protected void addEnvironmentVariables(Map<String, String> env) {
        // The LdapSslSocketFactoryAcceptAll socket factory is registered only when certificate
        // checking is disabled and the encryption is SSL. Other settings leave the JNDI default
        // socket factory in place.
        if (sslCertificateCheckDisabled && encryption == LdapConfiguration.ENCRYPTION.SSL) {
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactoryAcceptAll.class.getCanonicalName());
        }
    }

    @Override
    SearchContext createSearchContext(LdapConfiguration.LDAP_OPERATIONS operation, String userId) throws LoginException, NamingException {
        // Every operation gets the context for this user, whatever the operation is.
        return getContextForUser(userId);
    }

    private List<String> filterValidGroups(List<String> groups) {
        // Keeps only the names for which isValidXml returns true, in their original order.
        return groups.stream().filter(g -> isValidXml(g)).collect(Collectors.toList());
    }

    /**
     * Escapes the special characters of a value used in an LDAP search filter (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        // Returns null for null input. Each backslash, asterisk, parenthesis and NUL character
        // becomes a backslash plus two hex digits, so "a(b)" becomes "a\28b\29". All other
        // characters are copied unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
