/*
 * Splits each variant read from a source cursor into single-position pieces and hands them out
 * through a priority queue ordered by start, then end, with reference pieces after other pieces of
 * the same span. Deletions become one-base deletions. Replacements become per-position SNVs or
 * reference SNVs, followed by a trailing insertion or by one-base deletions. Insertions keep only
 * the leading alternative symbols beyond the reference length. Each piece is wrapped in a new
 * variant that carries the original zygosity, linkage group and tracklet. The constructor and each
 * next() call refill the queue from the source, and reference pieces are produced only when the
 * include flag is set.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class VariantSplitCursor implements TrackCursor<Variant> {

    private TrackCursor<Variant> source;
    private boolean includeReference;
    /**
     * Start of the most recent item read from the source, or -1 before any read; fillPending keeps
     * reading while the queue head shares this start.
     */
    private int lastStart;
    /**
     * Holds the pieces not yet returned; its head is what next() hands out.
     */
    private PriorityQueue<TrackItem<Variant>> pending;

    public VariantSplitCursor(TrackCursor<Variant> sourceCursor, boolean include) {
        this.source = sourceCursor;
        includeReference = include;
        lastStart = -1;
        pending = new PriorityQueue<TrackItem<Variant>>(8, new Comparator<TrackItem<Variant>>() {
            @Override
            public int compare(TrackItem<Variant> trackItem, TrackItem<Variant> trackItem2) {
                // Orders by start, then end, so a piece at 10-11 comes before one at 10-12; at an
                // equal span a reference piece is placed after a non-reference one.
                int x = trackItem.getStart() - trackItem2.getStart();
                if (x != 0) return x;
                x = trackItem.getEnd() - trackItem2.getEnd();
                if (x != 0) return x;
                if (isReference(trackItem)) {
                    return 1;
                }
                if (isReference(trackItem2)) {
                    return -1;
                }
                return 0;
            }
        });
        // Primes the queue so that hasNext is correct before the first next().
        fillPending();
    }

    private static boolean isReference(TrackItem<Variant> trackItem) {
        return trackItem.get().getSequenceAlteration() instanceof ReferenceSnv || trackItem.get().getSequenceAlteration() instanceof ReferenceInsertion;
    }

    private void fillPending() {
        // Starts true when the source is already exhausted, so the reference filter still runs on
        // the last batch; otherwise it becomes true only if this call reads something.
        boolean expanded = !source.hasNext();
        // Keeps reading while the queue is empty or its head starts where the last read item
        // started, so later source items with that same start are split and queued before the head
        // is returned.
        while (source.hasNext() && (pending.isEmpty() || lastStart == pending.peek().getStart())) {
            TrackItem<Variant> item = source.next();
            lastStart = item.getStart();
            expand(item);
            expanded = true;
        }
        // Among the queued items at the last start, drop a reference variant whose end
        // differs from the item visited before it
        if (!includeReference || !expanded) return;
        TrackItem<Variant> lastReference = null;
        // Walks the queue with its iterator and stops at the first item whose start is not
        // lastStart.
        Iterator<TrackItem<Variant>> it = pending.iterator();
        while (it.hasNext()) {
            TrackItem<Variant> i = it.next();
            if (i.getStart() != lastStart) {
                break;
            }
            if (isReference(i)) {
                if (lastReference != null) {
                    if (lastReference.getEnd() == i.getEnd()) {
                        lastReference = i;
                        continue;
                    }
                    it.remove();
                    continue;
                }
            }
            // Every kept item becomes lastReference, reference or not, so the next reference piece
            // is compared with whichever item was visited just before it.
            lastReference = i;
        }
    }

    private void enqueue(final SequenceAlteration alt, TrackItem<Variant> origVariantItem) {
        // Final copy so the anonymous item can return the original tracklet.
        final TrackItem<Variant> origVariantItem1 = origVariantItem;
        Variant origVariant = origVariantItem.get();
        // The piece keeps the original zygosity and linkage group but carries the split
        // alteration.
        final MappingVariant variant = new MappingVariant(alt, origVariant.getZygosity(), origVariant.getLinkageGroup());
        TrackItem<Variant> item = new TrackItem<Variant>() {
            @Override
            public Variant get() {
                return variant;
            }

            @Override
            public int getStart() {
                // Start and end come from the split alteration, not from the source item, so the
                // queue orders each piece by its own span.
                return alt.getStart();
            }

            @Override
            public int getEnd() {
                return alt.getEnd();
            }

            @Override
            public Tracklet<Variant> getTracklet() {
                return origVariantItem1.getTracklet();
            }
        };
        pending.add(item);
    }

    private void expand(TrackItem<Variant> item) {
        SequenceAlteration alteration = item.get().getSequenceAlteration();
        int start = alteration.getStart();
        if (alteration instanceof Insertion) {
            // With one reference and three alternative symbols, length is 2 and the first two
            // alternative symbols are kept.
            int length = alteration.getAlternativeSymbols().length - alteration.getReferenceSymbols().length;
            byte[] syms = Arrays.copyOf(alteration.getAlternativeSymbols(), length);
            enqueue(new Insertion(start, syms), item);
        } else  if (alteration instanceof Deletion) {
            // Adds one single-base deletion per deleted position, each with its own reference
            // symbol: a length-3 deletion at 10 yields pieces at 10, 11 and 12. The reference
            // symbols must be at least as long as the deletion.
            int length = ((Deletion) alteration).getDeletionLength();
            byte[] rsyms = alteration.getReferenceSymbols();
            for (int i = 0 ; i < length ; i++) {
                enqueue(new Deletion(start + i, 1, new byte[] { rsyms[i] }), item);
            }
        } else if (alteration instanceof Replacement) {
            byte[] rsyms = alteration.getReferenceSymbols();
            byte[] asyms = alteration.getAlternativeSymbols();
            // Compares the overlap position by position: reference ACG and alternative AT at 5
            // give a reference SNV at 5 when included, an SNV from C to T at 6, and, from the
            // deletion loop below, a one-base deletion of G at 7.
            for (int i = 0 ; i < rsyms.length && i < asyms.length ; i++) {
                byte asym = asyms[i];
                byte rsym = rsyms[i];
                if (asym == rsym) {
                    if (includeReference) {
                        enqueue(new ReferenceSnv(start+i, rsym), item);
                    }
                } else {
                    enqueue(new Snv(start+i, asym, rsym), item);
                }
            }
            // Alternative symbols beyond the reference become one insertion placed right after the
            // overlap; when the lengths match, the deletion loop runs zero times and nothing more
            // is added.
            if (rsyms.length < asyms.length) {
                byte[] syms = Arrays.copyOfRange(asyms, rsyms.length, asyms.length);
                enqueue(new Insertion(start+rsyms.length, syms), item);
            } else {
                for (int i = asyms.length ; i < rsyms.length ; i++) {
                    enqueue(new Deletion(start+i, 1, new byte[] { rsyms[i] }), item);
                }
            }
        } else if (alteration instanceof Snv) {
            enqueue(new Snv(start, ((Snv) alteration).getAlternativeSymbol(), ((Snv) alteration).getReferenceSymbol()), item);
        } else if (alteration instanceof ReferenceInsertion) {
            if (includeReference) {
                enqueue(new ReferenceInsertion(start), item);
            }
        } else if (alteration instanceof ReferenceSnv) {
            if (includeReference) {
                enqueue(new ReferenceSnv(start, ((ReferenceSnv) alteration).getReferenceSymbol()), item);
            }
        } else {
            // An alteration of any type not matched above ends iteration with this exception.
            throw new IllegalStateException("Unknown variant type");
        }
    }


    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public TrackItem<Variant> next() {
        // poll yields null on an empty queue, so next() called after hasNext() is false returns
        // null.
        TrackItem<Variant> item = pending.poll();
        fillPending(); // Fill up for next call
        return item;
    }

    @Override
    public void close() {
    }

}
