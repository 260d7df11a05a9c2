/*
 * Common view of a workflow source: its SourceType and its name.
 */
package com.zalvevio.progene.base.workflow;

public interface WorkflowSource {
    SourceType getSource();
    String getName();
}
