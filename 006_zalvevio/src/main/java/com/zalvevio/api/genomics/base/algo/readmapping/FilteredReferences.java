/*
 * Represents the chromosomes of one genome that share a circularity (all circular, all linear, or
 * mixed) and turns their sequences into what a read mapper consumes: a gzipped FASTA dump and,
 * optionally, a reference index file. An index is found with locateCachedIndex, built privately
 * with createTemporaryIndex, or built for sharing with createCachedIndex, which tries registered
 * resolvers before running the index executable. Both build paths go through executeIndexCreation,
 * which dumps FASTA first when no dump exists yet. The fields fastaDumpMain, fastaDumpSecondary,
 * indexFile and indexFileLock are filled by these calls, read by getReferenceFile and appendTo,
 * and released by cleanup.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.CachedReferencesIndex;
import com.zalvevio.api.genomics.base.algo.readmapping.indexcache.ReferencesIndexCacheTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds all Chromosomes/segments in a Genome/ReferenceGenomeDatabase of the specified topology
 */
public class FilteredReferences implements Cleanupable, Iterable<Chromosome> {

    /**
     * Name prefix of index files this instance creates itself; cleanup uses it to tell its own
     * temporary index files (cleaned up) from files belonging to the cache (released).
     */
    private static final String TMP_INDEX_FILE_PREFIX = "clc_tmp_";

    private final Genome genome;
    /**
     * Decides which chromosomes iterator yields and whether dumpFasta or dumpMixedFasta writes the
     * FASTA.
     */
    private final Genome.Circularity circularity;

    /**
     * Supplies the symbol sources written to FASTA, the cached index lookup, the cache file name
     * and the reference hash value.
     */
    private final CachedReferencesIndex referenceCache;

    /**
     * Main FASTA dump; with mixed circularity only linear sequences are written here.
     */
    private FileUtil.TemporaryFileManager fastaDumpMain;
    /**
     * Set only by dumpMixedFasta and holds the non-linear sequences; for uniform circularity it
     * stays null and executeIndexCreation passes null for it.
     */
    private FileUtil.TemporaryFileManager fastaDumpSecondary;
    /**
     * Either a private index named with TMP_INDEX_FILE_PREFIX or a file in the shared cache; null
     * until an index is located or created.
     */
    private FileUtil.TemporaryFileManager indexFile;
    /**
     * Shared lock on indexFile; null if no index was located or created, or if locking failed.
     */
    private Cleanupable indexFileLock;

    /**
     * Sum of the filtered chromosome lengths, used as the progress denominator, as resolver input
     * and for the index size estimate.
     */
    private final long genomeLength;

    private final ReadMappingAlgoExecutableVariant executableVariant;

    private static final int FASTA_BLOCK_LENGTH = 1000;

    /**
     * The public constructors keep only chromosomes whose circularity matches the flag and map
     * each to its SymbolSource lazily, on every iteration of the iterable; true gives
     * ALL_CIRCULAR, false gives ALL_LINEAR.
     */
    public FilteredReferences(Genome genome, Mapper<Chromosome, SymbolSource> symbolSources, boolean circular,
                              ReadMappingAlgoExecutableVariant executableVariant) {
        this(genome, () -> IteratorTools.getMappedIterator(getFilteredIterator(genome, circular), symbolSources),
                (circular ? Genome.Circularity.ALL_CIRCULAR : Genome.Circularity.ALL_LINEAR), null, executableVariant);
    }

    /**
     * Same as above, but hands a known reference hash value to the reference cache instead of
     * null.
     */
    public FilteredReferences(Genome genome, Mapper<Chromosome, SymbolSource> symbolSources, boolean circular,
                              String referenceHashValue, ReadMappingAlgoExecutableVariant executableVariant) {
        this(genome, () -> IteratorTools.getMappedIterator(getFilteredIterator(genome, circular), symbolSources),
                (circular ? Genome.Circularity.ALL_CIRCULAR : Genome.Circularity.ALL_LINEAR), referenceHashValue, executableVariant);
    }

