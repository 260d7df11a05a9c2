package com.zalvevio.client.thin.model.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ModelQueryResults implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ModelQueryResults() {
    }
}
