package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSymbolSourceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class AbstractMatchTrackSession extends AbstractTrackSession<List<ScatteredLocalAlignment>> implements MatchTrackSession
{
    final List<ScatteredLocalAlignment> matches;

    final GlobalAlignment globalAlignment;

    /**
     * Symbol source of the main sequence; a circular source is wrapped in a {@link CircularSymbolSourceHelper}.
     */
    final SymbolSource symbolSource;

    /**
     * Builds a new match track session, retrieving the matches, the symbol source and the global alignment from
     * the given source.
     * 
     * @param tracklet
     *            the tracklet of which this track is part.
     * @param source
     *            the source of matches, symbol source and global alignment.
     * @param executor
     *            the executor passed on to the track session.
     */
    public AbstractMatchTrackSession(Tracklet<?> tracklet, MatchTrackData source, Executor executor)
    {
        super(tracklet, Granularity.ONE, executor);

        matches = source.getMatches();
        SymbolSource symbolSource = source.getSymbolSource();

        if (symbolSource != null && !symbolSource.isLinear())
            symbolSource = new CircularSymbolSourceHelper(symbolSource);

        this.symbolSource = symbolSource;

        globalAlignment = source.getGlobalAlignment();
    }

    public void close()
    {
    }

    @Override
    protected void getData(int start, int end, Activity activity, TrackSessionDataHandler<List<ScatteredLocalAlignment>> handler, Executor executor)
    {
        executor.execute(new MatchDataTask(this, handler, start, end, activity));
    }

    /**
     * Finds matches intersecting the specified range.
     * 
     * @param start
     *            the start of the range.
     * @param end
     *            the end of the range.
     * @param globalAlignment
     *            the global alignment from which to find matches.
     * @return the range of found matches.
     */
    protected abstract DoubleInt findIntersectingMatches(int start, int end, GlobalAlignment globalAlignment);

    public BulkByteIterator getMainResidueIterator()
    {
        return symbolSource.getResidueIterator();
    }

    public GlobalAlignment getGlobalAlignment()
    {
        return globalAlignment;
    }
}
