/*
 * Turns nucleotide input into protein sequences in three ways: translating selected reading
 * frames, translating CDS or ORF features with a chosen genetic code, and copying the protein
 * strings stored in those features' translation annotations. calculate builds one composite
 * SequenceTranslator from the parameters and walks every input sequence, skipping those that are
 * too short or not DNA/RNA. Each sub-translator pushes its results into a TranslationOutput, which
 * appends them to a protein sequence list. A work estimate made up front decides whether each
 * result becomes a full Sequence with history and metadata or a bare BasicSequence. One result is
 * posted alone; several are posted as a named list that carries a history entry. As a
 * PermissionController, the algorithm also denies and reserves changes to sequence inputs while it
 * runs.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.translation.TranslateToProteinParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Translate nucleotide sequences to proteins.
 */
@NonExclusive(maxThreads=1, minThreads=1)
public class TranslateToProteinAlgo extends Algo implements PermissionController {

    public static long serialVersionUID = 7687831551931376498L; 
    /**
     * Shared by the static nested translators, which have no outer instance, to build reverse
     * complements, subsequences and new protein sequences.
     */
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    
    // 10^6 translations: sequences times reading frames plus features
    protected static final long MAX_WORK = 1000000L;
    
    /** Input channel for nucleotide sequences. */
    public static final ChannelDescription<SequenceSource> inputChannel = new ChannelDescription<SequenceSource>(
            "Input sequences", "Sequence or list of sequences", SequenceSource.class, "input_sequence_source");
    
    /** Output channel for protein sequences. */
    public static final ChannelDescription<ProteinSequenceSource> outputChannel = new ChannelDescription<ProteinSequenceSource>(
            "Output sequences", "Translated proteins", ProteinSequenceSource.class, "output_sequence_source");
    
    /**
     * Assigned at the start of calculate; logStatus and logMessage dereference it, so they may
     * only run after calculate has set it.
     */
    private OutputHandler outputHandler;

