/*
 * Supplies shared behaviour for cloud file providers: a whole transfer set goes to
 * CloudFileTransferTools.downloadFiles together with this provider's submitFileTransfer, so a
 * subclass only says how one transfer is started and returned as a Future.
 */
package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;
import com.zalvevio.api.clc.base.transfer.impl.CloudFileTransferTools;

import java.util.concurrent.Future;

/**
 * Common code for cloud file providers.
 */
public abstract class AbstractCloudFileProvider implements CloudFileProvider {
    
    @Override
    public FileTransferSet.Status submitFileTransferSet(FileTransferSet fileTransferSet) throws InterruptedException {
        return CloudFileTransferTools.downloadFiles(fileTransferSet, this::submitFileTransfer);
    }
    
    protected abstract Future<?> submitFileTransfer(FileTransfer fileTransfer);

    @Override
    public ClcCloudFileUrl addSuffixToClcCloudFileUrl(ClcCloudFileUrl directoryClcCloudFileUrl, String suffix) {
        // The suffix argument is not used; the given url object comes back unchanged.
        return directoryClcCloudFileUrl;
    }

    @Override
    public String getFileName(ClcCloudFileUrl cloudFileUrl) {
        return cloudFileUrl.getName();
    }

}
