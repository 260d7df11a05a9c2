package com.zalvevio.client.thin.model.command.algo;

public class AlgoReference implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String algoName;

    public AlgoReference() {
    }

    public void setAlgoName(java.lang.String arg0) {
        this.algoName = arg0;
    }
}
