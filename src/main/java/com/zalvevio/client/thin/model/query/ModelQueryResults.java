package com.zalvevio.client.thin.model.query;

public class ModelQueryResults implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ModelQueryResults() {
    }
}
