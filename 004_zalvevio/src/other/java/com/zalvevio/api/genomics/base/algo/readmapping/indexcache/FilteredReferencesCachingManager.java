/*
 * Prepares indexes for a list of filtered reference sets. It decides once whether the index cache
 * has room, then for each set it reuses a cached index, builds one into the cache, or builds a
 * temporary one, posting status and splitting progress by sequence length. Both the size estimate
 * and the build loop ask each set whether a cached index can be located, so sets that are already
 * cached add nothing to the space needed. cleanup releases every set and then trims the shared
 * cache back under its size limit.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class FilteredReferencesCachingManager implements Cleanupable
{
    private final List<FilteredReferences> filteredReferences;
    private final AlgoParametersInterpreter parameters;
    /**
     * Sum of all set lengths, fixed at construction; it is the denominator for each set's progress
     * share.
     */
    private final long genomeLength;
    
    public FilteredReferencesCachingManager(final List<FilteredReferences> filteredReferences, final AlgoParametersInterpreter parameters)
    {
        this.filteredReferences = filteredReferences;
        this.parameters = parameters;
        this.genomeLength = filteredReferences.stream().mapToLong(references -> references.getLength()).sum();
    }
    
    public List<FilteredReferences> getFilteredReferences()
    {
        return Collections.unmodifiableList(filteredReferences);
    }
    
    /**
     * Rejects caching when the estimate exceeds the configured cache size or the space the cache
     * could have, where existing index files count as reclaimable. Otherwise it still requires
     * that space to exceed the minimum free temporary size, which is 200 MiB by default.
     */
    private boolean hasSpaceForCachedIndex() throws InterruptedException, AlgoException
    {
        long systemAvailableCacheSpace = ReferencesIndexCacheTools.getSystemAvailableCacheSpace();
        long indexSize = getEstimatedIndexSize();
        if(indexSize > ReferencesIndexCacheTools.getCacheSizeInBytes() || indexSize > systemAvailableCacheSpace)
        {
            return false;
        }
        else
        {
            return systemAvailableCacheSpace > ReferencesIndexCacheTools.getMinFreeTmpSizeInBytes();
        }
    }
    
    private long getEstimatedIndexSize() throws InterruptedException, AlgoException
    {
        long s = 0;
        for(final FilteredReferences references : this.filteredReferences)
        {
            if(!references.locateCachedIndex())
            {
                s += references.estimateIndexFileSize();
            }
        }
        return s;
    }
    
    public void createIndex(final ApplicationContext context, final Activity activity, final OutputHandler handler, final Algo algo) throws InterruptedException, AlgoException
    {
        // useCache applies to every set in this call; the estimate is computed a second time, and
        // the cache is trimmed to fit it, only when the first check passes.
        final boolean useCache = this.hasSpaceForCachedIndex() && ReferencesIndexCacheTools.ensureCacheFolderSpace(this.getEstimatedIndexSize());
        for(FilteredReferences references : this.filteredReferences)
        {
            // The sequence count comes from walking the whole iterator into a list and is used
            // only for the status text.
            final int numSequences = IteratorTools.getList(references.iterator()).size();
            long totalLength = references.getLength();
            if(references.locateCachedIndex())
            {
                handler.postStatus("Reusing cached index: " + this.formatSizeDescription(numSequences, totalLength), algo);
            }
            else
            {
                // The progress share is this set's length over the total, e.g. 3,000,000 of
                // 12,000,000 bp gives 0.25; a zero total makes the share NaN instead of throwing.
                final Activity childActivity = activity.getChildActivity((double)totalLength / (double)this.genomeLength);
                if(useCache)
                {
                    handler.postStatus("Creating cached index: " + this.formatSizeDescription(numSequences, totalLength), algo);
                    references.createCachedIndex(context, this.parameters.getAlgoParameters(), childActivity);
                }
                else
                {
                    handler.postStatus("Creating temporary index: " + this.formatSizeDescription(numSequences, totalLength), algo);
                    references.createTemporaryIndex(context, this.parameters.getAlgoParameters(), childActivity);
                }
            }
        }
    }
    
    private String formatSizeDescription(final int numSequences, final long totalLength)
    {
        // Lengths use grouped digits, so a length of 1234567 is shown as (1,234,567bp) after the
        // sequence count.
        return String.format("%s (%,dbp)", StringTools.getCountString(numSequences, "sequence", "%,d"), totalLength);
    }
    
    @Override
    public void cleanup()
    {
        this.filteredReferences.stream().forEach(FilteredReferences::cleanup);
        ReferencesIndexCacheTools.cleanupExcessTmpSpaceUsage();
    }
    
    public List<FileUtil.TemporaryFileManager> getReferenceFiles()
    {
        return this.filteredReferences.stream().map(FilteredReferences::getReferenceFile).collect(Collectors.toList());
    }
    
    public void appendTo(final ReadMapperCommandLine cmd)
    {
        for(FilteredReferences references : filteredReferences)
        {
            references.appendTo(cmd);
        }
    }
}
