/*
 * Imports one or more track files of a chosen format and sorts each resulting track onto one of
 * five typed output channels. calculate reads ImportTrackParameters, takes the genome from the
 * first reference track if one is given, and runs the shared TracksImporter through a messenger
 * that records whether any message was posted. When nothing is imported, it posts a
 * format-specific message and throws a warning, unless the importer has already reported
 * something. Otherwise each track is stored in results, given a history entry from getHistoryEntry
 * and routed by type. getHistoryEntry writes the import comment only for tracks held in results,
 * and it reads the skipped-line count from the shared importer.
 */
package com.zalvevio.base.algo.gis.imports;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The resource annotation sets both the minimum and the maximum thread count to one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportTrackAlgo extends Algo implements NoInputAlgo
{
    private static final String ID = "import_tracks";
    private static final double VERSION = 2.0;

    public static final ChannelDescription<VariantTrack> OUTPUT_VARIANT_TRACKS = new ChannelDescription("Variant Tracks", "Variant Tracks", VariantTrack.class, "variant-tracks");
    public static final ChannelDescription<FeatureTrack> OUTPUT_FEATURE_TRACKS = new ChannelDescription("Feature Tracks", "Feature Tracks", FeatureTrack.class, "feature-tracks");
    public static final ChannelDescription<SymbolTrack> OUTPUT_SYMBOL_TRACKS = new ChannelDescription("Symbol Tracks", "Symbol Tracks", SymbolTrack.class, "symbol-tracks");
    public static final ChannelDescription<GraphTrack> OUTPUT_GRAPH_TRACKS = new ChannelDescription("Graph Tracks", "Graph Tracks", GraphTrack.class, "graph-tracks");
    public static final ChannelDescription<BandTrack> OUTPUT_BAND_TRACKS = new ChannelDescription("Band Tracks", "Band Tracks", BandTrack.class, "band-tracks");

    public static long algoVersionUID = 6698341617521579771l;
    
    /**
     * Insertion-ordered set of every track calculate has produced. getHistoryEntry uses membership
     * in it to decide whether to add the import comment.
     */
    private final Set<Track<?>> results = new LinkedHashSet<>();

    /**
     * Kept as a field, so getHistoryEntry can read the skipped-line count after createTracks has
     * run.
     */
    private final TracksImporter tracksImporter = new TracksImporter();

    public ImportTrackAlgo( ApplicationContext applicationContext )
    {
        super( applicationContext );
        addOutputChannel( OUTPUT_VARIANT_TRACKS.createDefaultOutputChannel() );
        addOutputChannel( OUTPUT_FEATURE_TRACKS.createDefaultOutputChannel() );
        addOutputChannel( OUTPUT_SYMBOL_TRACKS.createDefaultOutputChannel() );
        addOutputChannel( OUTPUT_GRAPH_TRACKS.createDefaultOutputChannel() );
        addOutputChannel( OUTPUT_BAND_TRACKS.createDefaultOutputChannel() );
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ImportTrackParameters(parameters);
    }

    public HistoryEntry getHistoryEntry( ClcObject target )
    {
        // The entry always carries all parameters. The comment below is added only for tracks this
        // algorithm imported.
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( target, this );
        new ImportTrackParameters( getParameters() ).enrichHistoryEntryWithAllParameters( entry, getApplicationContext() );

        // The cast below holds because results contains only Track instances.
        if( !results.isEmpty() && results.contains( target ) )
        {
            Track<?> track = (Track<?>)target;
            StringBuilder comment = new StringBuilder();
            if( track instanceof FeatureTrack ) {
                // The count is formatted with %,d, so 1234 features appear as 1,234, followed by
                // the track type name and the word annotation.
                comment.append( "Imported " + StringTools.getCountString( getFeatureCount( (FeatureTrack)track ), track.getTrackType().getName() + " annotation", "%,d") );
            }
            else
            {
                comment.append( "Imported track" );
            }

            // This count comes from the shared importer, not from the track, so every track of one
            // run gets the same figure; zero adds nothing.
            final int numberOfSkippedLines = tracksImporter.getNumberOfSkippedLines();
            if (numberOfSkippedLines > 0) {
                comment.append(" (skipped " + StringTools.getCountString(numberOfSkippedLines, "line", "%,d") + ")");
            }

            entry.setComment( comment.toString() );
        }
        return entry;
    }

    @Override
    public String getName()
    {
        return "Import Tracks from File";
    }

    @Override
    public void calculate( OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        // Wraps the stored parameters in a fresh interpreter for this run.
        ImportTrackParameters sharedParams = createTracksFromFileParameter();

        // The child measurer covers 0.75 of overall progress; setProgress(1.0) below marks that
        // share as done.
        Activity act = startActivity( "Parsing files", handler, .75 );

        final ImportTrackParameters.FileImportType importType = sharedParams.getImportType();

        List<ClcObject> references = sharedParams.keyTrack.getClcObjects( getApplicationContext() );

        Genome genome = null;
        SymbolTrack referenceTrack = null;
        // A reference is optional. Without one, both genome and referenceTrack stay null and are
        // passed to the importer as null.
        if( references != null && references.size() > 0 )
        {
            // Only the first selected reference is used, even when several are given.
            referenceTrack = ( SymbolTrack ) references.get( 0 );
            genome = referenceTrack.getGenome();
        }
        final boolean batchMode = sharedParams.getBatchMode();

        // Wraps the handler so the empty-result branch can tell whether the importer already
        // explained the failure.
        final MessageCollectingAlgoMessenger algoMessenger = new MessageCollectingAlgoMessenger( handler );
        final List<File> files = sharedParams.getImportObjects();
        final List<Track<?>> resultTracks =
                tracksImporter.createTracks( act, importType, genome, files, null, algoMessenger, referenceTrack, batchMode );

        act.setProgress( 1.0 );

        act.setCurrentActivity( "Creating output" );

        // When a message was already posted, the method returns normally with no output and no
        // exception.
        if(resultTracks == null || resultTracks.isEmpty())
        {
            // Only report here when no other message has been posted
            if(!algoMessenger.hasPostedMessage())
            {
                String outputMessage;
                // FASTA and VCF get their own wording; every other format gets the hint that
                // chromosome names must match the genome.
                switch( importType )
                {
                    case FASTA:
                        outputMessage = "Could not import sequence track.";
                        break;
                    case VCF:
                        outputMessage = "No variants found.";
                        break;
                    default:
                        outputMessage = "No annotations found for the selected genome. Chromosomes in the input files must be named as the chromosomes in your genome.";
                }
                handler.postMessage(outputMessage, this);
                
                // The message is posted before the warning is thrown, so it reaches the handler
                // even if the exception text is not shown.
                throw new AlgoWarningException(outputMessage);
            }
        }
        else
        {
            // Added before the loop, because getHistoryEntry decides on the import comment by
            // checking membership here.
            results.addAll(resultTracks);
            final List<VariantTrack> variantTracks = CreateList.of();
            final List<FeatureTrack> featureTracks = CreateList.of();
            final List<SymbolTrack> symbolTracks = CreateList.of();
            final List<GraphTrack> graphTracks = CreateList.of();
            final List<BandTrack> bandTracks = CreateList.of();

            for( Track<?> track : resultTracks )
            {
                // Each history addition sits between a paired start and end of a no-undo block.
                track.startNoUndoBlock();
                track.addHistory( getHistoryEntry( track ) );
                track.endNoUndoBlock();

                // The first matching instanceof wins, so the order of these checks decides the
                // channel for any track matching more than one type. An unmatched type throws
                // partway through the loop, after earlier tracks have already received history.
                if( track instanceof VariantTrack )
                    variantTracks.add( ( VariantTrack ) track );
                else if( track instanceof SymbolTrack )
                    symbolTracks.add( ( SymbolTrack ) track );
                else if( track instanceof FeatureTrack )
                    featureTracks.add( ( FeatureTrack ) track );
                else if( track instanceof GraphTrack )
                    graphTracks.add( ( GraphTrack ) track );
                else if( track instanceof BandTrack)
                    bandTracks.add( ( BandTrack ) track);
                else
                    throw new AlgoException( "Unknown track type '" + track.getTypeName() + "' created by Import Tracks!" );
            }

            // All five channels are posted every time, including empty lists.
            post( OUTPUT_VARIANT_TRACKS, handler, variantTracks );
            post( OUTPUT_SYMBOL_TRACKS, handler, symbolTracks );
            post( OUTPUT_FEATURE_TRACKS, handler, featureTracks );
            post( OUTPUT_GRAPH_TRACKS, handler, graphTracks );
            post( OUTPUT_BAND_TRACKS, handler, bandTracks );
        }
    }

    /**
     * Forwards everything to the handler with the outer algorithm as source. Only postMessage sets
     * the flag; status updates and object posts leave it unchanged.
     */
    private final class MessageCollectingAlgoMessenger implements AlgoMessenger
    {
        private final OutputHandler delegate;
        private final AtomicBoolean hasPostedMessage = new AtomicBoolean( false );

        public MessageCollectingAlgoMessenger( OutputHandler delegate )
        {
            this.delegate = delegate;
        }

        boolean hasPostedMessage()
        {
            return hasPostedMessage.get();
        }

        @Override
        public void postMessage( String message )
        {
            hasPostedMessage.set( true );
            delegate.postMessage( message, ImportTrackAlgo.this );
        }

        @Override
        public void postStatus( String status )
        {
            delegate.postStatus( status, ImportTrackAlgo.this );
        }

        @Override
        public void postObjects( List<? extends ClcObject> clcObjects, OutputPostingInfo outputPostingInfo ) throws AlgoException, InterruptedException
        {
            delegate.postOutputObjects( clcObjects, ImportTrackAlgo.this, outputPostingInfo );
        }
    }

    /**
     * Sums each chromosome tracklet's count over the track's genome. For example, 10 features on
     * one chromosome and 5 on another give 15.
     */
    private int getFeatureCount( FeatureTrack track )
    {
        int count = 0;
        for( Chromosome c : track.getGenome() )
        {
            count += track.getTracklet( c ).getFeatureCountIfKnown().intValue();
        }
        return count;
    }

    private ImportTrackParameters createTracksFromFileParameter()
    {
        return new ImportTrackParameters(getParameters());
    }

    /**
     * Reserves the given fraction of progress as a child measurer, then reports the message both
     * as handler status and as the current activity.
     */
    private Activity startActivity( String message, OutputHandler handler, double fraction )
    {
        Activity activity = getChildMeasurer( fraction );
        handler.postStatus( message, this );
        setCurrentActivity( message );
        return activity;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
