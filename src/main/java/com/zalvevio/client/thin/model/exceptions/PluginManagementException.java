/*
 * A ServiceException that may also carry a plugin id string, which is read back through
 * getPluginId.
 */
package com.zalvevio.client.thin.model.exceptions;

public class PluginManagementException extends ServiceException {

    private static final long serialVersionUID = 1L;
    private String pluginId;

    public PluginManagementException() {
        super();
    }

    public PluginManagementException(String message) {
        super(message);
    }

    public PluginManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginManagementException(Throwable cause) {
        super(cause);
    }

    /**
     * Same as the (message, cause) constructor with the arguments swapped; pluginId stays null.
     */
    public PluginManagementException(Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * The only constructor that sets pluginId; every other one leaves it null, and there is no
     * setter.
     */
    public PluginManagementException(String message, String pluginId) {
        super(message);
        this.pluginId = pluginId;
    }

    public String getPluginId() {
        return pluginId;
    }
}
