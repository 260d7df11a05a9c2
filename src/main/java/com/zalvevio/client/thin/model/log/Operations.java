/*
 * Serializable holder whose only content is the nested OperationsLogged enum, the operation kinds
 * that LogEntry records.
 */
package com.zalvevio.client.thin.model.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class Operations implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public Operations() {
    }

    public enum OperationsLogged {
        execute, login, logout, serverLifeCycle, setServerConfiguration, executeQueue, executionBegin;
    }
}
