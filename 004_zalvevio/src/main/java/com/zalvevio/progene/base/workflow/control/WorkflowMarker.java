package com.zalvevio.progene.base.workflow.control;

/**
 * Marker interface.
 */
interface WorkflowMarker {
}
