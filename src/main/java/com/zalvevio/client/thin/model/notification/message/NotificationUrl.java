/*
 * One link attached to a notification message: a description, a resultUrlClc value and a
 * resultUrlHttp string.
 */
package com.zalvevio.client.thin.model.notification.message;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class NotificationUrl implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * description and resultUrlClc are typed Object, so readers must know which concrete type was
     * stored and cast it to that type. Only resultUrlHttp is fixed to String.
     */
    private Object description;
    private Object resultUrlClc;
    private String resultUrlHttp;

    public NotificationUrl() {
    }

    public Object getDescription() {
        return description;
    }

    public Object getResultUrlClc() {
        return resultUrlClc;
    }

    public String getResultUrlHttp() {
        return resultUrlHttp;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public void setResultUrlClc(Object resultUrlClc) {
        this.resultUrlClc = resultUrlClc;
    }

    public void setResultUrlHttp(String resultUrlHttp) {
        this.resultUrlHttp = resultUrlHttp;
    }
}
