/*
 * Represents a DNA or RNA sequence held in a smart container, where the sub type stored in the
 * object holder decides the alphabet, the alphabet type and the icon. Copies are built by
 * createObjectInner and subsequences by getSubsequence; both start from the superclass result and
 * then adjust fields inside a startNoUndoBlock/endNoUndoBlock pair. For serialization,
 * writeReplace emits a lean DNA or RNA value when the sequence is lean and a smart container value
 * otherwise. restoreState accepts composite, DNA, RNA and smart container values and rebuilds
 * fields from whichever one it gets. A sub type other than DNATYPE or RNATYPE makes getAlphabet
 * and getAlphabetType throw IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceDataFileFactory;

import java.io.ObjectStreamException;
import java.util.Iterator;

import javax.swing.Icon;

@SuppressWarnings("serial")
final class NucleotideSmartContainerSequence extends AbstractSmartContainerSequence
        implements NucleotideSequence, Replaceable {

    @Override
    protected AbstractSmartContainerSequence createObjectInner(final boolean includeAnnotations) {
        // The copy starts with empty symbols but keeps the source's name and sub type;
        // copySequenceFields then fills in the content, and the optional annotations, from this
        // sequence.
        final NucleotideSmartContainerSequence seq = new NucleotideSmartContainerSequence(getObjectHolder().getName(), "", getObjectHolder().getSubType());
        // The field copying and the dirty flag happen between startNoUndoBlock and endNoUndoBlock,
        // so each start here has a matching end before returning.
        seq.startNoUndoBlock();
        super.copySequenceFields(seq, includeAnnotations);
        seq.setDirty(true);
        seq.endNoUndoBlock();
        return seq;
    }
    
    /**
     * Constructor. Used when creating a sequence from a character sequence.
     * @param name the name of the sequence.
     * @param symbols the character sequence this sequence is based on.
     * @param subType a sub type such as "RNA"
     */
    NucleotideSmartContainerSequence(final String name, final CharSequence symbols, final String subType) {
        super(name);
        getObjectHolder().setSubType(subType);
        // The sub type is set before initSymbols because getAlphabet is derived from the sub type.
        this.initSymbols(symbols);
    }
    
    /**
     * Constructor. Used when creating a sequence from an array of internal indices.
     * @param array the array to base this sequence on.
     * @param subType a sub type such as "RNA"
     * @param name the name of the sequence.
     */
    NucleotideSmartContainerSequence(final String name, final byte[] array, final String subType) {
        super(name);
        getObjectHolder().setSubType(subType);
        this.initSymbols(array);
    }
    
    NucleotideSmartContainerSequence(final BasicSequence bs) {
        super(bs);
    }
    
    NucleotideSmartContainerSequence(BasicSequence sequence, BasicSequenceContainer annotatedSequence) {
        super(sequence, annotatedSequence);
    }

    @Override
    public Icon getIcon() {
        // The constant is the receiver of equals, so a null sub type does not throw here; every
        // sub type other than RNATYPE, null included, gets the DNA icon.
        if (AlphabetTools.RNATYPE.equals(getObjectHolder().getSubType())) {
            return IconLoader.loadIcon("clcobjects/rna_16x.png");
        }
        return IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
    }

    @Override
    public String getAlphabetType() {
        // The sub type is mapped back to its AlphabetTools constant; any value other than DNATYPE
        // or RNATYPE ends in the IllegalStateException below.
        if (getNucleotideType().equals(AlphabetTools.DNATYPE)) {
            return AlphabetTools.DNATYPE;
        } else if (getNucleotideType().equals(AlphabetTools.RNATYPE)) {
            return AlphabetTools.RNATYPE;
        }
        throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }
    
    @Override
    public Alphabet getAlphabet() {
        // The constants are the receivers of equals, so a null sub type falls through to the
        // IllegalStateException rather than failing inside equals.
        if (AlphabetTools.DNATYPE.equals(getNucleotideType())) {
            return AlphabetTools.getDnaAlphabet();
        }
        if (AlphabetTools.RNATYPE.equals(getNucleotideType())) {
            return AlphabetTools.getRnaAlphabet();
        }
        throw new IllegalStateException("Unknown sequence type: " + getNucleotideType());
    }

    @Override
    public final String getSizeDescription() {
        // The length uses the default locale's grouping separator: in an English locale, 12345
        // gives "12,345bp", or "12,345bp circular" for a circular sequence.
        if (isLinear) {
            return String.format("%,dbp", length);
        }
        return String.format("%,dbp circular", length);
    }

    /**
     * Return the sub type of the nucleotide sequence for this object.
     * @return the sub type of the nucleotide sequence for this object.
     */
    public String getNucleotideType() {
        return getObjectHolder().getSubType();
    }

    /**
     * {@inheritDoc} <br>
     * Will return "Nucleotide Sequence" for this class.
     */
    @Override
    public String getTypeName() {
        return "Nucleotide Sequence";
    }

    /**
     * @return "NucleotideSmartContainerSequence"
     */
    @Override
    public String getClassKey() {
        return "NucleotideSmartContainerSequence";
    }

    /**
     * {@inheritDoc}<br>
     * Special treatment of the circularity. Calls super.getSubsequence to invoke general subsequence stuff.
     * Then checks if resulting subsequence is circular or not and sets circularity correct.
     */
    @Override
    public Sequence getSubsequence(final Region region) {
        // The cast requires the superclass to return an instance of this class.
        NucleotideSmartContainerSequence subseq = (NucleotideSmartContainerSequence)super.getSubsequence(region);
        subseq.startNoUndoBlock();
        // A subsequence stays circular only if the source is circular and the region is a single
        // interval whose maximum length equals the full length. For example, on a circular
        // sequence of length 100, one interval of maximum length 100 stays circular, while an
        // interval of length 40 or two intervals make it linear. A linear source always yields a
        // linear subsequence.
        if (!subseq.isLinear) {
            Iterator<Interval> it = region.getIntervalIterator();
            // The region must contain at least one interval, otherwise next throws
            // NoSuchElementException.
            Interval first = it.next();
            if (it.hasNext()) { // more than one interval, must be linear.
                subseq.isLinear = true;
            } else if (first.getMaxLength() != length) {
                subseq.isLinear = true;
            } else {
                subseq.isLinear = false; // in any other case the subsequence is in sync with the total sequence, and circularity will be as in source.
            }
        }
        // A minus-strand region is reverse complemented within the same no-undo block, after
        // circularity has been settled.
        if (region.getStrand() == Region.STRAND_MINUS) {
            subseq.reverseComplement();
        }
        subseq.endNoUndoBlock();
        return subseq;
    }

    public NucleotideSmartContainerSequence() {
        super();
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Each known value type is restored by its own branch. The composite branch interns the
        // text fields through getIntern, takes the sub type from the value and sets length to 0
        // without loading symbols or features. The DNA and RNA branches fix the sub type and load
        // symbols and features.
        if (state instanceof NucleotideCompositeSequenceValue) {
            NucleotideCompositeSequenceValue scn = (NucleotideCompositeSequenceValue)state;
            super.restoreStateClcObject(scn);
            if (scn.annotation != null) {
                TraceDataFileFactory.migrateOldTrace(this, scn.annotation);
            }
            getObjectHolder().setSubType(scn.sequenceType);
            modificationDate = scn.modificationDate;
            references = scn.references;
            version = (Version) scn.version;
            keywords = (Keywords) scn.keywords;
            comments = getIntern(scn.comments);
            accession = getIntern(scn.accession);
            dbSource = getIntern(scn.dbSource);
            gbDivision = getIntern(scn.gbDivision);
            String common;
            organism = scn.source == null ? null : ((Source) scn.source).getOrganism();
            // The Latin name is the organism text before the first "(", trimmed; for example,
            // "Homo sapiens (human)" gives "Homo sapiens", and an organism with no "(" is used
            // whole after trimming.
            latinName = organism == null ? null : organism.split("\\(")[0].trim();
            common = organism == null ? null : getCommonName(organism);
            commonName = common;
            taxonomy = getTaxonomy((Source) scn.source, latinName);
            this.isLinear = scn.isLinear;
            length = 0;
        } else if (state instanceof DNASequenceValue) {
            DNASequenceValue dna = (DNASequenceValue)state;
            super.restoreStateClcObject(dna);
            if (dna.annotation != null) {
                TraceDataFileFactory.migrateOldTrace(this, dna.annotation);
            }
            // The sub type is fixed to DNA before initSymbols below, so the symbols are read with
            // the DNA alphabet.
            getObjectHolder().setSubType(AlphabetTools.DNATYPE);
            modificationDate = dna.modificationDate;
            references = dna.references;
            version = (Version) dna.version;
            String common;
            organism = dna.source == null ? null : ((Source) dna.source).getOrganism();
            latinName = organism == null ? null : organism.split("\\(")[0].trim();
            common = organism == null ? null : getCommonName(organism);
            commonName = common;
            taxonomy = getTaxonomy((Source) dna.source, latinName);
            keywords = (Keywords) dna.keywords;
            comments = dna.comments;
            accession = dna.accession;
            dbSource = dna.dbSource;
            gbDivision = dna.gbDivision;
            this.isLinear = dna.isLinear;
            // Symbols are loaded before features are added.
            initSymbols(dna.symbols);
            this.addFeatures(dna.features);
        } else if (state instanceof RNASequenceValue) {
            RNASequenceValue rna = (RNASequenceValue)state;
            super.restoreStateClcObject(rna);
            if (rna.annotation != null) {
                TraceDataFileFactory.migrateOldTrace(this, rna.annotation);
            }
            // The sub type is fixed to RNA before initSymbols below, so the symbols are read with
            // the RNA alphabet.
            getObjectHolder().setSubType(AlphabetTools.RNATYPE);
            modificationDate = rna.modificationDate;
            references = rna.references;
            version = (Version) rna.version;
            String common;
            organism = rna.source == null ? null : ((Source) rna.source).getOrganism();
            latinName = organism == null ? null : organism.split("\\(")[0].trim();
            common = organism == null ? null : getCommonName(organism);
            commonName = common;
            taxonomy = getTaxonomy((Source) rna.source, latinName);
            keywords = (Keywords) rna.keywords;
            comments = rna.comments;
            accession = rna.accession;
            dbSource = rna.dbSource;
            gbDivision = rna.gbDivision;
            this.isLinear = rna.isLinear;
            initSymbols(rna.symbols);
            this.addFeatures(rna.features);
        } else if (state instanceof NucleotideSmartContainerSequenceValue) {
            NucleotideSmartContainerSequenceValue value = (NucleotideSmartContainerSequenceValue) state;
            // Smart container values are restored entirely by the superclass.
            super.restoreStateSmartContainer(value);
        }
        else {
            // Any other state object, null included, is rejected here.
            throw new IllegalStateException("Not a known sequencetype");
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        if (super.isLean()) {
            // The alphabet is compared by identity with the shared DNA alphabet; any other
            // alphabet takes the RNA branch.
            if (this.getAlphabet() == AlphabetTools.getDnaAlphabet()) {
                DnaLeanSequenceValue3 dlsv = new DnaLeanSequenceValue3();
                super.writeReplaceLean(dlsv, AlphabetTools.getDnaAlphabet());
                return dlsv;
            }
            else { // its RNA
                RnaLeanSequenceValue3 rlsv = new RnaLeanSequenceValue3();
                super.writeReplaceLean(rlsv, AlphabetTools.getRnaAlphabet());
                return rlsv;
            }
        }
        else {
            // A sequence that is not lean is written as a smart container value, which
            // restoreState restores through restoreStateSmartContainer.
            NucleotideSmartContainerSequenceValue ncsv = new NucleotideSmartContainerSequenceValue();
            super.writeReplaceSmartContainer(ncsv);
            return ncsv;
        }
    }

    /**
     * Changing this value makes previously serialized instances of this class unreadable under
     * Java serialization.
     */
    private static final long serialVersionUID = 1598380717243699547L;

}
