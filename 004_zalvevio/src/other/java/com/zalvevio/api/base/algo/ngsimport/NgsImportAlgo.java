/*
 * Provides the shared base for import algorithms that read NGS sequence files into nucleotide
 * sequence lists. Subclasses supply a parameter interpreter, whose selected files feed
 * getInputFiles and getInputFilePairs and whose settings enrichHistory copies into every history
 * entry built by the createHistory methods. Read groups get a fresh random id on each creation,
 * and MetadataOutputHandler attaches sample metadata to posted objects before forwarding them.
 * Static and instance helpers check zip inputs and turn IO and parse failures into posted status
 * messages.
 */
package com.zalvevio.api.base.algo.ngsimport;

import com.zalvevio.api.base.algo.ImportAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.GroupedOutputProducer;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

/**
 * Base class for algorithms that import NGS data.
 */
public abstract class NgsImportAlgo extends Algo implements GroupedOutputProducer, NoInputAlgo, ImportAlgo {

    /**
     * The size of the read buffer.
     */
    protected static final int SIZE_READ_BUFFER = 1024 * 1024;
    /**
     * The number format for integers.
     */
    protected final NumberFormat intFormat = NumberFormat.getIntegerInstance();

    /**
     * The constructor.
     *
     * @param appCtx The {@link ApplicationContext} for this algorithm.
     */
    public NgsImportAlgo(final ApplicationContext appCtx) {
        super(appCtx);
    }

    /**
     * @return the input file pairs (sequence-quality pairs) specified in the parameters
     */
    protected List<Pair<File, File>> getInputFilePairs() {
    	// Pairs are built by NgsImportHelper.getTupleList from the same list getInputFiles
    	// returns, so both follow the interpreter's current selection.
    	return NgsImportHelper.getTupleList(getInputFiles());
    }
    
    protected List<File> getInputFiles(){
    	// Reads the selection from the subclass's interpreter on every call; nothing is cached
    	// here.
    	return getNgsInterpreter().getImportObjects();
    }

    /**
     * Returns the interpreter specific for this class.
     *
     * @return the NgsImport interpreter
     */
    protected abstract NgsImportParamsInterpreter getNgsInterpreter();

    /**
     * @return a value indicating whether "Discard quality scores" should be set in the history entry
     */
    protected boolean showDiscardQualityScores() {
        // Subclasses return false to leave the "Discard quality scores" line out of history
        // entries; enrichHistory checks this each time an entry is built.
        return true;
    }

    protected String getReadOrientationString(final PairedSequenceListTools.ReadOrientation ro) {
        // Default text is the enum's toString; override to change how the orientation appears
        // under "Paired orientation" in paired history entries.
        return ro.toString();
    }

    /**
     * Creates a history entry for single-reads from this algorithm.
     *
     * @param label the label
     * @param sequenceFiles the original input files
     */
    public final HistoryEntry createHistoryEntry(final String label, final File... sequenceFiles) {
        // Builds a single-read entry: interpreter settings first, without the orientation and
        // distance lines, then one "Original resource" line per file.
        final HistoryEntry entry = new HistoryEntry(label, getApplicationContext());
        enrichHistory(entry, false);
        for (File f : sequenceFiles) {
            // Null files are skipped, so callers may pass optional files in the varargs without
            // filtering them first.
            if (f != null) {
                entry.addParameterEntry("Original resource", f.getPath());
            }
        }
        return entry;
    }

    /**
     * Records the pairs as paired reads, with the paired-read comment.
     */
    public final HistoryEntry createHistoryEntryPaired(final String label, final Pair<File, File> forwardFiles, final Pair<File, File> reverseFiles) {
        return createHistoryPaired(label, forwardFiles, reverseFiles, false, false);
    }

    /**
     * Same inputs as the paired entry, but the comment marks the list as single reads whose mate
     * was not sequenced or had too low quality.
     */
    public final HistoryEntry createHistoryEntryOrphans(final String label, final Pair<File, File> forwardFiles, final Pair<File, File> reverseFiles) {
        return createHistoryPaired(label, forwardFiles, reverseFiles, true, false);
    }

    /**
     * Orphan entry whose comment names a missing linker or a too-short read instead of an
     * unsequenced mate.
     */
    protected final HistoryEntry createHistoryEntryOrphansSearchedForLinker(final String label, final Pair<File, File> forwardFiles, final Pair<File, File> reverseFiles) {
        return createHistoryPaired(label, forwardFiles, reverseFiles, true, true);
    }

