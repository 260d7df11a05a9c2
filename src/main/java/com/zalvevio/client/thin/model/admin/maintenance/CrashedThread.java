/*
 * A value object for one failed server thread, filled either through the three-argument
 * constructor or field by field with setters after the no-argument one.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A server thread that ended with a failure: when it failed, its message and the message of the
 * failure's cause.
 */
public class CrashedThread implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held as text, so the class neither parses nor orders times; the format is whatever the
     * creator passed.
     */
    private String createdAt;
    private String message;
    /**
     * Null when the no-argument constructor is used and the setter is never called.
     */
    private String causeMessage;

    public CrashedThread() {
    }

    public CrashedThread(String createdAt, String message, String causeMessage) {
        this.createdAt = createdAt;
        this.message = message;
        this.causeMessage = causeMessage;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCauseMessage() {
        return causeMessage;
    }

    public void setCauseMessage(String causeMessage) {
        this.causeMessage = causeMessage;
    }
}
