/*
 * Reads one sequence from a stream and writes lists of sequences as text. readSequence looks at a
 * 112-byte header. If the first byte is zero, it reads a binary record whose alphabet code sits at
 * byte 1 and whose big-endian length sits at offset 28. Otherwise it resets the stream to the mark
 * and passes a text reader to parseFasta, which splits sequences on marker lines and names them
 * with a running number. Every finished Sequence is handed to the SequenceConsumer. Writing emits
 * a header, then for each sequence a title line carrying its name and length, its symbols at 50
 * per line, and a terminator.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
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

/**
 * Reads sequences stored in binary form or as text, and writes sequences as text.
 */
public class StriderSequenceReader {
    
    
    /**
     * Reads four bytes starting at offset as a big-endian int, so offset+3 must lie inside the
     * array.
     */
    private static int readInt32(byte[] a, int offset) {
      return combineBytes(a[offset], a[offset+1], a[offset+2], a[offset+3]);  
    }
    
    private static int combineBytes (byte a, byte b, byte c, byte d) {
        // For example, the bytes 00 00 01 2C give 1*256 + 44 = 300. When the high byte is 0x80 or
        // above, the int arithmetic overflows and the result is negative.
        int result = unsigned(d) + unsigned(c)*256 + unsigned(b)*256*256 + unsigned(a)*256*256*256;
          if (result < 0) {
              // For a negative result, the marker text, the value and the two low bytes are
              // printed to standard output.
              System.out.println(strings[7] + result);
              System.out.println(c);
              System.out.println(d);
          }
        return result;   
    }
    
    private static int unsigned(byte c) {
        // Masking removes sign extension, so byte -1 becomes 255 instead of -1.
        return 0xFF & (int) c;
    }
    
    
    
