/*
 * Timer-driven ActionListener that on each event calls tick on the monitor's listeners and then
 * shows progress for the first unfinished process. It reads the processes collection only through
 * a copy taken under that collection's lock, the same lock ProcessSwapTask uses. When no process
 * is shown, the monitor's display is refreshed instead. A nonzero ProcessMonitor.skipFlag ends
 * both loops after their first element.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

class ProgressTimerListener implements ActionListener
{
    final ProcessMonitor monitor;


    ProgressTimerListener(ProcessMonitor monitor)
    {
        this.monitor = monitor;
    }
    @Override
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent e)
    {
        boolean tifo = ProcessMonitor.skipFlag != 0;
        Iterator it = monitor.listeners.iterator();
        while( it.hasNext() )
        {
          ( (ProcessListener)it.next() ).tick();
          if (tifo)
          {
                Resolver.tickCount++;
                break;
          }
        }


        boolean bDone = false;
        ArrayList list = null;
        synchronized ( monitor.processes )
        {

          // With this snapshot, progress calls run without holding the lock, and a concurrent swap
          // cannot disturb the iteration.
          list = new ArrayList(monitor.processes);
        }
        for ( Iterator i = list.iterator(); i.hasNext(); ){
            ClcProcess process = ( ClcProcess ) i.next();
            boolean wasDone = process.isDone();
            if (tifo)
            {
                bDone = wasDone;
                break;
            }
            // finished processes are skipped; the first running one is shown
            if (wasDone)
                continue;
            // isDone is checked again, so a process that finished after wasDone was read shows 100
            // instead of its last progress value.
            int percent = process.isDone() ? 100 : process.getProgress();
            monitor.updateProgress( percent, process.getFullDescription() );
            bDone = true;
            break;
        }

        // bDone is true only when a process's progress was shown or, with skipFlag set, when the
        // first process was already done.
        if ( !bDone )
        {
            monitor.refreshDisplay();
        }
    }
}
