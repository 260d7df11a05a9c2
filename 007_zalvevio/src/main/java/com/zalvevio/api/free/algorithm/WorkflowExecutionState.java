/*
 * Immutable holder for an executable workflow and a flag for whether result metadata is generated.
 * It is built through a chained builder that begin returns.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.free.algorithm.internal.ExecutableWorkflow;

public class WorkflowExecutionState {

    private final ExecutableWorkflow executableWorkflow;
    private final boolean generateResultMetadata;

    private WorkflowExecutionState(ExecutableWorkflow executableWorkflow, boolean generateResultMetadata) {
        this.executableWorkflow = executableWorkflow;
        this.generateResultMetadata = generateResultMetadata;
    }

    public ExecutableWorkflow getExecutableWorkflow() {
        return executableWorkflow;
    }

    public boolean isGenerateResultMetadata() {
        return generateResultMetadata;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private ExecutableWorkflow executableWorkflow = null;
        /**
         * Metadata generation is on unless the builder is told otherwise, and the workflow stays
         * null if none is set.
         */
        private boolean generateResultMetadata = true;

        public Builder executableWorkflow(ExecutableWorkflow executableWorkflow) {
            this.executableWorkflow = executableWorkflow;
            return this;
        }

        public Builder generateResultMetadata(boolean generateResultMetadata) {
            this.generateResultMetadata = generateResultMetadata;
            return this;
        }

        /**
         * Each call creates a new state from the builder's current values, so one builder can
         * produce several states.
         */
        public WorkflowExecutionState finish() {
            return new WorkflowExecutionState(executableWorkflow, generateResultMetadata);
        }
    }
}
