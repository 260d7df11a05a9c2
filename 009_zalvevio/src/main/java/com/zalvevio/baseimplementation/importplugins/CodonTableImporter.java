/*
 * Reads a text codon table in one pass and builds a CodonFrequencyTable from it. The static parse
 * method wraps the stream in a new importer and calls parseTable once, so the shared reader is
 * used by only one parse. Reading happens in a fixed order. First comes an optional name line,
 * then an optional genetic code line, then the data rows. Each row's three-letter codon is mapped
 * to three DNA alphabet indices, which address 4x4x4 arrays. The table receives the counts and
 * then derives its fractions and frequencies from those counts, with one history entry for each
 * step.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * <p>
 * Reads a codon frequency table from an inputstream.
 * </p>
 * <p>
 * An optional name line and an optional genetic code line may precede
 * the table rows. Each row holds a codon, its count and further numeric columns.
 * </p>
 * <p>This class reads this format and transforms the data.</p>
 *
 */

public class CodonTableImporter {
    /**
     * The line-numbering reader drives both the rule that skips the first line and the position
     * reported in a ParseException.
     */
    private LineNumberReader reader;

    public CodonTableImporter(InputStream in) {
        reader = new LineNumberReader(new InputStreamReader(in));
    }


    /**
     * Parse a frequency table.
     *
     * @param in InputStream to read from.
     * @return the CodonFrequencyTable found.
     * @throws IOException          If errors occur when reading
     * @throws ParseException       If errors occur when parsing the input
     * @throws PersistenceException if persistents errors occur.
     */

    public static CodonFrequencyTable parse(InputStream in) throws IOException, ParseException, PersistenceException {
        // A fresh importer is built for each stream, so no reader state carries over between
        // parses.
        CodonTableImporter cti = new CodonTableImporter(in);
        return cti.parseTable();
    }

    private CodonFrequencyTable parseTable() throws IOException, ParseException, PersistenceException {

        CodonFrequencyTable theTable = new CodonFrequencyTable();
        // The history entry is recorded before any input is read, so it is present even if parsing
        // later throws.
        theTable.addHistory(new HistoryEntry(strings[5]));
        String line = reader.readLine();
        // Each array has 64 cells, one per codon, indexed by the alphabet index of the first,
        // second and third nucleotide. Cells for codons that never appear stay 0.
        int[][][] nml = new int[4][4][4];
        double[][][] freq = new double[4][4][4];
        double[][][] fract = new double[4][4][4];


        if (line.startsWith(strings[3])) {
            // The name is the second piece of the line after it is split on the marker.
            theTable.setName(line.split(strings[3])[1]);
            line = reader.readLine();

        }
        String inLine = line;
        if (inLine.startsWith(strings[6])) {
            String[] genCRow = line.split(strings[6]);
            // The number is parsed as a double and then truncated, so "11.0" becomes 11.
            int tmpCode = (new Double(genCRow[1].trim())).intValue();
            theTable.setGenCode(tmpCode);
            line = reader.readLine();
        }

        while (line != null) {
            if (isBlank(line)) {
                line = reader.readLine();
                continue;
            }
            // Header lines and the first line carry no codon data
            if (!line.startsWith(strings[7]) && !(reader.getLineNumber() < 2)) {
                // The limit of 5 keeps at most five fields, and the last field holds the rest of
                // the line. Field 0 is ignored. Fields 1 to 4 are the codon, count, fraction and
                // frequency.
                String[] row = line.split(strings[1], 5);
                String codon = StringTools.trim(row[1]);
                String tmpNucl = StringTools.trim(row[2]);
                String tmpFract = StringTools.trim(row[3]);
                String tmpFreq = StringTools.trim(row[4]);
                int codonLen = codon.length();
                Alphabet alf = AlphabetTools.getDnaAlphabet();
                int posOne = 0, posTwo, posThree;
                // Any codon whose trimmed length is not exactly 3 stops parsing with a
                // ParseException at the current line number.
                if (codonLen == 3) {
                    posOne = alf.getSymbolIndex(codon.charAt(0));
                } else {
                    throw new ParseException(strings[2], reader.getLineNumber());
                }
                posTwo = alf.getSymbolIndex(codon.charAt(1));
                posThree = alf.getSymbolIndex(codon.charAt(2));
                // The count is truncated toward zero, so "12.7" is stored as 12. If the same codon
                // appears twice, the later row overwrites the earlier one.
                int intVal = (new Double(tmpNucl)).intValue();
                nml[posOne][posTwo][posThree] = intVal;
                double d = new Double(tmpFract);
                fract[posOne][posTwo][posThree] = d;
                d = new Double(tmpFreq);
                freq[posOne][posTwo][posThree] = d;

            }
            line = reader.readLine();
        }

        // Only the counts go into the table. The fraction and frequency calculations below read
        // them back through getCounts, so they must come after this call.
        theTable.setCounts(nml);
        theTable.calcFraction(theTable.getCounts(), new HistoryEntry(strings[4]));
        theTable.calcFrequencies(theTable.getCounts(), new HistoryEntry(strings[0]));
        return theTable;

    }

    /**
     * A line that holds only whitespace counts as blank and is skipped.
     */
    private boolean isBlank(String line) {
        return line.trim().equals("");
    }

    private static final String[] strings;

    static {
        // Each character is XORed with a mask chosen by its position modulo 5, and the result is
        // interned. The indices used in parseTable refer to this array.
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

}