    /**
     * Constructor for the algorithm.
     * @param applicationContext the application context.
     */
    public TranslateToProteinAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // Registers exactly one default input channel and one default output channel, matching the
        // two static channel descriptions.
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }
    
    public String getClassKey() {
        return "translate_to_protein";
    }

    public String getName() {
        return "Translate to Protein";
    }

    public double getVersion() {
        return 1.3;
    }

    /**
     * calculate checks shouldStop before every sequence and still flushes the appender when
     * stopping, so a run can end between any two sequences.
     */
    public boolean isSuspendable() {
        return true;
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameterObject) {
        // Wraps the raw parameter object so that its typed accessors (reading frame keys, CDS/ORF
        // flags, genetic code) read from and write to that object.
        return new TranslateToProteinParameters(parameterObject);
    }

    public AlgoParameters createNewDefaultParameterObject() {
        // The interpreter writes its defaults into params, and the underlying AlgoParameters
        // object is returned, not the wrapper.
        AlgoParameters params = super.createNewDefaultParameterObject();
        TranslateToProteinParameters p = new TranslateToProteinParameters(params);
        p.setToDefault();
        return params;
    }
    
    /**
     * Stops at the first input object that is neither a nucleotide sequence nor a nucleotide
     * sequence list, so this loop adds at most one message; empty input adds none here.
     */
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (!(object instanceof NucleotideSequence) && !(object instanceof NucleotideSequenceList)) {
                target.put("Only nucleotide sequences allowed as input");
                return;
            }
        }
    }
    
    /**
     * Order matters: outputHandler must be stored before any logging. The translator and output
     * are assembled once, each sequence is fed through them, and only after the appender is
     * flushed is the list inspected to decide what gets posted.
     */
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        this.outputHandler = outputHandler;
        
        TranslateToProteinParameters params = new TranslateToProteinParameters(getParameters());
        SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
        final ProteinSequenceList sequenceList = sequenceListFactory.createEmptyProteinSequenceList();
        final SequenceListAppender appender = sequenceListFactory.createAppender(sequenceList);
        // Inputs of any other type are filtered out here, so only nucleotide sources reach the
        // counters and the iterator.
        List<NucleotideSequenceSource> sources = getObjectsOfType(getInputObjectsIterator(), NucleotideSequenceSource.class);
        
        logSettings(params);
        setCurrentActivity("Scanning input...");
        // This count is the denominator for progress and for the "done/total" activity text.
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, sources);
        logStatus("Processing " + StringTools.getCountString(sequenceCount, "sequence") + ".");
        // Computed once, before the loop; it may walk the input again to count features, and its
        // result fixes for the whole run whether translations carry history.
        boolean withinLimits = isWithinLimits(sources, params);
        // done counts skipped sequences as well, so progress still reaches 1 when some inputs are
        // rejected; notTranslated feeds the final summary message.
        long done = 0, notTranslated = 0;
        setCurrentActivity(done + "/" + sequenceCount);
        
        SequenceTranslator translator = createTranslator(params, withinLimits);
        TranslationOutput output = createOutput(appender, outputHandler);
        Iterator<? extends Sequence> iterator = SequenceTools.getSequenceIterator(SequenceType.ALL, sources);
        while (iterator.hasNext() && !shouldStop()) {
            Sequence sequence = iterator.next();
            
            // Fewer than three residues cannot form one codon; for example, a 2-base sequence is
            // logged and counted as not translated.
            if (sequence.getLength() < 3) {
                logStatus(sequence.getName() + " is too short to be translated.");
                notTranslated++;
            } else if (!isNucleotideAlphabet((BasicSequence)sequence)) {
                logStatus(sequence.getName() + " cannot be translated because its alphabet is " + sequence.getAlphabetType() + ".");
                notTranslated++;
            } else {
                translator.translate((NucleotideSequence)sequence, output);
            }
            
            done += 1;
            setProgress((double)done/(double)sequenceCount);
            setCurrentActivity(done + "/" + sequenceCount);
        }
        
        // The list is read only after flush, so the size checks below count every sequence handed
        // to the appender.
        appender.flush();
        // On stop, the partial list is touched (usage raised and lowered) and nothing is posted,
        // not even translations produced so far.
        if (shouldStop()) {
            touchObjects(sequenceList);
            return;
        }
        
        logStatus("Produced " + StringTools.getCountString(sequenceList.size(), "protein sequence") + ".");
        if (sequenceList.size() == 0) {
            touchObjects(sequenceList);
            logMessage("Nothing was translated nor were any translations extracted from annotations.");
        } else if (sequenceList.size() == 1) {
            // Extract one single Sequence if only one is returned
            ProteinSequence proteinSequence = (ProteinSequence) sequenceList.getSequence(0).createObject();
            touchObjects(sequenceList);
            post(outputChannel, outputHandler, proteinSequence);
        } else {    
            // Only the multi-result list gets this run-level history; it records each option as
            // Yes/No, the frame labels (or "None") and the translation table for the chosen
            // genetic code.
            HistoryEntry historyEntry = new HistoryEntry("Translate to Protein", getApplicationContext());
            String useCDSTranslationValue = params.useCDSTranslation.get() ? "Yes" : "No";
            historyEntry.addParameterEntry("Translate CDS regions", useCDSTranslationValue);
            String useORFTranslationValue = params.useORFTranslation.get() ? "Yes" : "No";
            historyEntry.addParameterEntry("Translate ORF regions", useORFTranslationValue);
            String extractCDSTranslationValue = params.extractCDSTranslations.get() ? "Yes" : "No";
            historyEntry.addParameterEntry("Extract translation from CDS annotations", extractCDSTranslationValue);
            String extractORFTranslationValue = params.extractORFTranslations.get() ? "Yes" : "No";
            historyEntry.addParameterEntry("Extract translation from ORF annotations", extractORFTranslationValue);
            historyEntry.addParameterEntry("Reading frame translations", describeReadingFrames(getSelectedReadingFrames(params)));
            
            historyEntry.addParameterEntry("Translation table", TranslatorTools.getRnaToProteinTranslationTableString(params.geneticCode.getCodeNumber()));
            
            // Every input object becomes a referred object, including any that were filtered out
            // as non-nucleotide.
            for (ClcObject object : getInputObjectsIteratorProvider()) {
                historyEntry.addReferredObject(object);
            }
            // The name and history are set inside a no-undo block, so these setup edits are
            // grouped apart from the undo history.
            sequenceList.startNoUndoBlock();
            // A fresh input iterator yields the first input object, so input "seqA" gives the list
            // name "seqA translations".
            sequenceList.setName(getInputObjectsIterator().next().getName() + " translations");
            sequenceList.addHistory(historyEntry);
            sequenceList.endNoUndoBlock();
                
            post(outputChannel, outputHandler, sequenceList);
        }
        
        // The per-sequence reasons went to the status log earlier; this single message only
        // reports the total.
        if (notTranslated > 0) {
            logMessage(StringTools.getCountString(notTranslated, "sequence") + " were skipped. See the log for details.");
        }
    }

    /**
     * Builds up to three translators in a fixed order: reading frames, then coding regions, then
     * annotation extraction. All of them share one TranslatorPair for the selected genetic code,
     * and each sequence's results therefore appear in that order.
     */
    private SequenceTranslator createTranslator(TranslateToProteinParameters params, boolean withinLimits) {
        final List<SequenceTranslator> translators = CreateList.<SequenceTranslator>of();
        TranslatorPair translatorPair = new TranslatorPair(params.geneticCode.getCodeNumber());
        
        // Build and add reading frame translator
        Set<ReadingFrame> frames = CreateSet.from(getSelectedReadingFrames(params));
        if (!frames.isEmpty()) {
            translators.add(new ReadingFrameTranslator(translatorPair, frames, withinLimits, getApplicationContext()));
        }
        
        // Determine what feature types to extract annotation or translate for
        Set<String> annotationFeatures = CreateSet.of();
        Set<String> codingRegionFeatures = CreateSet.of();
        // Each feature type goes to exactly one set: the extract flag sends it to annotation
        // extraction, otherwise it is translated. When the use flag is off, the extract flag is
        // ignored. For example, CDS on with extraction and ORF on without it gives annotation
        // {CDS} and coding {ORF}.
        if (params.useCDSTranslation.get()) {
            (params.extractCDSTranslations.get() ? annotationFeatures : codingRegionFeatures).add(FeatureTypes.CDS);
        }
        if (params.useORFTranslation.get()) {
            (params.extractORFTranslations.get() ? annotationFeatures : codingRegionFeatures).add(FeatureTypes.ORF);
        }
        
        // Add translator for coding regions
        if (!codingRegionFeatures.isEmpty()) {
            translators.add(new CodingRegionTranslator(translatorPair, codingRegionFeatures, withinLimits, getApplicationContext()));
        }

        // Add annotation extractor
        if (!annotationFeatures.isEmpty()) {
            translators.add(new AnnotationTranslator(annotationFeatures, withinLimits, getApplicationContext()));
        }
        
        // With no frames and neither feature option selected, the list is empty, so every sequence
        // passes through without output and the run ends with the "Nothing was translated"
        // message.
        return new SequenceTranslator() {
            public void translate(NucleotideSequence sequence, TranslationOutput output) {
                for (SequenceTranslator translator : translators) {
                    translator.translate(sequence, output);
                }
            }
        };
        
    }
    
    /**
     * accept only appends to the list; reportStatus forwards per-frame and per-feature warnings to
     * the same handler calculate logs through.
     */
    private TranslationOutput createOutput(final SequenceListAppender appender, final OutputHandler outputHandler2) {
        return new TranslationOutput() {
            public void accept(BasicSequence sequence) {
                appender.addSequence(sequence);
            }
            public void reportStatus(String status) {
                outputHandler2.postStatus(status, TranslateToProteinAlgo.this);
            }
        };
    }

    /**
     * Check whether the work is small enough for every translation to get its own history.
     * @param inputObjects the objects to translate.
     * @param params the translation parameters.
     * @return true if the number of translations (sequences times selected reading frames,
     *  plus CDS/ORF features to translate) does not exceed 10^6.
     */
    protected boolean isWithinLimits(Iterable<? extends ClcObject> inputObjects, TranslateToProteinParameters params) {
        // Example: 6 frames × 200,000 sequences = 1,200,000, which exceeds MAX_WORK, so the method
        // returns false at once and skips the feature-counting passes.
        long frames = getSelectedReadingFrames(params).size();
        long sequences = frames * SequenceTools.getSequenceCount(SequenceType.ALL, inputObjects);
        if (sequences > MAX_WORK)
            return false;
        int features = 0;
        // Features are counted whenever the CDS or ORF option is on, whether they will be
        // translated or only extracted from annotations. Each count takes another pass over the
        // input.
        if (params.useCDSTranslation.get()) {
            features += countFeatures(
                    SequenceTools.getBasicSequenceIterator(SequenceType.ALL, inputObjects), FeatureTypes.CDS);
        }
        if (params.useORFTranslation.get()) {
            features += countFeatures(
                    SequenceTools.getBasicSequenceIterator(SequenceType.ALL, inputObjects), FeatureTypes.ORF);
        }
        // Example: 3 frames × 300,000 sequences = 900,000, plus 150,000 CDS features, gives
        // 1,050,000, which is above the limit; every translation is then emitted as a plain
        // BasicSequence without history.
        return sequences + features <= MAX_WORK;
    }
    
    /**
     * Drains the iterator it is given, so each call needs a fresh iterator, which is why
     * isWithinLimits creates one per feature type.
     */
    private long countFeatures(Iterator<BasicSequence> basicSequenceIterator, String type) {
        long count = 0;
        while (basicSequenceIterator.hasNext())
            count += basicSequenceIterator.next().getFeatureCount(type);
        return count;
    }

    private <T extends ClcObject> List<T> getObjectsOfType(Iterator<? extends ClcObject> objectIterator, Class<T> type) {
        // Keeps only objects of the requested type, casts them, and copies them into a list so the
        // sources can be iterated more than once.
        return IteratorTools.getList(IteratorTools.<T>cast(IteratorTools.getFilteredIterator(objectIterator, FilterTools.typeFilter(type))));
    }
    
    private String describeReadingFrames(List<ReadingFrame> readingFrames) {
        // Joins frame labels with ", " in enum order; an empty selection gives "None".
        return readingFrames.isEmpty() ? "None" : StringTools.concatenateWithSeparator(", ", IteratorTools.getMappedIterator(
            readingFrames.iterator(), new Mapper<ReadingFrame, String>() {
                public String getMappingOf(ReadingFrame orfDescription) {
                    return orfDescription.getLabel();
                }
        }));
    }
    
    private boolean isNucleotideAlphabet(BasicSequence sequence) {
        // Compares against the exact DNA and RNA alphabet objects, so a nucleotide sequence with
        // any other alphabet is reported as untranslatable.
        return sequence.getAlphabet().equals(AlphabetTools.getDnaAlphabet()) ||
            sequence.getAlphabet().equals(AlphabetTools.getRnaAlphabet());
    }

    private List<ReadingFrame> getSelectedReadingFrames(TranslateToProteinParameters params) {
        // Checks the boolean parameter for each strand and frame number, so the result follows
        // enum declaration order (plus frames 1 to 3, then minus frames 1 to 3) whatever order the
        // options were set in.
        final List<ReadingFrame> frames = CreateList.of();
        for (ReadingFrame frame : ReadingFrame.values()) {
            if (params.getReadingFrameKey(frame.getStrand2(), frame.getFrameNumber()).get())
                frames.add(frame);
        }
        return frames;
    }

    /**
     * Writes the run settings to the status log before any translation starts; the table line
     * appears only when something will actually be translated with the genetic code.
     */
    private void logSettings(TranslateToProteinParameters params) {
        List<ReadingFrame> selectedFrames = getSelectedReadingFrames(params);
        boolean translateFrames = !selectedFrames.isEmpty();
        boolean translateCDS = params.useCDSTranslation.get();
        boolean extractCDS = params.extractCDSTranslations.get();
        boolean translateORF = params.useORFTranslation.get();
        boolean extractORF = params.extractORFTranslations.get(); 
        logStatus("Selected reading frames: " + (translateFrames ? describeReadingFrames(selectedFrames) : "none"));
        logStatus("Translate CDS: " + (translateCDS ? (extractCDS ? "extract translation from annotation": "yes") : "no"));
        logStatus("Translate ORF: " + (translateORF ? (extractORF ? "extract translation from annotation" : "yes") : "no"));
        // Extraction alone needs no table: with only CDS selected and set to extract, this is
        // false and the table line is omitted.
        boolean translateOrExtract = translateFrames || (translateCDS && !extractCDS) || (translateORF && !extractORF);
        if (translateOrExtract) {
            logStatus("Translation table: " + TranslatorTools.getRnaToProteinTranslationTableString(params.geneticCode.getCodeNumber()));
        }
    }

    private void logStatus(String status) {
        outputHandler.postStatus(status, this);
    }

    private void logMessage(String message) {
        outputHandler.postMessage(message, this);
    }

    /**
     * Raises and then lowers each ClcObject's usage count, leaving it at its prior value;
     * arguments that are not ClcObjects are ignored.
     */
    private static void touchObjects(Object... objects) {
        for (Object object : objects) {
            if (object instanceof ClcObject) {
                ClcObject o = (ClcObject)object;
                o.increaseUsage();
                o.decreaseUsage();
            }
        }
    }

    /**
     * Nucleotide sources, the inputs this algorithm reads, have sequence and sequence-list changes
     * denied; every other object has nothing denied.
     */
    public Permissions getDeniedPermissions(ClcObject object, Object context) {
        if (object instanceof NucleotideSequenceSource)
            return Permissions.union(
                    Permissions.SEQUENCE_ANY_CHANGE,
                    Permissions.SEQUENCE_LIST_ANY_CHANGE);
        return Permissions.NO_PERMISSIONS;
    }
    
    public Permissions getNotifyPermissions(ClcObject object, Object context) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Unlike the denied set, the warned set holds for every object regardless of its type.
     */
    public Permissions getWarnPermissions(ClcObject object, Object context) {
        return Permissions.union(
                Permissions.SEQUENCE_ANY_CHANGE,
                Permissions.SEQUENCE_LIST_ANY_CHANGE);
    }

    /**
     * Reserves the same change permissions on every object; getReason supplies the text shown, for
     * example "Translate to Protein is using the element."
     */
    public Permissions getReservedPermissions(ClcObject object, Object context) {
        return Permissions.union(
                Permissions.SEQUENCE_ANY_CHANGE,
                Permissions.SEQUENCE_LIST_ANY_CHANGE);
    }

    public String getReason() {
        return getName() + " is using the element.";
    }
    
    
    /**
     * Reading frames.
     * Values: Plus 1, Plus 2, Plus 3, Minus 1, Minus 2, Minus 3.
     */
    private enum ReadingFrame {
        /**
         * Declaration order fixes the iteration order of values(), which getSelectedReadingFrames
         * and describeReadingFrames rely on.
         */
        PLUS1(Strand.PLUS, 1),
        PLUS2(Strand.PLUS, 2),
        PLUS3(Strand.PLUS, 3),
        
        MINUS1(Strand.MINUS, 1),
        MINUS2(Strand.MINUS, 2),
        MINUS3(Strand.MINUS, 3);

        final Strand strand;
        final int frameNumber; // 1-based start of the first codon on the given strand
        
        ReadingFrame(Strand strand, int frameNumber) {
            this.strand = strand;
            this.frameNumber = frameNumber;
        }
        public int getFrameNumber() {
            return frameNumber;
        }
        public int getOffset() {
            // offset is zero corresponds to frameNumber 1 (position 0 on given strand)
            return frameNumber - 1;
        }
        public Strand getStrand2() {
            return strand;
        }
        public String getLabel() {
            // The label is the strand's short form followed by the frame number; it is used in
            // output names, history entries and log lines.
            return strand.toShortString()+frameNumber;
        }
        /**
         * Lets ReadingFrameTranslator split the selected frames into plus and minus groups.
         */
        public boolean isOnStrand(Strand s) {
            return strand.equals(s);
        }

        /**
         * Linear search over the six constants; a frame number outside 1 to 3, or a strand other
         * than PLUS or MINUS, throws IllegalArgumentException. For example, codon_start 4 would
         * throw.
         */
        public static ReadingFrame forStrandAndFrame(Strand strand, int frame) {
            for (ReadingFrame frameDef : ReadingFrame.values()) {
                if (frameDef.strand.equals(strand) && frameDef.frameNumber == frame)
                    return frameDef;
            }
            throw new IllegalArgumentException("No reading frame '"+
                    strand.toShortString() + frame+"'.");
        }
        @Override
        public String toString() {
            return getLabel();
        }
    };
    
    /**
     * Receives one input sequence and pushes any proteins into the output. The shown
     * implementations keep no state between sequences, so the same instance serves the whole run.
     */
    private interface SequenceTranslator {
        void translate(NucleotideSequence sequence, TranslationOutput output);
    }
    
    /**
     * Decouples the translators from the list appender and the output handler.
     */
    private interface TranslationOutput {
        void accept(BasicSequence sequence);
        void reportStatus(String status);
    }

    /**
     * Holds DNA and RNA translators for one genetic code and picks between them by the alphabet of
     * the sequence being translated.
     */
    private static final class TranslatorPair {

        private final Translator dnaTranslator;
        private final Translator rnaTranslator;
        private final String translatorName;
        
        public TranslatorPair(int geneticCode) {
            dnaTranslator = TranslatorTools.getDnaToProteinTranslator(geneticCode);
            rnaTranslator = TranslatorTools.getRnaToProteinTranslator(geneticCode);
            translatorName =  TranslatorTools.getRnaToProteinTranslatorName(geneticCode);
        }
        
        public Sequence translateToSequence(BasicSequence sequence, int startPosition) throws IllegalArgumentException {
            // If the translator returns only a BasicSequence, it is wrapped into a full Sequence
            // so that history and metadata can be attached.
            BasicSequence translation = selectTranslator(sequence).translateBasicSequence(sequence, startPosition);
            return (translation instanceof Sequence) ?
                    (Sequence)translation : sequenceFactory.createSequence(translation);
        }

        public BasicSequence translateToBasicSequence(BasicSequence sequence, int startPosition) throws IllegalArgumentException {
            return selectTranslator(sequence).translateBasicSequence(sequence, startPosition);
        }
        
        /**
         * Compares against the exact DNA and RNA alphabets; any other alphabet throws with the
         * sequence name and its alphabet type.
         */
        private Translator selectTranslator(BasicSequence sequence) {
            if (AlphabetTools.getDnaAlphabet().equals(sequence.getAlphabet()))
                return dnaTranslator;
            if (AlphabetTools.getRnaAlphabet().equals(sequence.getAlphabet()))
                return rnaTranslator;
            throw new IllegalArgumentException("Cannot translate " + sequence.getName() + 
                    " because the alphabet type is " + sequence.getAlphabetType());
        }

        public String getTranslatorName() {
            return translatorName;
        }
    }
    
    /**
     * Translates each selected frame of every sequence. Plus frames read the sequence directly;
     * minus frames read its reverse complement.
     */
    private static final class ReadingFrameTranslator implements SequenceTranslator {

        private final Set<ReadingFrame> plusFrames;
        private final Set<ReadingFrame> minusFrames;
        private final TranslatorPair translators;
        private final boolean withHistory;
        private final ApplicationContext applicationContext;

        public ReadingFrameTranslator(TranslatorPair translators, Set<ReadingFrame> selectedFrames, boolean withHistory, ApplicationContext applicationContext) {
            this.translators = translators;
            this.withHistory = withHistory;
            this.applicationContext = applicationContext;
            plusFrames = CreateSet.<ReadingFrame>of();
            minusFrames = CreateSet.<ReadingFrame>of();
            // The split is done once, at construction, so translate does not re-check strands for
            // each sequence.
            for (ReadingFrame frame : selectedFrames) {
                (frame.isOnStrand(Strand.PLUS) ? plusFrames : minusFrames).add(frame);
            }
        }

        public void translate(NucleotideSequence sequence, TranslationOutput output) {
            // Found once per sequence and reused as the referred object in every frame's history
            // entry.
            ClcObject rootObject = getRootObject(sequence);
            for (ReadingFrame frame : plusFrames) {
                translateInFrame(sequence, rootObject, frame, output);
            }
            
            // The reverse complement is built only when a minus frame is selected, once per
            // sequence, and shared by all minus frames. MINUS2, for example, starts at offset 1 of
            // the reverse complement. Afterwards it is touched.
            if (!minusFrames.isEmpty()) {
                NucleotideSequence rc = (NucleotideSequence)sequenceFactory.createReverseComplement(sequence);
                for (ReadingFrame frame : minusFrames) {
                    translateInFrame(rc, rootObject, frame, output);
                }
                touchObjects(rc);
            }
        }
        
        private void translateInFrame(NucleotideSequence sequence, ClcObject rootObject, ReadingFrame frame, TranslationOutput output) {
            // Example: a 4-base sequence in frame 3 (offset 2) leaves 2 bases, so that frame is
            // reported and skipped, while frame 2 (offset 1) leaves 3 and is translated.
            if (sequence.getLength() - frame.getOffset() < 3) {
                output.reportStatus(sequence.getName() + " is too short to translate in reading frame " + frame.getLabel());
                return;
            }
            
            // For minus frames, the sequence here is the reverse complement, so its name, rather
            // than the input's, is used, for example "rcName (label)".
            String name = String.format("%s (%s)", sequence.getName(), frame.getLabel());
            
            // With history, the result is a full Sequence whose name, history and metadata are set
            // inside one no-undo block; without it, only the name is set on a BasicSequence.
            if (withHistory) {
                Sequence translation = translators.translateToSequence(sequence, frame.getOffset());
                
                translation.startNoUndoBlock();
                
                translation.setName(name);
                
                HistoryEntry entry = new HistoryEntry("Reading frame translation", applicationContext);
                entry.addParameterEntry("Sequence name", sequence.getName());
                entry.addParameterEntry("Reading frame", frame.toString());
                entry.addParameterEntry("Translation table", translators.getTranslatorName());
                entry.addReferredObject(rootObject);
                
                translation.addHistory(entry);
            
                // Metadata comes from the sequence that was translated, which for minus frames is
                // the reverse complement.
                copyMetadata(sequence, translation);
                translation.endNoUndoBlock();
                
                output.accept(translation);
            } else {
                BasicSequence translation = translators.translateToBasicSequence(sequence, frame.getOffset());
                translation.setName(name);
                output.accept(translation);
            }

        }

    }

    /**
     * Translates the regions of the chosen feature types with the genetic code, using codon_start
     * to choose where the first codon begins inside each region.
     */
    private static final class CodingRegionTranslator implements SequenceTranslator {

        private final TranslatorPair translators;
        private final Set<String> types;
        private final boolean withHistory;
        private final ApplicationContext applicationContext;

        public CodingRegionTranslator(TranslatorPair translators, Set<String> types, boolean withHistory, ApplicationContext applicationContext) {
            super();
            this.translators = translators;
            // Copies the type set, so later changes to the caller's set do not affect this
            // translator.
            this.types = CreateSet.from(types);
            this.withHistory = withHistory;
            this.applicationContext = applicationContext;
        }

        public void translate(NucleotideSequence sequence, TranslationOutput output) {
            for (String typeName : types) {
                // Each type's features are collected into a list before any is translated, and
                // every feature of that type gets its own translation.
                for (Feature region : IteratorTools.getList(sequence.getFeatureIterator(typeName))) {
                    translateFeature(sequence, region, output);
                }
            }
        }

        private void translateFeature(NucleotideSequence sequence, Feature region, TranslationOutput output) {
            // A 3'-partial feature only triggers a warning and is still translated; a 5'-partial
            // one must carry a codon_start offset or it is skipped, because its true frame is
            // otherwise unknown.
            boolean threePrimePartial = isThreePrimePartial(region.getRegion());
            if (threePrimePartial) {
                Interval interval = region.getRegion().getBoundingInterval();
                output.reportStatus("Attention: the 3' end of " + region.getType() + " annotation (" + 
                        region.getName() + ") at " + interval.toString() + " on " + sequence.getName() + 
                        " is partial, i.e. the annotation indicates that part of the 3' end is missing.");
            }
            
            boolean fivePrimePartial = isFivePrimePartial(region.getRegion());
            if (fivePrimePartial && !CodingRegion.hasReadingFrameOffset(region)) {
                Interval interval = region.getRegion().getBoundingInterval();
                output.reportStatus("Error: cannot translate 5'-partial " + region.getType() + " annotation (" + 
                    region.getName() + ") at " + interval.toString() + " on " + sequence.getName() + 
                    " because it does not have a 'codon_start' qualifier to specify the correct reading frame.");
                return;
            }
            
            // Set reading frame, using offset from codon_start qualifier:
            int codonStart = 1 + CodingRegion.extractReadingFrameOffset(region);
            ReadingFrame frame = ReadingFrame.forStrandAndFrame(region.getRegion().getStrand(), codonStart);
            
            // Obtain sub-sequence
            BasicSequence subsequence = sequenceFactory.createSubSequence(sequence, region.getRegion());
            // Names follow "sequence type feature", for example "seqA CDS geneX".
            String name = String.format("%s %s %s", sequence.getName(), region.getType(), region.getName());
            
            if (withHistory) {
                Sequence translation = translators.translateToSequence(subsequence, frame.getOffset());

                // Add information about the translated feature to history entry
                HistoryEntry entry = new HistoryEntry("Coding region translation", applicationContext);
                entry.addParameterEntry("Sequence name", sequence.getName());
                entry.addParameterEntry(region.getType() + " name", region.getName());
                entry.addParameterEntry(region.getType() + " region", region.getRegion().toUserString());
                entry.addParameterEntry("Translation table", translators.getTranslatorName());
                // Records both end-integrity results and the codon_start used, so a partial
                // translation can be recognised from its history.
                entry.addParameterEntry("5' end integrity", fivePrimePartial ? "partial" : "complete");
                entry.addParameterEntry("3' end integrity", threePrimePartial ? "partial" : "complete");
                entry.addParameterEntry("codon_start", String.valueOf(codonStart));
                entry.addReferredObject(getRootObject(sequence));
                
                translation.startNoUndoBlock();
                translation.setName(name);
                translation.addHistory(entry);
                copyMetadata(sequence, translation);
                translation.endNoUndoBlock();
                output.accept(translation);
            } else {
                BasicSequence translation = translators.translateToBasicSequence(subsequence, frame.getOffset());
                translation.setName(name);
                output.accept(translation);
            }
            // Reached in both branches; the early return for a 5'-partial feature without
            // codon_start creates no subsequence to touch.
            touchObjects(subsequence);
        }
        
        /**
         * The 5' end is the first position on the plus strand and the last position on any other
         * strand; an OpenPosition there marks the feature as partial.
         */
        private boolean isFivePrimePartial(Region region) {
            Object firstPosition = (region.getStrand().equals(Strand.PLUS)) ?
                    region.getFirstPos() : region.getLastPos();
            return firstPosition instanceof OpenPosition;
        }

        /**
         * The mirror of isFivePrimePartial: the last position on the plus strand and the first
         * otherwise.
         */
        private boolean isThreePrimePartial(Region region) {
            Object lastPosition = (region.getStrand().equals(Strand.PLUS)) ?
                    region.getLastPos() : region.getFirstPos();
            return lastPosition instanceof OpenPosition;
        }
    }
    
    // extract translation annotations for all specified feature types
    // Requires no translation to be performed.
    private static final class AnnotationTranslator implements SequenceTranslator {

        private final Set<String> featureTypes;
        private final boolean withHistory;
        private final ApplicationContext applicationContext;

        /**
         * Copies the type set and needs no TranslatorPair, because the protein strings are taken
         * directly from the annotations.
         */
        public AnnotationTranslator(Set<String> featureTypes, boolean withHistory, ApplicationContext applicationContext) {
            this.featureTypes = CreateSet.from(featureTypes);
            this.withHistory = withHistory;
            this.applicationContext = applicationContext;
        }

        public void translate(NucleotideSequence sequence, TranslationOutput output) {
            for (String typeName : featureTypes) {
                for (Feature region : IteratorTools.getList(sequence.getFeatureIterator(typeName))) {
                    String name = String.format("%s %s %s", sequence.getName(), region.getType(), region.getName());
                    // Each translation annotation on a feature yields one protein, so a feature
                    // with none yields nothing, and one with several yields several sequences of
                    // the same name.
                    for (String translation : getTranslationAnnotations(region)) {
                        if (withHistory) {
                            emitExtractedSequence(name, translation, region, sequence, output);
                        } else {
                            emitBasicSequence(name, translation, output);
                        }
                    }
                }
            }
            
        }

        private void emitBasicSequence(String name, String translation, TranslationOutput output) {
            // Without history, the annotation string becomes a bare protein BasicSequence that
            // carries only the name.
            output.accept(sequenceFactory.createBasicSequence(name, translation, AlphabetTools.PROTEINTYPE));
        }

        private void emitExtractedSequence(String name, String translation, Feature region, Sequence sequence, TranslationOutput output) {
            // With history, a full protein Sequence is created, then given a history entry that
            // marks it as extracted and the source sequence's metadata.
            Sequence proteinSequence = sequenceFactory.createSequence(name, translation, AlphabetTools.PROTEINTYPE);
            
            // Add information about the translated feature to history entry
            HistoryEntry entry = new HistoryEntry("Coding region translation extracted from annotation", applicationContext);
            entry.addParameterEntry("Sequence name", sequence.getName());
            entry.addParameterEntry(region.getType() + " name", region.getName());
            entry.addParameterEntry(region.getType() + " region", region.getRegion().toUserString());
            entry.addParameterEntry("Extracted from annotation", "Yes");
            entry.addReferredObject(getRootObject(sequence));
            
            proteinSequence.addHistory(entry);
            copyMetadata(sequence, proteinSequence);
            output.accept(proteinSequence);
        }
        
        private List<String> getTranslationAnnotations(Feature region) {
            // Collects the matching annotation values in the order the feature's annotation
            // iterator returns them.
            final List<String> translations = CreateList.of();
            for (Iterator<ClcKeyValue> iter = region.getAnnotationIterator(); iter.hasNext(); ) {
                ClcKeyValue keyValue = iter.next();
                if (isTranslationAnnotation(keyValue))
                    translations.add((String) keyValue.getValue());
            }
            return translations;
        }
        
        private boolean isTranslationAnnotation(ClcKeyValue keyValue) {
            Object key = keyValue.getKey();
            Object value = keyValue.getValue();
            // The key is matched ignoring case, so "Translation" counts too; non-string values are
            // rejected, which makes the String cast in getTranslationAnnotations always succeed.
            return key instanceof String &&
                   ((String)key).equalsIgnoreCase("translation") &&
                   value instanceof String;
        }
        
    }
    
    /**
     * Copies only the common name, the Latin name and the taxonomy; the name and history are set
     * separately by the callers.
     */
    private static void copyMetadata(Sequence from, Sequence to) {
        to.setCommonName(from.getCommonName());
        to.setLatinName(from.getLatinName());
        to.setTaxonomy(from.getTaxonomy());
    }
    
    private static ClcObject getRootObject(ClcObject object) {
        // Follows container links up to the outermost object, so a sequence held in a list refers
        // to that list; the recursion goes as deep as the nesting.
        ClcObject parent = object.getContainerObject();
        return parent == null ? object : getRootObject(parent);
    }
}
