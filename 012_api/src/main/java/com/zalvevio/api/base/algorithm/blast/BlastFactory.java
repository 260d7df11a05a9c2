/*
 * Supplies the BLAST implementation as an abstract factory whose concrete subclasses are loaded by
 * class name through the plugin class loader rather than linked directly. The local factory is
 * built once, when this class initializes. The remote one is built on the first call to
 * getRemoteInstance. Either getter returns null, after logging the error, when its class cannot be
 * loaded or instantiated. Callers then ask the returned factory for BLAST runners, algorithms,
 * database entries and extracted sequences or genomes.
 */
package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

public abstract class BlastFactory {
    
    /**
     * Declared before INSTANCE so that it is already set when createInstance runs during static
     * initialization and needs to log a failure.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, BlastFactory.class);
    private static final BlastFactory INSTANCE = createInstance();    
    
    /**
     * Try to create instance of BlastFactory via reflection
     * @return Blast factory
     */
    private static BlastFactory createInstance() {
        try {
            final Class<?> clazz = Class.forName("com.zalvevio.plugins.blast.DefaultBlastFactory", true, ApplicationContext.PLUGIN_CLASS_LOADER);
            // Uses the class's no-argument constructor; a class without one also ends in the catch
            // below and yields null.
            return (BlastFactory) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Could not initialize 'com.zalvevio.plugins.blast.DefaultBlastFactory'", e);
            return null;
        }
    }

    /**
     * Try to create the remote instance of BlastFactory via reflection
     * @return Blast factory
     */    
    private static BlastFactory createRemoteInstance() {
        try {
            final Class<?> clazz = Class.forName("com.zalvevio.client.server.blast.RemoteBlastDBFactory", true, ApplicationContext.PLUGIN_CLASS_LOADER);
            return (BlastFactory) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Could not initialize 'com.zalvevio.client.server.blast.RemoteBlastDBFactory'", e);
            return null;
        }        
    }
    
    /**
     * May return null if the plugin class could not be created at class initialization; that
     * attempt is never retried.
     */
    public static BlastFactory getInstance() {
        return INSTANCE;
    }
    
    private static BlastFactory remoteInstance = null;
    
    public static BlastFactory getRemoteInstance() {
        // A failed creation leaves the field null, so the next call tries again instead of caching
        // the failure.
        if (remoteInstance == null) {
            remoteInstance = createRemoteInstance();
        }
        return remoteInstance;
    }

    public abstract ExternalBlast getExternalBlast(BlastProgram program);

    public abstract LocalBlast getLocalBlast(BlastProgram program);

    public abstract Algo getLocalBlastAlgo(ApplicationContext context);

    public abstract Algo getExternalBlastAlgo(ApplicationContext context);

    public abstract List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context);

    public abstract List<String> getDatabaseLocations(ApplicationContext context);

    public abstract SequenceList extractSequencesFromDatabase(ApplicationContext context, BlastDatabaseEntry entry, List<String> locations, Activity activity);
    
    public abstract List<BlastDatabaseEntry> getDatabaseEntries(ApplicationContext context, Activity activity);

    public abstract Genome extractGenomeFromDatabase(ApplicationContext context, BlastDatabaseEntry entry, Activity activity) throws IOException, InterruptedException;
}
