/*
 * Reads PIR records from a stream and hands each finished Sequence to a SequenceConsumer. read
 * builds an instance, and readSequences checks that the first line is a '>' header before it calls
 * readSequence until the input ends. The fields carry state between calls: currentLine holds the
 * line to be handled next, and readSequence returns with it on the following header, so each
 * record starts on its own header line.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.ClcBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads PIR format into Sequence.
 */
public class PirSequenceReader {
    public final static String SEQUENCE_TYPE_KEY = "PIR_SEQUENCE_TYPE";
    private ClcBufferedReader reader;
    private String sequenceType, accession, description;
    private String currentLine;
    private Map<String, String> properties = new HashMap<String, String>();
    private final ApplicationContext context;

    public PirSequenceReader(InputStream input, ApplicationContext applicationContext) {
        reader = new ClcBufferedReader(new InputStreamReader(input));
        context = applicationContext;
    }

    /**
     * Parses PIR format.
     *
     * @param input InputStream reading PIR
     * @param consumer A SequenceConsumer
     * @param applicationContext The ApplicationContext used to initialise the history
     * @throws IOException Thrown if an I/O error occurs
     * @throws ParseException thrown on errors in parsed input
     * @throws PersistenceException thrown if the consumer fails to store a sequence
     */
    public static void read(InputStream input, SequenceConsumer consumer, ApplicationContext applicationContext) throws IOException, ParseException, PersistenceException {
        PirSequenceReader reader = new PirSequenceReader(input, applicationContext);
        reader.readSequences(consumer);
    }

    private void readSequences(SequenceConsumer consumer) throws IOException, ParseException, PersistenceException {
        // peekLine lets the header be checked before it is consumed; readLine then moves past it
        // while currentLine keeps the header text for readSequence.
        if ((currentLine = reader.peekLine()).startsWith(">"))
            reader.readLine();
        else
            throw new ParseException("Malformed PIR format", reader.getCurrentLineNum());

        // Ends only when readSequence leaves currentLine null at end of input.
        while (currentLine != null)
            consumer.consume(readSequence());
    }

    /**
     * lineNumber counts lines within one record: 1 is the header, 2 the description, and 3 onward
     * are sequence data until the next '>'.
     */
    private Sequence readSequence() throws IOException, ParseException, PersistenceException {
        SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        seqBuilder.setAlphabet(null);
        int lineNumber = 1;
        while (currentLine != null) {
            if (lineNumber == 1 && currentLine.startsWith(">")) {
                // Splitting on '>' or ';' turns ">P1;ABC" into "", "P1", "ABC", giving type P1 and
                // accession ABC.
                String[] tokens = currentLine.split("[>;]");
                sequenceType = tokens[1].trim();
                accession = tokens[2].trim();
                properties.put(SEQUENCE_TYPE_KEY, sequenceType);
            } else if (lineNumber == 2) {
                description = currentLine.trim();
            } else if (lineNumber >= 3 && !currentLine.startsWith(">")) {
                if (currentLine.endsWith("*"))
                    currentLine = currentLine.substring(0, currentLine.length() - 1);

                if (currentLine.startsWith("/") || currentLine.endsWith("/")) {
                    boolean startSlash = currentLine.startsWith("/");
                    boolean endSlash = currentLine.endsWith("/");
                    boolean beginEnd = startSlash && endSlash;
                    if (startSlash && !beginEnd)
                        currentLine = currentLine.substring(1);
                    else if (endSlash && !beginEnd)
                        currentLine = currentLine.substring(0, currentLine.length() - 1);
                    else if (beginEnd)
                        currentLine = currentLine.substring(1, currentLine.length() - 1);
                }

                // Gap characters are removed before the data is appended.
                currentLine = currentLine.replaceAll("-", "");
                seqBuilder.addSequenceData(currentLine);
            } else if (lineNumber >= 3 && currentLine.startsWith(">")) {
                // the header of the next sequence
                break;
            } else {
                // Reached only if a record's first line is not a '>' header.
                throw new ParseException("Malformed PIR format", reader.getCurrentLineNum());
            }
            // The break above skips this read, so the next header stays in currentLine for the
            // following call.
            currentLine = reader.readLine();
            lineNumber++;
        }

        HistoryEntry history = new HistoryEntry("Imported from PIR format", context);

        Sequence retSeq = seqBuilder.finish();
        retSeq.startNoUndoBlock();
        retSeq.addHistory(history);
        retSeq.setDescription(description);
        retSeq.setAccession(accession);
        retSeq.setName(accession);
        retSeq.endNoUndoBlock();
        

        return retSeq;
    }

}
