package com.zalvevio.api.clc.base.transfer;

import com.zalvevio.api.clc.base.transfer.cloud.CloudFileProviderConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.function.Function;

/**
 * Plugins are expected to replace the implementation of this factory with their own
 * implementation that produces FileTransferManagers that can handle their custom content
 * properly.
 */
public class FileTransferManagerFactory {

    /**
     * Singleton instance of the factory
     */
    private static final FileTransferManagerFactory INSTANCE = new FileTransferManagerFactory();

    /**
     * Function that produces file transfer managers, based on a file transfer configuration
     */
    private Function<CloudFileProviderConfiguration, FileTransferManager> factory;

    /**
     * Singleton should not be publicly instantiated.
     */
    private FileTransferManagerFactory() {}

    /**
     * Get the singleton instance of the factory
     */
    public static FileTransferManagerFactory getInstance() {
        // The same instance is always returned, so a factory function set through it applies to
        // every caller in the process.
        return INSTANCE;
    }

    /**
     * Set a new plugin-specific file transfer manager.
     *
     * Note: The plugin will be responsible for registering CloudFileProviders with the appropriate {@link CloudFileProviderRegistry}.
     *
     * @param fileTransferManagerFactory A function to generate file transfer managers that is capable of handling the protocols the plugin works with.
     */
    public void setFileTransferManagerFactory(Function<CloudFileProviderConfiguration, FileTransferManager> fileTransferManagerFactory) {
        // Replaces any function set earlier; only the last one set is used. Passing null makes
        // createFileTransferManager throw again.
        this.factory = fileTransferManagerFactory;
    }

    /**
     * Create a file transfer manager, using the factory function that has been set.
     *
     * @param providerConfiguration The configuration to provide to all providers in the registry
     * @throws ServiceException If no factory function has been set
     */
    public FileTransferManager createFileTransferManager(CloudFileProviderConfiguration providerConfiguration) throws ServiceException {
        // A plugin has to install a factory function before any manager can be created; until then
        // every call fails here.
        if (factory == null) {
            throw new ServiceException("No file transfer manager factory has been set");
        }
        // A new manager is produced on each call, built from the configuration passed in.
        return factory.apply(providerConfiguration);
    }

}
