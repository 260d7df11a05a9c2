/*
 * Holds the execution id, the folder path relative to the top folder and the workflow element
 * whose output should receive that folder's contents. WorkflowMoveToOutputHelper queues these and
 * later hands them to its copy and move hooks.
 */
package com.zalvevio.api.clc.base.workflow.control.pendingmove;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.nio.file.Path;

public class MoveToOutputRequest {

    private final String executionId;
    private final Path relativeToTopFolder;
    private final WorkflowElement targetOutputElement;

    public MoveToOutputRequest(final String executionId, final Path relativeToTopFolder, final WorkflowElement targetOutputElement) {
        this.executionId = executionId;
        this.relativeToTopFolder = relativeToTopFolder;
        this.targetOutputElement = targetOutputElement;
    }

    public String getExecutionId() {
        return executionId;
    }

    public Path getRelativeToTopFolder() {
        return relativeToTopFolder;
    }

    public WorkflowElement getTargetOutputElement() {
        return targetOutputElement;
    }

    @Override
    public String toString() {
        // Used as the text of the warnings that movePendingToOutput logs when a copy or move
        // fails.
        return "Contents of " + relativeToTopFolder + " to " + targetOutputElement;
    }
}
