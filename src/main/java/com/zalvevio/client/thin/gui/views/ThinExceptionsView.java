package com.zalvevio.client.thin.gui.views;

public class ThinExceptionsView implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List<com.zalvevio.client.thin.model.exceptions.ThinException> processExceptions;

    public ThinExceptionsView() {
    }

    public ThinExceptionsView(java.util.List<com.zalvevio.client.thin.model.exceptions.ThinException> processExceptions) {
        this.processExceptions = processExceptions;
    }
}
