/*
 * Plain holder returned by ExecutableWorkflow.handleCloudFiles, pairing cloud file URLs with local
 * folders and carrying the activity for the upload and the one for the algorithm itself.
 */
package com.zalvevio.api.free.algorithm.internal;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;
import java.util.Collection;

public final class CloudFilesState {

    /**
     * Each pair links a cloud URL to a local File; the collection is kept as the same reference
     * passed in, so later changes by the caller show through the getter.
     */
    private final Collection<Pair<ClcCloudFileUrl, File>> cloudAndLocalFolders;
    private final Activity cloudUploadActivity;
    private final Activity algoActivity;

    public CloudFilesState(Collection<Pair<ClcCloudFileUrl, File>> cloudAndLocalFolders,
            Activity cloudUploadActivity, Activity algoActivity) {
        this.cloudAndLocalFolders = cloudAndLocalFolders;
        this.cloudUploadActivity = cloudUploadActivity;
        this.algoActivity = algoActivity;
    }

    public Collection<Pair<ClcCloudFileUrl, File>> getCloudAndLocalFolders() {
        return cloudAndLocalFolders;
    }

    public Activity getCloudUploadActivity() {
        return cloudUploadActivity;
    }

    public Activity getAlgoActivity() {
        return algoActivity;
    }
}
