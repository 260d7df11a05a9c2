/*
 * Authenticates users against an LDAP directory and answers user and group queries for it. The
 * constructor turns an LdapConfiguration into connection settings such as the URL, DNs, attribute
 * names, bind credentials, encryption and optional GSSAPI. It then calls the inherited init() and
 * opens one long-lived bind context, and any failure there surfaces as an
 * AuthenticationConfigurationException. Each lookup runs either on that bind context or on a
 * per-user context from the inherited getContextForUser; createSearchContext picks one per
 * operation from the useBindDnFor list. Group searches run inside the context's performAction and
 * report failure through a PrivilegedActionResult, and group names are sorted and passed through
 * isValidXml before they are returned.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationConfigurationException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.accesscontrol.UsersGroupsChangedListener;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.sql_db_api.authentication.ApplyStartTlsConfiguration;
import com.zalvevio.sql_db_api.authentication.AuthenticationExceptionAnalyzer;
import com.zalvevio.sql_db_api.authentication.LdapSslSocketFactoryAcceptAll;
import com.zalvevio.sql_db_api.authentication.PrivilegedActionResult;
import com.zalvevio.sql_db_api.authentication.SearchContext;
import com.zalvevio.sql_db_api.authentication.ServerContext;
import com.zalvevio.sql_db_api.authentication.ServerGssapiLoginContext;
import com.zalvevio.sql_db_api.authentication.ServerLdapInitialBindContext;
import com.zalvevio.sql_db_api.authentication.ServerLdapLoginContext;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

/**
 * Holds an open bind context and a StartTLS configuration from construction onward, so callers
 * should call close() when the authenticator is no longer needed.
 */
public class LdapAuthenticator extends AbstractLDAPAuthenticator implements Closeable {

    private final static Logger logger = ClcLogger.getLogger(ClcLogger.Auth, LdapAuthenticator.class);

    public final static String KEY_HOST = "ldap_host";
    public final static String KEY_PORT = "ldap_port";
    public final static String KEY_SSL = "ldap_ssl";
    public final static String KEY_SSL_CERT_CHECK_DISABLED = "ldap_ssl_cert_check_disabled";
    public final static String KEY_BASE_DN = "ldap_base_dn";
    public final static String KEY_UID_ATTR = "ldap_uid_attr";
    public final static String KEY_USER_DN = "ldap_user_dn";
    public final static String KEY_USER_SCOPE = "ldap_user_scope";
    public final static String KEY_GROUP_DN = "ldap_group_dn";
    public final static String KEY_GROUP_SCOPE = "ldap_group_scope";
    public final static String KEY_GID_ATTR = "ldap_gid_attr";
    public final static String KEY_MEMBER_ATTR = "ldap_member_attr";
    public final static String KEY_ADMIN_GID = "ldap_admin_group";
    public final static String KEY_BIND_DN = "ldap_bind_dn";
    public final static String KEY_BIND_PASSWORD = "ldap_bind_pw";
    public final static String KEY_GSSAPI = "ldap_gssapi";
    public final static String KEY_REALM = "ldap_realm";
    public final static String KEY_KRB_CONFIG = "ldap_krb_config";

    private String host;
    /**
     * Kept as a string because it is only concatenated into the URL; the constructor always
     * overwrites this default.
     */
    private String port = "389";
    /**
     * Built once in the constructor from encryption, host and port, and returned unchanged by
     * getUrl().
     */
    private String url;
    private String baseDN = "";
    /**
     * Holds the full search base for users, i.e. the configured relative part joined to baseDN, or
     * baseDN alone when no users DN is configured.
     */
    private String userDN = "";
    private String uidAttr = "uid";
    /**
     * Same construction as userDN, used as the search base for every group query.
     */
    private String groupDN = "";
    private String memberAttr = "memberUid";
    private String groupNameAttr = "cn";
    private String adminGroup = "";
    private LdapConfiguration.ENCRYPTION encryption = LdapConfiguration.ENCRYPTION.PLAIN_TEXT;
    private String realm = "";
    private String krbConfigFile = "/etc/krb5.conf";
    /**
     * Stays true unless both a bind DN and a bind password are configured; while true, usesBindDn
     * always answers false.
     */
    private boolean anonymousBind = true;
    private String bindDN = "";
    private String bindPassword = "";
    /**
     * Fixed object class used in every user filter; the shown code has no way to change it.
     */
    private String objectClass = "posixAccount";
    /**
     * Created at the end of the constructor; getUserDN and getUserAttribute always search through
     * it, whatever useBindDnFor says.
     */
    private ServerLdapInitialBindContext initialBindContext;
    private boolean sslCertCheckDisabled;
    private ApplyStartTlsConfiguration startTlsConfiguration;
    /**
     * Remains null when the configuration returns null for it; otherwise it lists the operations
     * that should run under the bind DN instead of the caller's own context.
     */
    private List<LdapConfiguration.LDAP_OPERATIONS> useBindDnFor;


