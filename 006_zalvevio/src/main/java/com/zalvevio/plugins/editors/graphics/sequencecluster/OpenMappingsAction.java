/*
 * Opens the clusters behind the selected table rows as mappings in editors, and is disabled when
 * too many rows are selected. The selected row indices are turned into cluster objects in
 * selection order before a busy message is shown. Under that message, the first object opens in a
 * bottom split of the current editor area and each further one opens through the workspace's edit
 * call.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

class OpenMappingsAction extends AbstractSequenceClusterListAction {
    private static final long serialVersionUID = 1L;

    OpenMappingsAction(WorkbenchManager manager, SequenceClusterList clusterList) {
        super(manager, clusterList);
    }


    @Override
    public void setContext(int[] selectedRows) {
        super.setContext(selectedRows);
        // The check is strict, so a selection exactly at the threshold leaves the enabled state as
        // the superclass set it. Only a larger selection disables the action.
        if (EditorThresholds.TOO_MANY_EDITORS < selectedRows.length) {
            this.setEnabled(false);
        }
    }

    protected void execute(ActionEvent e) throws Exception {
        openContig();
    }

    @Override
    public String getClassKey() {
        return "openMapping";
    }

    @Override
    public String getName() {
        return "Open Mapping";
    }

    @Override
    public String getToolTip() {
        return "Opens the selected mapping(s) to inspect the alignment and statistics.";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editors/assembly_editor");
    }

    private void openContig() {
        // The list is sized to the selection and filled before the busy window starts, so the
        // runnable only opens objects that are already resolved.
        final List<ClcObject> objects = new ArrayList<ClcObject>(selectedRows.length);
        for (int i : selectedRows) {
            objects.add(getObjectForRow(i));
        }

        BusyWindow.showBusyMessage("Loading...", manager.getCurrentMainFrame(), new Runnable() {
            @Override
            public void run() {
                for (ClcObject o : objects) {
                    // This is a reference comparison with the first element, so only the object at
                    // index 0, or the same instance repeated later, goes to the bottom split.
                    if (o == objects.get(0)) {
                        manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[]{o});
                    } else {
                        manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{o});
                    }
                }
            }
        });
    }

    private ClcObject getObjectForRow(int i) {
        // A MultiContigTableIF list resolves the row through getObservedCluster. Any other list
        // indexes getAllClusters directly and casts the entry to ClcObject.
        return (clusterList instanceof MultiContigTableIF) ? ((MultiContigTableIF) clusterList).getObservedCluster(i) : (ClcObject) clusterList.getAllClusters().get(i);
    }
}