    public final HistoryEntry createHistoryPaired(final String label, final Pair<File, File> forwardFiles, final Pair<File, File> reverseFiles, final boolean countOrphans, final boolean searchedForLinker) {
    	final List<Pair<File, File>> l;
    	// With no reverse pair the list holds just the forward pair; with both it holds two,
    	// forward first. forwardFiles itself must not be null, since its left file is read below.
    	if(reverseFiles==null) l = Collections.singletonList(forwardFiles);
    	else l = Arrays.asList(forwardFiles, reverseFiles);
        return createHistoryPaired(label, l, countOrphans, searchedForLinker);
    }
    public final HistoryEntry createHistoryPaired(final String label, final List<Pair<File, File>> inputFiles, final boolean countOrphans, final boolean searchedForLinker) {
        final HistoryEntry entry = new HistoryEntry(label, getApplicationContext());
        // Paired settings are requested here, but orientation and distances are only added when
        // the interpreter implements NgsImportParamsReadOrientation.
        enrichHistory(entry, true);
        
        for (final Pair<File, File> p : inputFiles) {
            // Every pair needs a non-null left file; a null right file only omits the quality
            // line.
            entry.addParameterEntry("Original sequence resource", p.left().getPath());
            if (p.right() != null) {
                entry.addParameterEntry("Original quality resource", p.right().getPath());
            }
        }

        // searchedForLinker only matters for orphans; with countOrphans false the paired-reads
        // comment is used either way.
        if (countOrphans) {
            if (searchedForLinker) {
                entry.setComment("This list consists of single reads because the linker was not found in these reads, or the linker was found but one of the reads is too short");
            } else {
                entry.setComment("This list consists of single reads because one read of the pair was not sequenced or had too low quality");
            }
        } else {
            entry.setComment("This list consists of paired reads.");
        }
        return entry;
    }

    private void enrichHistory(final HistoryEntry entry, final boolean usePairedSettings) {
        final NgsImportParamsInterpreter inter = getNgsInterpreter();
        // Values are read from the interpreter when the entry is built, so the history shows the
        // settings in force at that moment.
        final String msg = (inter.discardSequenceNames.get() ? "Yes" : "No");
        entry.addParameterEntry("Discard read names", msg);
        if (showDiscardQualityScores()) {
            entry.addParameterEntry("Discard quality scores", (inter.discardQualityScores.get() ? "Yes" : "No"));
        }
        // The instanceof check keeps paired lines off interpreters without orientation settings
        // even when usePairedSettings is true; a minimum of 100 and maximum of 500 are written as
        // "100" and "500".
        if (usePairedSettings && inter instanceof NgsImportParamsReadOrientation) {
            final NgsImportParamsReadOrientation ro = (NgsImportParamsReadOrientation) inter;
            entry.addParameterEntry("Paired orientation", getReadOrientationString(ro.readOrientation.get()));
            entry.addParameterEntry("Minimum distance", Integer.toString(ro.minDistance.get()));
            entry.addParameterEntry("Maximum distance", Integer.toString(ro.maxDistance.get()));
        }
    }

    /**
     * Creates a new read group
     *
     * @param sample the sample, may be null
     * @return the new read group
     */
    protected ReadGroup aReadGroup(final ReadGroupPlatform platform, final String sample) {
        // Sets only id, sample and platform; the overload below also sets orientation and the
        // distance bounds.
        final ReadGroupBuilder rgBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        // Each call draws a new random UUID, so two calls with identical arguments still give
        // distinct read groups.
        rgBuilder.setId(aReadGroupId());
        rgBuilder.setSample(sample);
        rgBuilder.setPlatform(platform);

        return rgBuilder.finish();
    }

    /**
     * Creates a new read group
     *
     * @param sample the sample, may be null
     * @return the new read group
     */
    protected ReadGroup aReadGroup(final ReadGroupPlatform platform,
            final String sample, final PairedSequenceListTools.ReadOrientation orientation, final int minDist, final int maxDist) {
        final ReadGroupBuilder rgBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        rgBuilder.setId(aReadGroupId());
        rgBuilder.setSample(sample);
        rgBuilder.setPlatform(platform);
        rgBuilder.setReadOrientation(orientation);
        rgBuilder.setMinDistance(minDist);
        rgBuilder.setMaxDistance(maxDist);

        return rgBuilder.finish();
    }

    private static String aReadGroupId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Custom OutputHandler. Adds metadata to the created objects before passing them on to the original handler.
     */
    protected static final class MetadataOutputHandler implements OutputHandler {

        /**
         * Wrapped handler that receives every call, after metadata is attached for output objects.
         */
        private final OutputHandler handler;
        /**
         * May be null, in which case objects pass through with no association.
         */
        private final MetadataRowReference metadataRowReference;

