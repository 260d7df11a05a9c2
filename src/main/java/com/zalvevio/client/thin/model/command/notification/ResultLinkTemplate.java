package com.zalvevio.client.thin.model.command.notification;

public class ResultLinkTemplate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean encoding;
    private java.lang.String templateUrl;

    public ResultLinkTemplate() {
    }

    public boolean getEncoding() {
        return encoding;
    }

    public java.lang.String getTemplateUrl() {
        return templateUrl;
    }
}
