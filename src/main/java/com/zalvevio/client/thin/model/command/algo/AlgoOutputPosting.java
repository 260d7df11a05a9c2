/*
 * Pairs one text posting from an algorithm with a reference to that algorithm and a timestamp.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class AlgoOutputPosting implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private AlgoReference algoReference;
    private String posting;
    /**
     * A primitive long, so it reads 0 until set.
     */
    private long timestampMilis;

    public AlgoOutputPosting() {
    }

    public AlgoReference getAlgoReference() {
        return algoReference;
    }

    public String getPosting() {
        return posting;
    }

    public long getTimestampMilis() {
        return timestampMilis;
    }

    public void setAlgoReference(AlgoReference algoReference) {
        this.algoReference = algoReference;
    }

    public void setPosting(String posting) {
        this.posting = posting;
    }

    public void setTimestampMilis(long timestampMilis) {
        this.timestampMilis = timestampMilis;
    }
}
