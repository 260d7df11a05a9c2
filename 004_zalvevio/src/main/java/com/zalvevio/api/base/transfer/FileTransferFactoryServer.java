/*
 * Given a server application session, returns the FileTransferManager that handles file transfers
 * for it.
 */
package com.zalvevio.api.base.transfer;

import com.zalvevio.server.model.CLCServerApplicationSession;

public interface FileTransferFactoryServer {
    FileTransferManager getFileTransferManager(CLCServerApplicationSession serverApplicationSession);
}
