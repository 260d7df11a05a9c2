package com.zalvevio.client.thin.gui.views;

public class ClcUrlParameterHtml implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter obj;

    public ClcUrlParameterHtml() {
    }

    public ClcUrlParameterHtml(com.zalvevio.client.thin.model.clcurl.ClcUrlParameter obj) {
        this.obj = obj;
    }
}
