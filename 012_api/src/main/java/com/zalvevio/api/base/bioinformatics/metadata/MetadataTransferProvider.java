package com.zalvevio.api.base.bioinformatics.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * This class provides methods for transferring Metadata onto various other ClcObjects.
 */

public abstract class MetadataTransferProvider {

    private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.MetadataTransferProviderImpl";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataTransferProvider.class);

    /**
     *
     * @param algo Creating algo
     * @return a new instance of the MetadataTransferProvider
     */
    public static MetadataTransferProvider newInstance(Algo algo) {
        try {
            // The implementation is looked up by name at run time and must have a constructor that
            // takes a single Algo.
            Class<?> clazz = Class.forName(PROVIDER_IMPL);
            Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[]{ Algo.class });
            return (MetadataTransferProvider) constructor.newInstance(algo);
        } catch (ReflectiveOperationException | SecurityException e) {
            LOGGER.error("Error instantiating \'" + PROVIDER_IMPL + "\'", e);

            return null;
        }
    }

    /**
     *
     * @param metadataObjects The metadata objects
     * @param targetRecord The record to copy the metadata to
     * @param path Destination path where data is stored
     */
    public abstract void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> metadataObjects,
                                                          ClcObject targetRecord,
                                                          String path);
}
