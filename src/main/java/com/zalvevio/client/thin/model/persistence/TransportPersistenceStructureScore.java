package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceStructureScore implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object score;
    private java.util.List<com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure> structures;

    public TransportPersistenceStructureScore() {
    }

    public java.lang.Object getScore() {
        return score;
    }

    public java.util.List<com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure> getStructures() {
        return structures;
    }
}
