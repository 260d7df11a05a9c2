/*
 * Parses a text stream into parallel arrays of sequence names and residue strings, chooses an
 * alphabet from the residues and builds an alignment from them. The private constructor runs the
 * whole parse, so readAlignment can rely on sequenceNames and sequenceData being filled. The first
 * line is kept only as the source. The first block of non-empty lines fixes the sequence names in
 * order. After a blank line, each later line is appended to the fragment of the row with the same
 * name.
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

//----------------------------------------------------------------------------------------
/**
 * Reads alignments in the Fasta and Clustal formats.
 */
public class FastaClustalAlignmentReader {



    private String[] sequenceNames;
    private String[] sequenceData;
    private Alphabet alphabet;

    private final HistoryEntry history;
    private final LineNumberReader lineReader;
    private String currentLine;


    /**
     * The history entry must exist before parseLines runs, because parsing records the source line
     * on it.
     */
    private FastaClustalAlignmentReader(InputStream is, ApplicationContext context) throws IOException, ParseException {
        lineReader = new LineNumberReader(new InputStreamReader(is));
        history = new HistoryEntry("Imported Alignment", context);
        parseLines(lineReader);
    }



    /**
     * Reads an alignment.
     */

    public static Alignment readAlignment(InputStream is, ApplicationContext context) throws IOException, ParseException, PersistenceException {
        FastaClustalAlignmentReader reader = new FastaClustalAlignmentReader(is, context);
        // Starts as DNA. Any sequence guessed as RNA moves it to RNA unless protein was already
        // chosen. Any protein guess wins and stays. For example, guesses DNA, RNA, PROTEIN, RNA
        // give DNA, then RNA, then protein, and it remains protein.
        reader.alphabet = AlphabetTools.getDnaAlphabet();
        {
            for ( int i = 0; i < reader.sequenceData.length; i++ ) {
                if (AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(reader.sequenceData[i])) {
                    if (reader.alphabet != AlphabetTools.getProteinAlphabet()) {
                        reader.alphabet = AlphabetTools.getRnaAlphabet();
                    }
                } else if (AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(reader.sequenceData[i])) {
                    reader.alphabet = AlphabetTools.getProteinAlphabet();
                }
            }
        }
        // Names and data share index order, so row i of the alignment gets name i and residues i.
        Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(reader.alphabet, reader.sequenceNames, reader.sequenceData);
        // add the histories without undo entries or child history propagation
        alignment.startNoUndoBlock();
        alignment.startNoChildHistoriesBlock();
        {
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence", context));
            }
        }
        // This entry carries the "Source" parameter recorded from the first line. It is added
        // before the blocks close, so it also skips undo and child propagation.
        alignment.addHistory(reader.history);
        alignment.endNoUndoBlock();
        alignment.endNoChildHistoriesBlock();
        return alignment;
    }


    // Read the Clustal and fasta documents using a single procedure.
    private void parseLines(LineNumberReader aReader) throws IOException, ParseException {
        boolean firstLine = true;
        List nameList = new ArrayList();
        List fragList = new ArrayList();
        StringBuffer[] frags = null;
        String[] elements;

        // The first line is stored as the source and never parsed as sequence data. Parsing starts
        // on the second line.
        currentLine = aReader.readLine();
        history.addParameterEntry("Source", currentLine);
        currentLine = aReader.readLine();

        try {
            while (currentLine != null) {
                if (currentLine.length() != 0) {
                    if (firstLine == true) {
                        // Splits on runs of whitespace, so "seq1   ACGT--  12" gives "seq1",
                        // "ACGT--" and "12". Only the first two tokens are used. A line with
                        // leading whitespace yields an empty first token and is skipped.
                        elements = currentLine.split("\\s++");

                        if (elements.length != 0 && elements[0].length() != 0 ) {
                            nameList.add(elements[0]);
                            fragList.add(new StringBuffer(elements[1]));
                        } else {
                            currentLine = aReader.readLine();
                            continue;
                        }
                    }
                    else {
                        elements = currentLine.split("\\s++");

                        if (elements.length == 0 || elements[0].length() == 0) {
                            currentLine = aReader.readLine();
                            continue;
                        }
                        String seqName = elements[0];
                        if (seqName.length() != 0) {
                            // Rows are matched by name, so later blocks may list sequences in any
                            // order. A name not seen in the first block raises a ParseException.
                            int i = indexOfSequenceName(seqName);
                            frags[i] = frags[i].append(elements[1]);
                        }
                    }
                }
                else {
                    // an empty line after the first block fixes the sequence names
                    if (firstLine == true && nameList.size() > 0) {
                        if (nameList.size() != 0 && fragList.size() != 0) {
                            // Freezing the names and clearing firstLine makes later blank lines
                            // no-ops and sends every later line to the append branch.
                            sequenceNames = (String[])nameList.toArray(new String[0]);
                            frags = (StringBuffer[])fragList.toArray(new StringBuffer[0]);
                            firstLine = false;
                        }
                        else {
                            throw new ParseException("Malformed Fasta file", 0);
                        }
                    }
                }
                currentLine = aReader.readLine();
            }

            // If no blank line ever closed the first block, that single block is the whole
            // alignment. If nothing was collected at all, the input is rejected.
            if (frags == null && firstLine == true && !nameList.isEmpty()) {
                sequenceNames = (String[])nameList.toArray(new String[0]);
                frags = (StringBuffer[])fragList.toArray(new StringBuffer[0]);
            }
            else if (frags == null) {
                throw new ParseException("Malformed Clustal file", 0);
            }
        }

        catch (IOException ioe) {
            throw ioe;
        }
        sequenceData = new String[frags.length];
        for (int i = 0; i < frags.length; i++) {
            sequenceData[i] = frags[i].toString();
        }
    }




    /**
     * Linear, case-sensitive exact match. With duplicate names, the first index wins, so all later
     * blocks append to that row.
     */
    private int indexOfSequenceName(String aName) throws ParseException {
        int i = 0;

        while (i < sequenceNames.length) {
            if (aName.compareTo(sequenceNames[i]) == 0) {
                return i;
            }
            i++;
        }
        throw new ParseException("Malformed file", lineReader.getLineNumber());
    }
}
