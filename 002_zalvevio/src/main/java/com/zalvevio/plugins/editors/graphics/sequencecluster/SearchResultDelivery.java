/*
 * Completes a low-coverage search on the event dispatch thread: it removes the permission
 * controller that blocked alignment changes, then passes the region on only while the editor is
 * still valid.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class SearchResultDelivery implements Runnable {

    SearchResultDelivery(LowCoverageSearchTask task, Region result) {
        this.task = task;
        this.region = result;
    }

    @Override
    public void run() {
        task.searchListener.cluster.removePermissionController(task.searchListener);
        if (task.searchListener.canvas.editor.isValid()) {
            task.resultHandler.put(region);
        }
    }

    final LowCoverageSearchTask task;
    final Region region;
}
