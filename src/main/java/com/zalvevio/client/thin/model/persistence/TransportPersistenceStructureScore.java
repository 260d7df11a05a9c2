/*
 * Groups a list of structures under one score. The score is a boxed Float and so can be null. The
 * list starts empty, and setStructures stores the given list itself rather than a copy.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransportPersistenceStructureScore implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Float score;
    private List<TransportPersistenceStructure> structures = new ArrayList<>();

    public TransportPersistenceStructureScore() {
    }

    public Float getScore() {
        return score;
    }

    public List<TransportPersistenceStructure> getStructures() {
        return structures;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public void setStructures(List<TransportPersistenceStructure> structures) {
        this.structures = structures;
    }
}
