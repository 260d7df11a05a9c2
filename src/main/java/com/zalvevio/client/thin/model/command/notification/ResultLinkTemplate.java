package com.zalvevio.client.thin.model.command.notification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ResultLinkTemplate implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String encoding;
    private String templateUrl;

    public ResultLinkTemplate() {
    }

    public String getEncoding() {
        return encoding;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