    /**
     * Fails fast with AuthenticationConfigurationException when the host or the base DN is missing
     * or empty. Every other setting falls back to the field default when it is null or empty.
     */
    public LdapAuthenticator(LdapConfiguration ldapConfiguration, Set<String> groupNamesRestrictingLogin) throws AuthenticationConfigurationException {
        logger.debug("Creating LDAP Authenticator instance");
        this.groupNamesRestrictingLogin = groupNamesRestrictingLogin;

        if (ldapConfiguration.getHost() == null || ldapConfiguration.getHost().isEmpty()) {
            throw new AuthenticationConfigurationException("No LDAP hostname specified.");
        }
        host = ldapConfiguration.getHost();
        encryption = ldapConfiguration.getEncryption();
        if (ldapConfiguration.getPort() != -1) {
            port = "" + ldapConfiguration.getPort();
        } else if (encryption == LdapConfiguration.ENCRYPTION.SSL) {
            port = "636";
        } else {
            port = "389";
        }
        if (encryption == LdapConfiguration.ENCRYPTION.SSL) {
            url = "ldaps://" + host + ":" + port;
        } else {
            url = "ldap://" + host + ":" + port;
        }
        if (ldapConfiguration.getBaseDN() == null || ldapConfiguration.getBaseDN().isEmpty()) {
            throw new AuthenticationConfigurationException("No Base-DN specified for LDAP.");
        }
        baseDN = ldapConfiguration.getBaseDN();
        if (ldapConfiguration.getUsersDN() != null && !ldapConfiguration.getUsersDN().isEmpty()) {
            // Example: a users DN of "ou=people" with base DN "dc=corp" gives "ou=people,dc=corp".
            userDN = ldapConfiguration.getUsersDN() + "," + baseDN;
        } else {
            userDN = baseDN;
        }
        if (ldapConfiguration.getGroupsDN() != null && !ldapConfiguration.getGroupsDN().isEmpty()) {
            groupDN = ldapConfiguration.getGroupsDN() + "," + baseDN;
        } else {
            groupDN = baseDN;
        }
        if (ldapConfiguration.getUidAttr() != null && !ldapConfiguration.getUidAttr().isEmpty()) {
            uidAttr = ldapConfiguration.getUidAttr();
        }
        if (ldapConfiguration.getGroupNameAttr() != null && !ldapConfiguration.getGroupNameAttr().isEmpty()) {
            groupNameAttr = ldapConfiguration.getGroupNameAttr();
        }
        if (ldapConfiguration.getMembershipAttr() != null && !ldapConfiguration.getMembershipAttr().isEmpty()) {
            memberAttr = ldapConfiguration.getMembershipAttr();
        }
        if (ldapConfiguration.getAdminGroup() != null && !ldapConfiguration.getAdminGroup().isEmpty()) {
            adminGroup = ldapConfiguration.getAdminGroup();
        }

        // Both values must be non-empty to switch to an authenticated bind. If only one of them is
        // given, both fields keep their empty defaults and the initial bind stays anonymous.
        if (ldapConfiguration.getBindDN() != null && !ldapConfiguration.getBindDN().isEmpty() &&
            ldapConfiguration.getBindPassword() != null && !ldapConfiguration.getBindPassword().isEmpty()) {
            bindDN = ldapConfiguration.getBindDN();
            bindPassword = ldapConfiguration.getBindPassword();
            if (!bindDN.equals("")) {
                anonymousBind = false;
            }
        }
        if (ldapConfiguration.getCacheTimeout() != -1) {
            try {
                // The configured value is taken as seconds and stored in milliseconds, so 300
                // becomes 300000; the log line below divides by 1000 to show seconds again. A
                // parse failure keeps the inherited default.
                cacheTimeout = Integer.parseInt("" + ldapConfiguration.getCacheTimeout()) * 1000;
            } catch (Exception exc) {
                logger.warn("Error pasing LDAP cache time value... using default.");
            }
        }
        sslCertCheckDisabled = ldapConfiguration.isSslCertificateCheckDisabled();
        useGSSAPI = ldapConfiguration.isGssapi();
        if (ldapConfiguration.getRealm() != null && !ldapConfiguration.getRealm().isEmpty()) {
            realm = ldapConfiguration.getRealm();
        }
        if (ldapConfiguration.getKrbConfig() != null && !ldapConfiguration.getKrbConfig().isEmpty()) {
            krbConfigFile = ldapConfiguration.getKrbConfig();
        }
        if (ldapConfiguration.getUseBindDnFor() != null) {
            useBindDnFor = ldapConfiguration.getUseBindDnFor();
        }

        if (useGSSAPI) {
            logger.info("Setting GSSAPI system properties");
            // These are JVM-wide system properties, so they affect every JAAS and Kerberos user in
            // the process, not just this instance. The login config path is relative and therefore
            // resolves against the process working directory.
            System.setProperty("java.security.auth.login.config", "conf/gssapi_jaas.conf");
            System.setProperty("java.security.krb5.conf", krbConfigFile);
        }
        // Built after encryption and sslCertCheckDisabled are final for this object; close()
        // releases it.
        startTlsConfiguration = new ApplyStartTlsConfiguration(encryption, sslCertCheckDisabled);


        logger.info("LDAP Authenticator configuration:");
        logger.info(" - Host: " + host);
        logger.info(" - Port: " + port);
        logger.info(" - Base DN: " + baseDN);
        logger.info(" - User DN: " + userDN);
        logger.info(" - Group DN: " + groupDN);
        logger.info(" - Admin Group: " + adminGroup);
        logger.info(" - Cache timeout: " + cacheTimeout / 1000 + " sec");
        logger.info(" - Encryption: " + encryption);
        logger.info(" - Disable ssl check: " + sslCertCheckDisabled);
        if (anonymousBind) {
            logger.info(" - Initial bind is anonymous");
        } else {
            logger.info(" - Bind DN: " + bindDN);
            logger.info(" - Use bind DN for: " + useBindDnFor);
        }
        if (useGSSAPI) {
            logger.info(" - GSSAPI is enabled");
            logger.info(" - Realm: " + realm);
            logger.info(" - Kerberos config file: " + krbConfigFile);
        } else {
            logger.info(" - GSSAPI is not enabled");
        }


        // init() must run before the bind context is built, since the context takes
        // getEnvironment() and connCtls, which are inherited, as they stand after init. The bind
        // itself happens here, so a wrong bind DN or password or an unreachable server makes
        // construction fail.
        try {
            init();
            initialBindContext = new ServerLdapInitialBindContext(getEnvironment(), connCtls, startTlsConfiguration, anonymousBind, bindDN, bindPassword);
        } catch (AuthenticationNotSupportedException ane) {
            Optional<String> optionalMessage = AuthenticationExceptionAnalyzer.analyzeException(ane);
            if (optionalMessage.isPresent()) {
                throw new AuthenticationConfigurationException(optionalMessage.get(), ane);
            }
            throw new AuthenticationConfigurationException("There was a problem with the chosen authentication. Error message: \"" + ane.getMessage() + "\"", ane);
        } catch (AuthenticationException ae) {
            // The anonymousBind flag is passed along so the analysis can tell an anonymous bind
            // apart from a bind with credentials.
            Optional<String> optionalMessage = AuthenticationExceptionAnalyzer.analyzeException(ae, anonymousBind);
            if (optionalMessage.isPresent()) {
                throw new AuthenticationConfigurationException(optionalMessage.get(), ae);
            }
            throw new AuthenticationConfigurationException("There was a problem with authentication against the LDAP server: \"" + ae.getMessage() + "\"", ae);
        } catch (CommunicationException ce) {
            // CommunicationException is checked for SSL-related causes first; anything else gets
            // the generic communication message.
            Optional<String> optionalMessage = AuthenticationExceptionAnalyzer.analyzeSslException(ce);
            if (optionalMessage.isPresent()) {
                throw new AuthenticationConfigurationException(optionalMessage.get(), ce);
            }
            throw new AuthenticationConfigurationException("There was a problem communicating with the server. Error message: \"" + ce.getMessage() + "\"", ce);
        } catch (Exception e) {
            throw new AuthenticationConfigurationException("Error during authentication init. Error message: \"" + e.getMessage() + "\"", e);
        }
    }

