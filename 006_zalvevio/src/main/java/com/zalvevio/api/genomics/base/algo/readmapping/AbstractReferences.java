/*
 * Implements the References operations by handing each one to a FilteredReferencesCachingManager,
 * which a subclass builds from its list of FilteredReferences through setFilteredReferences. The
 * genome is kept apart and returned exactly as setGenome stored it. A subclass must call
 * setFilteredReferences before prepareIndexes, cleanup, getReferenceFiles, appendTo or
 * getFilteredReferences, since each of these dereferences the manager field, which starts as null.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.FilteredReferencesCachingManager;

import java.util.List;

/**
 * Abstract base class for decoupling {@link FilteredReferences}
 */
public abstract class AbstractReferences implements References {

    /**
     * Stays null until a subclass calls setGenome, so getGenome returns null before then.
     */
    private Genome genome = null;
    /**
     * Each setFilteredReferences call replaces it with a newly built manager.
     */
    private FilteredReferencesCachingManager filteredReferencesCachingManager = null;

    /**
     * Two-argument form that passes indexNeeded as true.
     */
    protected final void setFilteredReferences(List<FilteredReferences> filteredReferences,
                                               FilteredReferences.AlgoParametersSource algoParametersSource) {
        setFilteredReferences(filteredReferences, algoParametersSource, true);
    }
    protected final void setFilteredReferences(List<FilteredReferences> filteredReferences,
                                               FilteredReferences.AlgoParametersSource algoParametersSource, boolean indexNeeded) {
        filteredReferencesCachingManager = new FilteredReferencesCachingManager(filteredReferences, algoParametersSource, indexNeeded);
    }

    /**
     * Prepares references with indexing if needed, enabling caching
     */
    @Override
    public void prepareIndexes(ApplicationContext context, Activity activity, MessageHandler messageHandler) throws InterruptedException, AlgoException {
        // Delegates entirely to the manager; what gets indexed depends on the indexNeeded flag
        // given to setFilteredReferences.
        filteredReferencesCachingManager.createIndex(context, activity, messageHandler);
    }

    @Override
    public void cleanup() {
        filteredReferencesCachingManager.cleanup();
    }

    @Override
    public List<FileUtil.TemporaryFileManager> getReferenceFiles() {
        return filteredReferencesCachingManager.getReferenceFiles();
    }

    @Override
    public void appendTo(ReadMapperCommandLine cmd) {
        // Which reference file each FilteredReferences adds to the command line is decided by the
        // manager.
        filteredReferencesCachingManager.appendTo(cmd);
    }

    @Override
    public Genome getGenome() {
        return genome;
    }

    protected final void setGenome(Genome genome) {
        this.genome = genome;
    }

    public List<FilteredReferences> getFilteredReferences() {
        return filteredReferencesCachingManager.getFilteredReferences();
    }
}
