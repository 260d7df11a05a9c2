/*
 * A stateless ServiceException subtype. With the no-argument constructor, getMessage returns null,
 * because neither the stored message nor Exception's own message is set.
 */
package com.zalvevio.client.thin.model.exceptions;

public class DirectCommandInstallationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public DirectCommandInstallationException() {
        super();
    }

    public DirectCommandInstallationException(String message) {
        super(message);
    }

    public DirectCommandInstallationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DirectCommandInstallationException(Throwable cause) {
        super(cause);
    }
}
