/*
 * Describes one input produced upstream through its display name.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public interface UpstreamProducedInput {
    public String getDisplayName();
}
