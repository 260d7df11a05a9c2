/*
 * Opens each given ClcObject in the owning action's current workspace, one edit call per object in
 * list order; ShowResultsAction runs it under a busy window.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Iterator;
import java.util.List;

class OpenObjectsTask implements Runnable {


	  final List objs;

		final ShowResultsAction owner;


		OpenObjectsTask(ShowResultsAction owner, List objs) {
			this.owner = owner;
			this.objs = objs;
		}
    public void run() {
       
    	for (Iterator it = objs.iterator(); it.hasNext(); ) {
    		// Every element is cast to ClcObject, so the list must hold only such objects.
    		ClcObject obj = (ClcObject)it.next();
    		owner.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{obj});
    	}
    }
}
