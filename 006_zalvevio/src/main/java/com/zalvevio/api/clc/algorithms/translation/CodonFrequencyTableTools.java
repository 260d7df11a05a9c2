package com.zalvevio.api.clc.algorithms.translation;

import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.NucleotideTranslator;
import com.zalvevio.api.base.translation.Translator;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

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

/**
 * Codon counting from coding features, GCG table output, and reading of taxonomy genetic codes.
 */
public class CodonFrequencyTableTools {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CodonFrequencyTableTools");
    /**
     * Filled once by readNodes and then returned for every later call, whatever file is passed.
     */
    private static Map<Integer, int[]> geneticCode;

    /**
     * Counts codons over the complete features of the given type, indexed [first][second][third]
     * by DNA symbol index 0..3. The counts add up across all such features.
     */
    public static int[][][] countCodons(NucleotideSequence s, String type) {
        Alphabet dna = AlphabetTools.getDnaAlphabet();
        // Check for stop codons [TAG][TAA][TGA] (3,2,0  3,0,0  3,0,2)
        boolean[][][] stopCodons = new boolean[4][4][4];
        stopCodons[3][2][0] = true;
        stopCodons[3][0][0] = true;
        stopCodons[3][0][2] = true;
        int[][][] counts = new int[4][4][4];
        Iterator<Feature> i = s.getFeatureIterator(type);
        while (i.hasNext()) {
            Feature feature = i.next();
            if (isComplete(feature)) {
                Region region = feature.getRegion();
                byte[] symbols = s.getSymbols(region);
                dna.resolveSynonyms(symbols);
                // The bound keeps j + 2 in range, and trailing bases are ignored. Length 10 gives
                // codons at 0, 3 and 6; base 9 is skipped.
                for (int j = 0; j < symbols.length - 2; j += 3) {
                    byte r1 = symbols[j];
                    byte r2 = symbols[j + 1];
                    byte r3 = symbols[j + 2];
                    // After synonyms are resolved, an index of 4 or more is an ambiguous base.
                    // Such a codon is skipped, but the scan continues.
                    if (r1 < 4 && r2 < 4 && r3 < 4) {
                        // Counting for this feature stops at its first in-frame stop codon, so the
                        // stop codon and everything after it are not counted.
                        if (stopCodons[r1][r2][r3]) {
                            break;
                        }
                        counts[r1][r2][r3]++;
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Complete means: no external intervals, every interval endpoint a SimplePosition, no "pseudo"
     * annotation, and a reading-frame offset of 0.
     */
    private static boolean isComplete(Feature feature) {
        Region region = feature.getRegion();
        Iterator<Interval> i = region.getIntervalIterator();
        while (i.hasNext()) {
            Interval interval = i.next();
            if ((Object) interval instanceof ExternalInterval) {
                return false;
            }
            if (!(interval.getFirstPos() instanceof SimplePosition)) {
                return false;
            }
            if (!(interval.getLastPos() instanceof SimplePosition)) {
                return false;
            }
        }
        if (feature.getFirstAnnotation("pseudo") != null) {
            return false;
        }
        return CodingRegion.extractReadingFrameOffset(feature) == 0;
    }


    /**
     * Writes a GCG-style table. A genetic code outside the list writes nothing and returns
     * quietly. The stream is flushed but not closed; the caller owns it.
     */
    public static void writeGCGTable(CodonFrequencyTable cft, OutputStream out) throws IOException {
        int[] gencode = {1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23};
        int genCode = cft.getGenCode();
        boolean isValid = false;
        for (int i = 0; i < gencode.length; i++) {
            if (gencode[i] == genCode) {
                isValid = true;
            }
        }
        if (!isValid) {
            return;
        }
        // Output to stream
        OutputStreamWriter osw = new OutputStreamWriter(out);

        int scale = 2;
        // Set number format
        NumberFormat f = NumberFormat.getInstance(Locale.US);
        if (f instanceof DecimalFormat) {
            ((DecimalFormat) f).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) f).setGroupingUsed(false);
        }
        f.setMinimumFractionDigits(scale);
        // Width of every column, header and rows alike.
        int length = 10;
        if (cft.getName() != null) {
            osw.write("Name: " + StringTools.removeBackSlashNs(cft.getName()));
            osw.write(Platform.getLineSeparator());
        }
        osw.write("GeneticCode: " + cft.getGenCode());
        osw.write(Platform.getLineSeparator());
        osw.write(
                StringTools.formatToWidth("AmAcid", length) +
                        StringTools.formatToWidth("Codon", length) +
                        StringTools.formatToWidthRightAdjust("Number", length) +
                        StringTools.formatToWidthRightAdjust("/1000", length) +
                        StringTools.formatToWidthRightAdjust("Fraction", length) +
                        StringTools.formatToWidthRightAdjust("..", length));
        osw.write(Platform.getLineSeparator());
        double[][][] freq = cft.getFrequencies();
        int[][][] counts = cft.getCounts();
        double[][][] fraction = cft.getFractions();

        Translator dnaToProteinTranslator = TranslatorTools.getRnaToProteinTranslator(cft.getGenCode());
        byte code[][][] = ((NucleotideTranslator) dnaToProteinTranslator).getTranslationArray();
        Alphabet alphP = AlphabetTools.getProteinAlphabet();
        Alphabet alphD = AlphabetTools.getDnaAlphabet();

        // The loops take their bounds from freq, so counts, fraction and the translation array
        // must have the same 4x4x4 shape.
        for (int i = 0; i < freq.length; i++) {
            for (int j = 0; j < freq[0].length; j++) {
                for (int k = 0; k < freq[0][0].length; k++) {
                    char a = alphD.getSymbol((byte) i).getCharName(); // Print the char names of the nucleotides
                    char b = alphD.getSymbol((byte) j).getCharName(); // (not names to save space)
                    char c = alphD.getSymbol((byte) k).getCharName();

                    osw.write(StringTools.formatToWidth(alphP.getSymbol(code[i][j][k]).getShortName(), length) +
                            StringTools.formatToWidth("" + a + b + c, length) +
                            StringTools.formatToWidthRightAdjust(f.format(round(counts[i][j][k], scale)), length) +
                            StringTools.formatToWidthRightAdjust(f.format(round(freq[i][j][k], scale)), length) +
                            StringTools.formatToWidthRightAdjust(f.format(round(fraction[i][j][k], scale)), length)
                    );
                    osw.write(Platform.getLineSeparator());
                }
            }
        }
        osw.flush();
    }

    /**
     * Extracts genetic codes from the NCBI Taxonomy "nodes.dmp" file. The "nodes.dmp" file is a tab-delimited file
     * which contains information regarding the taxon node ID, the parent node ID and extended information about the node itself.
     * =================================================================================
     * Overview of the nodes.dmp file structure
     * =================================================================================
     * tax_id		--	node id in GenBank taxonomy database (i.e. Node tax ID) (e.g. 9606)
     * |		--	field delimiter
     * parent tax_id --  parent node id in GenBank taxonomy database (i.e. Node Parent tax ID) (e.g. 19597)
     * |		--	field delimiter
     * rank --  rank of this node (superkingdom, kingdom, ...) (e.g. genus)
     * |		--	field delimiter
     * EMBL name-code   --     (new)  name of locus in EMBL (e.g. human)
     * |		--	field delimiter
     * division id --  see division.dmp file (e.g. 5)
     * |		--	field delimiter
     * inherited div flag   --  (1 or 0)  1 if node inherits division from parent (e.g. 1)
     * |		--	field delimiter
     * genetic code id     --  see gencode.dmp file	 (e.g. 1)
     * |		--	field delimiter
     * inherited GC  flag   --  (1 or 0)   1 if node inherits genetic code from parent (e.g. 1)
     * |		--	field delimiter
     * mitochondrial genetic code id -- see gencode.dmp file (e.g. 2)
     * |		--	field delimiter
     * inherited MGC flag   --  (1 or 0)  1 if node inherits mitochondrial gencode from parent (e.g. 1)
     * |		--	field delimiter
     * GenBank hidden flag  -- (new) 1 if name is suppressed in GenBank entry lineage (e.g. 0)
     * |		--	field delimiter
     * hidden subtree root flag   --  (new) 1 if this subtree has no sequence data yet (e.g. 0)
     * |		--	field delimiter
     * comments  --  (new)  free-text comments and citations (e.g. n/a)
     * |		--	line end delimiter
     * =================================================================================
     * The only information used is the taxon ID (first column), the genetic code (seventh column)
     * and the mitochondrial genetic code (ninth column).
     */
    private static void getTaxonIdToGenCode(ClcBufferedReader reader) {
        // Read through each line of the file and put information in a map object
        // building ID to genetic code mapping.
        int[] code = null;
        // The map is built only once. If it already exists, the reader is neither read nor closed.
        if (geneticCode == null) {
            Map<Integer, int[]> genCodes = new HashMap<>();
            boolean persist = true;
            while (persist) {
                try {
                    code = getTaxonEntry(reader);
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
                if (code != null) {
                    // Keyed by tax id. The value holds {genetic code, mitochondrial genetic code};
                    // a repeated tax id keeps the last line read.
                    int[] temp = new int[]{code[1], code[2]};
                    genCodes.put(code[0], temp);
                } else {
                    persist = false;
                }
            }
            geneticCode = genCodes;
        }
    }

    /**
     * Returns {taxId, genetic code, mitochondrial code}, or null at end of input after closing the
     * reader.
     */
    private static int[] getTaxonEntry(ClcBufferedReader reader) throws IOException {
        // Breaks entry set up into array by splitting on tabs and custom delimiter separating
        // the fields in the file; returns null and closes the reader at end of input.
        String line = reader.readLine();
        int[] code = new int[3];
        if (line != null) {
            // Splits on a tab followed by '|', which leaves leading tabs that the trim below
            // removes. "9606\t|\t9605\t|..." gives "9606", then "\t9605".
            String[] fields = line.split("\t[|]");

            // taxId, genetic code and mitochondrial genetic code
            code[0] = Integer.parseInt(fields[0].trim());
            code[1] = Integer.parseInt(fields[6].trim());
            code[2] = Integer.parseInt(fields[8].trim());
        } else if (line == null) {
            reader.close();
            return null;
        }
        return code;
    }

    /**
     * Once loaded, the cached map is returned even for a different path. If the file cannot be
     * opened and nothing is cached, a warning is logged and null is returned.
     */
    public static Map<Integer, int[]> readNodes(Path inputFile){
        //process input file if redundancy check fails
        if (geneticCode != null){
            return geneticCode;
        }

        // try-with-resources closes the stream even if reading stops early.
        try (InputStream fi = Files.newInputStream(inputFile)){
            getTaxonIdToGenCode(new ClcBufferedReader(new InputStreamReader(fi)));
        } catch (IOException e) {
            LOGGER.warn("Failed to read " + inputFile);
        }
        return geneticCode;
    }

    /**
     * Rounds half-up on the decimal text of the double, so 1.005 becomes 1.01. Scaling the binary
     * value by 100 would give 1.0.
     */
    static double round(double d, int scale) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(scale, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
