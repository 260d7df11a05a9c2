/*
 * Merges overlapping read pairs in parallel over one paired nucleotide sequence list, then posts
 * merged reads, unmerged reads and an optional report. calculateInner first checks that the input
 * is paired with forward-reverse orientation. It then splits the input into chunks of at most
 * 10000 reads and runs them in batches on a fixed thread pool sized to the processor count. Each
 * batch's results are gathered in submission order into two list builders and the report builder.
 * Once every chunk is done, each non-empty list is named and posted, followed by the report if one
 * was requested. A job failure surfaces as an AlgoException, or as the original
 * InterruptedException.
 */
package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MergeOverlappingPairsAlgletImpl extends AbstractAlglet implements MergeOverlappingPairsAlglet
{
    /**
     * These keys tie each channel getter below to the channel registered in the constructor.
     */
    private static final String READS = "reads";
    private static final String MERGED_READS = "merged reads";
    private static final String NON_MERGED_READS = "not merged reads";
    private static final String REPORT = "report";
    /**
     * The upper bound on reads per job, and also the step between chunk starts, so every chunk
     * starts at an even index.
     */
    private static final int MAX_SIZE_CHUNK = 10000;
    private final static ReadGroupFactory READGROUP_FACTORY = FactoryManager.getInstance().getReadGroupFactory();
    private final static SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private final static SequenceListFactory LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();
    private final ApplicationContext context;

    /**
     * Registers one input channel and three output channels under the keys above; the context is
     * used only to build the report.
     */
    public MergeOverlappingPairsAlgletImpl( ApplicationContext context )
    {
        super( CreateList.of(
        InputChannels.<NucleotideSequenceList>createDefaultChannel( "Paired reads", "Paired reads", NucleotideSequenceList.class, READS ) ),
        CreateList.of(
        OutputChannels.<NucleotideSequenceList>createDefaultChannel( "Merged reads", "Merged reads", NucleotideSequenceList.class, MERGED_READS ),
        OutputChannels.<NucleotideSequenceList>createDefaultChannel( "Non merged reads", "Non merged reads", NucleotideSequenceList.class, NON_MERGED_READS ),
        OutputChannels.<Report>createDefaultChannel( "Report", "Report", Report.class, REPORT ))
        );
        this.context = context;
    }

    /**
     * Wraps the single interpreter for these parameters in a list typed as the base interpreter
     * class.
     */
    public List<AlgoParametersInterpreter> getParameterInterpreters( AlgoParameters prms )
    {
        return CreateList.of( (AlgoParametersInterpreter) createParametersInterpreter( prms ) );
    }

    @Override
    protected void calculateInner( AlgoParameters prms, TemporaryObjectManager tom, ActivityProvider activityProvider ) throws AlgoException, InterruptedException
    {
        NucleotideSequenceList reads = InputChannels.takeSingleton( getPairedSequenceListInputChannel() );

        // Rejects the input before any builder, thread or job is created.
        validateReads( reads );

        MergeOverlappingPairsInterpreter interpreter = new MergeOverlappingPairsInterpreter( prms );

        // report stays null when the report option is off, and every later report step checks for
        // that.
        MergeOverlappingPairsReportBuilder report = interpreter.createReport.get() ? new MergeOverlappingPairsReportBuilder( context ) : null;

        Activity activity = activityProvider.getActivityFor( reads );

        SequenceListBuilder merged = LIST_FACTORY.createBuilder();
        // The merged reads get a read group with a fresh random id that copies platform and sample
        // from the input's group; if the input has no group, none is set.
        if (reads.getReadGroup() != null)
        {
            ReadGroupBuilder builder = READGROUP_FACTORY.createReadGroupBuilder();
            builder.setId( UUID.randomUUID().toString() );
            builder.setPlatform( reads.getReadGroup().getPlatform() );
            builder.setSample( reads.getReadGroup().getSample() );
            merged.setReadGroup( builder.finish() );
        }
        // Both builders are registered with the temporary object manager and are disposed of
        // explicitly once their lists have been posted.
        tom.registerCleanupable( merged );
        SequenceListBuilder nonMerged = LIST_FACTORY.createBuilder();
        tom.registerCleanupable( nonMerged );

        // One thread per available processor; this is also the number of jobs submitted per batch.
        int maxJobs = Platform.getMaxProcessorCount();
        ExecutorService threadPool = Executors.newFixedThreadPool( maxJobs );
        try {

            int processed = 0;
            // Each outer pass submits up to maxJobs chunks and waits for all of them before
            // submitting more. For example, with 25000 reads and 2 processors, the first batch is
            // [0,10000) and [10000,20000), and the second is [20000,25000).
            while (processed < reads.size())
            {
                List<Future<MergeOverlappingPairsJob.MergeOverlappingPairsJobResult>> futures = CreateList.of();
                for (int i = 0; i < maxJobs && processed < reads.size(); i++)
                {
                    int jobSize = Math.min( MAX_SIZE_CHUNK, reads.size() - processed );
                    // Each child activity gets the chunk's share of the whole: 0.4, 0.4 and 0.2 in
                    // the 25000-read example.
                    Activity child = activity.getChildActivity( (double) jobSize / reads.size() );
                    futures.add( threadPool.submit( new MergeOverlappingPairsJob( reads, processed, processed + jobSize, interpreter, child ) ) );
                    processed += jobSize;
                }
                // Futures are read in submission order, so merged and unmerged reads keep the
                // input order; f.get blocks until that chunk is done.
                for (Future<MergeOverlappingPairsJob.MergeOverlappingPairsJobResult> f : futures)
                {
                    MergeOverlappingPairsJob.MergeOverlappingPairsJobResult result = f.get();
                    for (BasicSequence mergedSeq : result.getMerged())
                    {
                        merged.addSequence( mergedSeq );
                    }
                    for (BasicSequence nonMergedSeq : result.getNonMerged())
                    {
                        // Unmerged reads are added as new basic sequences built from the job's
                        // output, not as the objects the job returned.
                        nonMerged.addSequence( FACTORY.createBasicSequence( nonMergedSeq ) );
                    }
                    if (report != null)
                    {
                        report.addAlignmentScores( result.getScore(), result.getReadLength(), result.getOverlapLength(), result.getMergedLength() );
                        report.addStats( result.getMergedCount(), result.getNonMergedCount() );
                    }
                    result.clear();
                }
            }

            // All three channels start posting before any output and end posting at the end, even
            // when nothing is posted on one of them.
            getMergedPairsOutputChannel().startPosting();
            getNonMergedPairsOutputChannel().startPosting();
            getReportOutputChannel().startPosting();

            // With no merged reads, the merged builder is discarded and only the unmerged list can
            // be posted.
            if (merged.getSequenceCount() == 0)
            {
                tom.disposeCleanupable( merged );
                finish( getNonMergedPairsOutputChannel(), nonMerged, reads.getName() + " not merged", reads );
                tom.disposeCleanupable( nonMerged );
            }
            else
            {
                // The merged list is given no source list, so no paired-end status is copied to
                // it; the unmerged list copies its status from the input.
                finish( getMergedPairsOutputChannel(), merged, reads.getName() + " merged", null );
                tom.disposeCleanupable( merged );
                finish( getNonMergedPairsOutputChannel(), nonMerged, reads.getName() + " not merged", reads );
                tom.disposeCleanupable( nonMerged );
            }

            if (report != null)
            {
                // The report is built without progress tracking and renamed inside a no-undo
                // block.
                Report rep = report.createReport( NullActivity.INSTANCE );
                rep.startNoUndoBlock();
                rep.setName( reads.getName() + " overlapping pairs" );
                rep.endNoUndoBlock();

                getReportOutputChannel().postOutputObject( rep );
            }

            getMergedPairsOutputChannel().endPosting();
            getNonMergedPairsOutputChannel().endPosting();
            getReportOutputChannel().endPosting();
        } catch (ExecutionException e)
        {
            // Jobs run through the pool, so their failures arrive wrapped; an interruption is
            // rethrown as it was, and any other cause becomes an AlgoException.
            Throwable cause = e.getCause();
            if (cause instanceof InterruptedException)
            {
                throw (InterruptedException) cause;
            }
            throw new AlgoException( cause );
        } finally
        {
            // Runs on success and failure alike; on failure it also interrupts any jobs that are
            // still running.
            threadPool.shutdownNow();
        }
    }

    /**
     * Names and posts the list only when sb holds at least one sequence, so an empty builder posts
     * nothing. When orig is given, its paired-end status is copied to the new list.
     */
    private void finish( OutputChannel<NucleotideSequenceList> channel, SequenceListBuilder sb, String name, NucleotideSequenceList orig )
    {
        if (sb.getSequenceCount() > 0)
        {
            NucleotideSequenceList nsl = (NucleotideSequenceList) sb.finish();
            nsl.startNoUndoBlock();
            nsl.setName( name );
            if (orig != null)
            {
                PairedSequenceListTools.copyPairedEndStatus( orig, nsl );
            }
            nsl.endNoUndoBlock();
            channel.postOutputObject( nsl );
        }
    }

    /**
     * Accepts only a valid paired list whose reads are oriented forward-reverse; any other
     * orientation, or a list that fails the paired check, throws AlgoException.
     */
    private void validateReads( NucleotideSequenceList reads ) throws AlgoException
    {
        if (PairedSequenceListTools.isValidPairedSequenceList( reads ))
        {
            PairedSequenceListTools.ReadOrientation orient = PairedSequenceListTools.getReadOrientation( reads );
            if (orient != PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE)
            {
                throw new AlgoException( "Orientation of the reads should be Forward-Reverse, please check orientation of the reads" );
            }
        }
        else
        {
            throw new AlgoException( "Reads are not paired, or the sequencelist constains doesn't contain an even number of reads" );
        }
    }

    @Override
    public MergeOverlappingPairsInterpreter createParametersInterpreter( AlgoParameters prms )
    {
        return new MergeOverlappingPairsInterpreter( prms );
    }

    @Override
    public InputChannel<NucleotideSequenceList> getPairedSequenceListInputChannel()
    {
        // Each getter looks up its channel by type and by the key used in the constructor.
        return getInputChannel( NucleotideSequenceList.class, READS );
    }

    @Override
    public OutputChannel<NucleotideSequenceList> getMergedPairsOutputChannel()
    {
        return getOutputChannel( NucleotideSequenceList.class, MERGED_READS );
    }

    @Override
    public OutputChannel<NucleotideSequenceList> getNonMergedPairsOutputChannel()
    {
        return getOutputChannel( NucleotideSequenceList.class, NON_MERGED_READS );
    }

    @Override
    public OutputChannel<Report> getReportOutputChannel()
    {
        return getOutputChannel( Report.class, REPORT );
    }
}
