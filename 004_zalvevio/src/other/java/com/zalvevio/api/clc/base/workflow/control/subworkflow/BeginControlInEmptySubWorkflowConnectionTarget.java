/*
 * Begin-control element of an empty subworkflow acting as an owned connection target. The base
 * class keeps the owner, identifier and original control element. This class adds the
 * control-workflow input info and the injected begin-control infos. The collection is stored as
 * passed and returned as is, so callers share the same instance.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

/**
 * Non-backchecking begin-workflow-control element.
 *
 * @see CrossSubWorkflowInputElement#isUsedForBackcheck()
 */
public class BeginControlInEmptySubWorkflowConnectionTarget extends ConnectionControlEndpointNotCorrespondingToInOutElement implements BeginControlConnectionTarget
{
  private final ControlWorkflowInputInfo info;
  private final Collection<InjectedBeginControlInfo> injectedBeginControlInfos;

  public BeginControlInEmptySubWorkflowConnectionTarget(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement, ControlWorkflowInputInfo info, Collection<InjectedBeginControlInfo> injectedBeginControlInfos)
  {
    super(owner, identifier, originalControlElement);

    this.info = info;
    this.injectedBeginControlInfos = injectedBeginControlInfos;
  } // constructor

  /**
   {@inheritDoc}
   */
  @Override
  public ControlWorkflowInputInfo getInfo()
  {
    return info;
  }

  /**
   {@inheritDoc}
   */
  @Override // BeginControlConnectionTarget -> 
  public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos()
  {
    return injectedBeginControlInfos;
  } // method

  @Override // Object -> 
  public String toString()
  {
    // Yields input <info> as target in <owner>, since the base string is just the owner key.
    return "input " + info + " as target in " + super.toString();
  } // method
} // class
