/*
 * A Runnable that opens each object of a list in the current workspace reached through the owning
 * action's manager.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class OpenObjectsTask implements Runnable {

    final List objects;
    final OpenMappingsAction owner;

    OpenObjectsTask(OpenMappingsAction action, List l) {
        owner = action;
        objects = l;
    }

    @Override
    public void run() {
        // Every element must be a ClcObject, otherwise the cast fails.
        for (final Object object1 : objects) {
            final ClcObject object = (ClcObject) object1;
            // This is an identity check against the first element. Any object that is the same
            // reference as the first opens in a bottom split of the current editor area, and every
            // other object opens through the workspace's edit.
            if (object == objects.get(0)) {
                owner.getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea()
                        .doBottomSplit(new ClcObject[] { object });
            } else {
                owner.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { object });
            }
        }

    }
}
