/*
 * Runnable that removes one process from the owning manager's processQueue;
 * ServerProcessQueueManagerImpl$2 posts it to the Swing event thread.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.process.ClcProcess;

class ServerProcessQueueManagerImpl$2$1
  implements Runnable
{
  final ClcProcess val$newProcess;
  final ServerProcessQueueManagerImpl$2 this$1;
  
  ServerProcessQueueManagerImpl$2$1(ServerProcessQueueManagerImpl$2 paramProcessor, ClcProcess paramProcess)
  {
    super();this$1 = paramProcessor;val$newProcess = paramProcess;
  }
  
  @Override
  public void run()
  {
    this$1.this$0.processQueue.removeProcess(val$newProcess);
  }
}
