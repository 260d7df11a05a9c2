/*
 * Reports, one reference position at a time, the alterations that start there in a variant track.
 * The track is first split by SimpleVariantCursor into single-position SNVs, insertions and
 * deletions, with reference variants included. moveTo advances only forward and collects the
 * alterations at the requested start, dropping earlier ones. getInsertLength gives the longest
 * insertion found there. getVariantDescription turns the alterations into a slash-separated list
 * of distinct symbols, either for the reference base or for one insertion sub-position.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class PositionVariationCursor {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PositionVariationCursor");
    private static Alphabet alphabet = AlphabetTools.getDnaAlphabet();
    
    private TrackCursor<Variant> cursor;
    private int position;
    private List<SequenceAlteration> alterations;
    /**
     * Look-ahead item: the first variant not yet consumed, or null once the cursor is exhausted.
     */
    private TrackItem<Variant> nextItem;
    private int insertLength;
    /**
     * Indexed by residue index, with the gap in the last slot. It is cleared at the start of each
     * description call.
     */
    private boolean[] nucPresence; // Array for check of every nucleotide + 1 for gap (last position)
    
    public PositionVariationCursor(TrackCursor<Variant> cursor) {
        this.cursor = new SimpleVariantCursor(cursor, true);
        if (this.cursor.hasNext()) {
            nextItem = this.cursor.next(); // Move to first variant
        }
        nucPresence = new boolean[alphabet.sizeWithAmbiguous() + 1]; // One extra position is for gap
        // Starting at -1 ensures that moveTo(0) is not taken as a repeat of the current position.
        position = -1;
        alterations = new ArrayList<SequenceAlteration>();
    }
    
    public void moveTo(int position) {
        
        if (position < this.position) {
            throw new IllegalArgumentException("Cannot move iterator backwards");
        }
        // Repeat calls keep the collected alterations, so several sub-positions of the same
        // insertion can be described after one move.
        if (position == this.position) {
            return; // same position
        }
        // Cleared before the exhaustion check, so positions after the last variant report no
        // alterations and an insert length of 0.
        alterations.clear();
        insertLength = 0;
        
        if (nextItem == null) {
            // We have consumed cursor, do nothing
            insertLength = 0;
            return;
        }
        
        // Skip variants starting before the requested position
        while (nextItem != null && nextItem.getStart() < position) {
            LOGGER.info("skip " + nextItem.getStart() + "-" + nextItem.getEnd());
            step();
        }
        
        // Remember all relevant alterations (same start as requested position)
        while (nextItem != null && nextItem.getStart() == position) {
            alterations.add(nextItem.get().getSequenceAlteration());
            step();
        }
        
        // Find max insert length over all insertions
        for (SequenceAlteration alt : alterations) {
            // With insertions of 2 and 3 alternative symbols at the same start, insertLength
            // becomes 3.
            if (alt instanceof Insertion) {
                int len = ((Insertion)alt).getAlternativeSymbols().length;
                if (len > insertLength) {
                    insertLength = len;
                }
            }
        }
        
        // Update position for current alterations
        this.position = position;
    }
    
    private void step() {
        if (cursor.hasNext()) {
            nextItem = cursor.next();
        } else {
            nextItem = null;
        }
    }
    
    /**
     * With subPosition -1, describes the reference base: a reference SNV gives the reference
     * symbol, an SNV its alternative symbol and a deletion a gap. With subPosition 0 or more,
     * describes an insertion column: a reference insertion gives a gap, and an insertion gives its
     * symbol at that offset, or a gap when it is shorter. The value -2 marks alterations that
     * contribute nothing. For example, insertions "AG" and "A" at subPosition 1 give "G/-".
     */
    public String getVariantDescription(int subPosition) {
        StringBuffer sb = new StringBuffer();
        Arrays.fill(nucPresence, false);
        
        for (SequenceAlteration alt : alterations) {
            byte sym = -2;
            if (subPosition == -1) {
                if (alt instanceof ReferenceSnv) {
                    sym = ((ReferenceSnv)alt).getReferenceSymbol();
                } else if (alt instanceof Snv) {
                    sym = ((Snv)alt).getAlternativeSymbol();
                } else if (alt instanceof Deletion) {
                    sym = -1;
                }
            } else { // We know subPosition >= 0 -> only matter for insertion
                if (alt instanceof ReferenceInsertion) {
                    sym = -1;
                } else if (alt instanceof Insertion) {
                    byte[] symbols = ((Insertion)alt).getInsertedSymbols();
                    if (subPosition < symbols.length) {
                        sym = symbols[subPosition];
                    } else {
                        sym = -1;
                    }
                }
            }
            if (sym != -2) { // Has symbol
                if (sym == -1) { // Gap
                    // The gap flag is kept in the extra last slot, after all the residue indices.
                    sym = (byte)(nucPresence.length - 1);
                } else {
                    sym = alphabet.getResidueIndex(sym);
                }
                nucPresence[sym] = true;
            }
        }
        // Flags collapse duplicates, and the output follows residue-index order with the gap last.
        // No alterations give an empty string.
        for (int i = 0 ; i < nucPresence.length ; i++) {
            if (nucPresence[i]) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                if (i == nucPresence.length - 1) {
                    sb.append("-");
                } else {
                    sb.append(alphabet.getSymbol((byte)i).getCharName());
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Longest insertion starting at the current position, or 0 when there is none.
     */
    public int getInsertLength() {
        return insertLength;
    }
}
