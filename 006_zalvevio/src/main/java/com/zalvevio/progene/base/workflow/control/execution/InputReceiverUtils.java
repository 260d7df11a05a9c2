package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import org.slf4j.Logger;

/**
 * Utilities for {@link InputReceiver}s.
 */
class InputReceiverUtils {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, InputReceiverUtils.class);

  /**
   * A null marker, so callers must test the result against null and must not call equals on it.
   */
  public static final String TO_CONTROL_CHANNEL_CLASS_KEY_UNEXPECTED = null; // Special value

  /**
   * Finds the to-begin-control channel key of the given input-receiver. If the receiver is not of a supported type, a
   * warning is given and {@link #TO_CONTROL_CHANNEL_CLASS_KEY_UNEXPECTED} is returned.
   * 
   * @param inputReceiver
   *          the receiver of an input
   * @param warningReceiver
   *          receives the warning for an unsupported receiver
   * 
   * @return the channel key
   */
  public static String getToBeginControlChannelClassKey(final InputReceiver inputReceiver,
      final WarningReceiver warningReceiver) {

    // Only these two receiver types carry a channel key. Any other receiver gets a warning and the
    // null marker, not an exception.
    if (inputReceiver instanceof ForwardingBeginControlInputReceiver) {
      return ((ForwardingBeginControlInputReceiver) inputReceiver).getToBeginControlChannelClassKey();
    } else if (inputReceiver instanceof InputElementInputReceiver) {
      return ((InputElementInputReceiver) inputReceiver).getToBeginControlChannelClassKey();
    } else { // Should never happen
      warningReceiver.warn(LOGGER, "Unexpected input-receiver " + inputReceiver.toStringForExceptions());
      return TO_CONTROL_CHANNEL_CLASS_KEY_UNEXPECTED;
    }
  }

}
