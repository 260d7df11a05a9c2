/*
 * Serializable connection settings: host, port, domain, a groups DN, an admin group, a cache
 * timeout, an encryption choice and a flag for disabling SSL certificate checks. Values are stored
 * as given, with no validation.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class AdConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String adminGroup;
    /**
     * Plain int, 0 until set; this class fixes no unit for it.
     */
    private int cacheTimeout;
    private String domain;
    /**
     * Reuses the ENCRYPTION type nested in LdapConfiguration; null until set.
     */
    private LdapConfiguration.ENCRYPTION encryption;
    private String groupsDN;
    private String host;
    /**
     * Plain int with no range check; 0 until set.
     */
    private int port;
    /**
     * Defaults to false, so certificate checking is not marked disabled unless set.
     */
    private boolean sslCertificateCheckDisabled;

    public AdConfiguration() {
    }

    public String getAdminGroup() {
        return adminGroup;
    }

    public int getCacheTimeout() {
        return cacheTimeout;
    }

    public String getDomain() {
        return domain;
    }

    public LdapConfiguration.ENCRYPTION getEncryption() {
        return encryption;
    }

    public String getGroupsDN() {
        return groupsDN;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSslCertificateCheckDisabled() {
        return sslCertificateCheckDisabled;
    }

    public void setAdminGroup(String adminGroup) {
        this.adminGroup = adminGroup;
    }

    public void setCacheTimeout(int cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setEncryption(LdapConfiguration.ENCRYPTION encryption) {
        this.encryption = encryption;
    }

    public void setGroupsDN(String groupsDN) {
        this.groupsDN = groupsDN;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSslCertificateCheckDisabled(boolean sslCertificateCheckDisabled) {
        this.sslCertificateCheckDisabled = sslCertificateCheckDisabled;
    }
}
