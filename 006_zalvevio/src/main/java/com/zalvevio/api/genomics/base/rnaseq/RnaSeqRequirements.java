/*
 * Carries two read-handling flags for an RNA-Seq run as an immutable value built through a fluent
 * Builder. begin() starts a builder, its setters return the builder for chaining, and finish()
 * copies the current flags into a new instance. Any flag not set stays false.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class RnaSeqRequirements {

    /**
     * Built from an untouched builder, so both flags are false.
     */
    public static final RnaSeqRequirements DEFAULT = begin().finish();

    private final boolean preserveInputReadsOrder;
    private final boolean preserveInputReadAnnotations;

    /**
     * Private, so instances come only from Builder.finish.
     */
    private RnaSeqRequirements(boolean preserveInputReadsOrder,
                               boolean preserveInputReadAnnotations) {
        this.preserveInputReadsOrder = preserveInputReadsOrder;
        this.preserveInputReadAnnotations = preserveInputReadAnnotations;
    }

    public boolean isPreserveInputReadsOrder() {
        return preserveInputReadsOrder;
    }

    public boolean isPreserveInputReadAnnotations() {
        return preserveInputReadAnnotations;
    }

    @Override
    public String toString() {
        // Prints the fields through reflection, so a new field appears in the output without
        // editing this method.
        return new ReflectionToStringBuilder(this).toString();
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private boolean preserveInputReadsOrder = false;
        private boolean preserveInputReadAnnotations = false;

        public Builder preserveInputReadsOrder(boolean preserveInputReadsOrder) {
            this.preserveInputReadsOrder = preserveInputReadsOrder;
            return this;
        }

        public Builder preserveInputReadAnnotations(boolean preserveInputReadAnnotations) {
            this.preserveInputReadAnnotations = preserveInputReadAnnotations;
            return this;
        }

        /**
         * Can be called more than once; setter calls made on the builder afterwards do not change
         * instances already returned, because the booleans are copied.
         */
        public RnaSeqRequirements finish() {
            return new RnaSeqRequirements(preserveInputReadsOrder, preserveInputReadAnnotations);
        }
    }
}
