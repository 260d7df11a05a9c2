/*
 * Lazily builds one shared FileTransferFactoryServer by loading a fixed implementation class by
 * name through the plugin class loader and calling its no-argument constructor. Later calls return
 * the cached instance. Any reflection failure is logged and turned into a ServiceException. The
 * field is not set on failure, so the next call tries the whole load again.
 */
package com.zalvevio.api.base.transfer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class FileTransferFactoryManagerServer {


    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, FileTransferFactoryManagerServer.class);

    /**
     * Holds null until the first successful getFileTransferFactory call, and stays null after a
     * failed attempt.
     */
    private static FileTransferFactoryServer fileTransferFactory;


    public static FileTransferFactoryServer getFileTransferFactory() throws ServiceException {
        if (fileTransferFactory == null) {
            // the implementation is loaded by reflection through the plugin class loader
            String fileTransferFactoryClassName = "com.zalvevio.plugins.gce.transfer.FileTransferFactoryServerImpl";

            try {
                LOGGER.debug("Creating instance of " + fileTransferFactoryClassName + " using reflection.");
                Class<?> fileTransferFactoryClass = Class.forName(fileTransferFactoryClassName, true,
                        ApplicationContext.PLUGIN_CLASS_LOADER);
                Constructor<?> fileTransferFactoryConstructor = fileTransferFactoryClass.getDeclaredConstructor();
                // This lets a non-public constructor of the plugin class be invoked.
                fileTransferFactoryConstructor.setAccessible(true);
                fileTransferFactory = (FileTransferFactoryServer) fileTransferFactoryConstructor.newInstance();

            } catch (ReflectiveOperationException e) {
                LOGGER.error("Error instantiating " + fileTransferFactoryClassName, e);
                // ReflectiveOperationException covers a missing class, no no-argument constructor,
                // or a throwing constructor; the underlying cause reaches only the log, not the
                // ServiceException.
                throw new ServiceException("Unable to construct FileTransferFactoryServer. Cloud transfer plugin is probably missing.");
            }

        }

        return fileTransferFactory;
    }

}
