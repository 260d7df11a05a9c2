/*
 * Counts codons in the coding features of a nucleotide sequence, writes a codon frequency table as
 * a fixed-width text table, and loads a taxon-to-genetic-code map from a tab-and-pipe separated
 * file. countCodons uses isComplete to skip features it cannot read as whole, in-frame coding
 * regions. writeGCGTable reads counts, frequencies and fractions from a table it is given and
 * looks up each amino acid in the translator for that table's genetic code. readNodes fills a
 * static map once, and every later call returns that same map without reading any file.
 */
package com.zalvevio.api.clc.algorithms.translation;

import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.NucleotideTranslator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.ClcBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public class CodonFrequencyTableTools {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
            "CodonFrequencyTableTools");

    /**
     * Static cache shared by every caller of readNodes; it stays null until a read reaches end of
     * input, and it is never reset.
     */
    private static Map<Integer, int[]> geneticCode;

    /**
     * Returns counts indexed [first][second][third] by DNA alphabet symbol index, summed over
     * every complete feature of the given type. Codons are read from the start of each feature,
     * and counting in that feature stops at its first stop codon.
     */
    public static int[][][] countCodons(NucleotideSequence seq, String regionName) {
        Alphabet ntA = AlphabetTools.getDnaAlphabet();

        // Three index triples are marked as stops; meeting one ends the scan of the current
        // feature, so the stop codon and anything after it are not counted.
        boolean[][][] stopCodons = new boolean[4][4][4];
        stopCodons[3][2][0] = true;
        stopCodons[3][0][0] = true;
        stopCodons[3][0][2] = true;

        // [first][second][third]
        int[][][] r = new int[4][4][4];
        Iterator<?> it = seq.getFeatureIterator(regionName);
        while (it.hasNext()) {
            Feature f = (Feature) it.next();
            // Features with external or fuzzy bounds, a "pseudo" annotation or a nonzero reading
            // frame offset are skipped entirely.
            if (isComplete(f)) {
                byte[] nt = seq.getSymbols(f.getRegion());
                // resolve interblockSeparators, terminators, gaps and non ACGT
                ntA.resolveSynonyms(nt);
                // Only whole codons are read: for a region of length 10, i takes 0, 3 and 6, and
                // the trailing base is ignored.
                for (int i = 0; i < nt.length - 2; i += 3) {
                    byte first = nt[i];
                    byte second = nt[i + 1];
                    byte third = nt[i + 2];
                    // After synonyms are resolved, any index of 4 or more would fall outside the
                    // 4x4x4 arrays, so that codon is skipped and scanning goes on with the next
                    // one.
                    if (first >= 4 || second >= 4 || third >= 4) {
                        // unable to handle interblockSeparators, terminator,
                        // gap or
                        // non-ATGC
                        continue;
                    }
                    if (stopCodons[first][second][third]) {
                        break;
                    }
                    r[first][second][third]++;
                }
            }
        }
        return r;
    }

    /**
     * A feature is accepted only if every interval lies in this sequence and has simple first and
     * last positions, it has no "pseudo" annotation, and its reading frame offset is 0.
     */
    private static boolean isComplete(Feature f) {
        Iterator<?> it = f.getRegion().getIntervalIterator();
        while (it.hasNext()) {
            Interval i = (Interval) it.next();
            if (i instanceof ExternalInterval) {
                return false;
            }
            if (!(i.getFirstPos() instanceof SimplePosition)) {
                return false;
            }
            if (!(i.getLastPos() instanceof SimplePosition)) {
                return false;
            }
        }
        if (f.getFirstAnnotation("pseudo") != null) {
            return false;
        }
        int readingFrame = CodingRegion.extractReadingFrameOffset(f);
        if (readingFrame != 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes nothing at all when the table's genetic code is not in the supported list, so a
     * caller cannot tell that case from the output except by its emptiness. The writer is flushed
     * but not closed, so the caller keeps ownership of the stream.
     */
    public static void writeGCGTable(CodonFrequencyTable ft, OutputStream os) throws IOException {

        int[] gcgCodes = { 1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23 };
        int code = ft.getGenCode();

        // check if the genetic code is among the ones supported by the gcg
        // format
        boolean found = false;
        for (int i = 0; i < gcgCodes.length; i++) {
            if (gcgCodes[i] == code) {
                found = true;
            }
        }
        if (!found) {
            // case the genetic code is not supported by the gcg format, then
            // return no table
            return;
        }

        // write the table in the gcg codon usage format
        OutputStreamWriter o = new OutputStreamWriter(os);
        int maxFractionDigits = 2;
        // US locale, a separator that is always shown and no grouping, so a count of 1234 prints
        // as "1234.00" and not "1,234.00".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) nf).setGroupingUsed(false);
        }
        nf.setMinimumFractionDigits(maxFractionDigits);
        // Every column is padded or cut to 10 characters; values are right-adjusted and labels
        // left-adjusted.
        int elementLength = 10;
        if (ft.getName() != null) {
            o.write("Name: " + StringTools.removeBackSlashNs(ft.getName()));
            o.write(Platform.getLineSeparator());
        }
        o.write("GeneticCode: " + ft.getGenCode());
        o.write(Platform.getLineSeparator());
        o.write(StringTools.formatToWidth("AmAcid", elementLength)
                + StringTools.formatToWidth("Codon", elementLength)
                + StringTools.formatToWidthRightAdjust("Number", elementLength)
                + StringTools.formatToWidthRightAdjust("/1000", elementLength)
                + StringTools.formatToWidthRightAdjust("Fraction", elementLength)
                + StringTools.formatToWidthRightAdjust("..", elementLength));
        o.write(Platform.getLineSeparator());

        double[][][] frequencies = ft.getFrequencies();
        int[][][] counts = ft.getCounts();
        double[][][] fractions = ft.getFractions();
        // The translation array is indexed with the same [i][j][l] symbol indices as the count
        // arrays, so each row's amino acid matches its codon.
        byte[][][] translationTable = ((NucleotideTranslator) TranslatorTools
                .getRnaToProteinTranslator(ft.getGenCode())).getTranslationArray();

        Alphabet pAlphabet = AlphabetTools.getProteinAlphabet();
        Alphabet nAlphabet = AlphabetTools.getDnaAlphabet();
        // Emits one row per codon, 64 rows for 4x4x4 arrays, with the first base changing slowest.
        for (int i = 0; i < frequencies.length; i++) {
            for (int j = 0; j < frequencies[0].length; j++) {
                for (int l = 0; l < frequencies[0][0].length; l++) {
                    char first = nAlphabet.getSymbol((byte) i).getCharName();
                    char second = nAlphabet.getSymbol((byte) j).getCharName();
                    char third = nAlphabet.getSymbol((byte) l).getCharName();
                    o.write(StringTools.formatToWidth(
                            pAlphabet.getSymbol(translationTable[i][j][l]).getShortName(),
                            elementLength)
                            + StringTools.formatToWidth(first + "" + second + third,
                                    elementLength)
                            + StringTools
                                    .formatToWidthRightAdjust(
                                            nf.format(round(counts[i][j][l], maxFractionDigits)),
                                            elementLength)
                            + StringTools.formatToWidthRightAdjust(
                                    nf.format(round(frequencies[i][j][l], maxFractionDigits)),
                                    elementLength)
                            + StringTools.formatToWidthRightAdjust(
                                    nf.format(round(fractions[i][j][l], maxFractionDigits)),
                                    elementLength));
                    o.write(Platform.getLineSeparator());
                }
            }
        }

        o.flush();
    }

    /**
     * Builds the map fully in a local variable and publishes it only at the end, so a failure part
     * way leaves geneticCode unset. Each entry maps the value in column 0 to a two-element array
     * holding the values in columns 6 and 8.
     */
    private static void getTaxonIdToGenCode(ClcBufferedReader in) {
        if (geneticCode == null) {
            Map<Integer, int[]> genCodes = new HashMap<Integer, int[]>();
            // currently, only accept the gencode and mitgencode
            boolean goOn = true;
            int[] taxIdToGeneticCode = null;
            while (goOn) {
                try {
                    taxIdToGeneticCode = getTaxonEntry(in);
                } catch (IOException el) {
                    // The exception is only logged; taxIdToGeneticCode still holds the previous
                    // row, so the loop decides whether to continue from that value.
                    LOGGER.error("", el);
                }
                if (taxIdToGeneticCode != null) {
                    int[] t = new int[2];
                    t[0] = taxIdToGeneticCode[1];
                    t[1] = taxIdToGeneticCode[2];
                    genCodes.put(taxIdToGeneticCode[0], t);
                } else {
                    goOn = false;
                }
            }
            geneticCode = genCodes;
        }

    }

    /**
     * Returns {column 0, column 6, column 8} parsed as ints. At end of input it closes the reader
     * and returns null, which tells the caller to stop.
     */
    private static int[] getTaxonEntry(ClcBufferedReader in) throws IOException {
        String row = in.readLine();
        int[] entry = new int[3];
        if (row != null) {
            // Fields are separated by a tab followed by '|', so each field after the first keeps
            // its leading tab; trim removes that tab before parsing. A row with fewer than nine
            // fields or a non-numeric value throws an unchecked exception that is not caught here.
            String[] tmp = row.split("\t[|]");
            entry[0] = Integer.parseInt(tmp[0].trim());
            entry[1] = Integer.parseInt(tmp[6].trim());
            entry[2] = Integer.parseInt(tmp[8].trim());
        } else {
            if (row == null) {
                in.close();
                entry = null;
            }
        }
        return entry;
    }

    /**
     * Opens and reads the file only when the cache is empty. If opening or closing fails, only a
     * warning is logged and the current cache value is returned, which is null when nothing was
     * ever loaded.
     */
    public static Map<Integer, int[]> readNodes(Path file) {
        if (geneticCode != null)
            return geneticCode;
        try (InputStream inputStream = Files.newInputStream(file)) {
            getTaxonIdToGenCode(new ClcBufferedReader(new InputStreamReader(inputStream)));
        } catch (IOException e) {
            LOGGER.warn("Failed to read " + file);
        }
        return geneticCode;
    }

    /**
     * returns a double rounded half-up to n decimals.
     * 
     * @param d
     *            number
     * @param n
     *            decimals to keep
     * @return a double rounded to n decimals
     */
    static double round(double d, int n) {
        // BigDecimal.valueOf goes through the double's decimal string, so 2.675 rounds to 2.68
        // here, whereas rounding the binary value directly would give 2.67.
        return BigDecimal.valueOf(d).setScale(n, RoundingMode.HALF_UP).doubleValue();
    }

}
