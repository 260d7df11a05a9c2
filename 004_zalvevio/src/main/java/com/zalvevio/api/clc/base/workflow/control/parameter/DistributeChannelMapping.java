/*
 * Holds one pairing of a group name with an output name, set once in the constructor and never
 * changed; DistributeChannelMappingFormatter turns such pairs into "group=output" strings and
 * back.
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

public class DistributeChannelMapping {

    // ----------------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------------

    private final String groupName;
    private final String outputName;

    // ----------------------------------------------------------------------------
    // construction
    // ----------------------------------------------------------------------------

    public DistributeChannelMapping(String groupName, String outputName) {
        // Values are stored as given, with no null or content check; parse passes an empty group
        // name for an entry that starts with '='.
        this.groupName = groupName;
        this.outputName = outputName;
    }

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    public String getGroupName() {
        return groupName;
    }

    public String getOutputName() {
        return outputName;
    }
}
