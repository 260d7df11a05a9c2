/*
 * Content of one notification: a subject, a plain-text body, an HTML body and a list of
 * NotificationUrl links. ICommandOutputDestiller.createDescriptionOf produces one, and channels
 * receive that destiller in publish.
 */
package com.zalvevio.client.thin.model.notification.message;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationMessage implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The two body forms are independent strings; nothing here keeps them in step, and either may
     * be null.
     */
    private String body;
    private String bodyHtml;
    /**
     * Starts empty, and the getter returns the live list.
     */
    private List<NotificationUrl> notificationUrls = new ArrayList<>();
    private String subject;

    public NotificationMessage() {
    }

    public String getBody() {
        return body;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public List<NotificationUrl> getNotificationUrls() {
        return notificationUrls;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public void setNotificationUrls(List<NotificationUrl> notificationUrls) {
        this.notificationUrls = notificationUrls;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
