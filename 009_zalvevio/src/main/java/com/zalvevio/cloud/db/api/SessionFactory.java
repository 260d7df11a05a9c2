package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;

/**
 * Factory class for cloud session objects.
 */
public final class SessionFactory {

    /**
     * Create session object.
     * 
     * @param settings Connection settings
     * @return Session
     */
    public static CloudSession createSession(ConnectionSettings settings) {
        return new CloudSession(settings);
    }

    /**
     * Create session object with custom authenticator.
     * 
     * @param settings Connection settings
     * @param authenticator Authenticator
     * @return Session
     */
    public static CloudSession createSession(ConnectionSettings settings, Authenticator authenticator) {
        return new CloudSession(settings, authenticator);
    }

}
