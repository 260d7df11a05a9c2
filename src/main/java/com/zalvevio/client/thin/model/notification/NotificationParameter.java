/*
 * One value of a channel's admin configuration, stored as a string together with a flag that marks
 * it as a password.
 */
package com.zalvevio.client.thin.model.notification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class NotificationParameter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String parameterValue;
    /**
     * This only marks the value; nothing in this class masks or hides parameterValue.
     */
    private boolean password;

    public NotificationParameter() {
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public boolean isPassword() {
        return password;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
