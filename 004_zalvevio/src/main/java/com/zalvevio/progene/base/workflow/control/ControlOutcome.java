/*
 * Two outcomes of a control check; the default is FAIL.
 */
package com.zalvevio.progene.base.workflow.control;

public enum ControlOutcome {

    FAIL, PROCEED;

    public static ControlOutcome defaultOutcome() {
        return FAIL;
    }
}
