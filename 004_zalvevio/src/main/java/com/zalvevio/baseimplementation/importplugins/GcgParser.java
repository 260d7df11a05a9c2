/*
 * Imports GCG single-sequence files. parseRecords skips an optional !!NA_SEQUENCE or !!AA_SEQUENCE
 * line and gathers header lines into comments until a line ending in '..'. It takes the name from
 * a line containing 'Length'. readSequenceData then consumes every remaining line as sequence
 * data, stripping digits and whitespace, and picks RNA or DNA when no alphabet is set. The
 * symbols, with dots and tildes turned into n, go through a SequenceBuilder, and a non-empty
 * result goes to the consumer. reset clears the comments, name, builder and end flag, while the
 * alphabet and alphabetDeclared persist.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class GcgParser {
    private final ApplicationContext context;
    private final LineNumberReader reader;
    /**
     * The line under examination, shared by parseRecords and readSequenceData; it becomes null
     * once the stream is exhausted.
     */
    private String currentLine;
    private StringBuffer comments;
    private StringBuffer sequenceData;
    private Alphabet alphabet;
    /**
     * Set by either marker line; it makes the builder use the alphabet field instead of null.
     */
    private boolean alphabetDeclared = false;
    private String sequenceName;
    private SequenceBuilder builder;
    /**
     * Set when the line ending in '..' is reached, marking the switch from header lines to
     * sequence data.
     */
    private boolean endOfSequence;

    private GcgParser(InputStream input, String sequenceName, ApplicationContext context){
        this.reader = new LineNumberReader(new InputStreamReader(input));
        this.context = context;
    }

    /**
     * Each call builds a fresh parser, so field state does not carry over between streams.
     */
    public static void parse(InputStream input, String sequenceName, SequenceConsumer consumer, ApplicationContext context) throws IOException, PersistenceException{
        GcgParser gsp = new GcgParser(input, sequenceName, context);
        gsp.parseRecords(consumer);
    }

    private void parseRecords(SequenceConsumer consumer) throws IOException, PersistenceException {
        endOfSequence = false;
        currentLine = reader.readLine();
        final HistoryEntry histEntry = new HistoryEntry("Import of GCG single sequence format (.gcg)", context);
        while(currentLine != null){
            sequenceName = "";
            builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            // The marker line is consumed without being added to comments. Only the AA form sets
            // an alphabet here, so a nucleotide alphabet is chosen later in readSequenceData.
            if(currentLine.matches(".*!!NA_SEQUENCE.*")){
                currentLine = reader.readLine();
                alphabetDeclared = true;
            }else if(currentLine.matches(".*!!AA_SEQUENCE.*")){
                currentLine = reader.readLine();
                alphabetDeclared = true;
                alphabet = AlphabetTools.getAlphabet("Protein");
            }
            while(currentLine != null && !endOfSequence){
                // The whole line must end with two dots, so trailing spaces stop a match. The '..'
                // line is skipped here and appended below along with the end-of-header handling.
                if(endOfSequence || currentLine.matches(".*[.][.]")){

                }else if (comments == null){
                    comments = new StringBuffer(currentLine);
                }else{
                    comments.append("\n" + currentLine);
                }
                if(!endOfSequence && currentLine.matches(".*[.][.]")){
                    comments.append("\n" + currentLine);
                    endOfSequence = true;
                    // When the '..' line also contains 'Length' after some text, its first token
                    // becomes the name: 'myseq  Length: 120 ..' gives 'myseq'.
                    if(currentLine.matches(".+Length.*")){
                        sequenceName = currentLine.split("\\s++")[0];
                    }else{
                        sequenceName = "Imported Sequence";
                    }
                    currentLine = reader.readLine();
                }else if(currentLine.matches(".+Length.*")){
                    // On an earlier header line containing 'Length', the second whitespace token
                    // becomes the name, and the '..' line later replaces it.
                    sequenceName = currentLine.split("\\s++")[1];
                }
                if(endOfSequence){
                    // One blank line after the header is skipped. readSequenceData then reads to
                    // the end of the stream, so this loop ends with currentLine null.
                    if(currentLine.replaceAll("\\s","").length() == 0){
                        currentLine = reader.readLine();
                    }
                    readSequenceData(reader);
                }
                currentLine = reader.readLine();
            }
            if (alphabetDeclared) {
                builder.setAlphabet(alphabet);
            } else {
                builder.setAlphabet(null);
            }
            builder.addSequenceData(normalizeSymbols(sequenceData.toString()));
            final Sequence sequence = builder.finish();
            // A record that yields no symbols is not passed to the consumer.
            if (sequence != null && sequence.getLength() > 0) {
                sequence.startNoUndoBlock();
                sequence.addHistory(histEntry.clone());  // When adding mutiple sequences, we dont want to add the same history object to all sequences.
                sequence.setComments(comments.toString());
                sequence.setName(sequenceName);
                sequence.endNoUndoBlock();
                consumer.consume(sequence);
            }
            reset();
        }
    }

    private void readSequenceData(LineNumberReader reader) throws IOException, PersistenceException {
        sequenceData = new StringBuffer();
        while(currentLine != null){
            // Digits and whitespace are removed, so the data line '  1  acgtacgt  acgt'
            // contributes 'acgtacgtacgt'.
            String sequence = currentLine.replaceAll("[0-9]","").replaceAll("\\s","");
            // Because && binds tighter than ||, a lowercase u switches even a declared protein
            // alphabet to RNA.
            if(sequence.indexOf("u") >= 0 || sequence.indexOf("U") >= 0 && alphabet == null){
               alphabet = AlphabetTools.getAlphabet("RNA");//A lowercase u, or an uppercase U while no alphabet is set yet, marks an RNA sequence.
            }
            sequenceData.append(sequence);
            currentLine = reader.readLine();
        }
        // With no marker and no u found, DNA is assumed.
        if(null == alphabet){
            alphabet = AlphabetTools.getAlphabet("DNA");
        }
    }

    private void reset(){
        comments = null;
        sequenceName = null;
        builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        endOfSequence = false;
    }

    /**
     * Replaces dots and tilde's with n's. Dots and tilde's are used
     * in gcg sequences to indicate missing sequence data.
     * @param s - the sequence
     * @return the input sequence with dots and tilde's replaced by n's
     */
    private static String normalizeSymbols(String s){
        // For example, 'ac..g~t' becomes 'acnngnt'.
        s = s.replaceAll("[.]","n");
        s = s.replaceAll("[~]","n");
        return s;
    }
}
