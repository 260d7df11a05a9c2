/*
 * Values held by IterateParameters' metadataSourceTypes key.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

public enum MetadataValueSourceType {
    TABLE_OBJECT,
    FILE,
    EMBEDDED;
}
