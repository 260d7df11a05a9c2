package com.zalvevio.client.thin.model.persistence;

public class TransportNeighborhoodMap implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public TransportNeighborhoodMap() {
    }
}
