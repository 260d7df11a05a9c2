/*
 * Exposes the model that supplies sequence graph node specs.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface SequenceGraphNodeProvider {
    public SequenceGraphNodeProviderModel getNodeProviderModel();
}
