package com.zalvevio.client.thin.model.command.notification;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.PostParameters;

import java.io.Serializable;

public class ResultLinkTemplate implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String encoding;
    private String templateUrl;

    public ResultLinkTemplate() {
    }

    /**
     * The link to a result on the server at the given host and port: the web client, asked to
     * select the object by its clc url.
     */
    public static ResultLinkTemplate createClcServerDefault(String host, String port) {
        ResultLinkTemplate template = new ResultLinkTemplate();
        template.setEncoding("UTF-8");
        template.setTemplateUrl("http://" + host + ":" + port + "/?" + PostParameters.CLC_URL_URL_PARAMETER_KEY
                + "={" + ResultLinkSubstituteParameters.ClcObjectUrl + "}");
        return template;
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
