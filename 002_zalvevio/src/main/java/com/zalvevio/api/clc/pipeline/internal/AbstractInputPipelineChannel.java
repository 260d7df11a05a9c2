/*
 * Base for input channels that reject pushes for groups missing from a given set of groups with
 * parameters.
 */
package com.zalvevio.api.clc.pipeline.internal;

import java.util.Set;

public abstract class AbstractInputPipelineChannel<INPUT> extends AbstractPipelineChannel<INPUT> {

    private Set<String> groupSet;
    
    public AbstractInputPipelineChannel(Set<String> set) {
        this.groupSet = set;
    }
    
    /**
     * Throws for an unknown group: for example, pushing input for group "b" when only "a" is in
     * the set.
     */
    public void checkInputGroup(String group) {
        if (this.groupSet.contains(group) == false) {
            throw new IllegalArgumentException("Pushing input value for group " + group +
                    " but not parameters exist for this group. " +
                    "As a result of this, tasks may be queued without parameters");
        }
    }

}
