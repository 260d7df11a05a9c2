/*
 * Imports and exports sequences in the DNA Strider format. Writing emits a comment header, then
 * each sequence as rows of 50 symbols closed by a '//' line. Reading checks the stream's first
 * byte. A non-zero byte sends the rewound stream to readSequences, which splits sequences at '//'
 * lines and skips ';' lines. A zero byte means a binary file whose 112-byte header gives the type
 * and length of the single sequence that follows. Each finished sequence is handed to the
 * SequenceConsumer.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class handles reading and writing sequences in DNAStrider format.
 */
public class DnaStriderParser {
    private static final Logger logger =  ClcLogger.getLogger(ClcLogger.Core, "DnaStriderParser");

    /**
     * Reads four bytes from start as a big-endian int; the caller must keep start + 3 inside the
     * array.
     */
    private static int readInt(byte[] array, int start) {
        return combineBytes(array[start], array[start + 1], array[start + 2], array[start + 3]);
    }

    /**
     * The first argument is the most significant byte: bytes 0x00, 0x00, 0x01, 0x02 give
     * 0*16777216 + 0*65536 + 1*256 + 2 = 258.
     */
    private static int combineBytes(byte b3, byte b2, byte b1, byte b0) {
            int shift = 256;
            final int res = toUnsigned(b0) + toUnsigned(b1) * shift + toUnsigned(b2) * shift * shift + toUnsigned(b3) * shift * shift * shift;
            // The int sum wraps to a negative value only when the most significant byte is 0x80 or
            // higher; such a value is logged and still returned.
            if(res < 0){
                logger.info("RES RES = " + res + ", " +  b1 + ", " + b0);
            }
            return res;
    }

    /**
     * Masking removes sign extension, so byte -1 becomes 255.
     */
    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Write the sequence data in DNAStrider format.
     *
     * @param s the {@code Sequence} to write
     * @param out The output stream to write the file to
     * @throws IOException if an IO error ocurred
     * @throws PersistenceException if a persistence error ocurred
     */
    public static void write(Sequence s, BufferedOutputStream out) throws IOException, PersistenceException{
        // Wraps the single sequence in a list so that both overloads share one writing path.
        List<Sequence> sl = new ArrayList<Sequence>();
        sl.add(s);
        write(sl, out);
    }

