/*
 * Works out where an amino-acid alteration adds nucleotides to the reference, as a list of
 * InsertionInfo entries (start, end, length). Each visit method handles one alteration kind.
 * Deletions, unknown and synonymous alterations add nothing. Replacements, insertions and
 * duplications are placed relative to refPositionStart. Frameshifts copy their mapping info
 * unchanged. Most results are immutable Collections lists; the frameshift result is a fresh
 * ArrayList.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.NucleotideMappingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InsertionInfoVisitor  implements AminoAcidSequenceAlterationVisitor<List<InsertionInfo>> {

    /**
     * Reference position that replacement, insertion and duplication results are placed from; it
     * is fixed per visitor, so a new visitor is needed for each alteration position.
     */
    private int refPositionStart;

    public InsertionInfoVisitor(int refPositionStart) {
        this.refPositionStart = refPositionStart;
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidDeletion aminoAcidDeletion) {
        // deletion should not insert base pairs
        return Collections.emptyList();
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidUnknown aminoAcidUnknown) {
        return Collections.emptyList();
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidSynonymous aminoAcidSynonymous) {
        return Collections.emptyList();
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidReplacement aminoAcidReplacement) {
        byte[] alternativeSymbols = aminoAcidReplacement.getAlternativeSymbols();
        byte[] referenceSymbols = aminoAcidReplacement.getReferenceSymbols();

        int altCount = alternativeSymbols.length;
        int refCount = referenceSymbols.length;

        // Only a replacement with more alternative than reference symbols counts as an insertion;
        // equal or shorter replacements return an empty list.
        int diffLength = altCount - refCount;

        if (diffLength > 0) {
            // Example: refPositionStart 100, two reference and three alternative symbols gives
            // start 101, end 107 (two codons of three nucleotides after start) and length 9, the
            // full alternative length rather than the three-nucleotide difference.
            int start = refPositionStart + 1;
            int end = refPositionStart + refCount * 3 + 1;
            int length = altCount * 3;
            InsertionInfo insertionInfo = new InsertionInfo(start, end, length);
            return Collections.singletonList(insertionInfo);
        }

        return Collections.emptyList();
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidInsertion aminoAcidInsertion) {
        // Start equals end, so the insertion has zero reference width; its length is three
        // nucleotides per inserted symbol.
        int start = refPositionStart + 1;
        int end = start;
        int length = aminoAcidInsertion.getInsertedSymbols().length * 3;
        InsertionInfo insertion = new InsertionInfo(start, end, length);
        return Collections.singletonList(insertion);
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidDuplication aminoAcidDuplication) {
        int start = refPositionStart + 1;
        int end = start;
        int length = aminoAcidDuplication.getDuplicatedSymbols().length * 3;
        InsertionInfo insertion = new InsertionInfo(start, end, length);
        return Collections.singletonList(insertion);
    }

    @Override
    public List<InsertionInfo> visit(AminoAcidFrameshift aminoAcidFrameshift) {
        List<InsertionInfo> insertionInfos = new ArrayList<>();
        for (NucleotideMappingInfo nmi : aminoAcidFrameshift.getMappingInfo()) {
            // Mapping positions are used as given and are not offset by refPositionStart, unlike
            // the other cases.
            insertionInfos.add(new InsertionInfo(nmi.getStart(), nmi.getEnd(), nmi.getVariantLength()));
        }
        return insertionInfos;
    }
}
