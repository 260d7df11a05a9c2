/*
 * Bean for the authentication module: a ServerConfiguration subclass holding one
 * LdapConfiguration, null until set; ServerConfigurationModule builds it for SUBSYSTEM_AUTH
 * through createDefault.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;

public class AuthenticationConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private LdapConfiguration ldapConfiguration;

    public AuthenticationConfiguration() {
    }

    public LdapConfiguration getLdapConfiguration() {
        return ldapConfiguration;
    }

    public void setLdapConfiguration(LdapConfiguration ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }
}