        /**
         * The constructor.
         *
         * @param handler the handler to the which objects are passed
         * @param metadataRowReference the associated {@link MetadataRowReference}
         */
        public MetadataOutputHandler(final OutputHandler handler, final MetadataRowReference metadataRowReference) {
            this.handler = handler;
            this.metadataRowReference = metadataRowReference;
        }

        @Override
        public void postOutputObjects(final List<? extends ClcObject> objects, final Algo algo, final OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
            // Metadata is attached before forwarding, so the wrapped handler already sees the
            // association; status and message calls pass straight through.
            associateMetadata(objects);
            handler.postOutputObjects(objects, algo, outputPostingInfo);
        }

        @Override
        public void postStatus(final String status, final Algo algo) {
            handler.postStatus(status, algo);
        }

        @Override
        public void postMessage(final String message, final Algo algo) {
            handler.postMessage(message, algo);
        }

        private void associateMetadata(final List<? extends ClcObject> objects) {
            for (final ClcObject object : objects) {
                associateMetadata(object);
            }
        }

        private void associateMetadata(final ClcObject object) {
            if (metadataRowReference != null) {
                // Each object is linked to the row under the role named "Sample".
                MetadataBridge.instance().associate(object, MetadataAssociation.newInstance(metadataRowReference, MetadataRole.valueOf("Sample")));
            }
        }
    }

    /**
     * Rejects a file whose name ends in ".zip", ignoring case, when it holds more than one entry;
     * zips with zero or one entry and non-zip names pass. Checking stops at the first offending
     * file.
     */
    public static void validateZipFilesSingleEntry(final List<File> files) throws AlgoWarningException {
        for (final File file : files) {
            if (file.getName().toLowerCase().endsWith(".zip")) {
                // try-with-resources closes the zip even when the warning is thrown from inside
                // the block.
                try (final ZipFile zipFile = new ZipFile(file)) {
                    if (zipFile.size() > 1) {
                        throw new AlgoWarningException("The zip file " + file.getAbsolutePath() + " contains more than one entry and this is not supported by the importer. Please extract the file before import.");
                    }
                } catch (IOException e) {
                    // files that cannot be opened as zip files are not validated here
                }
            }
        }
    }

    @Override
    public final List<? extends Class<? extends ClcObject>> getImportTypes() {
        // Every subclass imports only nucleotide sequence lists; the method is final, so a
        // subclass cannot widen this.
        return Collections.singletonList(NucleotideSequenceList.class);
    }

    @Override
    public boolean canImportAllTypes() {
        return false;
    }

    protected abstract String getInterpretterClassKey();

    @Override
    public String getFilesKey() {
        // Key is built from the subclass's interpreter class key and the name "selectedFiles".
        return AlgoParametersInterpreter.getUniqueKey(getInterpretterClassKey(), "selectedFiles");
    }
    
	
	public static final String IO_EXCEPTION_USER_FRIENDLY_MESSAGE = "A problem occurred during import.";
	
	/**
	 * Example: ("reads", true) gives "An unexpected error occurred while parsing reads. This may
	 * indicate corrupt data."; with false the second sentence is omitted.
	 */
	public static final String getUnexpectedError(final String parsedItem, final boolean canIndicateCorrupt){
		String ret = "An unexpected error occurred while parsing " + parsedItem + ".";
		if (canIndicateCorrupt) {
			ret += " This may indicate corrupt data.";
		}
		return ret;
	}
	
    public void handleIOAndParseExceptions(final Exception e, final String importedItem, final OutputHandler handler, final Activity activity) throws AlgoException, InterruptedException{
    	// Progress is set to complete before the type check, so this happens even when the
    	// exception is rejected.
    	activity.setProgress(1);
    	// Only IOException and ParseException are reported as a status; any other type raises
    	// IllegalArgumentException and the passed exception is not rethrown.
    	if (e instanceof IOException || e instanceof ParseException) {
    		
    		String msg = e.getMessage();
    		// A null message becomes the generic text; a message that already names the item is
    		// kept; otherwise the generic text is prefixed. For item "reads" and message "bad
    		// header": "An unexpected error occurred while parsing reads. bad header".
    		if (msg == null) {
    			msg = getUnexpectedError(importedItem, false);
    		} else if (!msg.contains(importedItem)) {
    			msg = getUnexpectedError(importedItem, false) + " " + msg;
    		}
    		// The failure is posted as a status rather than thrown, so the caller decides whether
    		// the import goes on.
    		handler.postStatus(msg, this);
    		// checkStop is called only after the status is posted, so the message goes out even if
    		// this call ends the import.
    		activity.checkStop();
    	} else
    		throw new IllegalArgumentException("Expected an IOException or ParseException, but got " + e.getClass().getName());
    }


}
