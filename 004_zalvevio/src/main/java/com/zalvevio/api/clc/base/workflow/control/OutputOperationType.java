/*
 * Lists the kinds of output operation; collecting is the only one.
 */
package com.zalvevio.api.clc.base.workflow.control;

public enum OutputOperationType {
    COLLECT
}