    static public void writeSequences(List sequences, BufferedOutputStream out) throws IOException, PersistenceException {
      
       // The writer uses the platform default charset and is only flushed, never closed, so the
       // caller still owns the stream.
       BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out));
       w.write(strings[2]);
       w.write(strings[1]);
   
   
       // The whole list is written as proteins or as nucleotides according to its first element
       // only, and every element is then cast to that type. An empty list fails here in get(0).
       boolean proteins = ((Sequence) sequences.get(0)).getAlphabetType().equals(AlphabetTools.PROTEINTYPE);
       if (proteins) {
         for (int i=0; i<sequences.size(); i++) {
             ProteinSequence nSeq = (ProteinSequence) sequences.get(i);
             String name = nSeq.getName();
             // The title line is the marker, the name, a separator and the symbol count, followed
             // by a newline.
             w.write(strings[5] + name + strings[3] + nSeq.getLength() + "\n");
             StriderSequenceReader.writeSequenceData(w, nSeq);
           } 
         } else {
           NucleotideSequence nSeq;
            for (int i=0; i<sequences.size(); i++) {
              nSeq = (NucleotideSequence) sequences.get(i);
              String name = nSeq.getName();
              w.write(strings[4] + name + strings[3] + nSeq.getLength() + "\n");
             StriderSequenceReader.writeSequenceData(w, nSeq);
            }
      }
      
      w.flush();
    }

 
    private static void writeSequenceData (Writer output, Sequence nSeq) throws PersistenceException, IOException {
        // The loop runs length/50 + 1 times. For a length of 120 that gives 3 lines of 50, 50 and
        // 20 symbols. For a length of 100 it also gives 3 passes, and the last pass writes only a
        // newline.
        int numlines = nSeq.getLength() / 50;
        Alphabet alf = nSeq.getAlphabet();
        MovableByteIterator iter = nSeq.getSymbolIterator();
        
     
        for (int i=0; i<=numlines; i++) {
            for (int j=0; j < 50; j++) {
                if (iter.hasNext()) {
                    // Each byte from the iterator is a symbol index, which the sequence's own
                    // alphabet turns into its character.
                    output.write(alf.getSymbol(iter.next()).getCharName());
                } else break;
            }
            output.write("\n");
        }
        // The terminator is written after the last data line of every sequence.
        output.write(strings[0]);
    }

  
     public static void writeSequence(Sequence nSeq, BufferedOutputStream out) throws IOException, PersistenceException {
         // A single sequence is wrapped in a one-element list so it shares the header and format
         // of writeSequences.
         List seqs = new ArrayList();
         seqs.add(nSeq);
         writeSequences(seqs, out);
     }
    
    
     /**
      * A simple parser for sequences stored as text.
      * @param input Reader to read from.
      * @param name the name of the sequence.
      * @param consumer  a SequenceConsumer to consume the result.
      * @throws FileNotFoundException If external files aren't found.
      * @throws IOException If errors occur when reading input  
      * @throws PersistenceException is persistence errors occur.
      */
     
      static void parseFasta(BufferedReader input,
                   String name,
                   SequenceConsumer consumer) throws FileNotFoundException, IOException, PersistenceException {
         
         Sequence cSeq;
         SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
         // The counter starts at 1 and goes up each time a sequence is finished, and it forms part
         // of each generated name.
         int count = 1;
         builder.setAlphabet(null);
         String curLine = input.readLine();
         while (curLine.startsWith("")) curLine = input.readLine();
                String tmp = null;
                builder.addSequenceData(curLine);
               boolean finished = false;
               while (!finished) {
                   // A null from readLine ends the loop. Every other line is trimmed before it is
                   // tested.
                   tmp = input.readLine();         
                   if (tmp == null) {
                      break;
                   }
                   else
                     tmp = tmp.trim();
                    // A marker line finishes the current builder, names and hands off that
                    // sequence, and starts a fresh builder for the lines that follow.
                    if (tmp.startsWith(strings[10])) {
                      cSeq = builder.finish();
                      // The name is set inside a no-undo block, so naming is not recorded as an
                      // undoable edit.
                      cSeq.startNoUndoBlock();   
                      String cName = strings[9] + (count++) + strings[8] + name;
                     cSeq.setName(cName);
                     cSeq.endNoUndoBlock();
                     consumer.consume(cSeq);
                     builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
                     builder.setAlphabet(null);
                   }
                   else if (!tmp.startsWith("")) {
                        builder.addSequenceData(tmp);        
                   }
            }
      }
    
     public static void readSequence(BufferedInputStream is, String name, SequenceConsumer newSequence) throws IOException, PersistenceException {
        int code, length;
        // 112 bytes are taken as the header. For text input they are pushed back again through
        // reset.
        int seqLen = 112;
        byte[] seqtmp = new byte[seqLen];
        is.mark(seqtmp.hashCode()+1);
        is.read(seqtmp);
        // A leading zero byte marks the binary format; anything else is read as text
        if (seqtmp[0] == 0) {
            int bufferSize = 1024;
            String aType = AlphabetTools.DNATYPE;
            // Alphabet code 4 selects the protein alphabet, and any other value keeps DNA.
            code = seqtmp[1];
            if (code == 4)
                aType = AlphabetTools.PROTEINTYPE;
            // The length field is the big-endian int at bytes 28 to 31 of the header.
            length = readInt32(seqtmp, 28);
            if (length < 0) {
                throw new IOException("Invalid sequence length: " + length);
            }
            byte[] buff = new byte[bufferSize];
            SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            builder.setAlphabet(AlphabetTools.getAlphabet(aType));
            int remaining = length;
            // Reads in chunks of at most 1024 bytes, capped at what remains, so no bytes past the
            // record are consumed. A length of 2500 reads 1024, 1024 and then 452. If the stream
            // ends early, the sequence is shorter than the header says.
            while (remaining > 0) {
                int n = is.read(buff, 0, Math.min(bufferSize, remaining));
                if (n < 0) {
                    break;
                }
                // The bytes are turned into text with the platform default charset.
                builder.addSequenceData(new String(buff, 0, n));
                remaining -= n;
            }
            Sequence newSeq = builder.finish();
            newSeq.startNoUndoBlock();
            newSeq.addHistory(new HistoryEntry(strings[6]));
            newSeq.setName(name);
            newSeq.endNoUndoBlock();
           newSequence.consume(newSeq);  
        }
        else {
           // Resetting to the mark hands the header bytes back to the text parser, so no input is
           // lost.
           is.reset();
           BufferedReader input = new BufferedReader(new InputStreamReader(is));
           parseFasta(input, name, newSequence);  
        }
   }
  
    
   private static final String[] strings;

   static {
       // Each character is XORed with a mask chosen by its position modulo 5 and then interned.
       // Every strings index in this class refers to this array.
       String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
       String[] decoded = new String[encoded.length];
       for (int i = 0; i < encoded.length; i++) {
           char[] chars = encoded[i].toCharArray();
           for (int k = 0; k < chars.length; k++) {
               int mask;
               switch (k % 5) {
                   case 0:
                       mask = 96;
                       break;
                   case 1:
                       mask = 105;
                       break;
                   case 2:
                       mask = 62;
                       break;
                   case 3:
                       mask = 117;
                       break;
                   default:
                       mask = 16;
                       break;
               }
               chars[k] = (char) (chars[k] ^ mask);
           }
           decoded[i] = new String(chars).intern();
       }
       strings = decoded;
   }
}
