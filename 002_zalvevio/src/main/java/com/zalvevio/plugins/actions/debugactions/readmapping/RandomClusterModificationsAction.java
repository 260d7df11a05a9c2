/*
 * Turns on and off a background loop that keeps applying random modifications to the selected
 * assembly cluster. The first execute stores the current object as cluster and starts a thread
 * that, every 200 ms, hands one RandomClusterModifier.applyRandomModification call to
 * Edt.executeAndWait. It then renames the action to Stop. The next execute interrupts that thread,
 * clears both shared fields and restores the Start name. Whether modificationThread is non-null
 * decides which of the two paths runs.
 */
package com.zalvevio.plugins.actions.debugactions.readmapping;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.RandomClusterModifier;

import java.awt.event.ActionEvent;
import java.util.Random;

public class RandomClusterModificationsAction extends ClcAction {

    private static final long serialVersionUID = 1990707495849462688L;

    private WorkbenchManager manager;
    private AssemblySequenceCluster cluster;
    private Thread modificationThread;

    @Override
    public boolean appliesTo(Class<?>[] objTypes) {
        // Enabled only for exactly one non-null type that is AssemblySequenceCluster or a subtype,
        // which the cast in execute relies on.
        return objTypes != null && objTypes.length == 1 && objTypes[0] != null && AssemblySequenceCluster.class.isAssignableFrom(objTypes[0]);
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        StaticActionGroupDefinitions.DEBUG_READMAPPING_GROUP.addAction(this);
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Start performing random cluster modifications";
    }

    @Override
    public double getVersion() {
        return 1.00;
    }

    @Override
    public String getClassKey() {
        return "random cluster modifications";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    @Override
    protected void execute(ActionEvent event) throws Exception {
        try {
            // A running thread means this call is a request to stop.
            if (modificationThread != null) {
                modificationThread.interrupt();
                modificationThread = null;
                cluster = null;
                // Restoring the name keeps the menu label in step with whether a thread is
                // running.
                putValue("Name", "Start performing random cluster modifications");
                return;
            }
        } catch (Exception e) {
            throw e;
        }

        // Takes element 0 of the current objects; any other kind of object there would throw
        // ClassCastException.
        cluster = (AssemblySequenceCluster) manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects()[0];
        modificationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // One Random instance from RandomTools is reused for every modification in
                    // this run.
                    Random rand = RandomTools.getRandom();
                    for (;;) {
                        Runnable task = new Runnable() {

                            @Override
                            public void run() {
                                RandomClusterModifier.applyRandomModification(rand, cluster);
                            }
                        };

                        // Waits for each modification before sleeping, so at most one modification
                        // from this loop is pending at a time.
                        Edt.executeAndWait(task);
                        Thread.sleep(200L);
                    }
                } catch (InterruptedException e) {
                    // stopped by a second invocation of the action
                }
            }
        });
        modificationThread.start();
        putValue("Name", "Stop performing random cluster modifications");
    }

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }
}
