package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods dealing with {@link AminoAcidVariant}.
 *
 */
public class AminoAcidVariantTools
{
    /**
     * Key function for grouping variants by protein id in toUserString(List, boolean).
     */
    private final static Mapper<AminoAcidVariant, String> PROTEIN_ID_MAPPER = new Mapper<AminoAcidVariant, String>()
    {
        @Override
        public String getMappingOf(AminoAcidVariant source)
        {
	        return source.getProteinId();
        }
    };

    /**
     * Alphabet used to turn symbol bytes back into symbols when looking for the '*' stop symbol.
     */
    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();

    private AminoAcidVariantTools()
    {
        // private c'tor
    }

    /**
     * Creates a new synonymous amino acid variant with <em>no</em> representation at the genomic level.
     * @param proteinId The protein id on which the alteration happens.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents a synonymous amino acid alteration.
     */
    public static AminoAcidVariant createSynonymous(String proteinId)
    {
        AminoAcidSequenceAlteration sequenceAlteration = new AminoAcidSynonymous();
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the frameshift happens.
     * @param lastReferenceSymbolBefore The last reference protein symbol before the frameshift.
     * @param firstSymbolAfter The first protein symbol after the frameshift.
     * @param dnaFirstCodonAfter The first full DNA codon after the alteration.
     * @param mappingInfo The protein to DNA mapping information.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents a frameshift.
     */
    public static AminoAcidVariant createFrameshift(String proteinId, int position,
                                                    byte lastReferenceSymbolBefore, byte firstSymbolAfter,
                                                    byte[] dnaFirstCodonAfter, List<NucleotideMappingInfo> mappingInfo)
    {
        AminoAcidSequenceAlteration sequenceAlteration =
                new AminoAcidFrameshift(position, lastReferenceSymbolBefore, firstSymbolAfter, dnaFirstCodonAfter, mappingInfo);
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the frameshift happens.
     * @param lastReferenceSymbolBefore The last reference protein symbol before the frameshift.
     * @param firstSymbolAfter The first protein symbol after the frameshift.
     * @param dnaFirstCodonAfter The first full DNA codon after the alteration.
     * @param mappingInfo The protein to DNA mapping information.
     * @param positionOfNewStop The position of the first stop codon after the frameshift.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents a frameshift.
     */
    public static AminoAcidVariant createFrameshift(String proteinId, int position,
                                                    byte lastReferenceSymbolBefore, byte firstSymbolAfter,
                                                    byte[] dnaFirstCodonAfter, List<NucleotideMappingInfo> mappingInfo,
                                                    int positionOfNewStop)
    {
        // Same as the shorter overload, but also records where the first new stop codon falls.
        AminoAcidSequenceAlteration sequenceAlteration =
            new AminoAcidFrameshift(position, lastReferenceSymbolBefore, firstSymbolAfter, dnaFirstCodonAfter, mappingInfo, positionOfNewStop);
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the deletion happens.
     * @param referenceSymbols The missing symbols.
     * @param mappingInfo The protein to DNA mapping information.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents a deletion.
     */
    public static AminoAcidVariant createDeletion(String proteinId, int position, byte[] referenceSymbols,
                                                  List<NucleotideMappingInfo> mappingInfo)
    {
        AminoAcidSequenceAlteration sequenceAlteration =
                new AminoAcidDeletion(position, referenceSymbols, mappingInfo);
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the insertion happens.
     * @param lastReferenceSymbolBeforeInsertion The last reference symbol before the insertion.
     * @param firstReferenceSymbolAfterInsertion The first reference symbol after the insertion.
     * @param newSymbols The new symbols added (not including the before and after symbols).
     * @param insertedDnaSymbols The inserted DNA symbols
     * @param mappingInfo The protein to DNA mapping information.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents an insertion.
     */
    public static AminoAcidVariant createInsertion(String proteinId, int position,
                                                   byte lastReferenceSymbolBeforeInsertion,
                                                   byte firstReferenceSymbolAfterInsertion,
                                                   byte[] newSymbols, byte[] insertedDnaSymbols,
                                                   List<NucleotideMappingInfo> mappingInfo)
    {
        AminoAcidSequenceAlteration sequenceAlteration =
                new AminoAcidInsertion(position,
                                       lastReferenceSymbolBeforeInsertion,
                                       firstReferenceSymbolAfterInsertion,
                                       newSymbols, insertedDnaSymbols, mappingInfo);
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the duplication happens.
     * @param duplicatedSymbols The duplicated symbols.
     * @param duplicatedDnaSymbols The duplicated symbols as DNA.
     * @param repeatCount The number of times they are repeated.
     * @param mappingInfo The protein to DNA mapping information.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that describes a duplication event.
     */
    public static AminoAcidVariant createDuplication(String proteinId, int position, byte[] duplicatedSymbols,
                                                     byte[] duplicatedDnaSymbols, int repeatCount,
                                                     List<NucleotideMappingInfo> mappingInfo)
    {
        AminoAcidSequenceAlteration sequenceAlteration =
             new AminoAcidDuplication(position, duplicatedSymbols, duplicatedDnaSymbols, repeatCount, mappingInfo);
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
        return variant;
    }

    /**
     * @param proteinId The protein id on which the alteration happens.
     * @param position The position on which the replacement starts.
     * @param referenceSymbols The reference symbols.
     * @param newSymbols The new symbols to replace the reference symbols.
     * @param dnaNewSymbols The new symbols to replace the reference symbols as DNA.
     * @param mappingInfo The protein to DNA mapping information.
     * @return A new {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant} that represents a replacement.
     */
    public static AminoAcidVariant createReplacement(String proteinId, int position, byte[] referenceSymbols,
                                                     byte[] newSymbols, byte[] dnaNewSymbols,
                                                     List<NucleotideMappingInfo> mappingInfo)
    {
        // This check runs before the empty check, so empty reference and new symbols give a
        // synonymous variant, not a deletion. Two null arrays also compare equal here.
        if (Arrays.equals(referenceSymbols, newSymbols))
        {
            return createSynonymous(proteinId);
        }
        // A replacement with no new symbols is stored as a deletion, and dnaNewSymbols is dropped.
        // A null newSymbols that differs from referenceSymbols fails here with a
        // NullPointerException.
        if (newSymbols.length == 0)
        {
            return createDeletion(proteinId, position, referenceSymbols, mappingInfo);
        }
        else
        {
            // Only an unequal, non-empty replacement reaches this point.
            AminoAcidSequenceAlteration sequenceAlteration =
                    new AminoAcidReplacement(position, referenceSymbols, newSymbols, dnaNewSymbols, mappingInfo);
            AminoAcidVariantImpl variant = new AminoAcidVariantImpl(proteinId, sequenceAlteration);
            return variant;
        }
    }

    /**
     * Does any of the given {@code AminoAcidVariant} contains an actual change to the amino acid or not.
     *
     * @param variants A collection of amino acid variants.
     * @return {@code true} if this variant has a change.
     */
    public static boolean hasChange(Collection<AminoAcidVariant> variants)
    {
        // An empty collection has no change.
        for (AminoAcidVariant variant : variants)
        {
            if (hasChange(variant))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the given {@code AminoAcidVariant} contains an actual change to the amino acid or not.
     *
     * @param variant A single amino acid variant.
     * @return {@code true} if this variant has a change.
     */
    public static boolean hasChange(AminoAcidVariant variant)
    {
        // Only synonymous alterations count as "no change". Unknown alterations and all other
        // kinds count as changes.
        return !(variant.getSequenceAlteration() instanceof AminoAcidSynonymous);
    }

    /**
     * Creates a nice description of the given {@code AminoAcidVariant}.
     * <p/>
     * The string contains only the actual protein changes in three letter code.
     * The format is: &lt;first amino acid&gt;&lt;position&gt;&lt;new amino acid symbols&gt;.
     *
     * @param variant An amino acid variant.
     * @return A nice description of the given {@code AminoAcidVariant}.
     */
    public static String toUserString(AminoAcidVariant variant)
    {
        AminoAcidSequenceAlteration alt = variant.getSequenceAlteration();
        return alt.accept(new AminoAcidUserStringVisitor());
    }

    /**
     * Creates a nice description of the given {@code AminoAcidVariant}.
     * <p/>
     * The string contains only the actual protein changes in one letter code.
     * The format is: &lt;first amino acid&gt;&lt;position&gt;&lt;new amino acid symbols&gt;.
     *
     * @param variant An amino acid variant.
     * @param useOneLetterCodon Should be one letter amino acid codes be used.
     * @return A nice description of the given {@code AminoAcidVariant}.
     */
    public static String toUserString(AminoAcidVariant variant, boolean useOneLetterCodon)
    {
        AminoAcidSequenceAlteration alt = variant.getSequenceAlteration();
        return alt.accept(new AminoAcidUserStringVisitor(useOneLetterCodon));
    }

    /**
     * Creates a nice description of the given list of {@code AminoAcidVariant}.
     * <p/>
     * The string contains only the actual protein changes in three letter code.
     * The changes on different protein ids are separated by ';'.
     * <p/>
     * See {@link #toUserString(com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant)} for a description of the format used to describe the individual changes.
     *
     * @param changes A list of amino acid variants.
     * @return A nice description of the given {@code AminoAcidVariant}.
     */
    public static String toUserString(List<AminoAcidVariant> changes)
    {
        // The list form defaults to three-letter codes.
        return toUserString(changes, false);
    }

    /**
     * Creates a nice description of the given list of {@code AminoAcidVariant}.
     * <p/>
     * The string contains only the actual protein changes.
     * The changes on different protein ids are separated by ';'.
     * <p/>
     * See {@link #toUserString(com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant,boolean)} for a description of the format used to describe the individual changes.
     *
     * @param changes A list of amino acid variants.
     * @param useOneLetterCode should be the changes described using one or three letter codes.
     * @return A nice description of the given {@code AminoAcidVariant}.
     */
    public static String toUserString(List<AminoAcidVariant> changes, boolean useOneLetterCode)
    {
        // An empty list gives "". A list where every variant is synonymous also gives "", because
        // every group is skipped below.
        if (changes.isEmpty())
        {
            return "";
        }
        // The TreeMap orders groups by protein id, so the output order does not depend on input
        // order. Under natural ordering, a null protein id cannot be a key and causes a
        // NullPointerException.
        Map<String, List<AminoAcidVariant>> groupedByProteinId =
            new TreeMap<String, List<AminoAcidVariant>>(CollectionTools.groupIntoListsBy(changes, PROTEIN_ID_MAPPER));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<AminoAcidVariant>> entry : groupedByProteinId.entrySet())
        {
            List<AminoAcidVariant> changesForProteinId = entry.getValue();
            // Groups with only synonymous variants are left out entirely. A group with at least
            // one change still prints its synonymous members as well.
            if (!hasChange(changesForProteinId))
            {
                continue;
            }
            // The separator comes from the builder length, not the loop index, because skipped
            // groups must not leave a stray "; ". For example: "P1:p.X; P2:p.Y".
            if (0 < sb.length())
            {
                sb.append("; ");
            }
            sb.append(entry.getKey()); // protein id
            sb.append(':');
            sb.append("p."); // amino acid changes
            // Overlapping changes print as "p.[A];[B]", and independent changes print as
            // "p.A(;)B". A single change prints bare, as "p.A".
            boolean changesAreMutuallyExclusive = isMultipleMutuallyExclusiveVariants(changesForProteinId);
            if (changesAreMutuallyExclusive) {
                sb.append('[');
            }
            int n = changesForProteinId.size();
            for (int i = 0; i < n; i++) {
                if (0 < i)
                {
                    if(changesAreMutuallyExclusive) {
                        sb.append("];[");
                    } else {
                        sb.append("(;)");
                    }
                }
                sb.append(toUserString(changesForProteinId.get(i), useOneLetterCode));
            }
            if (changesAreMutuallyExclusive) {
                sb.append(']');
            }
        }
        return sb.toString();
    }

    /**
     * True only when there are at least two changes and every pair of their intervals intersects.
     * A single non-overlapping pair makes the whole list false. For example, [5,7] with [6,8]
     * gives true, but adding [9,10] gives false. The pairwise check is quadratic in the list size.
     */
    private static boolean isMultipleMutuallyExclusiveVariants(List<AminoAcidVariant> changes)
    {
        if (changes.size() <= 1) {
            return false;
        }
        List<Interval> changeIntervals = new ArrayList<Interval>(changes.size());
        for (AminoAcidVariant change : changes) {
            AminoAcidSequenceAlteration alteration = change.getSequenceAlteration();
            // Each interval spans the alteration's own start and end positions.
            SimpleInterval currentInterval = new SimpleInterval(alteration.getStart(), alteration.getEnd());
            for (Interval interval : changeIntervals) {
                if (!currentInterval.isIntersecting(interval)) {
                    return false;
                }
            }
            changeIntervals.add(currentInterval);
        }
        return true;
    }

    /**
     * Is the given amino acid variant a frameshift.
     * @param aminoAcidVariant A variant that describes an amino acid alteration.
     * @return {@code true} if the given variant has frameshift.
     */
    public static boolean isFrameshift(AminoAcidVariant aminoAcidVariant)
    {
        return aminoAcidVariant.getSequenceAlteration() instanceof AminoAcidFrameshift;
    }

    /**
     * Is the amino acid change a nonsense substitution (codon -> stop codon).
     */
    public static boolean isNonsenseSubstitution(AminoAcidVariant aminoAcidChange)
    {
        // Only one-for-one replacements qualify. Stops arising from insertions, frameshifts or
        // multi-symbol replacements are not nonsense substitutions here.
        if (aminoAcidChange.getSequenceAlteration() instanceof AminoAcidReplacement) {
            AminoAcidReplacement replacement = (AminoAcidReplacement) aminoAcidChange.getSequenceAlteration();
            byte[] aaNew = replacement.getAlternativeSymbols();
            if (replacement.getReferenceSymbols().length == 1 && aaNew.length == 1) { // only one symbol
                // A byte outside the protein alphabet yields null and is treated as "not a stop".
                Symbol symbol = PROTEIN.getSymbol(aaNew[0]);
                if (symbol != null && symbol.getCharName() == '*') {  // nonsense substitution
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is the amino acid change describes a sequence that contains a nonsense symbol.
     */
    public static boolean isNonsenseProtein(AminoAcidVariant aminoAcidChange)
    {
        // Unlike isNonsenseSubstitution, this accepts a stop anywhere in the new symbols of a
        // replacement of any length. Other alteration kinds always give false.
        if (aminoAcidChange.getSequenceAlteration() instanceof AminoAcidReplacement) {
            AminoAcidReplacement replacement = (AminoAcidReplacement) aminoAcidChange.getSequenceAlteration();
            byte[] aaNew = replacement.getAlternativeSymbols();
            for (byte aaNewByte : aaNew) {
                Symbol symbol = PROTEIN.getSymbol(aaNewByte);
                if (symbol != null && symbol.getCharName() == '*') {  // nonsense substitution
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates an unknown variant.
     * @param protein The identifier for the protein that might be changed.
     * @return An unknown protein variant.
     */
    public static AminoAcidVariant createUnknown(String protein)
    {
        // hasChange reports unknown variants as changes.
        AminoAcidSequenceAlteration sequenceAlteration = new AminoAcidUnknown();
        AminoAcidVariantImpl variant = new AminoAcidVariantImpl(protein, sequenceAlteration);
        return variant;
    }
}
