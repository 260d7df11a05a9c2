/*
 * Turns a block-interleaved, whitespace-separated alignment text into an Alignment. The private
 * constructor reads the whole stream through readAlignment, which records the first line as the
 * history's "Source" parameter and fills the names and sequences arrays. importAlignment then
 * picks an alphabet from those sequences and hands both arrays to the alignment factory.
 * findNameIndex relies on names having been set from the first block, so it is only reached after
 * readAlignment has passed the first empty line.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AlignmentFileImporter {
    /**
     * Parallel arrays: names[i] labels sequences[i], in the order the names appear in the first
     * block.
     */
    private String[] names;
    private String[] sequences;
    private Alphabet alphabet;
    private final HistoryEntry history;
    private final LineNumberReader reader;
    private String currentLine;

    /**
     * Parsing runs inside the constructor, so an importer that is returned always has names and
     * sequences filled; otherwise the constructor has thrown.
     */
    private AlignmentFileImporter(InputStream inputStream, ApplicationContext context) throws IOException, ParseException {
        this.reader = new LineNumberReader(new InputStreamReader(inputStream));
        this.history = new HistoryEntry("Imported Alignment", context);
        readAlignment(reader);
    }

    public static Alignment importAlignment(InputStream inputStream, ApplicationContext context) throws IOException, ParseException, PersistenceException {
        AlignmentFileImporter importer = new AlignmentFileImporter(inputStream, context);
        //we default to DNA
        importer.alphabet = AlphabetTools.getDnaAlphabet();
        // loop to determine the actual alphabet
        for (int i = 0; i < importer.sequences.length; i++) {
            if (AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(importer.sequences[i])) {
                // a protein alphabet already found is kept
                if (importer.alphabet != AlphabetTools.getProteinAlphabet()) {
                    importer.alphabet = AlphabetTools.getRnaAlphabet();
                }
            } else if (AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(importer.sequences[i])) {
                importer.alphabet = AlphabetTools.getProteinAlphabet();
            }
        }

        Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(importer.alphabet, importer.names, importer.sequences);
        // Both blocks are opened before any history entry is added and closed only after the
        // alignment's own entry, so every import entry falls inside them.
        alignment.startNoUndoBlock();
        alignment.startNoChildHistoriesBlock();

        // Each sequence gets its own entry, and the alignment gets the entry that carries the
        // Source parameter.
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence", context));
        }
        alignment.addHistory(importer.history);
        alignment.endNoUndoBlock();
        alignment.endNoChildHistoriesBlock();

        return alignment;
    }


    /**
     * Reads until end of stream. Lines up to the first empty line (after at least one name) form
     * the first block, each giving a name and the first chunk of its sequence. Each later line's
     * chunk is appended to the buffer whose name matches its first token. Example: "seq1 ACGT",
     * "seq2 ACGA", empty, "seq1 TT", "seq2 TA" gives seq1=ACGTTT and seq2=ACGATA.
     */
    private void readAlignment(LineNumberReader reader) throws IOException, ParseException {
        List nameList = new ArrayList();
        List tempSequences = new ArrayList();
        StringBuffer[] buffer = null;

        // The first line is header text, kept only as the Source history parameter and never
        // parsed as data.
        currentLine = reader.readLine();
        history.addParameterEntry("Source", currentLine);
        currentLine = reader.readLine();

        boolean name = true;
        while (true) {
            if (currentLine == null) {
                break;
            }
            if (currentLine.length() != 0) {
                if (name) {
                    // Splitting on whitespace runs gives the name and then the chunk. A line that
                    // starts with whitespace yields an empty first token and is skipped.
                    String[] temp = currentLine.split("\\s++");
                    if (temp.length == 0 || temp[0].length() == 0) {
                        // Lines without a sequence name are skipped
                        currentLine = reader.readLine();
                        continue;
                    }
                    nameList.add(temp[0]);
                    tempSequences.add(new StringBuffer(temp[1]));
                } else {
                    String[] temp = currentLine.split("\\s++");
                    if (temp.length == 0 || temp[0].length() == 0) {
                        // Lines without a sequence name are skipped
                        currentLine = reader.readLine();
                        continue;
                    }
                    String name1 = temp[0];
                    if (name1.length() != 0) {
                        int index = findNameIndex(name1);
                        // A name not seen in the first block makes findNameIndex throw
                        // ParseException.
                        buffer[index] = buffer[index].append(temp[1]);
                    }
                }
            } else {
                //empty line: the first block of names is complete
                if (nameList.size() > 0) {
                    if (name) {
                        if ((nameList.size() == 0) || (tempSequences.size() == 0)) {
                            throw new ParseException("Malformed Fasta file", 0);
                        }
                        names = (String[]) nameList.toArray(new String[0]);
                        // buffer holds the same StringBuffer objects as tempSequences, so later
                        // appends extend the first-block chunks.
                        buffer = (StringBuffer[]) tempSequences.toArray(new StringBuffer[0]);
                    }
                    name = false;
                }
            }
            currentLine = reader.readLine();
        }

        // With no empty line after the names, the names and chunks collected so far are used as
        // they are. If there was no named line at all, buffer stays null and parsing fails.
        if (buffer == null && (name == true) && (nameList.isEmpty() == false)) {
            //no empty line after the names, so take the single block as it is
            names = (String[]) nameList.toArray(new String[0]);
            buffer = (StringBuffer[]) tempSequences.toArray(new StringBuffer[0]);
        } else if (buffer == null) //Format ambigious
        {
            throw new ParseException("Malformed Clustal file", 0);
        }
        sequences = new String[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            sequences[i] = buffer[i].toString();
        }
    }

    /**
     * Exact, case-sensitive linear match against the first-block names. If a name repeats, the
     * first match wins, and the error carries the reader's current line number.
     */
    private int findNameIndex(String name) throws ParseException {
        for (int i = 0; i < names.length; i++) {
            if (name.compareTo(names[i]) == 0) {
                return i;
            }
        }
        throw new ParseException("Malformed file", reader.getLineNumber());
    }
}