    FilteredReferences(Genome genome, Iterable<SymbolSource> symbols,
                       Genome.Circularity circularity, String referenceHashValue,
                       ReadMappingAlgoExecutableVariant executableVariant) {
        this.genome = genome;
        this.circularity = circularity;
        this.executableVariant = executableVariant;
        // Must run after genome and circularity are assigned, because getGenomeLength iterates
        // this instance through iterator(), which reads both.
        this.genomeLength = getGenomeLength(this);
        this.referenceCache = new CachedReferencesIndex(symbols, circularity, referenceHashValue,
                genomeLength, executableVariant.getReferenceIndexID());
    }

    /**
     * Sums as long; an empty selection gives 0, and lengths 1000 and 2500 give 3500.
     */
    private static long getGenomeLength(Iterable<Chromosome> chromosomes) {
        long genomeLength = 0;
        for (Chromosome chr : chromosomes) {
            genomeLength += chr.getLength();
        }
        return genomeLength;
    }

    @Override
    public Iterator<Chromosome> iterator() {
        // Uniform circularity yields only matching chromosomes; any other value yields the whole
        // genome, as dumpMixedFasta also walks every chromosome.
        switch (circularity) {
            case ALL_CIRCULAR:
                return getFilteredIterator(genome, true);
            case ALL_LINEAR:
                return getFilteredIterator(genome, false);
            default:
                return genome.iterator();
        }
    }

    private static Iterator<Chromosome> getFilteredIterator(Genome genome, boolean isCircular) {
        return IteratorTools.getFilteredIterator(genome.iterator(), chromosome -> chromosome.isCircular() == isCircular);
    }

    /**
     * Cleans up temporary files
     *
     * If an existing index file has been loaded, it will attempt to release it.
     */
    @Override
    public void cleanup() {
        // Each resource is handled only if it was created, so cleanup can follow a partial or
        // failed preparation.
        if (fastaDumpMain != null) {
            fastaDumpMain.cleanup();
        }
        if (fastaDumpSecondary != null) {
            fastaDumpSecondary.cleanup();
        }
        // The lock is dropped before the index file it guards is cleaned up or released.
        if (indexFileLock != null) {
            indexFileLock.cleanup();
        }
        if (indexFile != null) {
            // Index files built here under the temporary prefix are cleaned up; files obtained
            // from or renamed into the cache are released instead, as they belong to the cache
            // shared with other sessions.
            if (isTmpIndexFile(indexFile)) {
                indexFile.cleanup();
            } else {
                indexFile.release();
            }
        }
    }

    /**
     * Decides by file name alone: a built index that was renamed into the cache loses the prefix,
     * while one whose rename failed keeps it.
     */
    private static boolean isTmpIndexFile(FileUtil.TemporaryFileManager indexFile) {
        return indexFile.file.getName().startsWith(TMP_INDEX_FILE_PREFIX);
    }

    /**
     * Obtains a file with an existing index
     *
     * If an index needs to be prepared this will fail, returning false
     *
     * @return true if this instance holds a valid index
     */
    public boolean locateCachedIndex() throws InterruptedException, AlgoException {
        // An index already held from an earlier call is kept and reported as found without a new
        // lookup.
        if (indexFile == null) {
            //If exists return a shared lock
            indexFile = referenceCache.getCachedIndex();
            if (indexFile != null) {
                ReferencesIndexCacheTools.logCacheFileEvent("Using index file from cache",
                        indexFile.file);
                // A failed lock is only logged; the index is still used.
                attemptSharedLockingIndexFile();
            }
        }
        return indexFile != null;
    }

