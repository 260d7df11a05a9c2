/*
 * Begin-control element acting as an owned connection source. It carries the class keys of its
 * original from- and to-channels and its control-workflow input info, all fixed at construction.
 * Owner, identifier and original control element live in the base class. toString combines info,
 * from-channel key and owner as input <info> channel <fromKey> as source in <owner>.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

/**
 * Non-backchecking begin-workflow-control element as source.
 *
 * @see CrossSubWorkflowInputElement#isUsedForBackcheck()
 */
public class BeginControlAsConnectionSource extends ConnectionControlEndpointNotCorrespondingToInOutElement implements ConnectionSourceWithOwner, BeginControlConnectionEndpoint, ConnectionSourceWithToChannel
{
  private final String originalFromChannelClassKey;
  private final String originalToChannelClassKey;
  private final ControlWorkflowInputInfo info;

  public BeginControlAsConnectionSource(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement, String originalFromChannelClassKey, String originalToChannelClassKey, ControlWorkflowInputInfo info)
  {
    super(owner, identifier, originalControlElement);

    this.originalFromChannelClassKey = originalFromChannelClassKey;
    this.originalToChannelClassKey = originalToChannelClassKey;
    this.info = info;
  }

  /**
   {@inheritDoc}
   */
  @Override
  public ControlWorkflowInputInfo getInfo()
  {
    return info;
  }

  public String getOriginalFromChannelClassKey()
  {
    return originalFromChannelClassKey;
  } // method

  /**
   {@inheritDoc}
   */
  @Override // ConnectionSourceWithToChannel -> 
  public String getOriginalToChannelClassKey()
  {
    // Satisfies ConnectionSourceWithToChannel, so callers can read the to-channel key without
    // knowing the concrete source type.
    return originalToChannelClassKey;
  } // method

  @Override // Object -> 
  public String toString()
  {
    return "input " + info + " channel " + originalFromChannelClassKey + " as source in " + super.toString();
  } // method
} // class
