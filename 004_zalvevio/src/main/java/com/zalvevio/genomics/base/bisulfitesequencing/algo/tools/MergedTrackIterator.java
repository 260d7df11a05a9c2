/*
 * Walks several feature tracks in step and groups methylation levels that share a position and
 * strand into one array, with one slot per track. The merger yields track indices, and each
 * feature is read from that track's peeking cursor and converted. next() records the position and
 * strand of the first feature, then places each following feature in its track's slot until one
 * differs. Repeats within a track are combined with the two-argument MethylationLevel constructor.
 * peek() buffers a result in pending, and cleanup() closes every cursor.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Combine the MethylationLevel features in a list of tracks. MethylationLevel features that align to the same position and strand, will
 * be merged into a single feature per track that is returned as an array, one entry per track.
 */
public class MergedTrackIterator implements Iterator<MethylationLevel[]>, Cleanupable
{
    /**
     * Built from the same cursor list as the cursors array, so both refer to the same cursor
     * objects.
     */
    private final MergedFeatureIterator merger;
    private final PeekingTrackCursor<Feature>[] cursors;
    /**
     * Result buffered by peek(); next() hands it out before building a new group.
     */
    private MethylationLevel[] pending;
    /**
     * Position and strand are set by each call that builds a group, so after peek() they describe
     * the peeked group rather than the last one returned by next().
     */
    private int position;
    private Region.Strand strand;

    public MergedTrackIterator(List<FeatureTracklet> tracks)
    {
        final List<PeekingTrackCursor<Feature>> cursorlist = new ArrayList<PeekingTrackCursor<Feature>>();

        for (final FeatureTracklet track : tracks)
            cursorlist.add(new PeekingTrackCursor<Feature>(track.getCursor()));

        merger = new MergedFeatureIterator(cursorlist);
        // Built from the list given to the merger, so an index from the merger selects the
        // matching cursor here.
        cursors = cursorlist.toArray(new PeekingTrackCursor[0]);
    }

    public boolean hasNext()
    {
        return pending != null || merger.hasNext();
    }

    public MethylationLevel[] peek()
    {
        if (pending == null)
            pending = next();
        return pending;
    }

    public MethylationLevel[] next()
    {
        if (pending != null)
        {
            final MethylationLevel[] item = pending;
            pending = null;
            return item;
        }

        if (!hasNext())
            throw new NoSuchElementException();

        final int first = merger.next();

        final MethylationLevel firstlevel = MethylationLevel.fromFeature(cursors[first].peek().get());

        position = firstlevel.getPosition();
        strand = firstlevel.getStrand();

        // One slot per input track; a track with no feature at this position and strand leaves its
        // slot null.
        final MethylationLevel[] newlevels = new MethylationLevel[cursors.length];

        while (merger.hasNext())
        {
            final int next = merger.next();
            final MethylationLevel nextlevel = MethylationLevel.fromFeature(cursors[next].peek().get());

            // A feature at another position or strand ends the group; its cursor is not advanced,
            // so it stays peeked.
            if (position != nextlevel.getPosition()) return newlevels;
            if (!strand.equals(nextlevel.getStrand())) return newlevels;

            if (newlevels[next] == null)
                newlevels[next] = nextlevel;
            else
                newlevels[next] = new MethylationLevel(newlevels[next], nextlevel);

            // Consumes the merged feature so the cursor peeks its following one.
            cursors[next].next();
        }

        return newlevels;
    }

    public int getPosition()
    {
        return position;
    }

    public Region.Strand getStrand()
    {
        return strand;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public void cleanup()
    {
        for (PeekingTrackCursor cursor : cursors)
            cursor.close();
    }
}
