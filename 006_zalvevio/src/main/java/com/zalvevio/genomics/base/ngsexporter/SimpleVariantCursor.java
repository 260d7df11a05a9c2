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

/**
 * The wrapped cursor must deliver variants ordered by start, since buffering only continues while
 * starts repeat.
 */
public class SimpleVariantCursor implements TrackCursor<Variant> {
    private TrackCursor<Variant> cursor;
    private boolean includeReferenceVariants;
    /**
     * Start of the last item pulled from the wrapped cursor; -1 before any.
     */
    private int currentStart;
    
    private PriorityQueue<TrackItem<Variant>> currentVariants;

    /**
     * Creates a cursor where alterations of Replacement, Insertion and Deletion types
     * are split into separate Variant objects using only SNV (substitution), Insertion and Deletion,
     * with one variation per position.
     * 
     * Where possible the order of the variants is preserved (order is not preserved with respect to
     * different original variant operations at same position)
     */
    public SimpleVariantCursor(TrackCursor<Variant> cursor, boolean includeReferenceVariants) {
        this.cursor = cursor;
        this.includeReferenceVariants = includeReferenceVariants;
        this.currentStart = -1;
        
        // Order by start, then end, with reference variants last
        this.currentVariants = new PriorityQueue<TrackItem<Variant>>(8, new Comparator<TrackItem<Variant>>() {
            @Override
            public int compare(TrackItem<Variant> o1, TrackItem<Variant> o2) {
                int d = o1.getStart() - o2.getStart();
                if (d != 0) {
                    return d;
                }
                d = o1.getEnd() - o2.getEnd();
                if (d != 0) {
                    return d;
                }
                // Same start and end, ensure reference last
                if (isReferenceVariant(o1)) {
                    return 1;
                }
                if (isReferenceVariant(o2)) {
                    return -1;
                }
                // Same is OK, item ordering is not important
                return 0;
            }
        });
        // Primes the queue so hasNext is correct right after construction.
        refillVariations();
    }
    
    private static boolean isReferenceVariant(TrackItem<Variant> item) {
        return item.get().getSequenceAlteration() instanceof ReferenceSnv || item.get().getSequenceAlteration() instanceof ReferenceInsertion;
    }
    
    /**
     * Pulls complete variants from underlying cursor if currentVariants is empty or the top item
     * in currentVariants has same start.
     */
    private void refillVariations() {
        // Pulls one item beyond the head's start. For example, with starts 5, 5, 8, both items at
        // 5 and the one at 8 are queued before the loop stops. That way every piece at the head's
        // start is present before one is returned.
        boolean shouldAdjust = !cursor.hasNext(); // if we have consumed cursor, we should check if we have reference variants
        while (cursor.hasNext() && (currentVariants.isEmpty() || currentStart == currentVariants.peek().getStart())) {
            TrackItem<Variant> trackItem = cursor.next();
            currentStart = trackItem.getStart();
            addVariant(trackItem);
            shouldAdjust = true;
        }
        if (includeReferenceVariants && shouldAdjust) {
            // remove reference variants already present as subVariants
            Iterator<TrackItem<Variant>> iter = currentVariants.iterator();
            // The first item at currentStart is always kept, since lastItem starts as null.
            TrackItem<Variant> lastItem = null;
            while (iter.hasNext()) {
                TrackItem<Variant> item = iter.next();
                if (item.getStart() != currentStart) {
                    break; // Different start, skip
                }
                if (isReferenceVariant(item) && lastItem != null) {
                    if (lastItem.getEnd() != item.getEnd()) {
                        iter.remove(); // Has already covering variant
                    } else {
                        lastItem = item;
                    }
                } else {
                    lastItem = item;
                }
            }
        }
    }

