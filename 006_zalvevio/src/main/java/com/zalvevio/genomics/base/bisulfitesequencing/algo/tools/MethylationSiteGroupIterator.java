/*
 * Groups features from several tracks into arrays of methylation sites that share main position
 * and strand, with one slot per track. A FeatureTrackletMergeIterator picks which cursor holds the
 * next feature. Each site is built from that cursor's peeked feature, and the cursor is advanced
 * only after the site is placed. A one-group lookahead supports peek(), and the position and
 * strand of the group built last stay readable.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationSite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over groups of {@link MethylationSite}s, one array slot per track.
 * All methylation sites in a group have the same position and strand; tracks without a site at that
 * position and strand have null in their slot. Sites of the same track at the same position and strand
 * are combined into one.<br>
 */
public class MethylationSiteGroupIterator implements Iterator<MethylationSite[]>, Cleanupable {
    private final FeatureTrackletMergeIterator trackMergeIterator;
    private final PeekableTrackCursor<Feature>[] trackCursors;
    private MethylationSite[] peek;

    private int mainPosition;
    private Region.Strand strand;

    public MethylationSiteGroupIterator(final List<FeatureTracklet> featureTracklets) {
        List<PeekableTrackCursor<Feature>> trackCursorList = new ArrayList<PeekableTrackCursor<Feature>>();
        for (FeatureTracklet featureTracklet : featureTracklets) {
            trackCursorList.add(new PeekableTrackCursor<Feature>(featureTracklet.getCursor()));
        }
        trackMergeIterator = new FeatureTrackletMergeIterator(trackCursorList);
        // Same order as the list passed to the merge iterator, so the indices it returns address
        // this array.
        this.trackCursors = trackCursorList.toArray(new PeekableTrackCursor[trackCursorList.size()]);
    }

    @Override
    public boolean hasNext() {
        return peek != null || trackMergeIterator.hasNext();
    }

    public MethylationSite[] peek() {
        if (peek == null) {
            peek = next();
        }
        return peek;
    }

    @Override
    public MethylationSite[] next() {
        if (peek != null) {
            MethylationSite[] p = this.peek;
            peek = null;
            return p;
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The first index only fixes the group's position and strand; its cursor is not advanced,
        // so the merge iterator returns it again inside the loop, where its site is stored.
        int iterIndex0 = trackMergeIterator.next();
        MethylationSite site0 = MethylationSite.fromFeature(trackCursors[iterIndex0].peek().get());
        this.mainPosition = site0.getMainPosition();
        this.strand = site0.getStrand();

        MethylationSite[] next = new MethylationSite[trackCursors.length];
        while (trackMergeIterator.hasNext()) {
            int iterIndex = trackMergeIterator.next();
            MethylationSite site = MethylationSite.fromFeature(trackCursors[iterIndex].peek().get());
            // A site at another position or strand ends the group; its cursor is left unconsumed,
            // so the following call to next() starts the next group with it.
            if (this.mainPosition != site.getMainPosition() || !this.strand.equals(site.getStrand())) {
                break;
            }
            if (next[iterIndex] == null) {
                next[iterIndex] = site;
            } else {
                // A second site from the same track at the same position and strand is combined
                // with the first.
                next[iterIndex] = new MethylationSite(next[iterIndex], site);
            }
            trackCursors[iterIndex].next();
        }
        return next;
    }

    /**
     * After peek() these describe the peeked group, not the one last returned by next().
     */
    public int getMainPosition() {
        return mainPosition;
    }

    public Region.Strand getStrand() {
        return strand;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanup() {
        for (PeekableTrackCursor<Feature> trackCursor : trackCursors) {
            trackCursor.close();
        }
    }
}
