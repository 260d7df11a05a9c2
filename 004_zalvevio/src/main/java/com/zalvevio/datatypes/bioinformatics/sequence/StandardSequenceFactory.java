/*
 * Builds sequence objects from strings, symbol-index arrays, existing sequences or symbol sources.
 * By alphabet type and by SequenceLimits.sizeLimit, each build picks either a container-backed
 * Sequence or a lean array-backed BasicSequence. Text is turned into symbol indices through an
 * Alphabet, and any negative index is dropped. Converting between the two nucleotide alphabets
 * goes through an index lookup table built from symbol character names. That table is applied in
 * place for lean sequences, or on the fly through a wrapping iterator for container sequences.
 * getResolvables pairs each persisted value class with a fresh replaceable object of the matching
 * sequence type.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

/**
 * Has no fields, so one instance holds no state between calls and every create method returns a
 * new object.
 */
public final class StandardSequenceFactory implements SequenceFactory {

    /**
     * The builder receives this factory, so sequences it finishes can be built through the same
     * creation rules.
     */
    public SequenceBuilder createBuilder() {
        return new SequenceBuilderImpl(this);
    }

    /**
     * The alphabet is looked up before the type is checked, and the type tests ignore case. Unlike
     * the lean text path, every alphabet here uses getSymbolIndices, and negative results are
     * still removed. "PROTEIN-TERM" is accepted alongside PROTEINTYPE and gives a protein
     * container.
     */
    public Sequence createSequence(String name, CharSequence sequenceString, String alphabetType) {
        byte symbols[] = toValidSymbolIndices(sequenceString, false, AlphabetTools.getAlphabet(alphabetType));
        if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
            return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.DNATYPE);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
            return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.RNATYPE);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE) || alphabetType.equalsIgnoreCase("PROTEIN-TERM")) {
            return new ProteinSmartContainerSequence(name, symbols);
        } else {
            throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type "
                    + alphabetType);
        }
    }

    /**
     * The index array goes to the constructor as given, with no filtering of negative indices and
     * no clone made here.
     */
    public Sequence createSequence(String name, byte symbols[], String alphabetType) {
        if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
            return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.DNATYPE);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
            return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.RNATYPE);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE) || alphabetType.equalsIgnoreCase("PROTEIN-TERM")) {
            return new ProteinSmartContainerSequence(name, symbols);
        } else {
            throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type "
                    + alphabetType);
        }
    }

    /**
     * Inputs at or above the size limit go to createSequence and come back as container sequences,
     * which are also BasicSequences. Shorter inputs are cloned first, so the lean sequence never
     * holds the caller's array. Only the exact PROTEINTYPE name, compared without case, gives a
     * protein lean sequence.
     */
    public BasicSequence createBasicSequence(String name, byte symbols[], String alphabetType) {
        if (symbols.length >= SequenceLimits.sizeLimit) {
            return createSequence(name, symbols, alphabetType);
        }
        byte symArray[] = symbols.clone();
        if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
            return new DnaLeanSequence(name, symArray);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
            return new RnaLeanSequence(name, symArray);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
            return new ProteinLeanSequence(name, symArray);
        } else {
            throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type "
                    + alphabetType);
        }
    }

    /**
     * The size check uses the raw character count, counted before invalid characters are dropped.
     */
    public BasicSequence createBasicSequence(String name, CharSequence sequenceString, String alphabetType) {
        if (sequenceString.length() >= SequenceLimits.sizeLimit) {
            return createSequence(name, sequenceString, alphabetType);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
            // DNA and RNA text goes through AlphabetTools.convertToBytes (silentRemove true),
            // while protein text below uses alphabet.getSymbolIndices. Both routes then pass
            // through the same removal of negative indices.
            byte symArray[] = toValidSymbolIndices(sequenceString, true, AlphabetTools.getAlphabet(alphabetType));
            return new DnaLeanSequence(name, symArray);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
            byte symArray[] = toValidSymbolIndices(sequenceString, true, AlphabetTools.getAlphabet(alphabetType));
            return new RnaLeanSequence(name, symArray);
        }
        if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
            byte symArray[] = toValidSymbolIndices(sequenceString, false, AlphabetTools.getAlphabet(alphabetType));
            return new ProteinLeanSequence(name, symArray);
        } else {
            throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type "
                    + alphabetType);
        }
    }

    /**
     * Returns symbol indices with every negative entry removed and the order kept. Example:
     * converted indices [0, -1, 2, -1, 3] give invalidCount 2 and a new array [0, 2, 3]. When
     * nothing is negative, the converted array itself is returned, with no copy. Empty input gives
     * an empty array.
     */
    private byte[] toValidSymbolIndices(CharSequence sequenceString, boolean silentRemove, Alphabet alphabet) {
        byte sym[];
        if (silentRemove) {
            sym = AlphabetTools.convertToBytes(sequenceString, alphabet);
        } else {
            sym = alphabet.getSymbolIndices(sequenceString);
        }
        int invalidCount = 0;
        for (int i = 0; i < sym.length; i++) {
            if (sym[i] < 0) {
                invalidCount++;
            }
        }
        // Counting first lets the result array be sized exactly, using one allocation.
        if (invalidCount > 0) {
            byte validSym[] = new byte[sym.length - invalidCount];
            int j = 0;
            for (int i = 0; i < sym.length; i++) {
                if (sym[i] < 0) {
                    continue;
                }
                validSym[j++] = sym[i];
            }
            return validSym;
        }
        return sym;
    }

    /**
     * An existing Sequence produces its own createObject result. Any other input counts as protein
     * only if it is a ProteinLeanSequence, and everything else is wrapped as a nucleotide
     * container.
     */
    public Sequence createSequence(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            return (Sequence) ((Sequence) sequence).createObject();
        }
        if (sequence instanceof ProteinLeanSequence) {
            return new ProteinSmartContainerSequence(sequence);
        } else {
            return new NucleotideSmartContainerSequence(sequence);
        }
    }

    /**
     * A BasicSequence is handed to the overload above. Any other source is streamed through a
     * builder, whose alphabet and linearity are set before any data is added. A length of 0 makes
     * a zero-size buffer, so the loop never runs and an empty sequence is finished.
     */
    public Sequence createSequence(SymbolSource symbolSource) {
        if (symbolSource instanceof BasicSequence) {
            return createSequence((BasicSequence) symbolSource);
        }
        SequenceBuilder builder = createBuilder();
        builder.setAlphabet(symbolSource.getAlphabet());
        builder.setLinearity(symbolSource.isLinear());
        int length = symbolSource.getLength();
        // The buffer holds at most 1,000,000 symbols. Example: length 2,500,000 gives chunks of
        // 1,000,000, 1,000,000 and 500,000.
        byte[] eightK = new byte[Math.min(1000000, length)];
        BulkByteIterator symbolIterator = symbolSource.getSymbolIterator();
        for (int i = 0; i < length; i += eightK.length) {
            int chunkSize = Math.min(eightK.length, length - i);
            // fill is asked for the whole buffer each time, but only chunkSize bytes are added. On
            // the last chunk of the example, only the first 500,000 bytes are used.
            symbolIterator.fill(eightK);
            builder.addSequenceData(eightK, 0, chunkSize);
        }
        // The name can only be set once finish has produced the Sequence, and it is set between
        // startNoUndoBlock and endNoUndoBlock.
        Sequence result = builder.finish();
        result.startNoUndoBlock();
        result.setName(symbolSource.getName());
        result.endNoUndoBlock();
        return result;
    }

    /**
     * Wraps a non-Sequence BasicSequence in a container-backed sequence tied to the given
     * container. A Sequence input or a null container is rejected before anything is built.
     * Protein is chosen only for ProteinLeanSequence, and every other input becomes a nucleotide
     * container.
     */
    public Sequence createSequenceReplacement(BasicSequence BasicSequence, BasicSequenceContainer container) {
        if (BasicSequence instanceof Sequence) {
            throw new IllegalArgumentException("sequence is already a Sequence");
        }
        if (container == null) {
            throw new NullPointerException("null container");
        }
        if (BasicSequence instanceof ProteinLeanSequence) {
            return new ProteinSmartContainerSequence(BasicSequence, container);
        } else {
            return new NucleotideSmartContainerSequence(BasicSequence, container);
        }
    }

    /**
     * Any BasicSequence that is neither a Sequence nor a LeanSequence fails here with a
     * ClassCastException.
     */
    public BasicSequence createBasicSequence(BasicSequence sequence) {
        if (sequence instanceof Sequence) {
            return (Sequence) ((Sequence) sequence).createObject();
        }
        return ((LeanSequence) sequence).createObject();
    }

    /**
     * Converts only between the DNA and RNA alphabets. The equality test here is case-sensitive,
     * unlike the name checks in the methods above, and a matching type just yields a copy through
     * createBasicSequence. An unknown target type is rejected first, and protein on either side is
     * rejected next.
     */
    public BasicSequence createBasicSequence(BasicSequence sequence, String alphabetType) {
        if (sequence.getAlphabetType().equals(alphabetType)) {
            return createBasicSequence(sequence);
        }
        boolean toDna = AlphabetTools.DNATYPE.equals(alphabetType);
        boolean toRna = !toDna && AlphabetTools.RNATYPE.equals(alphabetType);
        boolean toProtein = !toDna && !toRna && AlphabetTools.PROTEINTYPE.equals(alphabetType);
        if (!toDna && !toRna && !toProtein) {
            throw new IllegalArgumentException("Unknown alphabet type: "
                    + alphabetType);
        }
        if ((toProtein || AlphabetTools.PROTEINTYPE.equals(sequence.getAlphabetType()))) {
            throw new IllegalArgumentException(
                    "Cannot change alphabet between nucleotide and protein"
            );
        }
        Alphabet newAlphabet, oldAlphabet = sequence.getAlphabet();
        if (toDna) {
            newAlphabet = AlphabetTools.getDnaAlphabet();
        } else {
            newAlphabet = AlphabetTools.getRnaAlphabet();
        }
        // The table is indexed by old symbol index and gives the index to store in the new
        // alphabet.
        byte mapping[] = buildSymbolMapping(oldAlphabet, newAlphabet);
        // Container sequences are not touched directly. createModified receives a lazily mapped
        // symbol iterator and cloned features, and the subtype is then set to the target type.
        if (sequence instanceof Sequence) {
            Sequence mappedSeq = ((Sequence) sequence).createModified(
                    mapSymbols(sequence.getSymbolIterator(), mapping),
                    IteratorTools.getMappedIterator(sequence.getFeatureIterator(),
                    FeatureTools.CLONING_MAPPER)
            );
            mappedSeq.getObjectHolder().setSubType(alphabetType);
            return mappedSeq;
        }
        // For lean sequences, the mapping is written straight into the array that getSymbols
        // returns. noChange records whether any index actually changed.
        byte original[] = sequence.getSymbols();
        boolean noChange = true;
        for (int i = 0; i < original.length; i++) {
            // Each stored index must be non-negative and below oldAlphabet.sizeFull(), because it
            // is used directly as a table index.
            byte oldSymbol = original[i], newSymbol = mapping[oldSymbol];
            if (oldSymbol != newSymbol) {
                original[i] = newSymbol;
                noChange = false;
            }
        }
        BasicSequence result;
        // The casts assume the source is the other nucleotide lean type: RnaLeanSequence when the
        // target is DNA, and DnaLeanSequence when it is RNA.
        if (toDna) {
            result = ((RnaLeanSequence) sequence).toDna();
        } else {
            result = ((DnaLeanSequence) sequence).toRna();
        }
        // replaceSymbols runs only when at least one index differed, so an identical mapping skips
        // the extra write.
        if (noChange == false) {
            result.replaceSymbols(original, 0, original.length);
        }
        return result;
    }

    /**
     * Wraps the source so that next and fill return translated indices. hasNext, moveTo and
     * getPosition are passed straight through, so positions match the source one for one.
     */
    private static BulkByteIterator mapSymbols(final BulkByteIterator sourceIt,
            final byte[] mappingTable) {
        return new AbstractBulkByteIterator() {

            @Override
            public byte next() {
                return mappingTable[sourceIt.next()];
            }

            @Override
            public int fill(byte[] bytes, int offset, int length) {
                // Only the filled count is translated, so bytes past that point in the caller's
                // buffer stay as they were.
                int filled = sourceIt.fill(bytes, offset, length);
                for (int i = 0; i < filled; ++i) {
                    bytes[offset + i] = mappingTable[bytes[offset + i]];
                }
                return filled;
            }

            @Override
            public boolean hasNext() {
                return sourceIt.hasNext();
            }

            @Override
            public void moveTo(int position) {
                sourceIt.moveTo(position);
            }

            @Override
            public int getPosition() {
                return sourceIt.getPosition();
            }
        };
    }

    /**
     * For each old index, finds the index that the same character name has in the new alphabet and
     * stores the smaller of the new and old indices. Example: old 3 and new 5 give 3, while old 4
     * and new 2 give 2. The table has one entry per symbol in oldAlphabet.sizeFull().
     */
    private static byte[] buildSymbolMapping(Alphabet oldAlphabet, Alphabet newAlphabet) {
        byte mappingTable[] = new byte[oldAlphabet.sizeFull()];
        for (byte oldSymbolIndex = 0; oldSymbolIndex < mappingTable.length; ++oldSymbolIndex) {
            byte newSymbolIndex = newAlphabet.getSymbolIndex(oldAlphabet.getSymbol(oldSymbolIndex).getCharName());
            mappingTable[oldSymbolIndex] = (newSymbolIndex < oldSymbolIndex ? newSymbolIndex : oldSymbolIndex);
        }
        return mappingTable;
    }

    /**
     * The complementable check comes before any type dispatch, so a sequence whose alphabet cannot
     * be complemented throws whatever its type. Inputs that are not Sequences are cast to
     * LeanSequence.
     */
    public BasicSequence createReverseComplement(BasicSequence sequence) {
        if (!sequence.getAlphabet().isComplementable()) {
            throw new IllegalArgumentException("Alphabet not complementable");
        }
        if (sequence instanceof Sequence) {
            return SequenceTools.getReverseComplement((Sequence) sequence);
        } else {
            return ((LeanSequence) sequence).createReverseComplement();
        }
    }

    /**
     * For container sequences, from and to are wrapped in a Region. Lean sequences take the two
     * bounds directly.
     */
    public BasicSequence createSubSequence(BasicSequence sequence, int from, int to) {
        if (sequence instanceof Sequence) {
            return ((Sequence) sequence).getSubsequence(new Region(from, to));
        } else {
            return ((LeanSequence) sequence).createSubsequence(from, to);
        }
    }

    /**
     * Same dispatch as the overload above, but the Region is passed through unchanged.
     */
    public BasicSequence createSubSequence(BasicSequence sequence, Region region) {
        if (sequence instanceof Sequence) {
            return ((Sequence) sequence).getSubsequence(region);
        } else {
            return ((LeanSequence) sequence).createSubsequence(region);
        }
    }

    /**
     * Returns 16 pairs, each linking a persisted value class to the empty object that
     * getReplaceable creates for it. Each getReplaceable call builds a new instance through a
     * no-argument constructor, so no object is shared between loads.
     */
    public static Collection<Resolvable> getResolvables() {
        return CreateList.with((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DNASequenceValue.class;
            }

            public Replaceable getReplaceable() {
                // The DNA and RNA value classes both resolve to the same no-argument nucleotide
                // container, and no alphabet is passed here.
                return new NucleotideSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return RNASequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new NucleotideSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return NucleotideCompositeSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new NucleotideSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinCompositeSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return NucleotideSmartContainerSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new NucleotideSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinSmartContainerSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinSmartContainerSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DnaLeanSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                // The numbered lean value classes 2 and 3 below resolve to the same lean types as
                // their unnumbered forms.
                return new DnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return RnaLeanSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new RnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinLeanSequenceValue.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DnaLeanSequenceValue2.class;
            }

            public Replaceable getReplaceable() {
                return new DnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return RnaLeanSequenceValue2.class;
            }

            public Replaceable getReplaceable() {
                return new RnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinLeanSequenceValue2.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return DnaLeanSequenceValue3.class;
            }

            public Replaceable getReplaceable() {
                return new DnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return RnaLeanSequenceValue3.class;
            }

            public Replaceable getReplaceable() {
                return new RnaLeanSequence();
            }
        }).and((Resolvable) new Resolvable() {

            public Class<?> getValueObjectClass() {
                return ProteinLeanSequenceValue3.class;
            }

            public Replaceable getReplaceable() {
                return new ProteinLeanSequence();
            }
        }).done();
    }
}
