package com.zalvevio.client.thin.model.schedule;

public class Interval implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long milisecondsBetweenExecutions;
    private long milisecondsToFirstExecution;

    public Interval() {
    }

    public void setMilisecondsBetweenExecutions(long arg0) {
        this.milisecondsBetweenExecutions = arg0;
    }

    public void setMilisecondsToFirstExecution(long arg0) {
        this.milisecondsToFirstExecution = arg0;
    }
}
