package com.zalvevio.cloud.db.api;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Runnable that, when run, ends the event block on the child object it was built with; the folder
 * is kept alongside that child.
 */
class EndEventBlockTask implements Runnable {
    final CloudFolderObject folder;
    final ClcObject childObject;

    EndEventBlockTask(CloudFolderObject folder, ClcObject childObject) {
        this.folder = folder;
        this.childObject = childObject;
    }

    @Override
    public void run() {
        childObject.endEventBlock();
    }

}
