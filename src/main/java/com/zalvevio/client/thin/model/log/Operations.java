package com.zalvevio.client.thin.model.log;

public class Operations implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public Operations() {
    }

    public enum OperationsLogged {
        execute, login, logout, serverLifeCycle, setServerConfiguration;
    }
}
