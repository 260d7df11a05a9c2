/*
 * Models a protein sequence whose symbols live in a smart container inherited from
 * AbstractSmartContainerSequence, and adds the protein alphabet, the icon, the type labels and
 * persistence. Copies are built by createObjectInner, which makes an empty instance and lets the
 * superclass fill it. Saving goes through writeReplace, which writes a lean value object when
 * isLean() holds and a smart-container value object otherwise. Loading goes through restoreState,
 * which accepts a smart-container value or either of two older protein value types and rejects
 * anything else.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

final class ProteinSmartContainerSequence extends AbstractSmartContainerSequence implements ProteinSequence, Replaceable {
    private static final long serialVersionUID = -347620711740686977L;

    /**
     * Initializes a newly created <code>ProteinSmartContainerSequence</code> object.
     *
     * @param name the name
     * @param temp the symbols
     */
    ProteinSmartContainerSequence(String name, CharSequence temp) {
        super(name);
        // The name is set by the superclass constructor first, and only then are the symbols
        // loaded into the container.
        initSymbols(temp);
    }

    /**
     * Initializes a newly created <code>ProteinSmartContainerSequence</code> object.
     *
     * @param name the name
     * @param temp the symbols
     */
    ProteinSmartContainerSequence(String name, byte[] temp) {
        super(name);
        // Same order as the CharSequence constructor: set the name first, then load the symbols
        // from the raw bytes.
        initSymbols(temp);
    }

    /**
     * Utility constructor.
     *
     * @param sequence
     */
    ProteinSmartContainerSequence(BasicSequence sequence) {
        super(sequence);
    }

    /**
     * Utility constructor.
     *
     * @param sequence
     * @param symbols
     */
    ProteinSmartContainerSequence(BasicSequence sequence, BasicSequenceContainer symbols) {
        super(sequence, symbols);
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/protein_16_n_p.png");
    } // getIcon

    @Override
    public String getAlphabetType() {
        return AlphabetTools.PROTEINTYPE;
    }

    @Override
    public Alphabet getAlphabet() {
        return AlphabetTools.getProteinAlphabet();
    } // getAlphabet

    @Override
    public final String getSizeDescription() {
        // Formats the symbol count with the default locale's grouping separator and the suffix
        // "aa"; for example, a length of 12345 becomes "12,345aa" in an English locale.
        return String.format("%,daa", length);
    }

    @Override
    public String getTypeName() {
        return "Protein sequence";
    } // getTypeName

    @Override
    public String getClassKey() {
        return "ProteinSmartContainerSequence";
    } // getClassKey

    @Override
    public boolean isLinear() {
        // Proteins are always reported as linear, so setLinear below leaves this value unchanged.
        return true;
    } // isLinear

    @Override
    public void setLinear(boolean linear) {
    }

    @Override
    protected ProteinSmartContainerSequence createObjectInner(boolean recursive) {
        // The copy starts with an empty symbol string; copySequenceFields supplies its symbols and
        // other content from this object.
        final ProteinSmartContainerSequence sequence = new ProteinSmartContainerSequence(getObjectHolder().getName(), "");
        // The copy and the dirty marking both happen between startNoUndoBlock and endNoUndoBlock,
        // so these two calls must stay paired.
        sequence.startNoUndoBlock();
        super.copySequenceFields(sequence, recursive);
        // The new copy is flagged as modified, so it is treated as unsaved even though its content
        // matches the source.
        sequence.setDirty(true);
        sequence.endNoUndoBlock();
        return sequence;
    }

    /**
     * Constructor needed for persistence
     */
    public ProteinSmartContainerSequence() {
    }

    // High level serialization
    @Override
    public void restoreState(Object state) throws ObjectStreamException {

        // Full legacy protein value: this branch restores the annotation fields, interns the
        // strings, derives the organism names and loads both symbols and features.
        if (state instanceof ProteinSequenceValue) {
            ProteinSequenceValue proteinSequence = (ProteinSequenceValue)state;
            super.restoreStateClcObject(proteinSequence);
            modificationDate = proteinSequence.modificationDate;
            references = proteinSequence.references;
            version = (Version)proteinSequence.version;
            keywords = (Keywords)proteinSequence.keywords;
            comments = getIntern(proteinSequence.comments);
            accession = getIntern(proteinSequence.accession);
            dbSource = getIntern(proteinSequence.dbSource);
            gbDivision = getIntern(proteinSequence.gbDivision);
            String organism = proteinSequence.source == null ? null : ((Source)proteinSequence.source).getOrganism();
            // The Latin name is everything before the first "(", trimmed; for example, "Homo
            // sapiens (human)" gives "Homo sapiens". An organism string with no "(" is kept whole
            // after trimming.
            String latinName = organism == null ? null : organism.split("\\(")[0].trim();
            String commonName = organism == null ? null : getCommonName(organism);
            this.organism = organism;
            this.latinName = latinName;
            this.commonName = commonName;
            // The taxonomy is built from the source annotation together with the Latin name
            // derived above.
            this.taxonomy = getTaxonomy((Source)proteinSequence.source, latinName);
            isLinear = proteinSequence.isLinear;
            // The symbols are loaded first and the features are attached after them.
            initSymbols(proteinSequence.symbols);
            addFeatures(proteinSequence.features);
            return;
        } else if (state instanceof ProteinCompositeSequenceValue) {
            ProteinCompositeSequenceValue proteinSequence = (ProteinCompositeSequenceValue)state;
            super.restoreStateClcObject(proteinSequence);
            modificationDate = proteinSequence.modificationDate;
            references = proteinSequence.references;
            version = (Version)proteinSequence.version;
            keywords = (Keywords)proteinSequence.keywords;
            comments = getIntern(proteinSequence.comments);
            accession = getIntern(proteinSequence.accession);
            dbSource = getIntern(proteinSequence.dbSource);
            gbDivision = getIntern(proteinSequence.gbDivision);
            String organism = proteinSequence.source == null ? null : ((Source)proteinSequence.source).getOrganism();
            String latinName = organism == null ? null : organism.split("\\(")[0].trim();
            String commonName = organism == null ? null : getCommonName(organism);
            this.organism = organism;
            this.latinName = latinName;
            this.commonName = commonName;
            this.taxonomy = getTaxonomy((Source)proteinSequence.source, latinName);
            isLinear = proteinSequence.isLinear;
            length = 0;
            return;
        } else if (state instanceof ProteinSmartContainerSequenceValue) {
            // A smart-container value is restored entirely by the superclass.
            super.restoreStateSmartContainer((ProteinSmartContainerSequenceValue)state);
            return;
        }
        // Any other state ends here, and so does null, because instanceof is false for null.
        throw ((new IllegalStateException("Not a known sequencetype")));
    }

    // High level serialization
    public Object writeReplace() throws ObjectStreamException {

        // Lean sequences are written as ProteinLeanSequenceValue3 using the protein alphabet; all
        // other sequences are written as ProteinSmartContainerSequenceValue.
        if (isLean()) {
            ProteinLeanSequenceValue3 proteinSequence = new ProteinLeanSequenceValue3();
            super.writeReplaceLean(proteinSequence, AlphabetTools.getProteinAlphabet());
            return proteinSequence;
        } else {
            ProteinSmartContainerSequenceValue proteinSequence = new ProteinSmartContainerSequenceValue();
            super.writeReplaceSmartContainer(proteinSequence);
            return proteinSequence;
        }
    }
}
