/*
 * Records what is known about an iterate unit's upstream source: the producing workflow element
 * and the inputs it produces, either of which may be null. The two "known" checks report which
 * part is present. When finish creates it, at least one is.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public class UpstreamIterateUnitProduction {
    private final WorkflowElement producerElement;
    private final List<UpstreamProducedInput> producedObjects;

    // package-private
    UpstreamIterateUnitProduction(WorkflowElement producerElement, List<UpstreamProducedInput> producedObjects) {
        this.producerElement = producerElement;
        this.producedObjects = producedObjects;
    }

    public boolean isProducerElementKnown() {
        return producerElement != null;
    }

    public WorkflowElement getProducerElement() {
        return producerElement;
    }

    public boolean isProducedObjectsKnown() {
        return producedObjects != null;
    }

    public List<UpstreamProducedInput> getProducedObjects() {
        return producedObjects;
    }
}
