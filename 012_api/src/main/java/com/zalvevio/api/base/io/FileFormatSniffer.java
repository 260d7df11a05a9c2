/*
 * Guesses an ImportExportFileFormat from the first non-empty line of text, and sometimes a few
 * more, read through a BoundedReader limited to BUFFER_SIZE. The stream entry point marks the
 * stream and resets it afterwards so the caller can read it again from the start; the file entry
 * point opens and closes its own reader. Both funnel into guessFormat, whose chain of prefix and
 * regex tests is tried in order with the first hit winning, and null means no guess.
 */
package com.zalvevio.api.base.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which guesses the format of a file from its first lines.
 */
public class FileFormatSniffer {

    private static final int BUFFER_SIZE = 1000;

    /**
     * Returns what format the provided stream is.
     * 
     * @param file
     *            the file to parse
     * 
     * @return a representation of the format
     */
    public static ImportExportFileFormat guessFileFormat(final InputStream file) {
        // A stream without mark support ignores this mark and its later reset throws; that
        // IOException is swallowed, so the stream is then left wherever reading stopped.
        file.mark(BUFFER_SIZE);// Mark the place to return to when we're done
        // reading
        BoundedReader reader = new BoundedReader(new BufferedReader(new InputStreamReader(file)), BUFFER_SIZE);

        ImportExportFileFormat result = guessFormat(reader);

        try {
            file.reset(); // return to the file origin
        } catch (final IOException e) {
        }
        return result;
    }

    /**
     * @param file
     *            the file to parse
     * 
     * @return a representation of the format, or <code>null</code> if the
     *         file is not found
     */
    public static ImportExportFileFormat guessFileFormat(final File file) {
        try {
            // Only a file that cannot be opened gives null here; read errors are turned into null
            // inside guessFormat.
            BoundedReader reader = new BoundedReader(new BufferedReader(new FileReader(file)), BUFFER_SIZE);
            ImportExportFileFormat format = guessFormat(reader);
            try {
                reader.close();
            } catch (IOException e) {
            }
            return format;
        } catch (final FileNotFoundException e1) {
            return null;
        }
    }

    private static ImportExportFileFormat guessFormat(BoundedReader reader) {
        ImportExportFileFormat res;

        List<String> nonEmptyLines = new ArrayList<String>();

        try {
            // Only one line is read at first; further lines are read solely for the angle-bracket
            // case below.
            readNonEmptyLines(reader, nonEmptyLines, 1);

            if (nonEmptyLines.size() == 0) {
                return null;
            }

            String firstNonEmptyLine = nonEmptyLines.get(0);

            res = null;

            // Always true, since readNonEmptyLines adds only non-null lines.
            if (firstNonEmptyLine != null) {
                if (firstNonEmptyLine.startsWith(">")) {
                    // For example ">P1;CRAB" has ';' at index 3 and is pir, while ">seq1" is
                    // fasta.
                    if ((firstNonEmptyLine.length() >= 4) && (firstNonEmptyLine.charAt(3) == ';')) {
                        res = ImportExportFileFormat.pir;
                    } else {
                        res = ImportExportFileFormat.fasta;
                    }
                } else if (firstNonEmptyLine.toLowerCase().startsWith("locus")) {
                    res = ImportExportFileFormat.genbank;
                } else if (firstNonEmptyLine.startsWith("ID   ")) {
                    // Case-insensitive ending check, e.g. "ID   X; 1500 BP." is embl; an ID line
                    // ending in neither leaves res null.
                    if (firstNonEmptyLine.toLowerCase().endsWith("bp.")) {
                        res = ImportExportFileFormat.embl;
                    } else if (firstNonEmptyLine.toLowerCase().endsWith("aa.")) {
                        res = ImportExportFileFormat.swissprot;
                    }
                } else if (firstNonEmptyLine.startsWith("(")) {
                    res = ImportExportFileFormat.newick;
                } else if (firstNonEmptyLine.startsWith("ENTRY") || firstNonEmptyLine.startsWith("Translate")
                        || firstNonEmptyLine.startsWith("Created")) {
                    res = ImportExportFileFormat.lasergene;
                } else if (firstNonEmptyLine.matches("\\s*\\d+\\s+\\d+\\s*")) {
                    res = ImportExportFileFormat.phylip;
                } else if (firstNonEmptyLine.matches("\\s*<.*>\\s*")
                        && (firstNonEmptyLine.toUpperCase().indexOf("XML") < 0)) {
                    // if the first line is an element (and not an xml
                    // declaration), look for tell tale signs that it is
                    // RNAML rather than staden
                    res = ImportExportFileFormat.staden;
                    // Appends up to five more non-empty lines after the first, which stays at
                    // index 0, so the loop also tests the first line.
                    readNonEmptyLines(reader, nonEmptyLines, 5);
                    for (int i = 0; i < nonEmptyLines.size(); i++) {
                        String line = nonEmptyLines.get(i);
                        if (line.matches(".*<rnaml.*")) {
                            res = ImportExportFileFormat.rnaml;
                            break;
                        }
                    }
                } else if (firstNonEmptyLine.startsWith(".abi") // .abi
                        || firstNonEmptyLine.startsWith(".ab1") // .ab1
                        || firstNonEmptyLine.startsWith(".scf") // .scf
                        || firstNonEmptyLine.startsWith(".phd") // .phd
                        || firstNonEmptyLine.toLowerCase().startsWith("ab") // .ab1
                ) {
                    // The last test accepts any line starting with "ab" in either case, so such
                    // lines never reach the later gcg, ace or ct tests.
                    res = ImportExportFileFormat.trace;
                } else if (firstNonEmptyLine.toLowerCase().matches("\\s*!![n|a]a_sequence.*")) {
                    res = ImportExportFileFormat.gcg;
                } else if (firstNonEmptyLine.matches("AS\\s+\\d+\\s+\\d+")) {
                    res = ImportExportFileFormat.ace;
                } else if (firstNonEmptyLine.toLowerCase().matches(".*energy.*")) {
                    res = ImportExportFileFormat.ct;
                } else if (firstNonEmptyLine.startsWith(";")) {
                    res = ImportExportFileFormat.col;
                } else if (firstNonEmptyLine.startsWith("!Series_title")) {
                    res = ImportExportFileFormat.softgeoseries;
                } else if (firstNonEmptyLine.startsWith("^SAMPLE")) {
                    res = ImportExportFileFormat.softgeosample;
                }
            }
        } catch (IOException e) {
            // A read error part-way through discards any partial guess.
            res = null;
        }

        return res;
    }

    /**
     * Appends up to count non-empty lines, skipping empty and whitespace-only ones; at end of
     * input it stops early, so fewer may be added.
     */
    private static void readNonEmptyLines(BoundedReader reader, List<String> lines, int count)
            throws IOException {
        for (int i = 0; i < count; i++) {
            String line = reader.readBoundedLine();
            while ((line != null) && ((line.length() == 0) || (line.matches("\\s+")))) {
                line = reader.readBoundedLine();
            }
            if (line == null) {
                break;
            } else {
                lines.add(line);
            }
        }
    }

}
