/*
 * Declares the factories a session offers: typed proxies for direct server commands and file
 * transfer managers, either of which may fail with ServiceException.
 */
package com.zalvevio.api.clientserver.provider;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface SessionServiceProvider {
    <T extends DirectServerCommand> T createDirectCommandProxyInstance(Class<T> clazz) throws ServiceException;
    FileTransferManager createFileTransferManager() throws ServiceException;
}
