/*
 * Reports which symbols the variants show at one reference position and in each inserted column
 * after it. The source is wrapped in a VariantSplitCursor with reference pieces included, and one
 * piece is held ahead in currentItem. moveTo must be called with non-decreasing positions; it
 * gathers the alterations that start there. describeSymbolsAt then turns them into a
 * slash-separated list, with - for a gap.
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

    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "PositionVariationCursor");

    private static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
    private TrackCursor<Variant> cursor;
    private int position;
    /**
     * Alterations of the pieces that start at the current position, rebuilt on each move.
     */
    private List<SequenceAlteration> alterations;
    /**
     * The next unconsumed piece, or null once the split cursor is exhausted.
     */
    private TrackItem<Variant> currentItem;
    private int maxInsertionLength;

    public PositionVariationCursor(TrackCursor<Variant> variants) {
        cursor = new VariantSplitCursor(variants, true);
        if (cursor.hasNext()) {
            currentItem = cursor.next();
        }
        presentSymbols = new boolean[dnaAlphabet.sizeWithAmbiguous() + 1];
        // -1 means no position has been visited yet, so a first move to 0 or above proceeds.
        position = -1;
        alterations = new ArrayList<SequenceAlteration>();
    }

    public void moveTo(int pos) {
        if (pos < position) throw new IllegalArgumentException("Cannot move iterator backwards");
        // Moving to the current position keeps the alterations already collected.
        if (pos == position) return;
        alterations.clear();
        // Once the cursor is exhausted, no alterations are reported and position is left
        // unchanged.
        if (currentItem == null) {
            maxInsertionLength = 0;
            return;
        }
        // Pieces starting before pos were not reached by any move; they are logged and dropped.
        while (currentItem != null && currentItem.getStart() < pos) {
            log.info("skip " + currentItem.getStart() + "-" + currentItem.getEnd());
            advance();
        }
        while (currentItem != null && currentItem.getStart() == pos) {
            alterations.add(currentItem.get().getSequenceAlteration());
            advance();
        }
        // maxInsertionLength is only raised here, compared with the value kept from earlier moves;
        // it is set to zero only when the split cursor is exhausted.
        for (SequenceAlteration alteration : alterations) {
            if (alteration instanceof Insertion) {
                int length = alteration.getAlternativeSymbols().length;
                if (length > maxInsertionLength) {
                    maxInsertionLength = length;
                }
            }
        }
        position = pos;
    }

    private void advance() {
        if (cursor.hasNext()) {
            currentItem = cursor.next();
        } else {
            currentItem = null;
        }
    }

    // One flag per residue index; the last slot marks a gap
    private boolean[] presentSymbols;

    /**
     * i = -1 describes the reference position itself, and i of 0 or more describes the i-th
     * inserted column after it.
     */
    public String describeSymbolsAt(int i) {
        StringBuffer buf = new StringBuffer();
        Arrays.fill(presentSymbols, false);
        for (SequenceAlteration alteration : alterations) {
            // -2 marks an alteration that says nothing about this column, so it is skipped; -1
            // marks a gap.
            byte symbol = -2;
            if (i == -1 && alteration instanceof ReferenceSnv) {
                symbol = ((ReferenceSnv) alteration).getReferenceSymbol();
            } else if (i == -1 && alteration instanceof Snv) {
                symbol = ((Snv) alteration).getAlternativeSymbol();
            } else if (i != -1 && alteration instanceof ReferenceInsertion) {
                symbol = -1;
            } else if (i == -1 && alteration instanceof Deletion) {
                symbol = -1;
            } else if (i != -1 && alteration instanceof Insertion) {
                byte[] symbols = ((Insertion) alteration).getInsertedSymbols();
                // An insertion shorter than the column shows a gap: inserted symbols AC give A at
                // 0, C at 1 and a gap at 2.
                if (i < symbols.length) {
                    symbol = symbols[i];
                } else {
                    symbol = -1;
                }
            }
            if (symbol == -2) {
                continue;
            }
            byte index;
            if (symbol == -1) {
                index = (byte) (presentSymbols.length - 1);
            } else {
                index = dnaAlphabet.getResidueIndex(symbol);
            }
            presentSymbols[index] = true;
        }
        // Symbols are listed in residue-index order with the gap last, so two residues and a
        // deletion give the lower-indexed residue, a slash, the other, and then /-.
        for (int j = 0 ; j < presentSymbols.length ; j++) {
            if (!presentSymbols[j]) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append("/");
            }
            if (j == presentSymbols.length - 1) {
                buf.append("-");
            } else {
                buf.append(dnaAlphabet.getSymbol((byte) j).getCharName());
            }
        }
        return buf.toString();
    }

    public int getMaxInsertionLength() {
        return maxInsertionLength;
    }
}
