package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportNeighborhoodMap implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public TransportNeighborhoodMap() {
    }
}