    /**
     * The split piece keeps the original zygosity, linkage group and tracklet, but its start and
     * end come from the piece itself.
     */
    private void addAlteration(final SequenceAlteration alt, final TrackItem<Variant> origVariantItem) {
        final Variant origVariant = origVariantItem.get();
        final Variant variant = new MappingVariant(alt, origVariant.getZygosity(), origVariant.getLinkageGroup());
        currentVariants.add(new TrackItem<Variant>() {
            @Override
            public Variant get() {
                return variant;
            }

            @Override
            public int getStart() {
                return alt.getStart();
            }

            @Override
            public int getEnd() {
                return alt.getEnd();
            }

            @Override
            public Tracklet<Variant> getTracklet() {
                return origVariantItem.getTracklet();
            }
        });
    }
    
    private void addVariant(TrackItem<Variant> variantItem) {
        SequenceAlteration alt = variantItem.get().getSequenceAlteration();
        int start = alt.getStart();
        
        if (alt instanceof Insertion) {
            // Shorten the alternative symbols by the reference length
            int newLength = alt.getAlternativeSymbols().length - alt.getReferenceSymbols().length;
            byte[] insertedSymbols = Arrays.copyOf(alt.getAlternativeSymbols(), newLength);
            addAlteration(new Insertion(start, insertedSymbols), variantItem);
        } else if (alt instanceof Deletion) {
            // Create one deletion per deleted base
            int length = ((Deletion)alt).getDeletionLength();
            byte[] symbols = alt.getReferenceSymbols();          
            for (int i = 0 ; i < length ; i++) {
                addAlteration(new Deletion(start + i, 1, new byte[] {symbols[i]}), variantItem);
            }
        } else if (alt instanceof Replacement) {
            // We can get refSyms len < altSyms len
            byte[] refSyms = alt.getReferenceSymbols();
            byte[] altSyms = alt.getAlternativeSymbols();
            int i;
            for (i = 0 ; i < refSyms.length && i < altSyms.length ; i++) { // Replacements
                // Look how alt and reference differs in sequence 
                byte altSym = altSyms[i];
                byte refSym = refSyms[i];
                
                if (altSym == refSym) {
                    if (includeReferenceVariants) {
                        addAlteration(new ReferenceSnv(start+i, refSym), variantItem);
                    }
                } else {
                    addAlteration(new Snv(start+i, altSym, refSym), variantItem);
                }
            }
            if (refSyms.length < altSyms.length) {
                byte[] insertedSymbols = Arrays.copyOfRange(altSyms, refSyms.length, altSyms.length);
                addAlteration(new Insertion(start+refSyms.length, insertedSymbols), variantItem);
            } else {
                // Create one deletion per deleted base
                for ( ; i < refSyms.length ; i++) {
                    addAlteration(new Deletion(start + i, 1, new byte[] {refSyms[i]}), variantItem);
                }
            }
        } else if (alt instanceof Snv) {
            addAlteration(new Snv(start, ((Snv)alt).getAlternativeSymbol(), ((Snv)alt).getReferenceSymbol()), variantItem);
        } else if (alt instanceof ReferenceInsertion) {
            if (includeReferenceVariants) {
                addAlteration(new ReferenceInsertion(start), variantItem);
            }
        } else if (alt instanceof ReferenceSnv) {
            if (includeReferenceVariants) {
                addAlteration(new ReferenceSnv(start, ((ReferenceSnv)alt).getReferenceSymbol()), variantItem);
            }
        } else {
            // Any other alteration type fails the whole iteration.
            throw new IllegalStateException("Unknown variant type");
        }
    }
    
    @Override
    public boolean hasNext() {
        return !currentVariants.isEmpty();
    }

    @Override
    public TrackItem<Variant> next() {
        // Returns null when empty, so check hasNext first. Refilling right after the poll keeps
        // the next head complete.
        TrackItem<Variant> variant = currentVariants.poll();
        refillVariations();
        return variant;
    }

    @Override
    public void close() {
        // The underlying cursor is not closed here
    }
}