    /**
     * Provides the backing FASTA file of the (main set of) reference chromosomes (if available)
     */
     public void dumpFasta(Activity activity) throws InterruptedException, AlgoException {
        // Writes one FASTA record per filtered chromosome; the header is the name of the
        // chromosome at the same position in iterator(), spaces replaced by underscores, so
        // referenceCache must yield its sources in that same order and count.
        try {
            fastaDumpMain = new FileUtil.TemporaryFileManager("ref", ".fa.gz");
            try (OutputStream fos = new FileOutputStream(fastaDumpMain.file);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                         new GZIPFastOutputStream(fos)))) {
                long done = 0;
                Iterator<Chromosome> genomeIt = iterator();

                for (SymbolSource ss : referenceCache) {
                    activity.checkStop();
                    // Progress is the share of bases written before this record: with records of
                    // 1000 and 2000 bases it reports 0, then 1000/3000, about 0.33.
                    activity.setProgress(((double)done/genomeLength));
                    String header = StringTools.replaceSpacesWithAnUnderscore(genomeIt.next().getName());
                    FastaWriter.writeFasta(ss, header, writer, FASTA_BLOCK_LENGTH);
                    done += ss.getLength();
                }
            }
        } catch (IOException e) {
            // The message names the dump file, or passes null if the failure came before
            // fastaDumpMain was assigned.
            throw new AlgoException(DiskSpaceTools.getWriteFailedMessage(
                    e, fastaDumpMain != null ? fastaDumpMain.file : null), e);
        }
    }

    /**
     * Provides the backing FASTA file of the (main set of) reference chromosomes and ordinary segments (if available)
     */
    void dumpMixedFasta(Activity activity) throws InterruptedException, AlgoException {
        // Unlike dumpFasta, walks every chromosome of the genome, sending linear sequences to the
        // main file and all others to the secondary file; headers again come from the chromosome
        // at the same position.
        try {
            fastaDumpMain = new FileUtil.TemporaryFileManager("ref", ".fa.gz");
            fastaDumpSecondary = new FileUtil.TemporaryFileManager("ref", ".fa.gz");

            Iterator<Chromosome> genomeIt = genome.iterator();
            try (OutputStream fosMain = new FileOutputStream(fastaDumpMain.file);
                 OutputStream fosSecondary = new FileOutputStream(fastaDumpSecondary.file);
                 BufferedWriter writerMain = new BufferedWriter(new OutputStreamWriter(
                         new GZIPFastOutputStream(fosMain)));
                 BufferedWriter writerSecondary = new BufferedWriter(new OutputStreamWriter(
                         new GZIPFastOutputStream(fosSecondary)))) {
                long done = 0;
                for (SymbolSource ss : referenceCache) {
                    activity.checkStop();
                    // Same progress as dumpFasta, given as bases done out of genomeLength.
                    activity.setProgress(done, genomeLength);
                    String header = StringTools.replaceSpacesWithAnUnderscore(genomeIt.next().getName());
                    FastaWriter.writeFasta(ss, header,
                            ss.isLinear() ? writerMain : writerSecondary, FASTA_BLOCK_LENGTH);
                    done += ss.getLength();
                }
            }
        } catch (IOException e) {
            throw new AlgoException(DiskSpaceTools.getWriteFailedMessage(
                    e, fastaDumpMain != null ? fastaDumpMain.file : null), e);
        }
    }

    /**
     * Create an index file in the session-specific temporary folder, which does not need any locks
     */
    public void createTemporaryIndex(ApplicationContext context, AlgoParametersSource parametersSource,
                                     Activity activity) throws InterruptedException, AlgoException {
        try {
            // An index file already assigned is rebuilt in place; otherwise a new file with the
            // temporary prefix is made, which cleanup later cleans up.
            if (indexFile == null) {
                indexFile = new FileUtil.TemporaryFileManager(TMP_INDEX_FILE_PREFIX, ".idx");
                ClcLogger.Algo.info("Creating temporary reference index file");
            }

            executeIndexCreation(indexFile.file, parametersSource, context, activity);

        } catch (IOException e) {
            throw new AlgoException("Could not create reference index file", e);
        }
    }

    /**
     * Create an index file in a file cache used by other sessions, which require concurrency control
     *
     * Holds a shared lock of the index file
     *
     * Should only be used for a needed index from the cache.
     */
    public void createCachedIndex(ApplicationContext context, AlgoParametersSource parametersSource,
                                  Activity activity) throws InterruptedException, AlgoException {
        try {
            ClcLogger.Algo.info("Creating temporary reference index file for cache");

            // Written under a temporary name inside the cache folder and moved to the cache name
            // only once complete; if it is never moved, its prefix makes cleanup clean it up.
            indexFile = new FileUtil.TemporaryFileManager(TMP_INDEX_FILE_PREFIX, ".idx",
                    ReferencesIndexCacheTools.getCacheFolder());

            boolean resolved = false;
            // Resolvers are tried in registry order with the genome length and reference hash; the
            // first success ends the loop.
            for (ReadMapperIndexResolverRegistry.ReadMapperIndexResolver resolver :
                    ReadMapperIndexResolverRegistry.getInstance().getResolvers()) {
                resolved = resolver.retrieve(context, genomeLength, referenceCache.createReferenceHashValue(),
                        activity, indexFile.file);
                if (resolved) {
                    break;
                }
                //truncate the file if attempting additional resolvers after an unexpected failed attempt
                Files.write(indexFile.file.toPath(), new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
            }
            // The index executable runs only when no resolver produced the file.
            if (!resolved) {
                executeIndexCreation(indexFile.file, parametersSource, context, activity);
            }
            // An empty file after either path counts as failure.
            if (indexFile.file.length() == 0) {
                throw new AlgoException("Cached index creation failed");
            }

            FileUtil.TemporaryFileManager cacheIndexFile = referenceCache.createIndexFileObject();
            // If the cache file already exists, built concurrently, it is used and the fresh one
            // cleaned up; otherwise the fresh file is renamed into place and its manager released
            // before switching to the cache-named one. If the rename fails, indexFile stays the
            // temporary file.
            if (cacheIndexFile.file.exists()) {
                ClcLogger.Algo.info(
                        "Using concurrently built reference index file " + cacheIndexFile.file.getName());
                indexFile.cleanup();
                indexFile = cacheIndexFile;
            } else if (indexFile.file.renameTo(cacheIndexFile.file)) {
                ClcLogger.Algo.info(
                        "Renamed temporary reference index file to " + cacheIndexFile.file.getName());
                indexFile.release();
                indexFile = cacheIndexFile;
            }

            // Locks whichever file ended up in indexFile.
            attemptSharedLockingIndexFile();

        } catch (IOException e) {
            throw new AlgoException("Could not create reference index file", e);
        }
    }

    /**
     * One attempt plus up to 10 retries 10 ms apart, at most 11 attempts; retries decrements only
     * after a failed attempt. On failure indexFileLock stays null, which cleanup skips.
     */
    private void attemptSharedLockingIndexFile() throws InterruptedException {
        int retries = 10;
        while ((indexFileLock =
                ReferencesIndexCacheTools.lock(indexFile.file, true)) == null
                && retries-- > 0) {
            Thread.sleep(10);
        }
        if (indexFileLock == null) {
            ReferencesIndexCacheTools.logCacheFileEvent("Failed to acquire lock for index cache",
                    indexFile.file, ReferencesIndexCacheTools.CacheLogDetailLevel.COMMON);
        }
    }

    private void executeIndexCreation(File file, AlgoParametersSource parametersSource,
                                      ApplicationContext context, Activity activity)
            throws IOException, InterruptedException, AlgoException {
        // FASTA is dumped at most once per instance; a dump made here gets 10% of the activity's
        // progress and the indexing run the other 90%, while an existing dump leaves the whole
        // activity to indexing.
        if (fastaDumpMain == null) {
            Activity fastaDumpActivity = activity.getChildActivity(0.1);
            if (circularity == Genome.Circularity.ALL_CIRCULAR ||
                    circularity == Genome.Circularity.ALL_LINEAR) {
                dumpFasta(fastaDumpActivity);
            } else {
                dumpMixedFasta(fastaDumpActivity);
            }
            activity = activity.getChildActivity(0.9);
        }

        File executable;
        // Falls back to the clc_mapper_ilo executable when no variant is given or the variant
        // reports itself unavailable in this context.
        if (executableVariant == null || !executableVariant.isAvailable(context)) {
            executable = CommandLineCall.getExecutableFile(context, "clc_mapper_ilo");
        } else {
            executable = executableVariant.getExecutable(context);
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(executable.getAbsolutePath());

        AlgoParameters algoParameters = parametersSource.getAlgoParameters();

        // The variant builds the arguments from the main FASTA, the secondary FASTA or null, the
        // circularity, the output file and the parameters.
        cmd.addAll(executableVariant.createIndexGenerationCommandLine(
                fastaDumpMain.file, fastaDumpSecondary != null ? fastaDumpSecondary.file : null,
                circularity, file, algoParameters));
        // A non-null result from runCommand is taken as the tool's error message.
        String errorMsg = CommandLineCall.runCommand(cmd.toArray(new String[cmd.size()]), context, activity, null);
        if (errorMsg != null) {
            throw new AlgoException("Error creating reference index file: " + errorMsg);
        }
    }

    /**
     * Prefers the index, then the main FASTA dump; null if neither exists yet.
     */
    public FileUtil.TemporaryFileManager getReferenceFile() {
        if (indexFile == null) {
            return fastaDumpMain;
        }
        return indexFile;
    }

    /**
     * With an index the circular flag is always false; for FASTA it is true only when every
     * chromosome is circular. Either indexFile or fastaDumpMain must exist before this call.
     */
    public void appendTo(ReadMapperCommandLine cmd) {
        if (indexFile != null) {
            cmd.addReference(indexFile.file, false);
        } else {
            cmd.addReference(fastaDumpMain.file, (circularity == Genome.Circularity.ALL_CIRCULAR));
        }
    }

    public long getLength() {
        return genomeLength;
    }

    public long estimateIndexFileSize() {
        return executableVariant.estimateReferenceIndexFileSize(genomeLength);
    }

    public String getCurrentReferenceHashValue() {
        return referenceCache.getCurrentReferenceHashValue();
    }

    /**
     * Read only inside executeIndexCreation, so parameters are fetched only when an index is
     * actually built.
     */
    public interface AlgoParametersSource {
        AlgoParameters getAlgoParameters();
    }

    public static class GivenAlgoParametersSource implements AlgoParametersSource {

        private final AlgoParameters algoParameters;

        public GivenAlgoParametersSource(AlgoParameters algoParameters) {
            this.algoParameters = algoParameters;
        }

        @Override
        public AlgoParameters getAlgoParameters() {
            return algoParameters;
        }

        public static AlgoParametersSource of(AlgoParameters algoParameters) {
            return new GivenAlgoParametersSource(algoParameters);
        }

        /**
         * Reads the interpreter's parameters once, here, not on each getAlgoParameters call.
         */
        public static AlgoParametersSource of(AlgoParametersInterpreter interpreter) {
            AlgoParameters algoParameters = interpreter.getAlgoParameters();
            return of(algoParameters);
        }
    }

    public static class NoAlgoParametersSource implements AlgoParametersSource {

        /**
         * Shared instance; each getAlgoParameters call still returns a new empty AlgoParameters.
         */
        public static final NoAlgoParametersSource NO_INSTANCE = new NoAlgoParametersSource();

        @Override
        public AlgoParameters getAlgoParameters() {
            return new AlgoParameters();
        }
    }
}
