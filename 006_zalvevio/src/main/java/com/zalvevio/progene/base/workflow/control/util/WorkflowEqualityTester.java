/*
 * Decides whether two connections, elements or channel references denote the same thing. Elements
 * match by unique id, or a bean's id against an element's unique id. Channels match by class key,
 * or by a bean's id, trimmed with blank treated as null. Connections must match on source, target,
 * output and input, checked in that order and stopping at the first difference.
 */
package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WorkflowEqualityTester {

  /**
   * Compares connections by the unique ids of their elements and the trimmed class keys of their channels
   */
  public static boolean sameConnection(WorkflowConnection lhs, WorkflowConnection rhs) {
    if (!sameElement(lhs.getSource(), rhs.getSource())) {
      return false;
    }
    if (!sameElement(lhs.getTarget(), rhs.getTarget())) {
      return false;
    }
    if (!sameChannelReference(lhs.getOutputReference(), rhs.getOutputReference())) {
      return false;
    }
    if (!sameChannelReference(lhs.getInputReference(), rhs.getInputReference())) {
      return false;
    }
    return true;
  }

  /**
   * Mixed variant that compares a bean's source, target and channel references with those of an
   * interface connection, using the bean overloads below.
   */
  public static boolean sameConnection(WorkflowConnectionBean lhs, WorkflowConnection rhs) {
    if (!sameElement(lhs.getSource(), rhs.getSource())) {
      return false;
    }
    if (!sameElement(lhs.getTarget(), rhs.getTarget())) {
      return false;
    }
    if (!sameChannelReference(lhs.getOutputChannelReference(), rhs.getOutputReference())) {
      return false;
    }
    if (!sameChannelReference(lhs.getInputChannelReference(), rhs.getInputReference())) {
      return false;
    }
    return true;
  }


  public static boolean sameElement(WorkflowElement lhs, WorkflowElement rhs) {
    // A null unique id on lhs throws a NullPointerException, while a null id on rhs simply gives
    // false.
    return lhs.getUniqueId().equals(rhs.getUniqueId());
  }


  public static boolean sameElement(WorkflowElementBean lhs, WorkflowElement rhs) {
    String lhsId = lhs.getId();
    String rhsId = rhs.getUniqueId();
    return lhsId.equals(rhsId);
  }


  public static boolean sameChannelReference(WorkflowHandler lhs, WorkflowHandler rhs) {
    String lhsChannelClassKey = getChannelClassKey(lhs);
    String rhsChannelClassKey = getChannelClassKey(rhs);
    // Objects.equals makes two missing channels equal; for example, a null handler and a handler
    // whose class key is "  " both become null and match.
    return Objects.equals(lhsChannelClassKey, rhsChannelClassKey);
  }

  /**
   * Variants which takes bean instead to compare
   */
  public static boolean sameChannelReference(WorkflowHandlerBean lhs, WorkflowHandler rhs) {
    // The bean side contributes its id, which is compared against the other handler's trimmed
    // class key.
    String lhsChannelClassKey = getChannelClassKey(lhs);
    String rhsChannelClassKey = getChannelClassKey(rhs);
    return Objects.equals(lhsChannelClassKey, rhsChannelClassKey);
  }

  /**
   * Returns the trimmed class key, or null if missing or blank
   */
  private static String getChannelClassKey(WorkflowHandler handler) {
    if (handler == null) {
      return null;
    }
    return StringUtils.trimToNull(handler.getClassKey());
  }

  /**
   * Returns the trimmed id, or null if blank
   */
  private static String getChannelClassKey(WorkflowHandlerBean handler) {
    return StringUtils.trimToNull(handler.getId());
  }

}
