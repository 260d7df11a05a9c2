/*
 * Adds no state of its own; it is a TransportPersistenceContainer told apart from others only by
 * its class.
 */
package com.zalvevio.client.thin.model.persistence;

import java.io.Serializable;

public class TransportPersistenceModel extends TransportPersistenceContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    public TransportPersistenceModel() {
    }
}
