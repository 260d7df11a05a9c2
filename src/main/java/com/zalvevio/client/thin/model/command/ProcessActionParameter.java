package com.zalvevio.client.thin.model.command;

public class ProcessActionParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String processActionId;

    public ProcessActionParameter() {
    }

    public String getProcessActionId() {
        return processActionId;
    }
}
