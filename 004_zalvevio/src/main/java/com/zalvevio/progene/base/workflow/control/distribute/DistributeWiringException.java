/*
 * Subtype of DistributeInlinerException that the inliner throws when a distribute's connections or
 * element ids cannot be rewired.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInlinerException;

public class DistributeWiringException extends DistributeInlinerException {

    private static final long serialVersionUID = 1L;


    public DistributeWiringException(String message) {

        super(message);
    }
}
