/*
 * Pushes the manager's static windowDecorator onto the AWT system event queue, so later events are
 * dispatched through it.
 */
package com.zalvevio.framework.general;

import java.awt.Toolkit;

final class EventQueuePusher implements Runnable
{
  EventQueuePusher()
  {
  }

  @Override
  public void run()
  {
    Toolkit.getDefaultToolkit().getSystemEventQueue().push( WorkbenchManagerImpl.windowDecorator );
  }
}
