package com.zalvevio.api.base.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Translation of a nucleotide sequence to protein with the genetic codes, as the translate tool does.
 */
class TranslatorToolsTest {

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence sequence(String symbols, String type) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence("s", symbols, type);
    }

    @Test
    void translatesCodonsWithTheStandardCode() {
        Sequence dna = sequence("ATGGCCTAATGGAGANNNGCNT", AlphabetTools.DNATYPE);
        Translator translator = TranslatorTools.getStandardDnaToProteinTranslator();
        // ATG GCC TAA TGG AGA NNN GCN, the trailing T is no whole codon
        assertEquals("MA*WRXA", translator.translate(dna).getString());
    }

    /** Reading frame 2 starts one symbol in; a codon with an ambiguity that covers several amino acids gives X. */
    @Test
    void translatesFromAnOffsetAndMarksAmbiguousCodons() {
        Sequence dna = sequence("ATGGCCTAATGGAGANNNGCNT", AlphabetTools.DNATYPE);
        Translator translator = TranslatorTools.getStandardDnaToProteinTranslator();
        // TGG CCT AAT GGA GAN NNG CNT: GAN is D or E, CNT is H, P, R or L
        assertEquals("WPNGXXX", translator.translate(dna, 1).getString());
    }

    /** Another genetic code, read from the table file: in the vertebrate mitochondrial code AGA stops, TGA is W and ATA is M. */
    @Test
    void translatesWithTheVertebrateMitochondrialCode() {
        Sequence dna = sequence("ATGAGATGAATA", AlphabetTools.DNATYPE);
        assertEquals("M*WM", TranslatorTools.getDnaToProteinTranslator(2).translate(dna).getString());
    }

    @Test
    void refusesASequenceOfAnotherAlphabet() {
        Sequence protein = sequence("MW", AlphabetTools.PROTEINTYPE);
        Translator translator = TranslatorTools.getStandardDnaToProteinTranslator();
        assertThrows(IllegalArgumentException.class, () -> translator.translate(protein));
    }
}
