/*
 * Immutable outcome of a connection check: a required message plus flags telling whether it
 * concerns the source side, the target side, or both. Instances come only from the nested builder,
 * reached through begin(), whose finish() validates and copies its state.
 */
package com.zalvevio.api.clc.base.workflow.validate;

public class WorkflowConnectionValidationAddOnResult {

    private final String message;
    private final boolean appliesToSource;
    private final boolean appliesToTarget;

    private WorkflowConnectionValidationAddOnResult(String message, boolean appliesToSource, boolean appliesToTarget) {
        this.message = message;
        this.appliesToSource = appliesToSource;
        this.appliesToTarget = appliesToTarget;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAppliesToSource() {
        return appliesToSource;
    }

    public boolean isAppliesToTarget() {
        return appliesToTarget;
    }


    public static Builder begin() {
        return new Builder();
    }



    public static class Builder {

        private String message;
        private boolean appliesToSource;
        private boolean appliesToTarget;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Flags can only be switched on, so a builder left untouched yields a result that applies
         * to neither side.
         */
        public Builder appliesToSource() {
            this.appliesToSource = true;
            return this;
        }

        public Builder appliesToTarget() {
            this.appliesToTarget = true;
            return this;
        }

        public WorkflowConnectionValidationAddOnResult finish() {
            // Finishing without a message throws IllegalStateException. The builder stays usable,
            // and each finish creates a new result from its current state.
            if (message == null)
                throw new IllegalStateException("Some validation message should be set");
            return new WorkflowConnectionValidationAddOnResult(message, appliesToSource, appliesToTarget);
        }
    }
}
