package com.zalvevio.api.clc.base.workflow.control;

/**
 * Information about a workflow output where it is marked that control operation
 * should be done based on the output's values or presence of multiple elements.
 */
public abstract class ControlWorkflowOutputInfo
{
  private final OutputOperationType type;

  public ControlWorkflowOutputInfo(OutputOperationType type)
  {
    this.type = type;
  }

  public OutputOperationType getType()
  {
    return type;
  }

  protected abstract boolean isEquivalentToWhenSameType(ControlWorkflowOutputInfo that);

  /**
   * Outputs of different operation types are never equivalent. Outputs of the same type are
   * compared by the subclass, which may treat the argument as its own kind. A null argument throws
   * NullPointerException.
   */
  public boolean isEquivalentTo(ControlWorkflowOutputInfo that)
  {
    if (type == that.type)
    {
      return isEquivalentToWhenSameType(that);
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return type.toString();
  }
}
