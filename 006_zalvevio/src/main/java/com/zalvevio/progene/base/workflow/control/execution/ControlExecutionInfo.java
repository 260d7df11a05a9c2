package com.zalvevio.progene.base.workflow.control.execution;

/**
 * marker
 */
interface ControlExecutionInfo {
}
