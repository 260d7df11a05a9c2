package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The lazily stored byte arrays fetched together with a requested one, by object id.
 */
public class TransportNeighborhoodMap implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Map<Integer, TransportObjectByteArray> map = new HashMap<Integer, TransportObjectByteArray>();

    public TransportNeighborhoodMap() {
    }

    public Map<Integer, TransportObjectByteArray> getMap() {
        return map;
    }

    public void setMap(Map<Integer, TransportObjectByteArray> map) {
        this.map = map;
    }
}
