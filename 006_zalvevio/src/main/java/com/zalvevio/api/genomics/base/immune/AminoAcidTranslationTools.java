/*
 * Translates DNA symbol arrays codon by codon into amino acid strings, and classifies a CDR3
 * sequence as out of frame, containing a stop codon, or productive. The overloads all end in
 * translateToAminoAcid(byte[], Translator), which uses a shared default translator unless one is
 * given. That translator is built once from the default genetic code.
 * getProductiveStatusAndAminoAcid checks the frame first and translates only input that is in
 * frame.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.genomics.base.immune.clonotype.ProductiveStatus;

/**
 * Utility class for amino acid translation
 *
 */

public class AminoAcidTranslationTools {
    private static final Translator DEFAULT_DNA_TO_PROTEIN_TRANSLATOR
        = TranslatorTools.getDnaToProteinTranslator(ImmuneRepertoireParameterConstants.GENETIC_CODE_DEFAULT.number);
    /**
     * Codon length: each group of three DNA symbols becomes one amino acid.
     */
    private static final int NUM_SYM = 3;

    public static Translator getDefaultDnaToProteinTranslator() {
        return DEFAULT_DNA_TO_PROTEIN_TRANSLATOR;
    }

    public static String translateToAminoAcid(String dna) {
        byte[] dnaSymbols = AlphabetTools.convertToBytes(dna, AlphabetTools.getDnaAlphabet());
        return translateToAminoAcid(dnaSymbols);
    }

    public static String translateToAminoAcid(byte[] dnaSymbols) {
        return translateToAminoAcid(dnaSymbols, DEFAULT_DNA_TO_PROTEIN_TRANSLATOR);
    }

    public static String translateToAminoAcid(byte[] dnaSymbols, Translator dnaToProteinTranslator) {
        // Integer division drops a trailing partial codon, so 8 symbols give 2 amino acids and the
        // last 2 symbols are ignored.
        byte[] translated = new byte[dnaSymbols.length / NUM_SYM];
        // The single codon buffer is overwritten for every codon, and only the first byte of each
        // translator result is kept.
        byte[] intermediate = new byte[NUM_SYM];

        for (int i = 0; i < translated.length; i++) {
            for (int j = 0; j < NUM_SYM; j++) {
                intermediate[j] = dnaSymbols[NUM_SYM * i + j];
            }

            byte[] symbol = dnaToProteinTranslator.translate(intermediate);
            translated[i] = symbol[0];
        }

        return AlphabetTools.convertToString(translated, AlphabetTools.getProteinAlphabet());
    }

    public static ProductiveStatus getProductiveStatus(byte[] symbols, Translator dnaToProteinTranslator) {
        return getProductiveStatusAndAminoAcid(symbols, dnaToProteinTranslator).status;
    }

    public static ProductiveStatusAndAminoAcid getProductiveStatusAndAminoAcid(
            byte[] cdr3Symbols,
            Translator dnaToProteinTranslator) {

        // A null translator falls back to the default one.
        if (dnaToProteinTranslator == null) {
            dnaToProteinTranslator = DEFAULT_DNA_TO_PROTEIN_TRANSLATOR;
        }

        ProductiveStatus status;
        String aminoAcidString;
        // Out-of-frame input is never translated, so its amino acid string is null; a length of 9
        // is in frame, and 10 is not.
        if(isCdr3OutOfFrame(cdr3Symbols)) {
            status = ProductiveStatus.OUT_OF_FRAME;
            aminoAcidString = null;
        } else {
            aminoAcidString = translateToAminoAcid(cdr3Symbols, dnaToProteinTranslator);
            // A '*' anywhere in the translated string gives PREMATURE_STOP_CODON.
            if (containsPrematureStopCodon(aminoAcidString)) {
                status = ProductiveStatus.PREMATURE_STOP_CODON;
            } else {
                status = ProductiveStatus.PRODUCTIVE;
            }
        }

        return new ProductiveStatusAndAminoAcid(status, aminoAcidString);
    }

    private static boolean isCdr3OutOfFrame(byte[] symbols) {
        return symbols.length % 3 != 0;
    }

    private static boolean containsPrematureStopCodon(String aminoAcidString) {
        return aminoAcidString.indexOf('*') >= 0;
    }

    /**
     * Pair returned by the status check, with final fields; aminoAcid is null for OUT_OF_FRAME
     * results.
     */
    public static class ProductiveStatusAndAminoAcid {
        public final ProductiveStatus status;
        public final String aminoAcid;

        public ProductiveStatusAndAminoAcid(ProductiveStatus status, String aminoAcid) {
            this.status = status;
            this.aminoAcid = aminoAcid;
        }

        public ProductiveStatus getStatus() {
            return status;
        }

        public String getAminoAcid() {
            return aminoAcid;
        }
    }
}
