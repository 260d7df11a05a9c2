package com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication;

public class LdapConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String adminGroup;
    private java.lang.String baseDN;
    private java.lang.String bindDN;
    private java.lang.String bindPassword;
    private boolean cacheTimeout;
    private LdapConfiguration.ENCRYPTION encryption;
    private java.lang.String groupNameAttr;
    private java.lang.String groupsDN;
    private java.lang.String host;
    private java.lang.String krbConfig;
    private java.lang.String membershipAttr;
    private int port;
    private java.lang.String realm;
    private java.lang.String uidAttr;
    private java.util.List<com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration.LDAP_OPERATIONS> useBindDnFor;
    private boolean usersDN;
    private boolean gssapi;
    private boolean sslCertificateCheckDisabled;

    public LdapConfiguration() {
    }

    public java.lang.String getAdminGroup() {
        return adminGroup;
    }

    public java.lang.String getBaseDN() {
        return baseDN;
    }

    public java.lang.String getBindDN() {
        return bindDN;
    }

    public java.lang.String getBindPassword() {
        return bindPassword;
    }

    public boolean getCacheTimeout() {
        return cacheTimeout;
    }

    public LdapConfiguration.ENCRYPTION getEncryption() {
        return encryption;
    }

    public java.lang.String getGroupNameAttr() {
        return groupNameAttr;
    }

    public java.lang.String getGroupsDN() {
        return groupsDN;
    }

    public java.lang.String getHost() {
        return host;
    }

    public java.lang.String getKrbConfig() {
        return krbConfig;
    }

    public java.lang.String getMembershipAttr() {
        return membershipAttr;
    }

    public int getPort() {
        return port;
    }

    public java.lang.String getRealm() {
        return realm;
    }

    public java.lang.String getUidAttr() {
        return uidAttr;
    }

    public java.util.List<com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration.LDAP_OPERATIONS> getUseBindDnFor() {
        return useBindDnFor;
    }

    public boolean getUsersDN() {
        return usersDN;
    }

    public boolean isGssapi() {
        return gssapi;
    }

    public boolean isSslCertificateCheckDisabled() {
        return sslCertificateCheckDisabled;
    }

    public void setBindPassword(java.lang.String arg0) {
        this.bindPassword = arg0;
    }

    public enum ENCRYPTION {
        PLAIN_TEXT, SSL;
    }

    public enum LDAP_OPERATIONS {
        GET_USER_METADATA, GET_ALL_USERS, GET_ALL_GROUPS, GET_GROUPS_FOR_USER;
    }
}
