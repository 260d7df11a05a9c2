package com.zalvevio.api.free.framework.projecttree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The sequence labels of the navigation area and views ("Show sequence names as"): @tag@ placeholders filled from
 * the sequence, {...} groups kept only when a tag inside gave a value.
 */
class SequenceNameFormatterTest {

    private Sequence sequence;

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
        sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("seq 1", "ACGTACGT", AlphabetTools.DNATYPE);
        sequence.setLatinName("Homo sapiens");
        sequence.setCommonName("human");
        sequence.setAccession("X1");
    }

    @Test
    void defaultFormatters() {
        assertEquals("seq 1", SequenceNameFormatterTools.getNameFormatter().getName(sequence));
        assertEquals("X1", SequenceNameFormatterTools.getAccessionFormatter().getName(sequence));
        SequenceNameFormatter latinAndAccession = SequenceNameFormatterTools.getSpeciesAndAccessionFormatter();
        assertEquals("<html><i>Homo sapiens</i> (X1)</html>", latinAndAccession.getName(sequence));
        assertEquals("Homo sapiens (X1)", latinAndAccession.getNameNoHtml(sequence));
        assertEquals("<html>human</html>", SequenceNameFormatterTools.getCommonSpeciesFormatter().getName(sequence));
        assertEquals(6, SequenceNameFormatterTools.getDefaultFormatters().length);
    }

    /** A missing accession or Latin name reads "No label"; a missing common name falls back to the Latin name. */
    @Test
    void missingValuesReadNoLabel() {
        sequence.setCommonName("");
        assertEquals("<html><i>Homo sapiens</i></html>", SequenceNameFormatterTools.getCommonSpeciesFormatter().getName(sequence));
        sequence.setAccession("");
        sequence.setLatinName(null);
        assertEquals("No label", SequenceNameFormatterTools.getAccessionFormatter().getName(sequence));
        assertEquals("<html><i>No label</i> (No label)</html>",
                SequenceNameFormatterTools.getSpeciesAndAccessionFormatter().getName(sequence));
    }

    /** Group and tag rules: an empty group is dropped, an unknown tag stays, a broken format is shown as it is. */
    @Test
    void formatRules() {
        // no source feature, so no sex: the group goes and nothing is left
        assertEquals(SequenceNameFormatter.NO_LABEL, new SequenceNameFormatter("t", "{(@sex@)}").getName(sequence));
        assertEquals("seq 1", new SequenceNameFormatter("t", "@name@{ [@sex@]}").getName(sequence));
        assertEquals("seq 1 @colour@", new SequenceNameFormatter("t", "@name@ @colour@").getName(sequence));
        assertEquals("@name@ {x", new SequenceNameFormatter("t", "@name@ {x").getName(sequence));
        assertEquals("@name", new SequenceNameFormatter("t", "@name").getName(sequence));
        assertEquals("a}b", new SequenceNameFormatter("t", "a}b").getName(sequence));
    }
}