    @Override
    protected void addEnvironmentVariables(Map<String, String> env) {
        if (sslCertCheckDisabled && encryption == LdapConfiguration.ENCRYPTION.SSL) {
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactoryAcceptAll.class.getCanonicalName());
        } else if (encryption != LdapConfiguration.ENCRYPTION.SSL) {
            env.put("com.sun.jndi.ldap.connect.timeout", "120000");
            env.put("com.sun.jndi.ldap.read.timeout", "120000");
        }
    }

    @Override
    protected ServerContext initContextForUser(String userId) throws NamingException, LoginException {
        // Each user context gets its own StartTLS configuration built from the same settings,
        // instead of sharing the field that close() releases.
        ApplyStartTlsConfiguration startTlsConfiguration = new ApplyStartTlsConfiguration(encryption, sslCertCheckDisabled);
        ServerContext context;
        if (userId.equals("root")) {
            context = new ServerLdapLoginContext(true, userId, connCtls, getEnvironment(), getAdditionalEnv(), startTlsConfiguration);
        } else if (useGSSAPI) {
            context = new ServerGssapiLoginContext(userId, realm, connCtls, getEnvironment(), getAdditionalEnv(), startTlsConfiguration);
        } else {
            context = new ServerLdapLoginContext(false, userId, connCtls, getEnvironment(), getAdditionalEnv(), startTlsConfiguration);
        }

        // Registered in the inherited contexts map under the user id, so a later call for the same
        // id replaces the earlier entry.
        contexts.put(userId, context);
        return context;
    }

    @Override
    protected String getUserDN(String userId) throws NamingException {
        NamingEnumeration enu = null;
        try {
            logger.debug("Getting user DN for: " + userId);
            String DN = "";
            final String[] ATTR = { "gecos" };
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningAttributes(ATTR);
            // Example: with uidAttr "uid" and userId "a*b", the filter is
            // "(&(objectClass=posixAccount)(uid=a\2ab))"; the escaping stops the id from acting as
            // a wildcard.
            String filt = "(&(objectClass=" + objectClass + ")(" + uidAttr + "=" + escapeFilterValue(userId) + "))";
            logger.debug("Performing DN search with User DN:" + userDN + ", Filter:" + filt);
            enu = initialBindContext.search(userDN, filt, ctls);
            if (enu.hasMoreElements()) {
                DN = ((SearchResult) enu.nextElement()).getNameInNamespace();
            }
            logger.debug("Result DN for " + userId + " is " + DN);
            return DN;
        } finally {
            // The enumeration is closed in every case, and a failure to close is only logged so
            // that it never hides the result or the original exception.
            if (enu != null) {
                try {
                    enu.close();
                } catch (NamingException e) {
                    logger.info("Closing NamingEnumeration failed", e);
                }
            }
        }
    }

    /**
     * Reads one attribute of the first user entry that matches getUserSearchFilter, always through
     * the bind context. The result is an empty string when no entry matches, the attribute is
     * absent, or it holds more than one value. It is never null.
     */
    private String getUserAttribute(String userId, String attr) throws NamingException {
        NamingEnumeration enu = null;
        try {
            logger.debug("Getting user " + attr + " for: " + userId);
            String attr_value = "";
            String[] attributeExtractionAttribute = { attr };
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningAttributes(attributeExtractionAttribute);
            String filt = getUserSearchFilter(userId);
            logger.debug("Performing User attribute search with User DN:" + userDN + ", Filter:" + filt);
            enu = initialBindContext.search(userDN, filt, ctls);
            if (enu.hasMoreElements()) {
                Attribute atr = ((SearchResult) enu.nextElement()).getAttributes().get(attr);
                if (atr != null && atr.size() == 1) {
                    // Concatenating with "" turns any attribute value type into its string form.
                    attr_value = "" + atr.get(0);
                }
            }
            logger.debug("User attribute result for " + userId + " for attribute " + attr + " is " + attr_value);
            return attr_value;
        } finally {
            if (enu != null) {
                try {
                    enu.close();
                } catch (NamingException e) {
                    logger.info("Closing NamingEnumeration failed", e);
                }
            }
        }
    }

    @Override
    SearchContext createSearchContext(LdapConfiguration.LDAP_OPERATIONS operation, String userId) throws LoginException, NamingException {
        if (usesBindDn(operation)) {
            return initialBindContext;
        } else {
            return getContextForUser(userId);
        }
    }

    private boolean usesBindDn(LdapConfiguration.LDAP_OPERATIONS operation) {
        // Reads useBindDnFor first, so that list has to be set before any operation reaches this
        // check.
        return useBindDnFor.contains(operation) && !anonymousBind;
    }

    @Override
    public List<String> getUsers(Session connInfo) {
        List<String> userIdList = new ArrayList<>();
        NamingEnumeration ldapResult = null;
        try {
            final String[] attr = new String[] { uidAttr };
            SearchControls control = new SearchControls();
            control.setSearchScope(SearchControls.SUBTREE_SCOPE);
            control.setReturningAttributes(attr);
            String filt = "(objectClass=" + objectClass + ")";
            SearchContext searchContext = createSearchContext(LdapConfiguration.LDAP_OPERATIONS.GET_ALL_USERS, connInfo.getUserId());
            ldapResult = searchContext.search(userDN, filt, control);
            while (ldapResult.hasMoreElements()) {
                SearchResult resultRec = (SearchResult) ldapResult.nextElement();
                Attribute resAttr = resultRec.getAttributes().get(uidAttr);
                // Takes only the first value of the uid attribute of each entry.
                userIdList.add((String) resAttr.get());
            }
            java.util.Collections.sort(userIdList);
        } catch (Exception e) {
            // Only the log text depends on which context was used; the outcome is the same.
            if (usesBindDn(LdapConfiguration.LDAP_OPERATIONS.GET_ALL_USERS)) {
                logger.warn("Unable to list users with initial bind context", e);
            } else {
                logger.warn("Unable to list users with user context: " + connInfo.getUserId(), e);
            }
        } finally {
            if (ldapResult != null) {
                try {
                    ldapResult.close();
                } catch (NamingException e) {
                    logger.info("Unable to close NamingEnumeration", e);
                }
            }
        }
        return userIdList;
    }

    @Override
    public List<String> getAllGroups(final Session connInfo) throws Authenticator.UserGroupException {
        logger.debug("LDAP Getting all groups");
        try {
            SearchContext ctx = createSearchContext(LdapConfiguration.LDAP_OPERATIONS.GET_ALL_GROUPS, connInfo.getUserId());
            // The anonymous action reads groupNameAttr, memberAttr and groupDN from this instance,
            // so they must be settled before any call.
            PrivilegedActionResult<List<String>> actionResult = ctx.performAction(new PrivilegedAction<PrivilegedActionResult<List<String>>>() {
                public PrivilegedActionResult<List<String>> run() {
                    PrivilegedActionResult<List<String>> result = new PrivilegedActionResult<List<String>>();
                    NamingEnumeration ldapResult = null;
                    try {
                        List<String> groupIdList = new ArrayList<String>();
                        final String[] attr = new String[] { groupNameAttr, memberAttr };
                        SearchControls control = new SearchControls();
                        control.setSearchScope(SearchControls.SUBTREE_SCOPE);
                        control.setReturningAttributes(attr);
                        String filt = "(objectClass=posixGroup)";
                        ldapResult = ctx.search(groupDN, filt, control);
                        logger.debug("LDAP groups:");
                        while (ldapResult.hasMoreElements()) {
                            SearchResult resultRec = (SearchResult) ldapResult.nextElement();
                            Attribute resAttr = resultRec.getAttributes().get(groupNameAttr);
                            String groupName = (String) resAttr.get();
                            logger.debug(" - " + groupName);
                            groupIdList.add(groupName);
                        }
                        // The list is sorted before the admin group is appended, so an added admin
                        // group ends up last.
                        java.util.Collections.sort(groupIdList);
                        result.setReturnObj(groupIdList);
                    } catch (NamingException e) {
                        result.setError(true);
                        result.setNamingException(e);
                    }
                    return result;
                }
            });
            if (actionResult.isError()) {
                throw new Authenticator.UserGroupException(actionResult.getNamingException());
            } else {
                List<String> allGroups = actionResult.getReturnObj();
                String adminGroup = getAdminGroupID();
                // The configured admin group is listed even when it has no directory entry, unless
                // it is empty or already present.
                if (!Null.isEmpty(adminGroup) && !allGroups.contains(adminGroup)) {
                    allGroups.add(adminGroup);
                }
                return filterValidXmlGroups(allGroups);
            }
        } catch (Exception e) {
            if (usesBindDn(LdapConfiguration.LDAP_OPERATIONS.GET_ALL_GROUPS)) {
                logger.warn("Unable to list all groups with initial bind context", e);
            } else {
                logger.warn("Unable to list all groups with user context: " + connInfo.getUserId(), e);
            }
            throw new Authenticator.UserGroupException(e);
        }
    }

    /**
     * Keeps the names for which the inherited isValidXml holds, in their original order, and
     * returns a new list.
     */
    private List<String> filterValidXmlGroups(List<String> groups) {
        return groups.stream().filter(g -> isValidXml(g)).collect(Collectors.toList());
    }


    @Override
    public List<String> getUsersInGroup(String groupName, Session connInfo) throws Authenticator.UserGroupException {
        return null;
    }

    /**
     * Adds the user's primary group, found through the gidNumber attribute, to the groups that
     * list the user in memberAttr. If the gidNumber lookup throws, the error is logged and the
     * search goes on with an empty primary group value.
     */
    public List<String> getGroupsForUser(String userId, Session session) throws NamingException, LoginException {
        String primaryGroupId = "";
        try {
            primaryGroupId = getUserAttribute(userId, "gidNumber");
        } catch (Exception e) {
            logger.error("Unable to lookup primary group (gidNumber) value for user " + userId + ". " +
                "Group membership for this user will based on explicit group membership only, thus " +
                memberAttr + " attributes on group objects.", e);
        }
        return searchGroupsForUser(userId, session, Optional.ofNullable(primaryGroupId));
    }

    /**
     * The context is chosen from the session's user, not from userId, so one user can look up
     * another user's groups through their own context or the bind context. A search failure is
     * logged and its NamingException is rethrown.
     */
    private final List<String> searchGroupsForUser(final String userId, Session session, final Optional<String> primaryGroupId) throws NamingException, LoginException {
        logger.debug("LDAP Get groups for: " + userId);
        String uid = userId;
        SearchContext ctx = createSearchContext(LdapConfiguration.LDAP_OPERATIONS.GET_GROUPS_FOR_USER, session.getUserId());
        PrivilegedActionResult<List<String>> actionResult = ctx.performAction(new PrivilegedAction<PrivilegedActionResult<List<String>>>() {
            public PrivilegedActionResult<List<String>> run() {
                PrivilegedActionResult<List<String>> result = new PrivilegedActionResult<List<String>>();
                NamingEnumeration ldapResult = null;
                try {
                    List<String> groupIdList = new ArrayList<String>();
                    final String[] attr = new String[]{groupNameAttr};
                    SearchControls control = new SearchControls();
                    control.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    control.setReturningAttributes(attr);

                    String filter;
                    // Example: uid "u1", memberAttr "memberUid" and primary group "100" give
                    // "(|(memberUid=u1)(gidNumber=100))". The user id is escaped, and the gid
                    // value is inserted as read from the directory.
                    if (primaryGroupId.isPresent()) {
                        filter = "(|(" + memberAttr + "=" + escapeFilterValue(uid) + ")(" + "gidNumber" + "=" + primaryGroupId.get() + "))";
                    } else {
                        filter = memberAttr + "=" + escapeFilterValue(uid);
                    }
                    ldapResult = ctx.search(groupDN, filter, control);
                    logger.debug("Groups where " + uid + " is a member of: ");
                    while (ldapResult.hasMoreElements()) {
                        SearchResult resultRec = (SearchResult) ldapResult.nextElement();
                        Attribute resAttr = resultRec.getAttributes().get(groupNameAttr);
                        String groupName = (String) resAttr.get();
                        groupIdList.add(groupName);
                        logger.debug(" - " + groupName);
                    }
                    java.util.Collections.sort(groupIdList);
                    result.setReturnObj(groupIdList);
                } catch (NamingException e) {
                    result.setError(true);
                    result.setNamingException(e);
                } finally {
                    if (ldapResult != null) {
                        try {
                            ldapResult.close();
                        } catch (NamingException e) {
                            logger.info("Closing NamingEnumeration failed", e);
                        }
                    }
                }
                return result;
            }
        });
        if (actionResult.isError()) {
            if (usesBindDn(LdapConfiguration.LDAP_OPERATIONS.GET_GROUPS_FOR_USER)) {
                logger.warn("Unable to list membership groups with initial bind context", actionResult.getNamingException());
            } else {
                logger.warn("Unable to list membership groups with username context: " + session.getUserId(), actionResult.getNamingException());
            }
            throw actionResult.getNamingException();
        }
        // The filter is applied after sorting, so the remaining names stay sorted.
        return filterValidXmlGroups(actionResult.getReturnObj());
    }

    @Override
    public void addGroup(String groupName, Session connInfo) throws Authenticator.UserGroupException {
    }

    @Override
    public void removeGroup(final String groupName, final Session connInfo) throws Authenticator.UserGroupException {
    }

    @Override
    public void addUserToGroup(String userId, final String groupName, final Session connInfo) throws Authenticator.UserGroupException {
    }

    @Override
    public void removeUserFromGroup(final String userId, final String groupName, final Session connInfo) throws Authenticator.UserGroupException {
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected boolean useFastBind() {
        return false;
    }

    /**
     * Final, so subclasses cannot change the base DN the constructor validated as non-empty.
     */
    @Override
    protected final String getBaseDN() {
        return baseDN;
    }

    @Override
    public void addListener(UsersGroupsChangedListener listener) {
    }

    @Override
    public void removeListener(UsersGroupsChangedListener listener) {
    }

    @Override
    protected String getUserSearchFilter(String userId) {
        return "(&(objectClass=" + objectClass + ")(" + uidAttr + "=" + escapeFilterValue(userId) + "))";
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Null input comes back as null; an empty string comes back as an empty string.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each character is handled once in a single pass, so the backslashes this adds are not
        // escaped again. Example: "a(b)" becomes "a\28b\29". Characters not listed, including
        // non-ASCII ones, are copied unchanged.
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

    @Override
    public void close() throws IOException {
        startTlsConfiguration.close();
        if (initialBindContext != null) {
            try {
                initialBindContext.close();
            } catch (NamingException e) {
                logger.info("Unable to close", e);
            }
        }
    }

    @Override
    public String getAdminGroupID() {
        return adminGroup;
    }
}
