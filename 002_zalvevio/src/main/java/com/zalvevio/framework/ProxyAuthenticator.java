/*
 * Supplies proxy credentials to Java networking. The account and the decrypted password are read
 * once from the proxy preferences when the object is built, and each request gets a new
 * PasswordAuthentication holding them.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.plugins.preferences.ProxyPreference;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {
    private final String username;
    private final String password;
    
    public ProxyAuthenticator() {
        ProxyPreference pp = ProxyPreference.getProxySettings();
        this.username = pp.getAccount();
        this.password = EncryptionUtils.decrypt(pp.getPassword());
    }
    
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
