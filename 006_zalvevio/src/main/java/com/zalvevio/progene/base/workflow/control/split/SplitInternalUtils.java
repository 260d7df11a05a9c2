/*
 * Static helpers that read channel class keys from original connections touching begin controls,
 * and that classify an element as an input or import. Begin controls are recognised through
 * BeginControlType.tryGetBeginControlType. The Expect variants warn through the WarningReceiver
 * but still return the key, while getOriginalToChannelClassKeyIfBeginControl returns null for any
 * other target.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.Collection;

import org.slf4j.Logger;

public class SplitInternalUtils {

  /**
   * Warnings from the Expect methods go to this logger through WarningReceiver.warn.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SplitInternalUtils.class);

  /**
   * Returns the class key of the target's input channel when the target is a begin control,
   * otherwise null, so callers can treat null as a channel that does not matter.
   */
  public static String getOriginalToChannelClassKeyIfBeginControl(WorkflowConnection originalConnection,
                                                                  AlgoParametersAccessor algoParametersAccessor,
                                                                  WarningReceiver warningReceiver) {
    WorkflowElement target = originalConnection.getTarget();
    BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(target);
    if (beginControlType != null) {
      assertOnlyCareAboutChannelForBeginControl();
      return originalConnection.getInputReference().getClassKey();
    } else {
      return null;
    }
  }

  /**
   * Marker for the assumption that channel class keys only matter for begin controls; currently does nothing.
   */
  public static void assertOnlyCareAboutChannelForBeginControl() {
  }

  public static String getOriginalToChannelClassKeyExpectBeginControl(WorkflowConnection originalConnection,
                                                                      AlgoParametersAccessor algoParametersAccessor,
                                                                      WarningReceiver warningReceiver) {
    WorkflowElement target = originalConnection.getTarget();
    if (!isBeginControl(target, algoParametersAccessor)) {
      // A target that is not a begin control only produces a warning; the input class key is
      // returned anyway.
      warningReceiver.warn(LOGGER, "Expected connection to begin-control, got " + originalConnection);
    }
    return originalConnection.getInputReference().getClassKey();
  }

  public static String getOriginalFromChannelClassKeyExpectBeginControl(WorkflowConnection originalConnection,
                                                                        AlgoParametersAccessor algoParametersAccessor,
                                                                        WarningReceiver warningReceiver) {
    WorkflowElement source = originalConnection.getSource();
    // Same rule as the to-channel variant, but it checks the source and reads the key of its
    // output channel.
    if (!isBeginControl(source, algoParametersAccessor)) {
      warningReceiver.warn(LOGGER, "Expected connection from begin-control, got " + originalConnection);
    }
    return originalConnection.getOutputReference().getClassKey();
  }

  /**
   * True whenever BeginControlType recognises the element as a begin control.
   */
  public static boolean isBeginControl(WorkflowElement element, AlgoParametersAccessor algoParametersAccessor) {
    BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(element);
    return beginControlType != null;
  }

  /**
   * Supplies the incoming connections of an element.
   */
  public interface IncomingConnectionSource {
    /**
     * Called by isInputOrImport only for elements that are neither input nor output, so callers
     * may defer gathering connections until then.
     */
    Collection<? extends WorkflowConnection> getIncomingConnections();
  }

  /**
   * Input elements count as input or import, and output elements do not. Any other element counts
   * as an import unless some incoming connection enters a channel whose connected type is INPUT;
   * with no incoming connections it is an import.
   */
  public static boolean isInputOrImport(WorkflowElement element, IncomingConnectionSource incomingConnectionSource) {
    ControlWorkflowAsserts.assertImportMarkedAsInput();
    if (element.isInput()) {
      return true;
    } else if (element.isOutput()) {
      return false;
    } else {
      ControlWorkflowAsserts.assertImportWithParametersNotMarkedAsInput();
      Collection<? extends WorkflowConnection> incomingConnections = incomingConnectionSource.getIncomingConnections();
      for (WorkflowConnection incomingConnection : incomingConnections) {
        WorkflowHandler inputReference = incomingConnection.getInputReference();
        WorkflowHandler.ConnectedType connectedType = inputReference.getConnectedType();
        if (WorkflowHandler.ConnectedType.INPUT.equals(connectedType)) {
          return false;
        }
      }
      return true;
    }
  }

}
