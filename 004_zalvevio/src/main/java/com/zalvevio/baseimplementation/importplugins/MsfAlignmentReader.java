/*
 * Reads GCG/MSF multiple alignment text and builds an Alignment from it. The private constructor
 * runs parseLines, which fills names, sequences, comment and, for protein headers, alphabet. The
 * parse method then finishes the object: it cleans the comment, settles the alphabet and creates
 * the alignment with history entries. Header lines up to the "//" line become the comment. After
 * that, the first block of named rows fixes the sequence order, and later rows are appended by
 * name through indexOfName.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------
public class MsfAlignmentReader
{
// ---------------------------------------------------------------------------

    private String[] names;
// ---------------------------------------------------------------------------

    private String[] sequences;
// ---------------------------------------------------------------------------

    private String comment;
// ---------------------------------------------------------------------------

    private Alphabet alphabet;
// ---------------------------------------------------------------------------

    private HistoryEntry history;
// ---------------------------------------------------------------------------

    private LineNumberReader lineReader;
// ---------------------------------------------------------------------------

    private String currentLine;


// ---------------------------------------------------------------------------

    private MsfAlignmentReader(Reader r, ApplicationContext context)
    throws IOException, ParseException
    {
        // The reader is kept as a field so indexOfName can report the current line number in its
        // errors.
        lineReader = new LineNumberReader(r);
        history = new HistoryEntry("Imported Alignment from MSF format", context);
        parseLines(lineReader);
    }

// ---------------------------------------------------------------------------

    public static Alignment parse(Reader r, ApplicationContext context)
    throws IOException, ParseException, PersistenceException
    {

        MsfAlignmentReader reader = new MsfAlignmentReader(r, context);

        // remove leading newline of comment
        reader.comment = reader.comment.replaceAll("^\n", "");
        // parseLines puts a newline before every comment line, so only the very first one is
        // stripped before the comment goes into the import history.
        reader.history.setComment(reader.comment);

        // Unless the header marked the data as protein, the alphabet starts as DNA and each
        // sequence is guessed. Protein wins over everything, and RNA replaces DNA only while
        // protein has not been seen. So the result is protein if any sequence guesses protein,
        // else RNA if any guesses RNA, else DNA.
        if(reader.alphabet != AlphabetTools.getProteinAlphabet())
        {
            reader.alphabet = AlphabetTools.getDnaAlphabet();
            for(int i = 0; i < reader.sequences.length; i++)
            {
                if(AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(reader.sequences[i]) &&
                                                           reader.alphabet != AlphabetTools.getProteinAlphabet())
                {
                    reader.alphabet = AlphabetTools.getRnaAlphabet();
                }

                else if(AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(reader.sequences[i]))
                {
                    reader.alphabet = AlphabetTools.getProteinAlphabet();
                }
            }
        }
        Alignment alignment = FactoryManager.getInstance().getAlignmentFactory()
                .createAlignment(reader.alphabet, reader.names, reader.sequences);
        // Per-sequence import entries are added inside the no-undo and no-child-histories blocks.
        // The alignment's own entry is added after the child block closes but still without undo.
        alignment.startNoUndoBlock();
        alignment.startNoChildHistoriesBlock();
        for (int i=0; i <alignment.getSequenceCount(); ++i)
            alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence in MSF alignment", context));
        alignment.endNoChildHistoriesBlock();
        alignment.addHistory(reader.history);
        alignment.endNoUndoBlock();
        return alignment;
    }
// ---------------------------------------------------------------------------

    private void parseLines(LineNumberReader reader)
    throws IOException, ParseException
    {
        // The comment starts empty, so parse can always call replaceAll on it.
        currentLine = reader.readLine();
        comment = "";
        boolean dataStarted = false;
        boolean typeSet = false;
        List seqNames = new ArrayList();
        List seqStrings = new ArrayList();
        StringBuffer[] seqBuffer = null;
        while(currentLine != null)
        {
            // header part up to the "//" line
            if(!typeSet)
            {
                // A line with "MSF:" and "Type:" whose type value starts with P selects the
                // protein alphabet. Any other type leaves alphabet null for parse to decide.
                if(currentLine.matches(".*MSF:.*Type:.*"))
                {
                    String[] split = currentLine.split("Type:\\s++");
                    if(split[1].startsWith("P"))
                    {
                        alphabet = AlphabetTools.getProteinAlphabet();
                    }
                }
                else if(currentLine.matches("^\\s++!!AA_MULTIPLE_ALIGNMENT.*"))
                {
                    alphabet = AlphabetTools.getProteinAlphabet();
                }
                else if(currentLine.matches("^//$"))
                {
                    // After "//" the next line is read at once and falls through to the data
                    // handling below. A file that ends right after "//" is rejected.
                    typeSet = true;
                    currentLine = reader.readLine();
                    if(currentLine == null)
                        throw new ParseException("Malformed GCG/MSF file", 0);
                }
                // gather comments
                if(!typeSet)
                {
                    // Non-empty header lines, including the ones that set the type, are kept in
                    // the comment. Empty lines are dropped.
                    if(currentLine.length() != 0)
                    {
                        comment = comment.concat("\n");
                        comment = comment.concat(currentLine);
                    }
                    currentLine = reader.readLine();
                    continue;
                }
            }

            // Leading whitespace is stripped, and the line is split into the first word and the
            // rest.
            String[] split = currentLine.replaceAll("^\\s++", "").split("\\s++", 2);

            // A first word made only of digits marks a position ruler line, which carries no
            // residues.
            if(split.length > 0 && StringTools.DIGITS.matcher(split[0]).matches())
            {
                // lines starting with a number are skipped
            }
            // label a new sequence in the alignment
            else if(currentLine.replaceAll("\\s++", "").length() != 0 && !dataStarted)
            {
                if(split[0] != null)
                    seqNames.add(split[0]);
                // In the first block, each non-blank row adds a name and its residues, in file
                // order. Spaces are removed, and both '.' and '~' become '-'.
                seqStrings.add(new StringBuffer(split[1].replaceAll("\\s++", "").replaceAll("[.]",
                                                                                             "-").replaceAll(
                    "[~]", "-")));
            }

            // End of labelling, prepare each seqBuffer
            else if(currentLine.replaceAll("\\s++", "").length() == 0 && seqNames.size() > 0 &&
                    !dataStarted)
            {
                // The first blank line after some names freezes the name order. From here on, rows
                // are matched to sequences by name.
                names = (String[]) seqNames.toArray(new String[]{});
                seqBuffer = (StringBuffer[]) seqStrings.toArray(new StringBuffer[]{});
                dataStarted = true;
            }
            // fill in sequences
            else if(currentLine.replaceAll("\\s++", "").length() != 0 && dataStarted)
            {
                String name = split[0];
                if(name.length() != 0)
                {
                    // A row whose name was not in the first block makes indexOfName throw.
                    int seqNum = indexOfName(name);
                    seqBuffer[seqNum] = seqBuffer[seqNum].append(split[1]
                                                 .replaceAll("\\s++", "")
                                                 .replaceAll("[.]", "-")
                                                 .replaceAll("[~]", "-"));
                }
            }
            currentLine = reader.readLine();
        }
        // A buffer array is only created when a blank line follows the first block. Without one,
        // the file counts as malformed.
        if(seqBuffer == null)
            throw new ParseException("Malformed GCG/MSF file", 0);

        sequences = new String[seqBuffer.length];

        for(int i = 0; i < seqBuffer.length; i++)
        {
            sequences[i] = seqBuffer[i].toString();
        }
    }
// ---------------------------------------------------------------------------

    private int indexOfName(String name)
    throws ParseException
    {
        for(int i = 0; i < names.length; i++)
        {
            if(name.compareTo(names[i]) == 0)
                return i;
        }
        // The error carries the line number of the row with the unknown name.
        throw new ParseException("Malformed file", lineReader.getLineNumber());
    }
}
