/*
 * Maps nucleotide reads to a reference by running external executables, then reads the resulting
 * mapping files back into cluster objects and posts them as outputs. Input read objects become
 * ReadFileDescription entries, and groupReadsOnType merges entries whose program settings match.
 * groupReadsPerRunReference packs the entries into RunDescription command lines.
 * doReferenceAssembly runs each command, merges the per-run output files through runMergeCasFiles,
 * and streams the merged file through CasReader into the supplied builders. postOutput then stamps
 * history on the results and posts them. The isRunningNgsCell flag is set true around every
 * external process through setRunning callbacks, and isSuspendable refuses suspension while it is
 * true.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.assembly.io.AssemblySequenceClusterCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.AssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaData;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultCasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultClusterCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.ngsimport.FastaSequenceIterator;
import com.zalvevio.api.genomics.base.algo.assembly.report.AssemblyReportCalculator;
import com.zalvevio.api.genomics.base.algo.assembly.report.ReferenceMatchListTools;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class PowerAssemblyAlgorithm extends Algo {

    /**
     * Set to true just before an external mapping or merge process starts and back to false after
     * it returns. It is volatile so that a thread calling isSuspendable sees the value written by
     * the running thread.
     */
    protected volatile boolean isRunningNgsCell;

    /**
     * Required input; the algorithm needs at least one read source.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT =
            ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads", Multiplicity.AT_LEAST_ONE);
    /**
     * Optional output, posted only by postOutput and only when there are unmapped read lists and
     * an output channel is connected for it.
     */
    public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_OUTPUT =
            ChannelDescription.create("Un-mapped Reads", NucleotideSequenceList.class, "un-mapped-reads");

    public static long algoVersionUID = 15326L;

    /**
     * Strategy for locating and probing executables. The one-argument constructor supplies a
     * PowerAssemblyTools-backed implementation, and the two-argument constructor lets callers
     * inject another.
     */
    protected final AssemblyAlgoFacade.AssemblyExecutables execs;

    /**
     * Builds a new translator from the current parameters and execs on each call, so later
     * parameter changes are picked up by the next call.
     */
    public PowerAssemblyCommandLine createPowerAssemblyCommandLine() {
        return new PowerAssemblyCommandLineImpl(getApplicationContext(), getParms(), execs);
    }

    /**
     * Default wiring that resolves and checks executables through the static helpers in
     * PowerAssemblyTools.
     */
    public PowerAssemblyAlgorithm(ApplicationContext applicationContext) {
        this(
                applicationContext,
                new AssemblyAlgoFacade.AssemblyExecutables() {
                    @Override
                    public File getExecutable(ApplicationContext appContext, String name) {
                        return PowerAssemblyTools.getExecutableFile(appContext, name);
                    }

                    @Override
                    public boolean isAvailable(ApplicationContext appContext, String programName, OutputHandler handler, Algo algo) {
                        return PowerAssemblyTools.isAvailable(appContext, programName, handler, algo);
                    }
                }
        );
    }


    public PowerAssemblyAlgorithm(ApplicationContext applicationContext, AssemblyAlgoFacade.AssemblyExecutables execs) {
        super(applicationContext);
        this.execs = execs;
    }

    /**
     * Delegates to execs, so lookups follow whatever strategy the constructor received.
     */
    public File getExecutable(ApplicationContext appContext, String name) {
        return execs.getExecutable(appContext, name);
    }

    public boolean isAvailable(ApplicationContext appContext, String programName, OutputHandler handler, Algo algo) {
        return execs.isAvailable(appContext, programName, handler, algo);
    }

    /**
     * Suspension is refused while an external process is running, because the flag is true for
     * exactly that span.
     */
    public boolean isSuspendable() {
        return !isRunningNgsCell;
    }

    /**
     * NF formats counts in status messages. XF is forced to exactly two fraction digits when the
     * locale gives a DecimalFormat, so 3.5 prints as "3.50" in an English locale.
     */
    protected static final NumberFormat NF = NumberFormat.getIntegerInstance();
    protected static final NumberFormat XF = NumberFormat.getNumberInstance();

    static {
        // getNumberInstance is only typed as NumberFormat, so the digit settings are applied only
        // after this check succeeds. Otherwise the locale defaults remain.
        if (XF instanceof DecimalFormat) {
            ((DecimalFormat) XF).setMinimumFractionDigits(2);
            ((DecimalFormat) XF).setMaximumFractionDigits(2);
        }
    }


    /**
     * Plain pass-through to the subclass hook getParmsInner.
     */
    public PowerAssemblyParameters getParms() {
        PowerAssemblyParameters parms = getParmsInner();
        return parms;
    }

    /**
     * Group of read objects that share one external program and parameter set, plus the temporary
     * file passed to that program. Ordering, equality and hashing use only the six program and
     * parameter fields, not the objects, counts or files, so descriptions of different reads with
     * the same settings compare equal and can be merged.
     */
    public static class ReadFileDescription implements Iterable<MatchCasBuilder.ReadDescriptor>, Comparable<ReadFileDescription>, Cleanupable {
        /**
         * The first constructor stores an immutable empty list here. Only descriptions built from
         * a read object may therefore receive more objects through addClcObjectsOf.
         */
        public List<ClcObject> objects;
        /**
         * Number of regular sequences in objects; addClcObjectsOf sums it when descriptions are
         * merged.
         */
        public long readCount;
        public File programName_reference;
        public File programName_denovo;
        public String perFileParameters_reference;
        public String perFileParameters_denovo;
        public String programParameters_reference;
        public String programParameters_denovo;
        public Map<String, String> historyParameters;

        /**
         * Temporary file whose path is handed to the external program. The read-object constructor
         * leaves it null, so it must be set before the description reaches RunDescription.add or
         * groupReadsPerRunReference.
         */
        public FileUtil.TemporaryFileManager fastaFileManager;


        /**
         * Merging stops once a combined read count would reach this value, because the comparison
         * is strict. With a limit of 1000, counts 600 and 399 merge, but 600 and 400 do not.
         */
        public int readfileLimit;

        /**
         * -1 means no override. The override iterator is used only when both this value and
         * overrideMaxDist are set.
         */
        public int overrideMinDist = -1;

        public int overrideMaxDist = -1;


        /**
         * Describes an already written reads file rather than read objects. It has no objects, a
         * zero count and no merge limit, and the reference program and parameters are chosen by
         * the shortReads flag.
         */
        public ReadFileDescription(boolean shortReads, FileUtil.TemporaryFileManager reads, PowerAssemblyCommandLine translater) {
            objects = Collections.emptyList();
            readCount = 0;
            programName_denovo = translater.getProgramNameDeNovo();
            programName_reference = translater.getProgramNameReference(shortReads);
            perFileParameters_denovo = translater.getPerFileParametersDeNovo();
            perFileParameters_reference = translater.getPerFileParametersReference();
            programParameters_denovo = translater.getProgramParametersDeNovo();
            programParameters_reference = translater.getProgramParametersReference(shortReads);
            historyParameters = Collections.emptyMap();
            readfileLimit = Integer.MAX_VALUE;

            fastaFileManager = reads;
        }


        /**
         * Describes a single read object, with its count from SequenceTools and its program,
         * parameters, history and merge limit derived from the object by the translator.
         * fastaFileManager stays null here.
         */
        public ReadFileDescription(ClcObject read, PowerAssemblyCommandLine translater) {
            objects = new ArrayList<ClcObject>();
            objects.add(read);
            readCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, read);
            programName_denovo = translater.getProgramNameDeNovo();
            programName_reference = translater.getProgramNameReference(read);
            perFileParameters_denovo = translater.getPerFileParametersDeNovo(read);
            perFileParameters_reference = translater.getPerFileParametersReference(read);
            programParameters_denovo = translater.getProgramParametersDeNovo();
            programParameters_reference = translater.getProgramParametersReference(read);
            historyParameters = translater.getHistory(read);
            readfileLimit = translater.getReadFileLimit(read);
        }

        public List<ClcObject> getObjects() {
            return objects;
        }


        /**
         * Filter that accepts every descriptor; it is used when no object carries trimming.
         */
        private Filter<MatchCasBuilder.ReadDescriptor> includeAll() {
            return new Filter<MatchCasBuilder.ReadDescriptor>() {
                public boolean doesInclude(MatchCasBuilder.ReadDescriptor object) {
                    return true;
                }
            };
        }

        /**
         * Lazily maps each object to an iterator of read descriptors, filters it and flattens the
         * result, so reads appear in object order and then in order within each object. Every
         * object must be a NucleotideBasicSequenceAccessible because of the cast. Read orientation
         * stays null for unpaired objects.
         */
        public Iterator<MatchCasBuilder.ReadDescriptor> iterator() {
            final Iterator<ClcObject> objectsIterator = objects.iterator();
            Filter<MatchCasBuilder.ReadDescriptor> filter;
            // When any object carries trimmed regions, reads trimmed down to an empty good region
            // are dropped. Untrimmed reads, and trimmed reads that keep at least one base, pass
            // the filter.
            if (isTrimmed()) {
                filter = new Filter<MatchCasBuilder.ReadDescriptor>() {
                    public boolean doesInclude(MatchCasBuilder.ReadDescriptor object) {
                        BasicSequence seq = object.read;
                        return !TrimTools.isTrimmed(seq) || TrimTools.getGoodRegion(seq).getSize() != 0;
                    }
                };
            } else filter = includeAll();

            Iterator<Iterator<MatchCasBuilder.ReadDescriptor>> ii = IteratorTools.getMappedIterator(
                    objectsIterator,
                    new Mapper<ClcObject, Iterator<MatchCasBuilder.ReadDescriptor>>() {
                        public Iterator<MatchCasBuilder.ReadDescriptor> getMappingOf(final ClcObject source) {
                            NucleotideBasicSequenceAccessible reads = (NucleotideBasicSequenceAccessible) source;
                            boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(source);
                            PairedSequenceListTools.ReadOrientation readOrientation = null;
                            if (isPaired){
                                readOrientation = PairedSequenceListTools.getReadOrientation(source);
                            }
                            Iterator<MatchCasBuilder.ReadDescriptor> readDescIt;
                            // Both overrides must be set; setting only one of them falls back to
                            // the plain iterator.
                            if (overrideMinDist != -1 && overrideMaxDist != -1){
                                readDescIt = MatchCasBuilder.ReadDescriptor.getPairedDistanceOverrideIterator(reads, overrideMinDist, overrideMaxDist, readOrientation);
                            } else {
                                readDescIt = MatchCasBuilder.ReadDescriptor.getIterator(reads, readOrientation);
                            }
                            return IteratorTools.getFilteredIterator(
                                    readDescIt, filter);
                        }
                    }
            );

            return Comprehension.flattenIteratorOfIterators(ii);
        }

        /**
         * True as soon as any object declares the trimmed-region feature type. Lists are checked
         * through their statistics and single sequences directly, and other object types never
         * count.
         */
        public boolean isTrimmed() {
            for (ClcObject obj : objects) {
                if (obj instanceof SequenceList) {
                    if (((SequenceList) obj).getStatistics().getFeatureTypes().contains(FeatureTypes.TRIMMED_REGION))
                        return true;
                } else if (obj instanceof BasicSequence) {
                    if (((BasicSequence) obj).getFeatureTypes().contains(FeatureTypes.TRIMMED_REGION)) return true;
                }
            }
            return false;
        }

        /**
         * True only if every object is a valid paired list. An empty object list therefore counts
         * as paired.
         */
        public boolean isPaired() {
            for (ClcObject obj : objects) {
                if (!PairedSequenceListTools.isValidPairedSequenceList(obj)) return false;
            }
            return true;
        }


        public int getFileCountLimit() {
            return readfileLimit;
        }

        /**
         * Appends the other description's objects and count. The other description's temporary
         * file is not taken over.
         */
        public void addClcObjectsOf(ReadFileDescription rfd) {
            objects.addAll(rfd.objects);
            readCount += rfd.readCount;
        }

        /**
         * Orders by reference program, then de novo program, then program parameters, then
         * per-file parameters. Sorting therefore puts equal settings next to each other, which
         * groupReadsOnType relies on when it merges only adjacent entries.
         */
        public int compareTo(ReadFileDescription o) {
            int c = programName_reference.compareTo(o.programName_reference);
            if (c != 0) return c;
            c = programName_denovo.compareTo(o.programName_denovo);
            if (c != 0) return c;
            c = programParameters_reference.compareTo(o.programParameters_reference);
            if (c != 0) return c;
            c = programParameters_denovo.compareTo(o.programParameters_denovo);
            if (c != 0) return c;
            c = perFileParameters_reference.compareTo(o.perFileParameters_reference);
            if (c != 0) return c;
            return perFileParameters_denovo.compareTo(o.perFileParameters_denovo);
        }

        /**
         * Compares the same six fields as compareTo, so equal descriptions also compare as 0.
         */
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof ReadFileDescription)) return false;
            ReadFileDescription other = (ReadFileDescription) obj;
            return programName_reference.equals(other.programName_reference)
                    && programParameters_reference.equals(other.programParameters_reference)
                    && perFileParameters_reference.equals(other.perFileParameters_reference)
                    && programName_denovo.equals(other.programName_denovo)
                    && programParameters_denovo.equals(other.programParameters_denovo)
                    && perFileParameters_denovo.equals(other.perFileParameters_denovo);
        }

        /**
         * Combines the same six fields as equals, keeping hash codes consistent with equality.
         */
        public int hashCode() {
            int result = 31;
            result = 19 * result + programName_reference.hashCode();
            result = 19 * result + programParameters_reference.hashCode();
            result = 19 * result + perFileParameters_reference.hashCode();
            result = 19 * result + programName_denovo.hashCode();
            result = 19 * result + programParameters_denovo.hashCode();
            result = 19 * result + perFileParameters_denovo.hashCode();
            return result;
        }

        public String toString() {
            return "ReadFileDescription[" + objects + ", "
                    + readCount + ", "
                    + programName_reference + ", "
                    + perFileParameters_reference + ", "
                    + programParameters_reference + ", "
                    + programName_denovo + ", "
                    + perFileParameters_denovo + ", "
                    + programParameters_denovo + ", "
                    + fastaFileManager + "]";
        }

        /**
         * Nulls the manager after cleaning it up, so a repeated call does nothing.
         */
        public void cleanup()  {
            if (fastaFileManager != null) {
                fastaFileManager.cleanup();
                fastaFileManager = null;
            }
        }
    }

    /**
     * Selects which program path, program parameters and per-file parameters a RunDescription
     * uses.
     */
    public enum RunType {
        DE_NOVO,
        REFERENCE
    }

    /**
     * One invocation of an external program, whose argument list is built up in call order. The
     * constructor adds the program path and program parameters, each add call appends per-file
     * parameters and that file's path, and addCasFileManager and addReferenceFile append the
     * output and reference options. Those last two must come after every add call, since all
     * arguments are appended at the end.
     */
    public static class RunDescription implements Cleanupable {
        private ArrayList<String> cmdLine = new ArrayList<String>();
        private List<ClcObject> reads;
        private final List<ReadFileDescription> readFiles;

        private FileUtil.TemporaryFileManager casFileManager;

        /**
         * Accumulated by add and compared against readfileLimit when groupReadsPerRunReference
         * decides whether another file fits into this run.
         */
        private long readCount;

        private boolean failed;
        private final RunType type;

        /**
         * Parameter strings are split on whitespace by StringTokenizer, so "-x 5  -y" becomes the
         * three tokens "-x", "5" and "-y", and quoting is not honoured.
         */
        protected RunDescription(ReadFileDescription rfd, RunType type) {

            this.type = type;
            StringTokenizer t = null;
            if (type == RunType.DE_NOVO) {
                cmdLine.add(rfd.programName_denovo.getAbsolutePath());
                t = new StringTokenizer(rfd.programParameters_denovo);
            } else {
                cmdLine.add(rfd.programName_reference.getAbsolutePath());
                t = new StringTokenizer(rfd.programParameters_reference);
            }
            while (t.hasMoreTokens()) {
                cmdLine.add(t.nextToken());
            }

            reads = new ArrayList<ClcObject>();
            readFiles = new ArrayList<ReadFileDescription>();
            readCount = rfd.readCount;
            failed = false;
            // Adds the first file through the same path as later ones, so its per-file parameters
            // and file path follow the program parameters.
            add(rfd);
        }

        public void cleanup() {
            deleteReadFiles();
            deleteCasFile();
        }

        public void setFailed(boolean b) {
            failed = b;
        }

        /**
         * Appends this file's per-file parameters and then its path. The parameters therefore
         * apply to the file named right after them, and fastaFileManager must be non-null.
         */
        public void add(ReadFileDescription rfd) {
            reads.addAll(rfd.objects);
            readFiles.add(rfd);
            StringTokenizer t = new StringTokenizer(
                    type == RunType.DE_NOVO ? rfd.perFileParameters_denovo : rfd.perFileParameters_reference);
            while (t.hasMoreTokens()) {
                cmdLine.add(t.nextToken());
            }
            // The short path form is passed, as everywhere in this class, instead of the raw
            // absolute path.
            cmdLine.add(FileUtil.getShortPathName(rfd.fastaFileManager.file.getAbsolutePath()));
            readCount += rfd.readCount;
        }

        public boolean isFailed() {
            return failed;
        }

        public String[] getCmdLine() {
            return cmdLine.toArray(new String[0]);
        }

        /**
         * Inserts the extra parameters directly after the program path. For example, ["prog",
         * "-a", "f"] with ["-z"] gives ["prog", "-z", "-a", "f"]. The stored list is left
         * unchanged.
         */
        public String[] getCmdLine(List<String> additionalProgramParameters) {
            List<String> tmp = new ArrayList<String>();
            tmp.add(cmdLine.get(0));
            tmp.addAll(additionalProgramParameters);
            tmp.addAll(cmdLine.subList(1, cmdLine.size()));
            return tmp.toArray(new String[0]);
        }

        /**
         * Appends "-o" and the output path, and keeps the manager so that deleteCasFile and
         * runMergeCasFiles can reach the file.
         */
        public void addCasFileManager(FileUtil.TemporaryFileManager file) {
            cmdLine.add("-o");
            cmdLine.add(FileUtil.getShortPathName(file.file.getAbsolutePath()));
            casFileManager = file;
        }

        /**
         * A reference file is only passed for REFERENCE runs; for DE_NOVO runs the call has no
         * effect.
         */
        public void addReferenceFile(File refFile) {
            if (type == RunType.REFERENCE) {
                cmdLine.add("-d");
                cmdLine.add(FileUtil.getShortPathName(refFile.getAbsolutePath()));
            }
        }

        /**
         * Cleans up every member's reads file; this is safe to repeat because
         * ReadFileDescription.cleanup is idempotent.
         */
        public void deleteReadFiles() {
            for (ReadFileDescription rfd : readFiles) {
                rfd.cleanup();
            }
        }

        /**
         * Does nothing before addCasFileManager has been called.
         */
        public void deleteCasFile() {
            if (casFileManager != null) {
                casFileManager.cleanup();
            }
        }

        public String toString() {
            return "RunDescription[" + cmdLine + ", " + reads + ", ]";
        }
    }

    public abstract RunDescription createRunDescription(boolean shortReads, FileUtil.TemporaryFileManager reads, PowerAssemblyCommandLine translater);


    /**
     * Convenience form that reports through this algorithm's output handler and derives the child
     * from the algorithm's own activity.
     */
    protected final Activity startActivity(OutputHandler handler, final String activity, double fraction) throws InterruptedException {
        return startActivity(new OutputHandlerAsMessageHandler(handler, this), activity, getActivity(), fraction);
    }

    protected abstract PowerAssemblyParameters getParmsInner();

    /**
     * Returns null when there is no parent activity, so callers must tolerate a null child.
     * Otherwise it calls checkStop before announcing the phase, then returns a child activity
     * covering the given fraction of the parent's progress.
     */
    protected final static Activity startActivity(MessageHandler handler,
                                                  final String activity,
                                                  Activity pm,
                                                  double fraction) throws InterruptedException {
        if (pm == null) return null;
        pm.checkStop();
        pm.setCurrentActivity(activity);
        handler.postStatus(activity);
        return pm.getChildActivity(fraction);
    }

    /**
     * Builds one description per read, sorts them so that equal settings are adjacent, then folds
     * each description into the previous group while the combined count stays below the incoming
     * description's limit. For example, with limit 1000, equal counts 600, 300 and 200 give one
     * group of 900 and a new group starting with 200. The first entry always starts a group
     * because equals(null) is false.
     */
    public static final List<ReadFileDescription> groupReadsOnType(List<? extends ClcObject> reads, PowerAssemblyCommandLine translater) {
        List<ReadFileDescription> readFileDescriptions = new ArrayList<ReadFileDescription>();
        for (ClcObject read : reads) {
            readFileDescriptions.add(new ReadFileDescription(read, translater));
        }
        Collections.sort(readFileDescriptions);

        List<ReadFileDescription> compactedList = new ArrayList<ReadFileDescription>();
        ReadFileDescription currentReadFileDescription = null;
        for (int i = 0; i < readFileDescriptions.size(); i++) {
            ReadFileDescription rfd = readFileDescriptions.get(i);
            if (rfd.equals(currentReadFileDescription)
                    && ((rfd.readCount + currentReadFileDescription.readCount) < rfd.getFileCountLimit())) {
                currentReadFileDescription.addClcObjectsOf(rfd);
            } else {
                compactedList.add(rfd);
                currentReadFileDescription = rfd;
            }
        }

        return compactedList;
    }

    /**
     * Packs consecutive descriptions that share the reference program and program parameters into
     * one REFERENCE run while the read count stays under the limit. Per-file parameters may differ
     * within a run because they are appended per file. No sorting happens here, so grouping
     * depends on the input order. Descriptions whose reads file has zero length get no run at all.
     */
    public static final List<RunDescription> groupReadsPerRunReference(List<ReadFileDescription> readFileDescriptions) {
        List<RunDescription> runs = new ArrayList<RunDescription>();
        File currentProgram = null;
        String currentProgramParameters = null;
        RunDescription currentRunDescription = null;
        for (int i = 0; i <  readFileDescriptions.size(); i++) {
            ReadFileDescription rfd = readFileDescriptions.get(i);
            if (rfd.fastaFileManager.file.length() != 0) {
                if (
                        rfd.programName_reference.equals(currentProgram)
                                && rfd.programParameters_reference.equals(currentProgramParameters)
                                && ((currentRunDescription.readCount + rfd.readCount) < rfd.readfileLimit)
                        ) {
                    currentRunDescription.add(rfd);
                } else {
                    currentProgram = rfd.programName_reference;
                    currentProgramParameters = rfd.programParameters_reference;
                    currentRunDescription = new RunDescription(rfd, RunType.REFERENCE);
                    runs.add(currentRunDescription);
                }
            }
        }

        return runs;
    }

    /**
     * Tolerates a null activity. It marks the phase complete before checking for a stop request,
     * so progress reaches 1.0 even if the job is then stopped.
     */
    protected final static void endActivity(Activity childProgressMeasurer) throws InterruptedException {
        if (childProgressMeasurer == null) return;
        childProgressMeasurer.setProgress(1.0);
        childProgressMeasurer.checkStop();
    }

    /**
     * Variant without a pre-scan builder; the merged mapping file is read only once.
     */
    public final boolean doReferenceAssembly(OutputHandler handler, List<ReadFileDescription> inputReads,
                                             AssemblySequenceClusterCasBuilder casBuilder, File referenceFile, int readCountThreshold,
                                             AssemblySequenceClusterTarget target, Activity activity)
            throws InterruptedException, AlgoException, PersistenceException {

        return doReferenceAssembly(handler, inputReads, null, casBuilder, referenceFile, readCountThreshold, target, activity);
    }

    /**
     * Binds the static core to this instance. The callbacks update isRunningNgsCell and resolve
     * executables through execs, and process output is logged.
     */
    public final boolean doReferenceAssembly(OutputHandler handler, List<ReadFileDescription> inputReads, CasBuilder casBuilderFirst,
                                             AssemblySequenceClusterCasBuilder casBuilder, File referenceFile, int readCountThreshold,
                                             AssemblySequenceClusterTarget target, Activity activity)
            throws InterruptedException, AlgoException, PersistenceException {

        return doReferenceAssembly(
                new OutputHandlerAsMessageHandler(handler, this),
                inputReads,
                casBuilderFirst,
                casBuilder,
                referenceFile,
                readCountThreshold,
                target,
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean running) {
                        isRunningNgsCell = running;
                    }
                },
                new Function<String, File>() {
                    @Override
                    public File apply(String name) {
                        return getExecutable(getApplicationContext(), name);
                    }
                },
                activity, true);
        
    }


    /**
     * Runs every mapping command, merges the outputs, then reads the merged file into the builders
     * and lets casBuilder create objects into target. Returns false when there is nothing to map
     * or no merged file, and true after objects are created. External failures raise
     * AlgoException, and I/O failures raise PersistenceException.
     */
    protected final static boolean doReferenceAssembly(
            MessageHandler handler, List<ReadFileDescription> inputReads, CasBuilder casBuilderFirst,
            AssemblySequenceClusterCasBuilder casBuilder, File referenceFile, int readCountThreshold,
            AssemblySequenceClusterTarget target, Consumer<Boolean> setRunning, Function<String,File> getExecutable, Activity activity, boolean log)
            throws InterruptedException, AlgoException, PersistenceException {

        // When temporary files are being kept, the user is told that they will remain on disk.
        if (FileUtil.TemporaryFileManager.KEEP_TEMP_FILES)
            handler.postStatus("Running in debug mode, temporary files will not be deleted!");

        long totalReadCount = 0;
        for (ReadFileDescription rfd : inputReads) {
            totalReadCount += rfd.readCount;
        }

        // Returns before any activity is started, so no progress is reported for empty input.
        if (totalReadCount == 0) {
            handler.postMessage("No reads to map.");
            return false;
        }
        // The mapping phase takes the first half of the parent's progress, and reading the results
        // takes the other half.
        Activity referenceAssembly = startActivity(handler,
                "Mapping " + StringTools.getCountString(totalReadCount, "read", NF),
                activity,
                0.5);

        List<RunDescription> runs = groupReadsPerRunReference(inputReads);

        // Runs can only be empty here if every reads file had zero length, which
        // groupReadsPerRunReference treats as nothing left to map.
        if (runs.isEmpty()) {
            handler.postMessage("All reads are completely trimmed away. There is nothing left to map.");
            return false;
        }
        FileUtil.TemporaryFileManager mergedCasFileManager = null;
        try {

            // Each run gets a fresh output file and 0.9 / runs.size() of the mapping phase. With 3
            // runs each gets 0.3, leaving 0.1 for the merge.
            for (RunDescription run : runs) {
                activity.checkStop();
                FileUtil.TemporaryFileManager casFile = new FileUtil.TemporaryFileManager("clc", ".cas");
                run.addCasFileManager(casFile);
                run.addReferenceFile(referenceFile);

                setRunning.accept(true);
                String lastLine = PowerAssemblyTools.runCommand(
                        run.getCmdLine(),
                        referenceAssembly.getChildActivity(0.9 / runs.size()),
                        null
                        , log);
                setRunning.accept(false);

                // A non-null last line from runCommand, or an empty output file, is treated as a
                // failed run, and the last line is appended to the error when present.
                if (lastLine != null || casFile.file.length() == 0) {
                    throw new AlgoException("Error during read mapping." + Platform.getLineSeparator()
                            + "Error occured when running the executable, please check all data and retry."
                            + (lastLine != null ? "Detailed message: " + lastLine : "")
                    );
                }

                // The run's reads files are deleted as soon as that run succeeds, so the space is
                // freed before the next run starts.
                for (ReadFileDescription rfd : run.readFiles) {
                    rfd.cleanup();
                }
            }

            activity.checkStop();
            // With several runs this merges their outputs; with a single run the run's own file is
            // returned unchanged.
            mergedCasFileManager = runMergeCasFiles(runs, setRunning, getExecutable, referenceAssembly.getChildActivity(0.1));

            if (mergedCasFileManager == null) {
                return false;
            }

            activity.checkStop();
            endActivity(referenceAssembly);

            // A first pass reads only metadata so that the status message can state how many
            // mappings will be built.
            DefaultCasMetaDataBuilder metaDataBuilder = new DefaultCasMetaDataBuilder();
            CasReader.readCas(metaDataBuilder, mergedCasFileManager.file);
            CasMetaData metaData = metaDataBuilder.getMetaData();
            Activity readingCasfiles = startActivity(
                    handler,
                    "Building " + StringTools.getCountString(metaData.getReferenceCount(), "mapping", NF),
                    activity,
                    0.5
            );

            // With a pre-scan builder, the merged file is read twice, taking 20% and then 80% of
            // the reading phase. Without one it is read once and takes the whole phase.
            if (casBuilderFirst != null) {
                handler.postStatus("  Scanning reads");
                CasReader.readCas(casBuilderFirst, mergedCasFileManager.file , readingCasfiles.getChildActivity(0.2));
                handler.postStatus("  Reading reads");
                CasReader.readCas(casBuilder, mergedCasFileManager.file, readingCasfiles.getChildActivity(0.8));
            } else {
                CasReader.readCas(casBuilder, mergedCasFileManager.file, readingCasfiles);
            }

            // createObjects counts the mappings it drops for falling below readCountThreshold
            // here.
            SingleInt weedCount = new SingleInt(0);
            endActivity(readingCasfiles);
            casBuilder.createObjects(readCountThreshold, weedCount, target);

            if (0 < weedCount.n) {
                // A threshold of 1 is reported as "zero", and any other value as "lower than N";
                // for example, 5 gives "lower than 5".
                String thresholdString =
                        (readCountThreshold == 1) ?
                                "zero" :
                                "lower than " + NF.format(readCountThreshold);

                handler.postStatus(
                        StringTools.getCountString(weedCount.n, "mapping", NF)
                                + " ignored because match count is "
                                + thresholdString);
            }
        } catch (IOException e) {
            // I/O failures from the runs, the merge or the reading are reported as persistence
            // errors, with the original as cause.
            throw new PersistenceException(e.getMessage(), e);
        } finally {
            // The merged file and every run's output file are deleted whether the method succeeds
            // or fails. With a single run both refer to the same manager, so its cleanup is called
            // twice.
            if (mergedCasFileManager != null) {
                mergedCasFileManager.cleanup();
            }
            for (RunDescription run : runs) {
                run.deleteCasFile();
            }
        }
        return true;

    }


    /**
     * Instance form that supplies this algorithm's application context.
     */
    protected DefaultClusterCasBuilder getCasBuilder(
            final List<ReadFileDescription> inputReads,
            final List<ClcObject> references,
            final File referenceFile,
            SequenceListBuilderByReadGroup sequenceListBuilders,
            SingleInt numberNotMatchedReads,
            AssemblyReportCalculator reportCalculator,
            TemporaryObjectManager tmpObjectManager) {

        return getCasBuilder(
                inputReads,
                references,
                referenceFile,
                sequenceListBuilders,
                numberNotMatchedReads,
                getApplicationContext(),
                reportCalculator,
                tmpObjectManager);
    }

    /**
     * Creates a builder that pulls reference sequences and read descriptors on demand while a
     * mapping file is read.
     */
    protected static DefaultClusterCasBuilder getCasBuilder(
            final List<ReadFileDescription> inputReads,
            final List<ClcObject> references,
            final File referenceFile,
            SequenceListBuilderByReadGroup sequenceListBuilders,
            SingleInt numberNotMatchedReads,
            final ApplicationContext context,
            AssemblyReportCalculator reportCalculator,
            TemporaryObjectManager tmpObjectManager) {

        DefaultClusterCasBuilder.ReferencesProvider referenceIteratorProvider =
                new DefaultClusterCasBuilder.ReferencesProvider() {
                    public Iterator<BasicSequence> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo)
                            throws IOException, PersistenceException {

                        // Reference sequences come from the given objects when they are present.
                        // Otherwise referenceFile is parsed as FASTA, and referenceFile must then
                        // be non-null.
                        if (references != null) {
                            return new PowerAssemblyTools.ReferenceReadAndCopyIterator(references, context);

                        } else {
                            return new FastaSequenceIterator(new FileReader(referenceFile));
                        }
                    }
                };

        final MatchCasBuilder.ReadsProvider readIteratorProvider =
                new MatchCasBuilder.ReadsProvider() {

                    // Advances once per request and ignores fileInfo. The builder must therefore
                    // ask for read files in the order of inputReads, once each, and a request past
                    // the end of the list throws IndexOutOfBoundsException.
                    private int fileIndex = 0;

                    public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo)
                            throws IOException, PersistenceException {

                        return inputReads.get(fileIndex++).iterator();

                    }
                };

        return new DefaultClusterCasBuilder(referenceIteratorProvider,
                readIteratorProvider,
                sequenceListBuilders,
                numberNotMatchedReads,
                reportCalculator,
                tmpObjectManager
        );
    }

    /**
     * Instance form whose callbacks toggle isRunningNgsCell and resolve the merge executable
     * through execs.
     */
    public FileUtil.TemporaryFileManager runMergeCasFiles(List<RunDescription> runs, Activity pm) throws InterruptedException, IOException {
        return runMergeCasFiles(runs, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean val) {
                isRunningNgsCell = val;
            }
        }, new Function<String, File>() {
            @Override
            public File apply(String name) {
                return getExecutable(getApplicationContext(), name);
            }
        }, pm);
    }

    protected static FileUtil.TemporaryFileManager runMergeCasFiles(List<RunDescription> runs, Consumer<Boolean> setRunning, Function<String,File> getExecutable, Activity pm) throws InterruptedException, IOException {
        // A single run needs no merge, and its own output manager is returned, so the caller then
        // owns it.
        if (runs.size() == 1) return runs.get(0).casFileManager;

        FileUtil.TemporaryFileManager casFileManager = new FileUtil.TemporaryFileManager("clc", "c.cas");

        // Command layout: the merge executable, "-o" with the new output path, then each run's
        // output file in run order.
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(
                FileUtil.getShortPathName(
                        getExecutable.apply(MERGE_CLUSTERS).getAbsolutePath()));
        cmd.add("-o");
        cmd.add(FileUtil.getShortPathName(casFileManager.file.getAbsolutePath()));

        for (RunDescription run : runs) {
            cmd.add(FileUtil.getShortPathName(run.casFileManager.file.getAbsolutePath()));
        }

        pm.checkStop();
        setRunning.accept(true);
        String lastLine = PowerAssemblyTools.runCommand(cmd.toArray(new String[0]), pm);
        setRunning.accept(false);

        // A non-null last line from runCommand means the merge failed. The new output file is then
        // not returned, and no cleanup of it happens in this method.
        if (lastLine != null) {
            throw new IOException("Error merging mappings " + lastLine);
        }

        return casFileManager;
    }


    protected static final String NOVO_ASSEMBLE = "clc_assembler_ilo";

    /**
     * Executable name resolved through getExecutable when several run outputs have to be merged.
     */
    protected static final String MERGE_CLUSTERS = "clc_join_mappings";

    protected abstract Set<String> getAlgoParamKeysToIgnore();

    /**
     * null means postOutput posts no report to any channel; subclasses override this to name one.
     */
    protected ChannelDescription<Report> getReportChannelDescription() {

        return null;
    }

    /**
     * null means postOutput posts the mapping object to no channel; subclasses override this to
     * name one.
     */
    protected ChannelDescription<ClusterBasedReadMappingObject> getClusterChannelDescription() {

        return null;
    }

    protected abstract String getNameSuffix();

    protected abstract String getReportNameSuffix();

    /**
     * Variant that passes an empty role map, so every channel post is made without a role.
     */
    protected final void postOutput(
            DefaultAssemblySequenceClusterTarget target,
            List<SequenceList> nonMatchSequenceLists,
            AssemblyReportCalculator reportCalculator,
            HistoryEntry historyEntry,
            TemporaryObjectManager tmpObjectManager,
            OutputHandler handler,
            Activity pm,
            String name,
            boolean addHistoryToClusterChildren)
            throws InterruptedException, AlgoException {

        postOutput(
                target,
                nonMatchSequenceLists,
                reportCalculator,
                historyEntry,
                tmpObjectManager,
                handler,
                pm,
                name,
                addHistoryToClusterChildren,
                Collections.<ChannelDescription<?>, String>emptyMap());
    }

    /**
     * Stamps a cloned history entry on every output object and names the report and the mapping
     * object with the subclass suffixes. Objects are posted to the configured channels, using the
     * role from metadataRoles when one is mapped. All objects are then handed to the handler with
     * the mapping object first and deregistered from tmpObjectManager.
     */
    protected final void postOutput(
            DefaultAssemblySequenceClusterTarget target,
            List<SequenceList> nonMatchSequenceLists,
            AssemblyReportCalculator reportCalculator,
            HistoryEntry historyEntry,
            TemporaryObjectManager tmpObjectManager,
            OutputHandler handler,
            Activity pm,
            String name,
            boolean addHistoryToClusterChildren,
            Map<ChannelDescription<?>, String> metadataRoles)
            throws InterruptedException, AlgoException {

        List<ClcObject> output = new ArrayList<ClcObject>();
        for (SequenceList list : nonMatchSequenceLists) {
            // History is added inside a no-undo block, so the change is not recorded as an
            // undoable edit.
            list.startNoUndoBlock();
            list.addHistory(historyEntry.clone());
            list.endNoUndoBlock();
            output.add(list);
        }
        // Unmapped reads are posted only when there are some and the output channel exists.
        if (!nonMatchSequenceLists.isEmpty() && getOutputChannel(UNMAPPED_READS_OUTPUT) != null){
            String role = metadataRoles.get(UNMAPPED_READS_OUTPUT);
            if (role != null) {
                postToChannel(UNMAPPED_READS_OUTPUT, (List<NucleotideSequenceList>) (List<?>) nonMatchSequenceLists, role);
            } else {
                postToChannel(UNMAPPED_READS_OUTPUT, (List<NucleotideSequenceList>) (List<?>) nonMatchSequenceLists);
            }
        }
        // The report's progress is split evenly between collecting match information from the
        // clusters and empty clusters, and creating the report.
        if (reportCalculator != null) {
            reportCalculator.addMatchListsInfo(
                    ReferenceMatchListTools.getIteratorClustersAndSequences(
                            target.getClusters(),
                            ReferenceMatchListTools.clusterIndexMapper,
                            (Collection<BasicSequence>) (Collection) target.getEmptyClusters(),
                            ReferenceMatchListTools.sequenceIndexMapper),
                    pm.getChildActivity(0.5)
            );


            Report report = reportCalculator.createReport(pm.getChildActivity(0.5));

            // The report is registered as temporary at first and deregistered together with the
            // other outputs after the handler has taken them.
            tmpObjectManager.registerClcObject(report);
            report.startNoUndoBlock();
            report.setName(name + getReportNameSuffix());
            report.addHistory(historyEntry.clone());
            report.endNoUndoBlock();
            output.add(report);

            if (getReportChannelDescription() != null) {
                String role = metadataRoles.get(getReportChannelDescription());
                if (role != null) {
                    postToChannel(getReportChannelDescription(), report, role);
                } else {
                    postToChannel(getReportChannelDescription(), report);
                }
            }
        }

        ClusterBasedReadMappingObject clusterSource = target.getClusterSource();
        clusterSource.startNoUndoBlock();
        clusterSource.setName(name + getNameSuffix());
        clusterSource.addHistory(historyEntry.clone());
        clusterSource.endNoUndoBlock();

        // Optionally stamps each cluster as well. For SequenceCluster objects the history goes
        // onto the main sequence, and for other objects onto the object itself, all inside a block
        // that suppresses child histories.
        if (addHistoryToClusterChildren) {
            clusterSource.startNoChildHistoriesBlock();
            for (ClcObject obj : clusterSource.getAllClusters()) {
                if (obj instanceof SequenceCluster) {
                    ((SequenceCluster) obj).getMainSequence().addHistory(historyEntry.clone());
                } else {
                    obj.addHistory(historyEntry.clone());
                }
            }
            clusterSource.endNoChildHistoriesBlock();
        }

        // Inserted at index 0 so that the mapping object precedes the unmapped lists and the
        // report in the handler output.
        output.add(0, clusterSource);

        if (getClusterChannelDescription() != null) {
            String role = metadataRoles.get(getClusterChannelDescription());
            if (role != null) {
                postToChannel(getClusterChannelDescription(), clusterSource, role);
            } else {
                postToChannel(getClusterChannelDescription(), clusterSource);
            }
        }

        if (output != null && !output.isEmpty()) {
            handler.postOutputObjects(output, this);
            tmpObjectManager.deregisterClcObjects(output);
        }
    }

    /**
     * Unknown orientation falls back to the default orientation. The result is the orientation's
     * abbreviation and its distance abbreviation separated by a space.
     */
    protected static String getPairedMode(ClcObject read){
        PairedSequenceListTools.ReadOrientation orientation = PairedSequenceListTools.getReadOrientation(read);
        if (orientation == PairedSequenceListTools.ReadOrientation.UNKNOWN){
            orientation = PairedSequenceListTools.ReadOrientation.DEFAULT;
        }
        return orientation.abbrev + " " + orientation.distAbbrev;
    }

    /**
     * When distances are to be estimated and some description is paired, every paired description
     * is split into one new description per read object. The new descriptions are rebuilt through
     * the translator, so they have no reads file and no distance overrides. Unpaired descriptions
     * are passed through unchanged. Otherwise the input list itself is returned.
     */
    protected static List<ReadFileDescription> splitPairedReadFileDescriptions(List<ReadFileDescription> inputReads, PowerAssemblyCommandLine translater, boolean estimatePairedDistances) {
        if (estimatePairedDistances && areAnyReadsPaired(inputReads)) {
            List<ReadFileDescription> splitInputReads = new ArrayList<ReadFileDescription>();
            for (ReadFileDescription rfd : inputReads) {
                if (rfd.isPaired()) {
                    for (ClcObject o : rfd.getObjects()) {
                        splitInputReads.add(new ReadFileDescription(o, translater));
                    }
                } else {
                    splitInputReads.add(rfd);
                }
            }
            return splitInputReads;
        }
        return inputReads;
    }

    /**
     * Uses ReadFileDescription.isPaired, so a description with no objects counts as paired.
     */
    protected static boolean areAnyReadsPaired(List<ReadFileDescription> readFileDescriptions){
        for (int i = 0; i < readFileDescriptions.size(); i++) {
            ReadFileDescription rfd = readFileDescriptions.get(i);
            if (rfd.isPaired()) return true;
        }
        return false;
    }
}
