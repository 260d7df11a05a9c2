package com.zalvevio.client.thin.model.log;

public class LogQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object processIds;
    private long beforeThisDate;
    private long onOrAfterThisDate;
    private int windowTo;

    public LogQuery() {
    }

    public java.lang.Object getProcessIds() {
        return processIds;
    }

    public void setBeforeThisDate(long arg0) {
        this.beforeThisDate = arg0;
    }

    public void setOnOrAfterThisDate(long arg0) {
        this.onOrAfterThisDate = arg0;
    }

    public void setWindowTo(int arg0) {
        this.windowTo = arg0;
    }
}
