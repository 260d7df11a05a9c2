/*
 * Empty automatic-import result, shared through the NULL_INSTANCE constant.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class NullAutomaticImportResult implements AutomaticImportResult {

    public static final NullAutomaticImportResult NULL_INSTANCE = new NullAutomaticImportResult();
}
