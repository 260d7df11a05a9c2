/*
 * Input source that names an upstream workflow element. Its caption is the element's name, and its
 * equality and hash come from the element, so sources built from the same element act as the same
 * key.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

class UpstreamInputSource implements InputSource {

    private final WorkflowElement upstreamElement;

    public UpstreamInputSource(WorkflowElement upstreamElement) {
        this.upstreamElement = upstreamElement;
    }

    @Override
    public String getCaption() {
        return upstreamElement.getName();
    }

    @Override
    public int hashCode() {
        return upstreamElement.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UpstreamInputSource) {
            UpstreamInputSource that = (UpstreamInputSource) obj;
            return this.upstreamElement.equals(that.upstreamElement);
        } else {
            return false;
        }
    }

}
