/*
 * Pairs the channel index a join input was matched on with the group value it matched.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * Describes on which channel's group a join input was joined on.
 */
public class JoinGroup {
    private final int joinChannelIndex;
    private final AbstractGroupValue joinGroupValue;

    public JoinGroup(int joinChannelIndex, AbstractGroupValue joinGroupValue) {
        this.joinChannelIndex = joinChannelIndex;
        this.joinGroupValue = joinGroupValue;
    }

    public int getJoinChannelIndex() {
        return joinChannelIndex;
    }

    public AbstractGroupValue getJoinGroupValue() {
        return joinGroupValue;
    }

    /**
     * The name is the group value's getValue, not its column name; the constructor does not check
     * for null, so a null group value makes this throw NullPointerException.
     */
    public String getJoinGroupName() {
        return joinGroupValue.getValue();
    }

    @Override
    public String toString() {
        return "Join " + joinGroupValue + " on channel " + joinChannelIndex;
    }
}
