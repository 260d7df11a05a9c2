/*
 * Holds one iterate element of a nested chain, the tandem lane through which the chain enters it,
 * and its parameters. It answers the mode questions that IterateExploder asks when it validates
 * nesting.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;

public class IterateAtLevel {

    protected final WorkflowElement iterateElement;
    /**
     * Input lane index; IterateExploder stores 0 for non-tandem channel keys.
     */
    protected final int channelIndex;
    protected final IterateParameters iterateParameters;

    public IterateAtLevel(WorkflowElement iterateElement, int channelIndex, IterateParameters iterateParameters) {
        this.iterateElement = iterateElement;
        this.channelIndex = channelIndex;
        this.iterateParameters = iterateParameters;
    }

    public WorkflowElement getIterateElement() {
        return iterateElement;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getIterateName() {
        // Reads the name from the element on each call, so renaming the element changes the
        // result.
        return iterateElement.getName();
    }

    public int getPrimaryChannelIndex() {
        // Reads the metadataPrimaryIndex parameter on each call.
        return iterateParameters.metadataPrimaryIndex.get();
    }

    public IterateParameters getIterateParameters() {
        return iterateParameters;
    }

    public boolean isMetadataDriven() {
        IterateUnitsMode iterateUnitsMode = iterateParameters.iterateUnitsMode.get();
        // True only when the iterate units mode parameter is METADATA.
        return IterateUnitsMode.METADATA == iterateUnitsMode;
    }

    public boolean isTandem() {
        IterateChannelMode channelMode = iterateParameters.getChannelMode();
        // True only when the channel mode is TANDEM.
        return IterateChannelMode.TANDEM == channelMode;
    }

    public boolean isMetadataDrivenTandem() {
        // When both levels of a nesting pass this test, IterateExploder requires them to share the
        // connected lane and the primary channel.
        return isMetadataDriven() && isTandem();
    }

    @Override
    public String toString() {
        // The lane is shown one-based: index 1 prints as "Name (channel 2)"; lane 0 prints just
        // the name.
        if (channelIndex != 0) {
            return iterateElement.getName() + " (channel " + (channelIndex + 1) + ")";
        } else {
            return iterateElement.getName();
        }
    }
}
