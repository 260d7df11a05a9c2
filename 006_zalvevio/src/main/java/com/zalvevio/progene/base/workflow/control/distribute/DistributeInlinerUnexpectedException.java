/*
 * Thrown by the inliner when the workflow breaks one of its internal expectations, such as a bean
 * found other than once.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInlinerException;

public class DistributeInlinerUnexpectedException extends DistributeInlinerException {
    
    private static final long serialVersionUID = 1L;
    
    public DistributeInlinerUnexpectedException(final String message) {
        super(message);
    }
    
}
