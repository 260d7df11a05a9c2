/*
 * Abstract begin-control target bound to a cross-subworkflow input element. Owner, name and base
 * string come from the wrapped element through the parent adapter. This class adds the
 * control-workflow input info and the injected begin-control infos that
 * BeginControlConnectionTarget requires. Subclasses decide which injected infos are supplied; the
 * backchecking variant, for example, passes an empty set.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

public abstract class InputElementBeginControlConnectionTarget extends InputElementConnectionTarget implements BeginControlConnectionTarget
{
  private final ControlWorkflowInputInfo info;
  private final Collection<InjectedBeginControlInfo> injectedBeginControlInfos;

  public InputElementBeginControlConnectionTarget(CrossSubWorkflowInputElement element, ControlWorkflowInputInfo info, Collection<InjectedBeginControlInfo> injectedBeginControlInfos)
  {
    super(element);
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
    return super.toString() + " (" + info + ")";
  } // method
} // class