    /**
     * Write the sequence data in a DNAStrider format.
     *
     * @param sl the {@code List} of sequences to write
     * @param out The output stream to write the file to
     * @throws IOException if an IO error ocurred
     * @throws PersistenceException if a persistence error ocurred
     */
    public static void write(List<Sequence> sl, BufferedOutputStream out) throws IOException, PersistenceException{
        // The writer uses the platform default charset and is flushed but not closed, so the
        // stream stays open for the caller.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        writer.write("; #Exported from CLC Bio Workbench\n");
        writer.write(";\n");
        // The first sequence's alphabet type picks the branch, and every element is cast to that
        // branch's type, so the list must be non-empty and must not mix protein and nucleotide
        // sequences.
        if(sl.get(0).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)){
            for(int i =0; i < sl.size(); i++){
                ProteinSequence ps = (ProteinSequence) sl.get(i);
                writer.write("; Protein data of " + ps.getName() + ", bases " + ps.getLength() + "\n");
                writeSequence(writer, ps);
            }
        }else{
            for(int i =0; i < sl.size(); i++){
                NucleotideSequence ns = (NucleotideSequence) sl.get(i);
                writer.write("; Nucleotide data of " + ns.getName() + ", bases " + ns.getLength() + "\n");
                writeSequence(writer, ns);
            }
        }
        writer.flush();
    }

    private static void writeSequence(Writer writer, Sequence s) throws PersistenceException, IOException{
        // Writes lines + 1 rows of up to 50 symbols. A length of 120 gives 2 + 1 rows of 50, 50
        // and 20 symbols, while a length of 100 gives two full rows followed by an empty row.
        int lineLength = 50;
        int lines = s.getLength() / lineLength;
        final Alphabet alph = s.getAlphabet();
        MovableByteIterator it = s.getSymbolIterator();
        for(int i = 0; i <= lines; i++){
            for(int j = 0; j < lineLength && it.hasNext(); j++){
                // Each symbol index from the iterator is turned back into its character through
                // the sequence's own alphabet.
                writer.write(alph.getSymbol(it.next()).getCharName());
            }
            writer.write("\n");
        }
        // The '//' line closes this sequence, and readSequences splits sequences at exactly such
        // lines on import.
        writer.write("//\n");
    }

    static void readSequences(BufferedReader reader, String origName, SequenceConsumer cons) throws FileNotFoundException, IOException, PersistenceException{
        String name;
        SequenceBuilder bui = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        bui.setAlphabet(null);
        boolean done;
        int sequenceNumber = 1;
        // Runs once past the leading comment lines: the inner loop reads to the end of the stream,
        // and the break follows it.
        while(true){
            String s2;
            // Lines starting with ';' before the first data line are skipped; the first other line
            // is added as data without trimming.
            if((s2 = reader.readLine()).startsWith(";")){
               continue;
            }
            bui.addSequenceData(s2);
            done = false;
            while(!done){
                String s = reader.readLine();
                if (s == null) {
                    done = true;
                }else{
                   s = s.trim();
                   // Each '//' line finishes the sequence built so far and names it by its
                   // position in the file, for example 'Sequence 2 in x.str'. It then starts a
                   // fresh builder for the next sequence.
                   if (s.startsWith("//")){
                        Sequence sequence = bui.finish();
                        sequence.startNoUndoBlock();
                        name =  "Sequence " + sequenceNumber + " in " +  origName;
                        sequence.setName(name);
                        sequence.endNoUndoBlock();
                        cons.consume(sequence);
                        bui = FactoryManager.getInstance().getSequenceFactory().createBuilder();
                        bui.setAlphabet(null);
                        sequenceNumber++;
                    }else if (!s.startsWith(";")) {
                        bui.addSequenceData(s);
                    }
                }
            }
           break;
        }
    }

    /**
     * Read a sequence from a DNAStrider inputStream.
     *
     * @param in The input-stream ro read the file from
     * @param name The name of the new sequence
     * @param cons The consumer to process the {@code Sequences}
     * @param context the current {@code ApplicationContext}
     * @throws IOException if an IO error ocurred
     * @throws PersistenceException if a persistence error ocurred
     */
    public static void readDnaStrider(BufferedInputStream in, String name, SequenceConsumer cons, ApplicationContext context) throws IOException, PersistenceException{
        String name2;
        String type = AlphabetTools.DNATYPE;
        // Holds the binary header; its first byte also decides between text and binary reading.
        byte buffer[] = new byte[112];
        try{
            // The mark lets reset rewind to the start, so the text reader also sees the bytes just
            // read into the header buffer.
            in.mark(buffer.hashCode()+1);
            in.read(buffer);
            // A non-zero first byte marks text content, which readSequences parses from the start
            // of the stream.
            if(buffer[0] != 0){
                in.reset();
                readSequences(new BufferedReader(new InputStreamReader(in)), name, cons);
                return;
            }
        }catch(IOException ex){
            throw ex;
        }
        // Header byte 1 equal to 4 selects protein; any other value keeps the DNA type.
        if(buffer[1] == 4){
            type = AlphabetTools.PROTEINTYPE;
        }
        // The sequence length is a big-endian int at header offset 28.
        int length = readInt(buffer, 28);
        int numBytes = 1024;
        buffer = new byte[numBytes];
        SequenceBuilder bui = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        bui.setAlphabet(AlphabetTools.getAlphabet(type));
        try{
            // Reads length / 1024 full blocks and then the remainder: a length of 2500 gives two
            // 1024-byte blocks followed by 2500 % 1024 = 452 bytes.
            for(int i = 0; i < length / numBytes; i++){
                in.read(buffer);
                String s1 = new String(buffer);
                bui.addSequenceData(s1);
            }
        }catch(IOException ex){
            throw ex;
        }
        in.read(buffer);
        // Only the first length % 1024 bytes of the last read are used, so when length is a
        // multiple of 1024 this adds an empty string.
        bui.addSequenceData(new String(buffer, 0, length % 1024));
        Sequence sequence = bui.finish();
        sequence.startNoUndoBlock();
        // The history entry and the given name are applied inside a no-undo block before the
        // sequence is passed on.
        sequence.addHistory(new HistoryEntry("Imported from DNA Strider file", context));
        name2 = name;
        sequence.setName(name2);
        sequence.endNoUndoBlock();
        cons.consume(sequence);
    }
}
