package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.framework.components.SplashFrameBase;

import java.awt.event.KeyEvent;

final class SecureModeEventQueue extends SecureEventQueue
{
  /**
   * Constructs a {@code SecureModeEventQueue} with a given value for secure mode.
   *
   * @param secureMode If true, then secure mode will be activated for the event queue.
   */
  SecureModeEventQueue(boolean secureMode)
  {
    super(secureMode);
  }

  /**
   * Shift presses set the global secure mode flag only while the splash screen is the event
   * source; other sources are ignored.
   */
  @Override
  protected void onShiftKeyPressed(KeyEvent keyEvent)
  {
    if (keyEvent.getSource() instanceof SplashFrameBase)
    {
      WorkbenchManagerImpl.secureMode = true;
      ClcLogger.LifeCycle.info("Secure mode key invoked");
    }
  }
}
