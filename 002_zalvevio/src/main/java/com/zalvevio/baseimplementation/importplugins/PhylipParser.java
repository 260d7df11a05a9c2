/*
 * Reads a PHYLIP alignment from a reader and turns it into an Alignment object. The header's first
 * field gives the declared number of sequences. Each following line is sorted into one of three
 * kinds. A line starting with non-whitespace begins a named row, whose name is in a fixed
 * ten-column field. A whitespace-only line ends a block and switches to interleaved mode. Any
 * other line continues a row. After parsing, the gap-free symbols of the leading sequences are
 * used to guess the alphabet. The alignment is then built from parallel name and sequence arrays,
 * and import history is added to it and to each sequence.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A parser for PHYLIP files.
 */
public final class PhylipParser {
    private PhylipParser() {
    }

    public static Alignment parsePhylip(Reader reader, ApplicationContext context) throws IOException, ParseException, PersistenceException {
        final BufferedReader br = new BufferedReader(reader);

        // read first line (defining the number of sequences)
        String header = br.readLine();
        // The header is cut from its first non-whitespace match and split on whitespace runs, so "
        // 3 40" gives ["3", "40"]. Only the first field, the sequence count, is used.
        String[] headerElements = header.substring(StringTools.indexOf(header, "\\S")).split("\\s+");
        int numberOfSequences;
        try {
            numberOfSequences = Integer.parseInt(headerElements[0]);//Could throw a numberformat as well.
        } catch (NumberFormatException e) {
            throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + header, 0);
        }
        // A negative count is rejected. With a count of zero, the first named line already exceeds
        // the declared count.
        if (numberOfSequences < 0) {
            throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + header, 0);
        }
        // These two lists are parallel: index i holds the name and the accumulated symbols of row
        // i.
        final List<String> nameList = new ArrayList<String>();
        final List<StringBuffer> sequenceBuffers = new ArrayList<StringBuffer>();


        String line;
        // The row index starts at -1 so the first named line moves it to row 0. Until then,
        // continuation lines are rejected.
        int currentRowIndex = -1;
        // This stays null, meaning sequential layout, until the first blank line marks the file as
        // interleaved.
        Boolean interleaved = null;
        while ((line = br.readLine()) != null) {
            try {
                if (line.matches("\\S+.*")) {//New sequence
                    currentRowIndex++;
                    if (currentRowIndex >= numberOfSequences) {
                        throw new ParseException("The file contains more sequences than declared in the header:" + Platform.getLineSeparator() + header, 0);
                    }

                    // If a row already exists at this index, its name is replaced and the new data
                    // is appended to its existing buffer rather than starting a new row.
                    if (currentRowIndex < nameList.size()) {
                        // The name takes the first ten columns, so a named line must be at least
                        // ten characters long. Everything after column ten is sequence data.
                        nameList.set(currentRowIndex, line.substring(0, 10).trim());
                    } else {
                        nameList.add(line.substring(0, 10).trim());
                        sequenceBuffers.add(new StringBuffer());
                    }
                    sequenceBuffers.get(currentRowIndex).append(StringTools.trim(line.substring(10)));

                } else if (!line.matches(".*\\S.*")) {//Only whitespace.  Block separator.
                    // The blank line resets the row index to the first row, so the following block
                    // is assigned to rows from the start again.
                    interleaved = new Boolean(true);
                    currentRowIndex = 0;//Reset to first.
                    continue;
                } else {
                    // A continuation line needs a current row. It is refused before any named
                    // line, and also after interleaved advancing has passed the last existing row.
                    if (currentRowIndex < 0 || currentRowIndex >= sequenceBuffers.size()) {
                        throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + line, 0);
                    }
                    // Continuation lines also drop their first ten columns. In sequential mode the
                    // same row keeps growing. In interleaved mode each line goes to the next row,
                    // so with three sequences, three lines after a blank fill rows 0, 1 and 2.
                    sequenceBuffers.get(currentRowIndex).append(StringTools.trim(line.substring(10)));//Otherwise just append and in some cases advance
                    if (interleaved != null && interleaved.booleanValue()) {//Advance only when interleaved.
                        currentRowIndex++;//Advance
                    }
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        final String[] names = nameList.toArray(new String[nameList.size()]);
        String[] sequences = new String[sequenceBuffers.size()];
        try {
            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = sequenceBuffers.get(i).toString();
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        // Non-gap symbols are gathered from whole sequences in order. The size check runs only
        // after each full sequence, so the sample can exceed 1000 symbols, and short alignments
        // contribute everything.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < sequences.length; i++) {
            String str = sequences[i];
            for (int j = 0; j < str.length(); j++) {
                char c = str.charAt(j);
                try {
                    if (c != '-') {
                        buf.append(c);
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
            }

            try {
                if (buf.length() > 1000) {
                    //Enough symbols collected to guess the alphabet.
                    break;
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        String alphabetType = AlphabetTools.guessAlphabet(buf.toString());
        // DNA is the default. It is replaced only when the guess is protein or RNA.
        Alphabet ab = AlphabetTools.getDnaAlphabet();
        if (alphabetType == AlphabetTools.PROTEINTYPE) {
            ab = AlphabetTools.getProteinAlphabet();
        } else if (alphabetType == AlphabetTools.RNATYPE) {
            ab = AlphabetTools.getRnaAlphabet();
        }
        Alignment al = FactoryManager.getInstance().getAlignmentFactory().createAlignment(ab, names, sequences);
        // Both blocks stay open while the per-sequence and alignment history entries are added,
        // and they are closed only after the last entry.
        al.startNoChildHistoriesBlock();
        al.startNoUndoBlock();
        try {
            for (int i = 0; i < al.getSequenceCount(); i++) {
                al.getSequence(i).addHistory(new HistoryEntry("Imported sequence in PHYLIP alignment", context));
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        al.addHistory(new HistoryEntry("Alignment imported from PHYLIP format", context));
        al.endNoChildHistoriesBlock();
        al.endNoUndoBlock();
        return al;
    }
}
