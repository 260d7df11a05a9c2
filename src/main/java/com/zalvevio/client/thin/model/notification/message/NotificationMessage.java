package com.zalvevio.client.thin.model.notification.message;

public class NotificationMessage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String body;
    private java.lang.String bodyHtml;
    private java.util.List<com.zalvevio.client.thin.model.notification.message.NotificationUrl> notificationUrls;
    private java.lang.String subject;

    public NotificationMessage() {
    }

    public void setBody(java.lang.String arg0) {
        this.body = arg0;
    }

    public void setBodyHtml(java.lang.String arg0) {
        this.bodyHtml = arg0;
    }

    public void setNotificationUrls(java.util.List<com.zalvevio.client.thin.model.notification.message.NotificationUrl> arg0) {
        this.notificationUrls = arg0;
    }

    public void setSubject(java.lang.String arg0) {
        this.subject = arg0;
    }
}
