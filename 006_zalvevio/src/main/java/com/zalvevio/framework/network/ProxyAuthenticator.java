package com.zalvevio.framework.network;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.plugins.preferences.ProxyPreference;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator that handles proxy authentication. Note that the username and
 * password provided are always used - even if authentication is not required.
 */

public class ProxyAuthenticator extends Authenticator {

    private final String name;
    private final String password;
    
    /**
     * The account and decrypted password are read once here. Later changes to the proxy preference
     * are not seen by this instance.
     */
    public ProxyAuthenticator() {
        ProxyPreference pp = ProxyPreference.getProxySettings();
        this.name =  pp.getAccount();
        this.password = EncryptionUtils.decrypt(pp.getPassword());
    }

    /**
     * Called when password authorization is needed.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        // A fresh char array is built on every request.
        return new PasswordAuthentication(name, password.toCharArray());
    }

}
