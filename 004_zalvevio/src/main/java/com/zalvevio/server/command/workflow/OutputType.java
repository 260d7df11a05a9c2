package com.zalvevio.server.command.workflow;

/**
 * Object that is produced by a workflow---a workflow output, an intermediate
 * result for a distributed job, or a result copied over from a sub-workflow.
 */
enum OutputType {
    /**
     * Constants follow the class comment: workflow output, intermediate result of a distributed
     * job, and result copied from a sub-workflow.
     */
    OUTPUT,
    INTERMEDIATE,
    COPY;
}
