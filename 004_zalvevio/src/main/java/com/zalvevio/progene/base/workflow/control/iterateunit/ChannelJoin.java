/*
 * Pairs a channel index with the group value that channel is joined on. getValueText reads the
 * text through that held value, and toString renders both parts for messages.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class ChannelJoin {
  private final int channelIndex;
  private final AbstractGroupValue joinValue;

  public ChannelJoin(int channelIndex, AbstractGroupValue joinValue) {
    this.channelIndex = channelIndex;
    this.joinValue = joinValue;
  }

  public int getChannelIndex() {
    return channelIndex;
  }

  public AbstractGroupValue getJoinValue() {
    return joinValue;
  }

  public String getValueText() {
    return joinValue.getValue();
  }

  @Override
  public String toString() {
    return "Join " + joinValue + " on channel " + channelIndex;
  }
}
