/*
 * Names an algorithm as a plain string inside a serializable object.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class AlgoReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null until set.
     */
    private String algoName;

    public AlgoReference() {
    }

    public String getAlgoName() {
        return algoName;
    }

    public void setAlgoName(String algoName) {
        this.algoName = algoName;
    }
}
