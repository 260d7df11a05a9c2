/*
 * Wraps a single process action id as a serializable object.
 */
package com.zalvevio.client.thin.model.command;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ProcessActionParameter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null until set.
     */
    private String processActionId;

    public ProcessActionParameter() {
    }

    public String getProcessActionId() {
        return processActionId;
    }

    public void setProcessActionId(String processActionId) {
        this.processActionId = processActionId;
    }
}
