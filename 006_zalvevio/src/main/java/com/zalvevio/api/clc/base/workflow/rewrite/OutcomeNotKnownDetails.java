/*
 * Immutable value object that describes an element whose outcome a rewrite cannot know in advance.
 * Callers build it with begin(), then the chained Builder setters, then finish(), and pass it to
 * WorkflowRewriteHandler.onOutcomeNotKnownUpFront. Fields the builder never sets stay null.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Information we have when workflow element outcome is not known at rewrite time.
 */
public class OutcomeNotKnownDetails {

    private final WorkflowElement upstreamElement;
    private final WorkflowElement iterateElement;
    private final String reason;

    /**
     * Private, so instances come only from Builder.finish.
     */
    private OutcomeNotKnownDetails( final WorkflowElement upstreamElement,
                                    final WorkflowElement iterateElement,
                                    final String reason ) {
        this.upstreamElement = upstreamElement;
        this.iterateElement = iterateElement;
        this.reason = reason;
    }

    public WorkflowElement getUpstreamElement() {
        return upstreamElement;
    }

    public WorkflowElement getIterateElement() {
        return iterateElement;
    }

    public String getReason() {
        return reason;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private WorkflowElement upstreamElement;
        private WorkflowElement iterateElement;
        private String reason;

        public Builder upstreamElement( final WorkflowElement upstreamElement ) {
            this.upstreamElement = upstreamElement;
            return this;
        }

        public Builder iterateElement( final WorkflowElement iterateElement ) {
            this.iterateElement = iterateElement;
            return this;
        }

        public Builder reason( final String reason ) {
            this.reason = reason;
            return this;
        }

        /**
         * Copies the builder's current values into a new instance; later builder calls do not
         * affect instances already finished, so one builder can produce several results.
         */
        public OutcomeNotKnownDetails finish() {
            return new OutcomeNotKnownDetails( upstreamElement, iterateElement, reason );
        }

    }

}
