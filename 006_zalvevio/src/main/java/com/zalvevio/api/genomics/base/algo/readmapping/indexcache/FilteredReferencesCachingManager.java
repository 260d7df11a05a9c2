package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class manages the reference indexes of one or more
 * FilteredReferences chunks.
 * 
 * <p>	
 * Cached indexes are reused when found. Missing indexes are created as cached
 * indexes if there is enough cache space, otherwise as temporary indexes.
 * 
 * <pre>
 * Clients using this class are responsible for calling
 * {@link #cleanup()} when the references are no longer needed.
 * </pre>
 */
public final class FilteredReferencesCachingManager implements Cleanupable {
	// if false, we will not create an index, just fasta files
	private final boolean indexNeeded;

	// references to work with
	private final List<FilteredReferences> filteredReferences;

	// the algorithm parameters in use
	private final FilteredReferences.AlgoParametersSource algoParametersSource;

	// size of all filteredReferences in this manager combined
	private final long genomeLength;
	
	/**
	 * Construct a manager for the given {@code filteredReferences}
	 * using the given {@code algoParameters}.
	 */
	public FilteredReferencesCachingManager(
			List<FilteredReferences> filteredReferences,
			AlgoParametersInterpreter algoParameters) {
		this(filteredReferences, FilteredReferences.GivenAlgoParametersSource.of(algoParameters));
	}

	/**
	 * Construct a manager for the given {@code filteredReferences}
	 * and {@code algoParametersSource} which creates indexes.
	 */
	public FilteredReferencesCachingManager(
			List<FilteredReferences> filteredReferences,
			FilteredReferences.AlgoParametersSource algoParametersSource) {
		this(filteredReferences, algoParametersSource, true); // always need indexing
	}
	
	/**
	 * Construct a manager for the given {@code filteredReferences}
	 * and {@code algoParametersSource}.
	 *
	 * @param indexNeeded if false, only reference fasta files are created
	 */
	public FilteredReferencesCachingManager(
			List<FilteredReferences> filteredReferences,
			FilteredReferences.AlgoParametersSource algoParametersSource,
			boolean indexNeeded) {	
		this.filteredReferences = filteredReferences;
		this.algoParametersSource = algoParametersSource;
		// The sum of reference lengths is the denominator for the progress shares below. An empty
		// list gives 0, but then no loop divides by it.
		genomeLength = filteredReferences.stream().mapToLong(x -> x.getLength()).sum();
		this.indexNeeded = indexNeeded;

	}

	public List<FilteredReferences> getFilteredReferences() {
		// A read-only view; later changes to the backing list still show through it.
		return Collections.unmodifiableList(filteredReferences);
	}

	/**
	 * Returns {@code true} if the current system has the available space for
	 * caching these filteredReferences.
	 * 
	 * @return {@code true} if the current system has the available space for
	 *         caching these filteredReferences.
	 */
	private boolean hasSpaceForCachedIndex()
			throws InterruptedException, AlgoException {
		// The size needed for cached indexes
		final long availableCacheSpace = ReferencesIndexCacheTools.getSystemAvailableCacheSpace();
		// All three conditions must hold. Example: with 10 GB available and a 2 GB minimum free, a
		// 3 GB estimate passes, while an 11 GB estimate fails.
		final long indexFileSize = getEstimatedIndexSize(); 
		return indexFileSize <= ReferencesIndexCacheTools.getCacheSizeInBytes() && // index file size must be less than the specified cache size 
				indexFileSize <= availableCacheSpace &&
				availableCacheSpace > ReferencesIndexCacheTools.getMinFreeTmpSizeInBytes(); // and we must have the needed space left.
	}

	/**
	 * Estimates the size of all index files for the filteredReferences in this manager,
	 * except for those chromosomes that can be skipped due to resolving and
	 * using cached indiced.
	 * 
	 * @return size of all index files for the filteredReferences in this manager.
	 */
	private long getEstimatedIndexSize() throws InterruptedException, AlgoException {
		// this will resolve and ask for caches if available
		long indexFileSize = 0;
		// Only references whose index is not found in the cache add to the estimate.
		for (FilteredReferences fr : filteredReferences) {
			if (fr.locateCachedIndex()) {
				continue;
			}
			indexFileSize += fr.estimateIndexFileSize();
		}
		return indexFileSize;
	}
	
	/**
	 * Creates the index depending on the specified parameters.
	 *
	 * If no index is needed, only reference fasta files are written.
	 * Otherwise cached indexes are reused, and missing indexes are created
	 * as cached indexes if there is enough cache space, or as temporary
	 * indexes if not.
	 *
	 * @throws com.zalvevio.api.base.algorithm.AlgoException
	 * @throws InterruptedException
	 */
	public void createIndex(ApplicationContext context, Activity activity, MessageHandler handler)
			throws InterruptedException, AlgoException {
		if (!indexNeeded) {
			handler.postStatus("Creating reference fasta files");
			for (FilteredReferences fr : filteredReferences) {
				final long referenceLength = fr.getLength();
				final Activity refActivity = activity.getChildActivity((double)referenceLength / genomeLength);
				fr.dumpFasta(refActivity);
			}
			return;
		}
		// only ask for cached index if we will need it
		final boolean createCachedIndex = hasSpaceForCachedIndex() && ReferencesIndexCacheTools.ensureCacheFolderSpace(getEstimatedIndexSize());
		for (FilteredReferences fr : filteredReferences) {
			// The whole iterator is materialized only to count sequences for the status text.
			final int referenceSize = IteratorTools.getList(fr.iterator()).size();
			final long referenceLength = fr.getLength();
			if (!fr.locateCachedIndex()) {
				// Each missing index gets its length share of progress; for example, 250,000bp of
				// 1,000,000bp gets 0.25. Reused indexes get no share.
				final Activity refActivity = activity.getChildActivity((double)referenceLength / genomeLength);
				if (createCachedIndex) {				
					handler.postStatus("Creating cached index: " + formatSizeDescription(referenceSize, referenceLength));
					fr.createCachedIndex(context, algoParametersSource, refActivity);					
				} else {
					handler.postStatus("Creating temporary index: " + formatSizeDescription(referenceSize, referenceLength));
					fr.createTemporaryIndex(context, algoParametersSource, refActivity);					
				}
			} else {
				handler.postStatus("Reusing cached index: " + formatSizeDescription(referenceSize, referenceLength));
			}
		}
	}
	
	// used for status output
	private String formatSizeDescription(int genomeSize, long genomeLength) {
		// "%,d" groups digits, so 1234567 is shown as "1,234,567bp".
		return String.format("%s (%,dbp)", StringTools.getCountString(genomeSize, "sequence", "%,d"), genomeLength);
	}
	
	@Override
	public void cleanup() {		
		filteredReferences.stream().forEach(FilteredReferences::cleanup);
		ReferencesIndexCacheTools.cleanupExcessTmpSpaceUsage();
	}

	public List<FileUtil.TemporaryFileManager> getReferenceFiles() {
		return filteredReferences.stream().map(FilteredReferences::getReferenceFile).collect(Collectors.toList());
	}


	public void appendTo(ReadMapperCommandLine cmd) {
		for (FilteredReferences fr : filteredReferences) {
			fr.appendTo(cmd);
		}
	}
}
