package com.zalvevio.client.thin.model.command.notification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ResultLinkTemplate implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private boolean encoding;
    private String templateUrl;

    public ResultLinkTemplate() {
    }

    public boolean getEncoding() {
        return encoding;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
