package com.zalvevio.api.clc.base.workflow.control;

/**
 * Information about a workflow input where it is marked that control operation
 * should be done based on the input's values or presence of multiple elements.
 */
public abstract class ControlWorkflowInputInfo
{
  private final InputOperationType type;

  public ControlWorkflowInputInfo(InputOperationType type)
  {
    this.type = type;
  }

  public InputOperationType getType()
  {
    return type;
  }

  protected abstract boolean isEquivalentToWhenSameType(ControlWorkflowInputInfo that);

  /**
   * The types must be equal before the subclass check is reached, so that check always sees an
   * argument with the same type value. A null argument throws NullPointerException.
   */
  public boolean isEquivalentTo(ControlWorkflowInputInfo that)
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
