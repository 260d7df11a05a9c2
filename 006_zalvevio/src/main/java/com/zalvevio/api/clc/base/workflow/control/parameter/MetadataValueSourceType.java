package com.zalvevio.api.clc.base.workflow.control.parameter;

/**
 * Table, file and embedded sources each have their own key in IterateParameters. UPSTREAM has none
 * there.
 */
public enum MetadataValueSourceType {
    /** Metadata stored in table objects */
    TABLE_OBJECT,
    /** File with metadata */
    FILE,
    /** Metadata embedded in the parameters */
    EMBEDDED,
    /** Metadata coming from an upstream source */
    UPSTREAM
}
