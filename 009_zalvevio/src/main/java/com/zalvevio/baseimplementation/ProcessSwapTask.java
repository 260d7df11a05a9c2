/*
 * Runnable that swaps one process for another in a ProcessMonitor: it changes the shared processes
 * collection while holding that collection's lock, then calls replaceProcess outside the lock, and
 * increments ProcessMonitor.skipFlag when Resolver.tickCount is nonzero.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.process.ClcProcess;

class ProcessSwapTask implements Runnable{

  final ClcProcess oldProcess;
  final ClcProcess newProcess;
  final ProcessMonitor monitor;


  ProcessSwapTask( ProcessMonitor monitor, ClcProcess oldProc, ClcProcess newProc )
  {
      this.monitor = monitor;
      oldProcess = oldProc;
      newProcess = newProc;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run()
  {
      // The lock keeps ProgressTimerListener from copying the collection between the remove and
      // the add.
      synchronized ( monitor.processes )
      {
          monitor.processes.remove( oldProcess );
          monitor.processes.add( newProcess );
      }

      monitor.replaceProcess( oldProcess, newProcess );

      boolean tifo = Resolver.tickCount != 0;
      if (tifo)
            ProcessMonitor.skipFlag++;
  }
}
