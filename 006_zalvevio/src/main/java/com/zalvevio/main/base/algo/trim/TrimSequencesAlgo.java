/*
 * Trims nucleotide sequences by annotation: each input, a single sequence or a sequence list, is
 * copied and marked with trim features for low quality, ambiguous residues and vector matches. The
 * copies are posted, along with a report when one is wanted. calculate walks the input iterator
 * and sends each source to the source-level trim, which passes each sequence to the sequence-level
 * trim; that method asks the TrimSequencesContext for one keep-range per enabled trimmer and
 * intersects them. One TemporaryObjectManager is shared by every step and holds intermediate
 * objects so they are disposed even when an exception escapes. Outputs are deregistered from it
 * just before posting.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class TrimSequencesAlgo
extends Algo
implements DefaultPermissionController
{
	public static long algoVersionUID = 3002097508784832235L;
	
    public static final String CLASS_KEY = "trim_sequences";
    public static final String NAME = "Trim Sequences";
    public static final double VERSION = 1.1;
    public static final String HELP_ID = "TrimAction";

    public static final String TRIMMED_TAG = "trimmed";
    public static final String REPORT_TAG = "trim report";

    static final double UNIVEC_VERSION = 10.0;
    static final String UNIVEC_TEXT = "UniVec build";

    /**
     * Number of list elements between progress updates and stop checks; with 2500 sequences,
     * updates happen at indices 0, 1000 and 2000.
     */
    private static final int PROGRESS_FREQUENCY = 1000;

    public static final ChannelDescription<NucleotideSequenceSource> SEQUENCES_INPUT = ChannelDescription.create( "Sequences", NucleotideSequenceSource.class, "sequences" );
    public static final ChannelDescription<NucleotideSequenceSource> SEQUENCES_OUTPUT = ChannelDescription.create( "Trimmed Sequences", NucleotideSequenceSource.class, "trimmed-sequences" );
    public static final ChannelDescription<Report> REPORT_OUTPUT = ChannelDescription.create( "Report", Report.class, "report" );

    private static final SequenceFactory SEQ_FAC = FactoryManager.getInstance().getSequenceFactory();
    static final SequenceListFactory SEQUENCE_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();

    static {
    	// Runs once when the class is loaded, so calling touch() is enough to register the section
    	// builder.
    	TrimSequencesSectionBuilder.registerTrimSequencesSectionBuilder();
    }
    
    public static void touch() {
        // make sure this class is loaded
    }

    /**
     * Declares one input channel and two output channels; the report is only built and posted when
     * alignParametersToChannelUse has switched createReport on.
     */
    public TrimSequencesAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
        addInputChannel(SEQUENCES_INPUT.createDefaultInputChannel());
        addOutputChannel(SEQUENCES_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    /**
     * Each call makes a new typed wrapper over the given parameters.
     */
    @Override
    protected TrimSequencesParameters getInterpreter(AlgoParameters parameters)
    {
        return new TrimSequencesParameters(parameters);
    }
    
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) 
    {
    	super.alignParametersToChannelUse(usedChannels, alignmentProblems);
    	TrimSequencesParameters p = getInterpreter(getParameters());
    	// Turns report creation on only when the report channel is among the used channels, so an
    	// unconnected report output costs no report building.
    	p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
    }
    
    /** {@inheritDoc} */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        // Shared with the receiver and the context; the finally block disposes whatever is still
        // registered, including parsed UniVec sequences if trimming stops early.
        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            TrimSequencesParameters p = getInterpreter(getParameters());
            TrimmedSequenceReceiver trimmedSequenceReceiver = new TrimmedSequenceReceiver(tom);
            TrimSequencesReportBuilder reportBuilder =
                    new TrimSequencesReportBuilder(p.doVectorTrim.get());
            // Building the context checks the trim limits and, if vector trimming is on, loads the
            // UniVec file, so these errors surface before any input is read.
            TrimSequencesContext ctx = new TrimSequencesContext(p, getApplicationContext(), tom);
            KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();

            int elementCount = iterator.getElementCount();
            Activity mainActivity = getActivity();
            String firstName = null;

                while (iterator.hasNext()) {
                    mainActivity.checkStop();

                    Activity curInputActivity;
                    // Each input gets an equal share of progress; with 4 inputs, each child
                    // activity covers 0.25. When the iterator cannot report a count, per-input
                    // progress goes to NullActivity.
                    if (elementCount <= 0) {
                        // Input size unknown
                        curInputActivity = NullActivity.INSTANCE;
                    } else {
                        curInputActivity = mainActivity.getChildActivity(1.0 / elementCount);
                    }

                    NucleotideSequenceSource seqSource = (NucleotideSequenceSource) iterator.next();
                    String seqSourceName = seqSource.getName();
                    // Only the first input's name is kept; it is used to name the report.
                    if (firstName == null) {
                        firstName = seqSourceName;
                    }

                    curInputActivity.setCurrentActivity("Trimming " + seqSourceName);
                    trim(seqSource,
                        trimmedSequenceReceiver,
                        reportBuilder,
                        tom,
                        ctx,
                        curInputActivity);
                    curInputActivity.setProgress( 1.0 );
                }

            // Disposes the parsed UniVec sequences once every input has been trimmed, before the
            // outputs are finished.
            ctx.cleanup();
            postSequences(trimmedSequenceReceiver, p, firstName, handler, tom, mainActivity);
            if (p.createReport.get()) {
                // Per-sequence detail is switched on just before the report is built.
                reportBuilder.reportPerSequence(true);
                postReport(reportBuilder, p, firstName, handler, tom, mainActivity);
            }
        } finally {
            tom.disposeAll(); // should clear anything lying around even if an exception happened.
        }
    }

    /**
     * Dispatches on the source type. A single sequence is trimmed directly, while a list is
     * trimmed element by element between beginSequenceList and endSequenceList on the receiver.
     * Any other type throws a warning, and endForInputObject is then not reached.
     */
    private void trim(NucleotideSequenceSource seqSource,
            TrimmedSequenceReceiver trimmedSequenceReceiver,
            TrimSequencesReportBuilder reportBuilder, TemporaryObjectManager tom,
            TrimSequencesContext ctx, Activity activity) throws AlgoWarningException, InterruptedException {
        TrimSequencesReportBuilder.ForInputBuilder curReportBuilder =
                reportBuilder.beginForInputObject(seqSource);

        if (seqSource instanceof NucleotideSequence seq) {
            trim(seq, trimmedSequenceReceiver, curReportBuilder, ctx);
        } else if (seqSource instanceof NucleotideSequenceList) {
            reportBuilder.recordAnySequenceList();
            trimmedSequenceReceiver.beginSequenceList();
            NucleotideSequenceList seqList = (NucleotideSequenceList) seqSource;

            int size = seqList.size();
            for (int i = 0; i < size; i++) {
                NucleotideSequence seq = (NucleotideSequence) seqList.getSequence(i);
                trim(seq, trimmedSequenceReceiver, curReportBuilder, ctx);

                // Checks for a stop request only every PROGRESS_FREQUENCY elements, starting with
                // the first.
                if ( (i % PROGRESS_FREQUENCY) == 0 ) {
                	activity.setProgress( i, size );
                	activity.checkStop();
                }
            }
            trimmedSequenceReceiver.endSequenceList(seqList);
        } else {
            throw new AlgoWarningException("Unexpected sequence source " +
                    seqSource + " of type " + seqSource.getTypeName());
        }

        curReportBuilder.endForInputObject();
    }

    /**
     * Takes the trimmed sources out of the receiver and registers them with the manager, so they
     * are disposed if anything fails before posting. They are deregistered just before post hands
     * them to the output handler. Inside a no-undo block, each source has its history cleared and
     * replaced by its own copy of one shared entry.
     */
    private void postSequences(TrimmedSequenceReceiver trimmedSequenceReceiver,
            TrimSequencesParameters p, String firstName, OutputHandler handler,
            TemporaryObjectManager tom, Activity activity)
            throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Finishing and posting sequence list");
        Collection<NucleotideSequenceSource> trimmedSeqSources =
                trimmedSequenceReceiver.deregisterAndReturnTrimmedSequenceSources();

        tom.registerClcObjects(trimmedSeqSources);

        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
        addUnivecVersion(p, historyEntry);

        for (NucleotideSequenceSource trimmedSeqSource : trimmedSeqSources) {
            trimmedSeqSource.startNoUndoBlock();
            trimmedSeqSource.clearHistory();
            HistoryEntry cloneOfHistoryEntry = new HistoryEntry(historyEntry);
            trimmedSeqSource.addHistory(cloneOfHistoryEntry);
            trimmedSeqSource.endNoUndoBlock();
        }
        tom.deregisterClcObjects(trimmedSeqSources);
        post(SEQUENCES_OUTPUT, handler, trimmedSeqSources);
    }

    /**
     * Follows the same register, edit, deregister and post order as the sequences; the report name
     * is the first input's name tagged with REPORT_TAG.
     */
    private void postReport(TrimSequencesReportBuilder reportBuilder,
            TrimSequencesParameters p, String firstName,
            OutputHandler handler, TemporaryObjectManager tom, Activity activity)
            throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Finishing and posting report");
        Report report = reportBuilder.buildReport();

        tom.registerClcObject(report);
        report.startNoUndoBlock();
        String name = AlgoOutputNamingTools.createExtraTaggedName(
                firstName, REPORT_TAG);
        report.setName(name);

        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(report, this);
        addUnivecVersion(p, historyEntry);
        report.addHistory(historyEntry);

        report.endNoUndoBlock();
        tom.deregisterClcObject(report);
        post(REPORT_OUTPUT, handler, report);
    }

    /**
     * Notes the UniVec build in the history comment only when vector trimming was on; otherwise
     * the entry gets no such comment.
     */
    private static void addUnivecVersion(TrimSequencesParameters p,
            HistoryEntry historyEntry) {
        if (p.doVectorTrim.get()) {
            historyEntry.setComment(UNIVEC_TEXT + " = " + UNIVEC_VERSION);
        }
    }

    /**
     * Computes each enabled trimmer's keep-range, narrows the whole-sequence range to their
     * intersection and reports its width as the trimmed length. The new sequence spans the full
     * range, 0 to length, so nothing is cut off; instead, each trimmer's removed ends become trim
     * features on the copy. Example: length 100, quality keeps 10..90 and ambiguity keeps 5..95,
     * giving net range 10..90 and trimmed length 80, with features 0..10, 90..100, 0..5 and
     * 95..100.
     */
    private void trim(NucleotideSequence sequence, 
            TrimmedSequenceReceiver trimmedSequenceReceiver, 
            TrimSequencesReportBuilder.ForInputBuilder curReportBuilder,
            TrimSequencesContext ctx) {
        TrimSequencesReportBuilder.ForInputBuilder.ForSequenceBuilder
                seqReportBuilder = curReportBuilder.beginForSequence(sequence);
        DoubleInt fullRange = createSequenceRange(sequence);

        seqReportBuilder.untrimmedLength(sequence.getLength());

        DoubleInt qualityTrimRange = ctx.getQualityTrimRange(sequence);
        DoubleInt ambiguousTrimRange = ctx.getAmbiguousTrimRange(sequence);

        // Now, ambiguous trimming and quality trimming should be it and be a subrange, but not sure
        // about vector trimming - so to be safe will do an intersection of all of them
        DoubleInt netTrimRange = createSequenceRange(sequence);
        intersect(qualityTrimRange, netTrimRange);
        intersect(ambiguousTrimRange, netTrimRange);
        // The database trimmer receives the range left after quality and ambiguity trimming, and
        // its own result is then intersected in as well.
        DoubleInt databaseTrimRange = ctx.getDatabaseTrimRange(sequence, netTrimRange);
        intersect(databaseTrimRange, netTrimRange);
        NucleotideSequence newSequence = (NucleotideSequence)SEQ_FAC.createSubSequence(sequence, fullRange.n1, fullRange.n2);

        trimmedSequenceReceiver.addSequence(sequence, newSequence);
        
        seqReportBuilder.trimmedLength(netTrimRange.n2 - netTrimRange.n1);
        // Runs after the copy is made but before the new trim features are added, so only trim
        // information already present on the copy is removed.
        if (ctx.isRemoveOldTrim()) {
            TrimTools.removeAllTrimInfo(newSequence);
        }
        // Each reason is compared with the full range, not the net range, so overlapping trims
        // from several trimmers each get their own features.
        recordIfTrimmed(fullRange, qualityTrimRange,
                TrimSequencesReason.LOW_QUALITY, newSequence, seqReportBuilder);
        recordIfTrimmed(fullRange, ambiguousTrimRange,
                TrimSequencesReason.AMBIGUOUS_RESIDUES, newSequence, seqReportBuilder);
        recordIfTrimmed(fullRange, databaseTrimRange,
                TrimSequencesReason.VECTOR_MATCH, newSequence, seqReportBuilder);

        seqReportBuilder.endForSequence();
    }

    /** Update "target" so its range is intersected with "incoming", or set to {0,0}
     * if no such intersection exists. */
    private static void intersect(DoubleInt incoming, DoubleInt target) {
        // A null range means that trimmer is disabled, and target is left unchanged.
        if (incoming == null) {
            return;
        }
        int newLower = Math.max(incoming.n1, target.n1);
        int newHigher = Math.min(incoming.n2, target.n2);
        // Example: target 0..100 and incoming 120..150 give lower 120 above higher 100, so target
        // becomes 0..0; equal bounds instead keep an empty range at that position.
        if (newLower > newHigher) {
            // Empty range
            target.n1 = 0;
            target.n2 = 0;
        } else {
            target.n1 = newLower;
            target.n2 = newHigher;
        }
    }

    private static DoubleInt createSequenceRange(Sequence sequence) {
        return new DoubleInt(0, sequence.getLength());
    }


    /**
     * Adds a trim feature for each end where this trimmer's range falls short of the full range,
     * labelled with the reason's prose. The reason is recorded once in the report if either end
     * was trimmed. Example: full 0..100 and range 0..70 add only 70..100. A null range adds
     * nothing.
     */
    private static boolean recordIfTrimmed(DoubleInt fullRange,
            DoubleInt trimmedRange,
            TrimSequencesReason reason,
            BasicSequence target,
            TrimSequencesReportBuilder.ForInputBuilder.ForSequenceBuilder seqReportBuilder) {
        if (trimmedRange == null) {
            return false;
        }

        boolean anyTrim = false;
        if (trimmedRange.n1 > fullRange.n1) {
            TrimTools.addTrimFeature(target, fullRange.n1, trimmedRange.n1, reason.getProse());
            anyTrim = true;
        }
        if (trimmedRange.n2 < fullRange.n2) {
            TrimTools.addTrimFeature(target, trimmedRange.n2, fullRange.n2, reason.getProse());
            anyTrim = true;
        }
        if (anyTrim) {
            seqReportBuilder.trimReason(reason);
        }
        return anyTrim;
    }

    public String getReason() {
        return "Trim in progress";
    }
}
