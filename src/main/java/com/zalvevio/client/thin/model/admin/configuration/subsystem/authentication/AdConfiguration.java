package com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication;

public class AdConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String adminGroup;
    private boolean cacheTimeout;
    private java.lang.String domain;
    private com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration.ENCRYPTION encryption;
    private java.lang.String groupsDN;
    private java.lang.String host;
    private int port;
    private boolean sslCertificateCheckDisabled;

    public AdConfiguration() {
    }

    public java.lang.String getAdminGroup() {
        return adminGroup;
    }

    public boolean getCacheTimeout() {
        return cacheTimeout;
    }

    public java.lang.String getDomain() {
        return domain;
    }

    public com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration.ENCRYPTION getEncryption() {
        return encryption;
    }

    public java.lang.String getGroupsDN() {
        return groupsDN;
    }

    public java.lang.String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSslCertificateCheckDisabled() {
        return sslCertificateCheckDisabled;
    }
}
