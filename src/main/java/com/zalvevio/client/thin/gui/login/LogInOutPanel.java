package com.zalvevio.client.thin.gui.login;

public class LogInOutPanel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public LogInOutPanel() {
    }
}
