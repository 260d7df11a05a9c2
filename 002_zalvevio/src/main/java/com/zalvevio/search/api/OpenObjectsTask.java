/*
 * Opens fetched objects in the current workspace, with one edit call per object; SaveProcess
 * schedules it on the event thread when no save location was given.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class OpenObjectsTask implements Runnable {

    final List objects;
    final SaveProcess process;

    OpenObjectsTask(SaveProcess saveprocess, List list) {
        process = saveprocess;
        objects = list;
    }

    @Override
    public void run() {
        ClcObject fetchedObjects[] = (ClcObject[]) objects.toArray(new ClcObject[objects.size()]);
        for (int i = 0; i < fetchedObjects.length; i++) {
            ClcObject clcobject = fetchedObjects[i];
            process.editor.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{clcobject});
        }

    }
}
