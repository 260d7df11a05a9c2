package com.zalvevio.client.thin.model.notification;

public class NotificationParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String parameterValue;
    private boolean password;

    public NotificationParameter() {
    }

    public java.lang.String getParameterValue() {
        return parameterValue;
    }

    public boolean isPassword() {
        return password;
    }

    public void setParameterValue(java.lang.String arg0) {
        this.parameterValue = arg0;
    }
}
