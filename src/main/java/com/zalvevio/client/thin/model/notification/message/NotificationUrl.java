package com.zalvevio.client.thin.model.notification.message;

public class NotificationUrl implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object description;
    private java.lang.Object resultUrlClc;
    private java.lang.String resultUrlHttp;

    public NotificationUrl() {
    }

    public void setDescription(java.lang.Object arg0) {
        this.description = arg0;
    }

    public void setResultUrlClc(java.lang.Object arg0) {
        this.resultUrlClc = arg0;
    }

    public void setResultUrlHttp(java.lang.String arg0) {
        this.resultUrlHttp = arg0;
    }
}
