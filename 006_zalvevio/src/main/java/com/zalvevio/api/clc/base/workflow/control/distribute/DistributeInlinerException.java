/*
 * Checked exception carrying only a message, declared by DistributeInliner.eliminateDistributes.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

public class DistributeInlinerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributeInlinerException(String message) {
        super(message);
    }

}
