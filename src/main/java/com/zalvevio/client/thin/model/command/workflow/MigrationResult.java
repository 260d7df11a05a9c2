package com.zalvevio.client.thin.model.command.workflow;

public class MigrationResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object errors;
    private java.lang.Object messages;

    public MigrationResult() {
    }

    public java.lang.Object getErrors() {
        return errors;
    }

    public java.lang.Object getMessages() {
        return messages;
    }
}
