/*
 * Holds nearest-neighbour thermodynamic tables for DNA duplexes, and builds ready-scored primers
 * and primer tuples from a template sequence. The 4x4 stack and dangling-end tables and the
 * mismatch maps live in static fields. Each is built on its first request and then reused by every
 * later call. Primer construction runs from getDefaultForwardPrimer or getDefaultReversePrimer
 * into setPrimerDefaultValues. That method cuts the symbols from the template and fills melting
 * temperature, GC fraction, annealing scores and a secondary structure. getDefaultPrimerTuple then
 * combines one or two such primers, adds pair annealing values when both exist, and stores a rank
 * score.
 */
package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerPairValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.gene.base.algo.primer.AnnealingTools;
import com.zalvevio.api.gene.base.algo.primer.PrimerTupleRanker2;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.NussinovPrediction;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.ScoreMatrix;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrimerTools {
    /**
     * Stack tables indexed [first][second] by nucleotide codes 0..3; each stays null until its
     * getter builds it, and the same array is then returned to every caller.
     */
    private static double[][] santaLucia98EntropyScores;
    private static double[][] santaLucia98EnthalpyScores;
    /**
     * Dangling-end tables, built by the make methods below on first lookup and indexed
     * [endNuc][danglingNuc].
     */
    private static double[][] bommaritoFivePrimeDanglingEntropyScores;
    private static double[][] bommaritoThreePrimeDanglingEntropyScores;
    private static double[][] bommaritoFivePrimeDanglingEnthalpyScores = null;
    private static double[][] bommaritoThreePrimeDanglingEnthalpyScores;
    /**
     * Single internal mismatch maps keyed by four-digit strings; they stay null until the first
     * score lookup fills them.
     */
    private static Map<String, Double> singleIntMismatchEnhalpyScores = null;
    private static Map<String, Double> singleIntMismatchEntropyScores = null;
    /**
     * The gas constant R in cal/(K·mol).
     */
    public static final double UNIVERSAL_GAS_CONSTANT = 1.9872;
    /**
     * Shared melting-temperature model used by getPrimerTemp; the static block at the end of the
     * class assigns it once, so it exists before any static method runs.
     */
    private static final SantaLucia98ThermoModel TEMP_CALCULATOR;

    /**
     * Fills the table column by column; the first index is the paired end nucleotide and the
     * second is the dangling one, matching getBommaritoFivePrimeDanglingEntropy, so endNuc 1 with
     * danglingNuc 0 reads -17.1.
     */
    private static void makeBommaritoFivePrimeDanglingEntropyScores() {
        double[][] scores = new double[4][4];
        scores[0][0] = 2.3;
        scores[1][0] = -17.1;
        scores[2][0] = -10.0;
        scores[3][0] = -7.6;
        scores[0][1] = 3.3;
        scores[1][1] = -12.6;
        scores[2][1] = -11.9;
        scores[3][1] = -13.0;
        scores[0][2] = -1.6;
        scores[1][2] = -14.0;
        scores[2][2] = -10.9;
        scores[3][2] = -15.0;
        scores[0][3] = -20.0;
        scores[1][3] = -10.9;
        scores[2][3] = -13.8;
        scores[3][3] = -0.5;
        bommaritoFivePrimeDanglingEntropyScores = scores;
    }

    /**
     * Same [endNuc][danglingNuc] layout as the five-prime table, only filled in a different order;
     * endNuc 3 with danglingNuc 1 gives 14.9.
     */
    private static void makeBommaritoThreePrimeDanglingEntropyScores() {
        double[][] scores = new double[4][4];
        scores[3][0] = -0.8;
        scores[2][0] = -3.9;
        scores[1][0] = -16.5;
        scores[0][0] = -1.1;
        scores[3][1] = 14.9;
        scores[2][1] = -0.1;
        scores[1][1] = -7.4;
        scores[0][1] = 14.2;
        scores[3][2] = -3.6;
        scores[2][2] = -11.2;
        scores[1][2] = -10.4;
        scores[0][2] = -13.1;
        scores[3][3] = 10.4;
        scores[2][3] = -13.1;
        scores[1][3] = -15.0;
        scores[0][3] = -12.6;
        bommaritoThreePrimeDanglingEntropyScores = scores;
    }

    /**
     * Enthalpy counterpart of the three-prime entropy table with the same indexing; endNuc 3 with
     * danglingNuc 1 gives 4.4.
     */
    private static void makeBommaritoThreePrimeDanglingEnthalpyScores() {
        double[][] scores = new double[4][4];
        scores[3][0] = -0.7;
        scores[2][0] = -2.1;
        scores[1][0] = -5.9;
        scores[0][0] = -0.5;
        scores[3][1] = 4.4;
        scores[2][1] = -0.2;
        scores[1][1] = -2.6;
        scores[0][1] = 4.7;
        scores[3][2] = -1.6;
        scores[2][2] = -3.9;
        scores[1][2] = -3.2;
        scores[0][2] = -4.1;
        scores[3][3] = 2.9;
        scores[2][3] = -4.4;
        scores[1][3] = -5.2;
        scores[0][3] = -3.8;
        bommaritoThreePrimeDanglingEnthalpyScores = scores;
    }

    /**
     * Enthalpy counterpart of the five-prime entropy table, indexed [endNuc][danglingNuc]; endNuc
     * 0 with danglingNuc 3 gives -6.9.
     */
    private static void makeBommaritoFivePrimeDanglingEnthalpyScores() {
        double[][] scores = new double[4][4];
        scores[0][0] = 0.2;
        scores[1][0] = -6.3;
        scores[2][0] = -3.7;
        scores[3][0] = -2.9;
        scores[0][1] = 0.6;
        scores[1][1] = -4.4;
        scores[2][1] = -4.0;
        scores[3][1] = -4.1;
        scores[0][2] = -1.1;
        scores[1][2] = -5.1;
        scores[2][2] = -3.9;
        scores[3][2] = -4.2;
        scores[0][3] = -6.9;
        scores[1][3] = -4.0;
        scores[2][3] = -4.9;
        scores[3][3] = -0.2;
        bommaritoFivePrimeDanglingEnthalpyScores = scores;
    }

    /**
     * Builds the table on the first call and caches it; later calls return the identical array, so
     * callers must treat it as read-only, since a write would change the values every later caller
     * sees. Row and column are the two nucleotide codes of a stacked pair, each 0..3, so for
     * example [1][2] is -27.2.
     */
    public static double[][] getSantaLucia98EntropyScores() {
        if (santaLucia98EntropyScores != null) {
            return santaLucia98EntropyScores;
        } else {
            double[][] scores = new double[4][4];
            scores[0][0] = -22.2;
            scores[0][1] = -22.4;
            scores[0][2] = -21.0;
            scores[0][3] = -20.4;
            scores[1][0] = -22.7;
            scores[1][1] = -19.9;
            scores[1][2] = -27.2;
            scores[1][3] = -21.0;
            scores[2][0] = -22.2;
            scores[2][1] = -24.4;
            scores[2][2] = -19.9;
            scores[2][3] = -22.4;
            scores[3][0] = -21.3;
            scores[3][1] = -22.2;
            scores[3][2] = -22.7;
            scores[3][3] = -22.2;
            santaLucia98EntropyScores = scores;
            return santaLucia98EntropyScores;
        }
    }

    /**
     * Built lazily like the entropy table; [1][2] is -10.6, the most negative entry.
     */
    public static double[][] getSantaLucia98EnthalpyScores() {
        if (santaLucia98EnthalpyScores != null) {
            return santaLucia98EnthalpyScores;
        } else {
            double[][] scores = new double[4][4];
            scores[0][0] = -7.9;
            scores[0][1] = -8.4;
            scores[0][2] = -7.8;
            scores[0][3] = -7.2;
            scores[1][0] = -8.5;
            scores[1][1] = -8.0;
            scores[1][2] = -10.6;
            scores[1][3] = -7.8;
            scores[2][0] = -8.2;
            scores[2][1] = -9.8;
            scores[2][2] = -8.0;
            scores[2][3] = -8.4;
            scores[3][0] = -7.2;
            scores[3][1] = -8.2;
            scores[3][2] = -8.5;
            scores[3][3] = -7.9;
            santaLucia98EnthalpyScores = scores;
            return santaLucia98EnthalpyScores;
        }
    }

    /**
     * The four terminal initiation constants are fixed values returned directly, with no table or
     * caching.
     */
    public static double getSantaLucia98GCinitEndEnthalpyValue() {
        return 0.1;
    }

    public static double getSantaLucia98ATinitEndEnthalpyValue() {
        return 2.3;
    }

    public static double getSantaLucia98GCinitEndEntropyValue() {
        return -2.8;
    }

    public static double getSantaLucia98ATinitEndEntropyValue() {
        return 4.1;
    }

    /**
     * Builds the table on first use; endNuc and danglingNuc must be codes 0..3, because any other
     * byte indexes outside the 4x4 array and throws ArrayIndexOutOfBoundsException.
     */
    public static double getBommaritoFivePrimeDanglingEntropy(byte endNuc, byte danglingNuc) {
        if (bommaritoFivePrimeDanglingEntropyScores == null) {
            makeBommaritoFivePrimeDanglingEntropyScores();
        }
        return bommaritoFivePrimeDanglingEntropyScores[endNuc][danglingNuc];
    }

    /**
     * Same lazy build and 0..3 index range as the five-prime entropy lookup.
     */
    public static double getBommaritoThreePrimeDanglingEntropy(byte endNuc, byte danglingNuc) {
        if (bommaritoThreePrimeDanglingEntropyScores == null) {
            makeBommaritoThreePrimeDanglingEntropyScores();
        }
        return bommaritoThreePrimeDanglingEntropyScores[endNuc][danglingNuc];
    }

    /**
     * Same lazy build and 0..3 index range as the other dangling lookups.
     */
    public static double getBommaritoFivePrimeDanglingEnthalpy(byte endNuc, byte danglingNuc) {
        if (bommaritoFivePrimeDanglingEnthalpyScores == null) {
            makeBommaritoFivePrimeDanglingEnthalpyScores();
        }
        return bommaritoFivePrimeDanglingEnthalpyScores[endNuc][danglingNuc];
    }

    /**
     * Same lazy build and 0..3 index range as the other dangling lookups.
     */
    public static double getBommaritoThreePrimeDanglingEnthalpy(byte endNuc, byte danglingNuc) {
        if (bommaritoThreePrimeDanglingEnthalpyScores == null) {
            makeBommaritoThreePrimeDanglingEnthalpyScores();
        }
        return bommaritoThreePrimeDanglingEnthalpyScores[endNuc][danglingNuc];
    }

    /**
     * The map value is unboxed to double, so a query that is not a key yields null and throws
     * NullPointerException. A valid query is four characters, each a digit 0..3; for example
     * "0013" gives 7.6.
     */
    public static double getSingleIntMismatchEnthalpyScore(String query) {
        if (singleIntMismatchEnhalpyScores == null) {
            singleIntMismatchEnhalpyScores = makeSingleIntMismatchEnthalpyScores();
        }

        return singleIntMismatchEnhalpyScores.get(query);
    }

    /**
     * Built lazily like the enthalpy lookup; "0013" returns 20.2, and an unknown key also throws
     * NullPointerException on unboxing.
     */
    public static double getSingleIntMismatchEntropyScore(String query) {
        if (singleIntMismatchEntropyScores == null) {
            singleIntMismatchEntropyScores = makeSingleIntMismatchEntropyScores();
        }

        return singleIntMismatchEntropyScores.get(query);
    }

    /**
     * Returns a new map on each call, while the getters above cache the first one they get. Keys
     * often appear together with their reversed string at the same value: "0030" and "0300" both
     * map to 1.2, and "0013" and "3100" both map to 7.6.
     */
    public static Map<String, Double> makeSingleIntMismatchEnthalpyScores() {
        Map<String, Double> enthalpyScores = new HashMap<>(96);
        enthalpyScores.put("0003", 4.7);
        enthalpyScores.put("0013", 7.6);
        enthalpyScores.put("0023", 3.0);
        enthalpyScores.put("0030", 1.2);
        enthalpyScores.put("0031", 2.3);
        enthalpyScores.put("0032", -0.6);
        enthalpyScores.put("0102", -2.9);
        enthalpyScores.put("0112", -0.7);
        enthalpyScores.put("0122", 0.5);
        enthalpyScores.put("0130", 5.3);
        enthalpyScores.put("0131", 0.0);
        enthalpyScores.put("0133", 0.7);
        enthalpyScores.put("0201", -0.9);
        enthalpyScores.put("0211", 0.6);
        enthalpyScores.put("0221", -4.0);
        enthalpyScores.put("0230", -0.7);
        enthalpyScores.put("0232", -3.1);
        enthalpyScores.put("0233", 1.0);
        enthalpyScores.put("0300", 1.2);
        enthalpyScores.put("0310", 5.3);
        enthalpyScores.put("0320", -0.7);
        enthalpyScores.put("0331", -1.2);
        enthalpyScores.put("0332", -2.5);
        enthalpyScores.put("0333", -2.7);
        enthalpyScores.put("1003", 3.4);
        enthalpyScores.put("1013", 6.1);
        enthalpyScores.put("1020", -0.9);
        enthalpyScores.put("1021", 1.9);
        enthalpyScores.put("1022", -0.7);
        enthalpyScores.put("1033", 1.0);
        enthalpyScores.put("1102", 5.2);
        enthalpyScores.put("1112", 3.6);
        enthalpyScores.put("1120", 0.6);
        enthalpyScores.put("1121", -1.5);
        enthalpyScores.put("1123", -0.8);
        enthalpyScores.put("1132", 5.2);
        enthalpyScores.put("1201", 1.9);
        enthalpyScores.put("1211", -1.5);
        enthalpyScores.put("1220", -4.0);
        enthalpyScores.put("1222", -4.9);
        enthalpyScores.put("1223", -4.1);
        enthalpyScores.put("1231", -1.5);
        enthalpyScores.put("1310", 0.0);
        enthalpyScores.put("1321", -1.5);
        enthalpyScores.put("1322", -2.8);
        enthalpyScores.put("1323", -5.0);
        enthalpyScores.put("1330", -1.2);
        enthalpyScores.put("1300", 2.3);
        enthalpyScores.put("2003", 0.7);
        enthalpyScores.put("2010", -2.9);
        enthalpyScores.put("2011", 5.2);
        enthalpyScores.put("2012", -0.6);
        enthalpyScores.put("2023", 1.6);
        enthalpyScores.put("2033", -1.3);
        enthalpyScores.put("2102", -0.6);
        enthalpyScores.put("2110", -0.7);
        enthalpyScores.put("2111", 3.6);
        enthalpyScores.put("2113", 2.3);
        enthalpyScores.put("2122", -6.0);
        enthalpyScores.put("2132", -4.4);
        enthalpyScores.put("2201", -0.7);
        enthalpyScores.put("2210", 0.5);
        enthalpyScores.put("2212", -6.0);
        enthalpyScores.put("2213", 3.3);
        enthalpyScores.put("2221", -4.9);
        enthalpyScores.put("2231", -2.8);
        enthalpyScores.put("2300", -0.6);
        enthalpyScores.put("2311", 5.2);
        enthalpyScores.put("2312", -4.4);
        enthalpyScores.put("2313", -2.2);
        enthalpyScores.put("2320", -3.1);
        enthalpyScores.put("2330", -2.5);
        enthalpyScores.put("3000", 4.7);
        enthalpyScores.put("3001", 3.4);
        enthalpyScores.put("3002", 0.7);
        enthalpyScores.put("3013", 1.2);
        enthalpyScores.put("3023", -0.1);
        enthalpyScores.put("3033", 0.2);
        enthalpyScores.put("3100", 7.6);
        enthalpyScores.put("3101", 6.1);
        enthalpyScores.put("3103", 1.2);
        enthalpyScores.put("3112", 2.3);
        enthalpyScores.put("3122", 3.3);
        enthalpyScores.put("3132", -2.2);
        enthalpyScores.put("3200", 3.0);
        enthalpyScores.put("3202", 1.6);
        enthalpyScores.put("3203", -0.1);
        enthalpyScores.put("3211", -0.8);
        enthalpyScores.put("3221", -4.1);
        enthalpyScores.put("3231", -5.0);
        enthalpyScores.put("3301", 1.0);
        enthalpyScores.put("3302", -1.3);
        enthalpyScores.put("3303", 0.2);
        enthalpyScores.put("3310", 0.7);
        enthalpyScores.put("3320", 1.0);
        enthalpyScores.put("3330", -2.7);
        return enthalpyScores;
    }

    /**
     * Uses exactly the same key set as the enthalpy map, so a query found in one is found in the
     * other; here "0003" and "3000" both give 12.9.
     */
    public static Map<String, Double> makeSingleIntMismatchEntropyScores() {
        Map<String, Double> entropyScores = new HashMap<>(96);
        entropyScores.put("0003", 12.9);
        entropyScores.put("0013", 20.2);
        entropyScores.put("0023", 7.4);
        entropyScores.put("0030", 1.7);
        entropyScores.put("0031", 4.6);
        entropyScores.put("0032", -2.3);
        entropyScores.put("0102", -9.8);
        entropyScores.put("0112", -3.8);
        entropyScores.put("0122", 3.2);
        entropyScores.put("0130", 14.6);
        entropyScores.put("0131", -4.4);
        entropyScores.put("0133", 0.2);
        entropyScores.put("0201", -4.2);
        entropyScores.put("0211", -0.6);
        entropyScores.put("0221", -13.2);
        entropyScores.put("0230", -2.3);
        entropyScores.put("0232", -9.5);
        entropyScores.put("0233", 0.9);
        entropyScores.put("0300", 1.7);
        entropyScores.put("0310", 14.6);
        entropyScores.put("0320", -2.3);
        entropyScores.put("0331", -6.2);
        entropyScores.put("0332", -8.3);
        entropyScores.put("0333", -10.8);
        entropyScores.put("1003", 8.0);
        entropyScores.put("1013", 16.4);
        entropyScores.put("1020", -4.2);
        entropyScores.put("1021", 3.7);
        entropyScores.put("1022", -2.3);
        entropyScores.put("1033", 0.7);
        entropyScores.put("1102", 14.2);
        entropyScores.put("1112", 8.9);
        entropyScores.put("1120", -0.6);
        entropyScores.put("1121", -7.2);
        entropyScores.put("1123", -4.5);
        entropyScores.put("1132", 13.5);
        entropyScores.put("1201", 3.7);
        entropyScores.put("1211", -7.2);
        entropyScores.put("1220", -13.2);
        entropyScores.put("1222", -15.3);
        entropyScores.put("1223", -11.7);
        entropyScores.put("1231", -6.1);
        entropyScores.put("1310", -4.4);
        entropyScores.put("1321", -6.1);
        entropyScores.put("1322", -8.0);
        entropyScores.put("1323", -15.8);
        entropyScores.put("1330", -6.2);
        entropyScores.put("1300", 4.6);
        entropyScores.put("2003", 0.7);
        entropyScores.put("2010", -9.8);
        entropyScores.put("2011", 14.2);
        entropyScores.put("2012", -1.0);
        entropyScores.put("2023", 3.6);
        entropyScores.put("2033", -5.3);
        entropyScores.put("2102", -1.0);
        entropyScores.put("2110", -3.8);
        entropyScores.put("2111", 8.9);
        entropyScores.put("2113", 5.4);
        entropyScores.put("2122", -15.8);
        entropyScores.put("2132", -12.3);
        entropyScores.put("2201", -2.3);
        entropyScores.put("2210", 3.2);
        entropyScores.put("2212", -15.8);
        entropyScores.put("2213", 10.4);
        entropyScores.put("2221", -15.3);
        entropyScores.put("2231", -8.0);
        entropyScores.put("2300", -2.3);
        entropyScores.put("2311", 13.5);
        entropyScores.put("2312", -12.3);
        entropyScores.put("2313", -8.4);
        entropyScores.put("2320", -9.5);
        entropyScores.put("2330", -8.3);
        entropyScores.put("3000", 12.9);
        entropyScores.put("3001", 8.0);
        entropyScores.put("3002", 0.7);
        entropyScores.put("3013", 0.7);
        entropyScores.put("3023", -1.7);
        entropyScores.put("3033", -1.5);
        entropyScores.put("3100", 20.2);
        entropyScores.put("3101", 16.4);
        entropyScores.put("3103", 0.7);
        entropyScores.put("3112", 5.4);
        entropyScores.put("3122", 10.4);
        entropyScores.put("3132", -8.4);
        entropyScores.put("3200", 7.4);
        entropyScores.put("3202", 3.6);
        entropyScores.put("3203", -1.7);
        entropyScores.put("3211", -4.5);
        entropyScores.put("3221", -11.7);
        entropyScores.put("3231", -15.8);
        entropyScores.put("3301", 0.7);
        entropyScores.put("3302", -5.3);
        entropyScores.put("3303", -1.5);
        entropyScores.put("3310", 0.2);
        entropyScores.put("3320", 0.9);
        entropyScores.put("3330", -10.8);
        return entropyScores;
    }

    /**
     * Scores the primer against its own full complement as the template, so the model sees a
     * perfectly matched duplex. The complement is applied to a clone rather than to primerSymbols
     * itself. A negative model result is clamped to 0.0.
     */
    public static double getPrimerTemp(byte[] primerSymbols) {
        byte[] template = (byte[])primerSymbols.clone();
        AlphabetTools.getDnaAlphabet().complement(template);
        return Math.max(0.0, TEMP_CALCULATOR.getMeltTempMismatches(primerSymbols, template));
    }

    /**
     * Positions are passed on unchecked, and either one set to -1 makes setPrimerDefaultValues
     * throw. The sequence must be a NucleotideSequence, or the cast throws ClassCastException. The
     * template is set before setPrimerDefaultValues because that method cuts the symbols from it.
     */
    public static Primer getDefaultForwardPrimer(Sequence sequence, int start, int end) {
        Primer primer = new Primer();
        primer.setStartPosition(start);
        primer.setEndPostition(end);
        primer.setForward(true);
        primer.setTemplate((NucleotideSequence)sequence);
        primer.setType(Primer.TYPE_PRIMER);
        primer.setName("Forward primer for " + sequence.getName());
        setPrimerDefaultValues(primer);
        return primer;
    }

    /**
     * Differs from the forward builder only in the direction flag and the name; the false flag
     * makes setPrimerDefaultValues reverse-complement the region it cuts.
     */
    public static Primer getDefaultReversePrimer(Sequence sequence, int start, int end) {
        Primer primer = new Primer();
        primer.setStartPosition(start);
        primer.setEndPostition(end);
        primer.setForward(false);
        primer.setTemplate((NucleotideSequence)sequence);
        primer.setType(Primer.TYPE_PRIMER);
        primer.setName("Reverse primer for " + sequence.getName());
        setPrimerDefaultValues(primer);
        return primer;
    }

    /**
     * Both primers come from the same template, and neither built primer is null, so the result is
     * always a two-primer tuple with one pair value.
     */
    public static PrimerTuple getDefaultPrimerPair(Sequence sequence, int forwardStart, int forwardEnd, int reverseStart, int reverseEnd) {
        Primer primerForward = getDefaultForwardPrimer(sequence, forwardStart, forwardEnd);
        Primer primerReverse = getDefaultReversePrimer(sequence, reverseStart, reverseEnd);
        return getDefaultPrimerTuple(primerForward, primerReverse);
    }

    /**
     * Returns false at the first gap symbol and true otherwise, including for an empty array; a
     * null array throws NullPointerException when its length is read.
     */
    public static boolean isValidPrimerSymbols(byte[] symbols) {
        boolean valid = true;
        byte[] symbolArray = symbols;
        int length = symbols.length;

        for(int i = 0; i < length; ++i) {
            byte s = symbolArray[i];
            // The gap is the only symbol rejected, so ambiguous symbols pass this check.
            if (s == AlphabetTools.GAP) {
                valid = false;
                break;
            }
        }

        return valid;
    }

    /**
     * Two null primers return null before any ranking. With two primers, the pair value records
     * indices 0 and 1 into the primer list (forward, then reverse), plus pair and end annealing
     * and their alignment. If either side contains a gap, those become 0, 0 and an empty string. A
     * single primer gets an empty pair list.
     */
    public static PrimerTuple getDefaultPrimerTuple(Primer primerForward, Primer primerReverse) {
        if (primerForward == null && primerReverse == null) {
            return null;
        } else {
            PrimerTuple primerTuple;
            if (primerForward != null && primerReverse != null) {
                byte[] forwardSymbols = primerForward.getSymbols();
                byte[] reverseSymbols = primerReverse.getSymbols();
                boolean hasValidSymbols = isValidPrimerSymbols(forwardSymbols) && isValidPrimerSymbols(reverseSymbols);
                int paValue = hasValidSymbols ? AnnealingTools.paSimple(forwardSymbols, reverseSymbols) : 0;
                int peaValue = hasValidSymbols ? AnnealingTools.peaSimple(forwardSymbols, reverseSymbols) : 0;
                String alignment = hasValidSymbols ? AnnealingTools.getAlign(forwardSymbols, reverseSymbols) : "";
                PrimerPairValue primerPairValue = new PrimerPairValue(0, 1, paValue, peaValue, alignment);
                primerTuple = new PrimerTuple(List.of(primerForward, primerReverse), List.of(primerPairValue));
            } else if (primerForward != null) {
                primerTuple = new PrimerTuple(List.of(primerForward), Collections.emptyList());
            } else {
                primerTuple = new PrimerTuple(List.of(primerReverse), Collections.emptyList());
            }

            // The rank is computed with fixed arguments and clamped, so a negative rank is stored
            // as 0.0.
            primerTuple.setScore(Math.max(0.0, PrimerTupleRanker2.getRank(primerTuple, 5, 35, 18, 8, 18, 8, 16, 0, false)));
            return primerTuple;
        }
    }

    /**
     * Example: symbols {0, 1, 2, 4} sum to 0 + 1 + 1 + 0.5 = 2.5, which gives 0.625. Symbols 0 and
     * 3 add nothing, and an empty array divides 0.0 by 0 and returns NaN.
     */
    public static double getGcFraction(byte[] symbols) {
        double sum = 0.0;
        double gc = 0.0;
        byte[] symbolArray = symbols;
        int length = symbols.length;

        for(int i = 0; i < length; ++i) {
            byte s = symbolArray[i];
            // Reset on each pass, so a symbol that matches no case adds 0.
            gc = 0.0;
            // symbols 1 and 2 count fully, ambiguous symbols (>= 4) count half
            if (s != 1 && s != 2) {
                if (s >= 4) {
                    gc = 0.5;
                }
            } else {
                gc = 1.0;
            }

            sum += gc;
        }

        return sum / symbols.length;
    }

    /**
     * A position equal to -1 counts as unset and causes an IllegalArgumentException. Symbols are
     * cut from the template only when none are set yet, so preset symbols are kept as given. The
     * primer therefore needs either preset symbols or a template, because a null symbol array
     * fails inside isValidPrimerSymbols.
     */
    public static void setPrimerDefaultValues(Primer primer) {
        if (primer.getStartPosition() != -1 && primer.getEndPostition() != -1) {
            NucleotideSequence sequence = primer.getTemplate();
            if (sequence != null && primer.getSymbols() == null) {
                byte[] primerSymbols = SequenceTools.getSymbols(sequence, primer.getStartPosition(), primer.getEndPostition(), false, false, AlphabetTools.N);
                // Forward primers keep the cut region as it is; reverse primers are
                // reverse-complemented relative to that region before being stored.
                if (!primer.isForward()) {
                    AlphabetTools.reverseComplement(primerSymbols, sequence.getAlphabet());
                }

                primer.setSymbols(primerSymbols);
            }

            // Every derived value is skipped for a primer that contains a gap, and those fields
            // keep whatever they held before.
            if (isValidPrimerSymbols(primer.getSymbols())) {
                primer.setMeltTemp(getPrimerTemp(primer.getSymbols()));
                primer.setGcContent(getGcFraction(primer.getSymbols()));
                primer.setSelfAnneal(AnnealingTools.saSimple(primer.getSymbols()));
                primer.setSelfEndAnneal(AnnealingTools.seaSimple(primer.getSymbols()));
                // The structure prediction works on the string form of the symbols, with its
                // length passed alongside; the score is stored first, then the backtracked
                // structure.
                NussinovPrediction np = new NussinovPrediction(primer.getSeqString(), primer.getSeqString().length(), 2, new ScoreMatrix(ScoreMatrix.DNA2));
                primer.setSecondaryStructureScore(np.getScore());
                primer.setSecondaryStructure(np.backtrack());
                // The self-anneal alignment pairs the primer with itself, in the same way the
                // tuple alignment above pairs the forward primer with the reverse one.
                primer.setSelfAnnealAlignment(AnnealingTools.getAlign(primer.getSymbols(), primer.getSymbols()));
            }

        } else {
            throw new IllegalArgumentException("Primer missing start and/or end position");
        }
    }

    static {
        // Runs once at class initialization, so TEMP_CALCULATOR is ready before getPrimerTemp can
        // be called.
        TEMP_CALCULATOR = SantaLucia98ThermoModel.newDefault();
    }
}
