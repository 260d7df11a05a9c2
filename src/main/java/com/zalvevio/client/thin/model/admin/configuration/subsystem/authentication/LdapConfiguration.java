/*
 * Holds the settings for LDAP authentication as a plain bean that can travel by Java serialization
 * and by GWT RPC, which is why it implements both marker interfaces and keeps a public no-argument
 * constructor. Each field is read and written only through its own getter and setter, with no
 * checks and no logic linking fields, so any rule between them lives with the code that fills or
 * reads the object. The two nested enums give the allowed encryption modes and the operation kinds
 * that the useBindDnFor list can hold.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LdapConfiguration implements Serializable, IsSerializable {

    /**
     * Fixed at 1 so Java serialization keeps accepting stored or sent instances as long as the
     * fields stay compatible; changing it makes earlier serialized forms fail to read.
     */
    private static final long serialVersionUID = 1L;

    private String adminGroup;
    private String baseDN;
    private String bindDN;
    private String bindPassword;
    /**
     * A primitive, so it reads 0 until setCacheTimeout is called; the unit is not fixed by this
     * class.
     */
    private int cacheTimeout;
    /**
     * Null until setEncryption is called; once set it can only be PLAIN_TEXT or SSL.
     */
    private LdapConfiguration.ENCRYPTION encryption;
    private String groupNameAttr;
    private String groupsDN;
    private String host;
    private String krbConfig;
    private String membershipAttr;
    /**
     * Reads 0 until set, and any int is accepted, including values outside 1 to 65535, so any
     * range check has to happen where the value is filled or used.
     */
    private int port;
    private String realm;
    private String uidAttr;
    /**
     * Starts as an empty ArrayList, so a fresh instance never returns null from getUseBindDnFor; a
     * setter call with null replaces the list with null.
     */
    private List<LdapConfiguration.LDAP_OPERATIONS> useBindDnFor = new ArrayList<>();
    private String usersDN;
    private boolean gssapi;
    private boolean sslCertificateCheckDisabled;

    public LdapConfiguration() {
    }

    public String getAdminGroup() {
        return adminGroup;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public String getBindDN() {
        return bindDN;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public int getCacheTimeout() {
        return cacheTimeout;
    }

    public LdapConfiguration.ENCRYPTION getEncryption() {
        return encryption;
    }

    public String getGroupNameAttr() {
        return groupNameAttr;
    }

    public String getGroupsDN() {
        return groupsDN;
    }

    public String getHost() {
        return host;
    }

    public String getKrbConfig() {
        return krbConfig;
    }

    public String getMembershipAttr() {
        return membershipAttr;
    }

    public int getPort() {
        return port;
    }

    public String getRealm() {
        return realm;
    }

    public String getUidAttr() {
        return uidAttr;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this configuration
     * directly.
     */
    public List<LdapConfiguration.LDAP_OPERATIONS> getUseBindDnFor() {
        return useBindDnFor;
    }

    public String getUsersDN() {
        return usersDN;
    }

    public boolean isGssapi() {
        return gssapi;
    }

    public boolean isSslCertificateCheckDisabled() {
        return sslCertificateCheckDisabled;
    }

    public void setAdminGroup(String adminGroup) {
        this.adminGroup = adminGroup;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public void setBindDN(String bindDN) {
        this.bindDN = bindDN;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public void setCacheTimeout(int cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public void setEncryption(LdapConfiguration.ENCRYPTION encryption) {
        this.encryption = encryption;
    }

    public void setGroupNameAttr(String groupNameAttr) {
        this.groupNameAttr = groupNameAttr;
    }

    public void setGroupsDN(String groupsDN) {
        this.groupsDN = groupsDN;
    }

    public void setGssapi(boolean gssapi) {
        this.gssapi = gssapi;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setKrbConfig(String krbConfig) {
        this.krbConfig = krbConfig;
    }

    public void setMembershipAttr(String membershipAttr) {
        this.membershipAttr = membershipAttr;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setSslCertificateCheckDisabled(boolean sslCertificateCheckDisabled) {
        this.sslCertificateCheckDisabled = sslCertificateCheckDisabled;
    }

    public void setUidAttr(String uidAttr) {
        this.uidAttr = uidAttr;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show up here;
     * passing null makes getUseBindDnFor return null.
     */
    public void setUseBindDnFor(List<LdapConfiguration.LDAP_OPERATIONS> useBindDnFor) {
        this.useBindDnFor = useBindDnFor;
    }

    public void setUsersDN(String usersDN) {
        this.usersDN = usersDN;
    }

    /**
     * Encryption modes a connection can be set to; the field holding one stays null until
     * setEncryption is called.
     */
    public enum ENCRYPTION {
        PLAIN_TEXT, SSL;
    }

    /**
     * Operation kinds that can be put in useBindDnFor; the list may hold a kind more than once,
     * because nothing here removes duplicates.
     */
    public enum LDAP_OPERATIONS {
        GET_USER_METADATA, GET_ALL_USERS, GET_ALL_GROUPS, GET_GROUPS_FOR_USER;
    }
}
