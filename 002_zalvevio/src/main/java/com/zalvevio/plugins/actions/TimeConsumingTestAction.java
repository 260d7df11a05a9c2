/*
 * Adds a menu action that starts a background process on the first current object of the
 * workbench's current container. The process locks that object, counts from 0 to 100 at one step
 * every 25 ms, and then unlocks it. execute builds the process, registers it with the process
 * manager and starts it, and run then requests the lock, loops and stops itself. The shared
 * progress field drives both the progress that is reported and whether the lock may be released.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class TimeConsumingTestAction extends ClcAction
{
	private static final long serialVersionUID = 1972912014894232181L;
	private WorkbenchManager workbench; 

    public boolean appliesTo(Class<?>[] ccs)
    {
        return true;
    }

    public void init(WorkbenchManager manager)
    {
        super.init(manager);        
        workbench = manager;
        // The action is registered disabled in the top toolbox group.
        setEnabled(false);
        StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
    }

    public ClcIcon createIcon()
    {
        return EmptyIcon.getInstance();
    }

    public String getName()
    {
        return "Heavy Calculation";
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        return "foo";
    }

    public int getPreferredMenuLocation()
    {
        return 50;
    }

    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

    protected void execute(ActionEvent e)
    {
        // Only the first of the current container's current objects becomes the process target.
        ClcObject target = workbench.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer().getCurrentObjects()[0];
        CalculationProcess process = new CalculationProcess(workbench, target);
        workbench.getProcessManager().addProcess(process);
        process.start();
    }

    private class CalculationProcess extends ClcProcess implements ClcObjectLockOwner
    {
        private int progress = 0;
        private ClcObject target; 

        public CalculationProcess(WorkbenchManager wm, ClcObject target)
        {
            super(wm);
            this.target = target;
        }

        public String getDescription()
        {
            return "Performing a very heavy calculation";
        }

        /**
         * The process agrees to give up the lock only when progress equals 100, and run sets that
         * value on every exit path.
         */
        public boolean releaseLock(ClcObject obj)
        {
            return (progress == 100);
        }

        /**
         * Values below 30 are reported as -1: for example, 12 yields -1 while 45 yields 45.
         */
        public int getProgress()
        {
            if (progress < 30)
            {
                return -1;
            }
            return progress;
        }

        public String getDescToolTip()
        {
            return "Just consuming unnecessary time from your computer processor";
        }

        public void run()
        {
            boolean success = target.requestLock(this);
            // If the lock is refused, the current holder's name and description are shown in an
            // error dialog. The process then stops and removes itself without counting.
            if (!success)
            {
                ClcMessages.showError(TimeConsumingTestAction.this.getManager().getCurrentMainFrame(), 
                        "Lock error!", 
                        target.getOwner().getName() + " is" + Platform.getLineSeparator() +  
                        target.getOwner().getDescription() + " on" + Platform.getLineSeparator() +
                        target.getName());
                progress = 100;
                doStop();
                workbench.getProcessManager().removeProcess(this);
                return;
            }
            // Each pass sleeps 25 ms and adds 1 unless the process is suspended, so an
            // uninterrupted run takes 100 passes, about 2.5 seconds. While suspended the loop
            // keeps sleeping without advancing, and isDone ends it early.
            while (!isDone() && progress < 100)
            {
                try
                {
                    if (!isSuspended())
                    {
                        progress++;
                    }
                    sleep(25);
                } 
                catch (InterruptedException ex)
                {
                }                
            }
            // Forcing 100 before unlocking lets releaseLock agree even when isDone ended the loop
            // early.
            progress = 100;
            target.unlock();
            doStop();
        }

        public boolean isStoppable()
        {
            return true;
        }

        public boolean isSuspendable()
        {
            return true;
        }

        public void cleanup()
        {
        }
    }
}
