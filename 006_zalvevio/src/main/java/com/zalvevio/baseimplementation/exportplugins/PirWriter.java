/*
 * Serializes sequences as text records. writeSequenceList picks one header tag from the first
 * element's alphabet type. For every sequence it writes a header line with the name and then a
 * line with the name alone, and hands off to writeSeq for the residues. writeSequence wraps a
 * single sequence in a list and takes the same path. Output goes through a BufferedWriter around
 * the caller's stream, which is flushed but left open for the caller to close.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes sequences to PIR files.
 */
public class PirWriter {
  public static void writeSequenceList(final List<Sequence> list,
    final OutputStream out) throws IOException, PersistenceException {
    final BufferedWriter os = new BufferedWriter(new OutputStreamWriter(out));
    // The list must not be empty, since get(0) on an empty list throws. Only the first element's
    // type is tested, and every later element is cast to that same class.
    final Sequence first = list.get(0);
    if (first.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
      for (int i = 0; i < list.size(); i++) {
        final ProteinSequence seq = (ProteinSequence) list.get(i);
        os.write(">P1; " + seq.getName() + "\n");
        os.write(seq.getName() + "\n");
        writeSeq(os, seq);
      }
    } else {
      for (int i = 0; i < list.size(); i++) {
        final NucleotideSequence seq = (NucleotideSequence) list.get(i);
        os.write(">DL; " + seq.getName() + "\n");
        os.write(seq.getName() + "\n");
        writeSeq(os, seq);
      }
    }
    // The stream is not closed here, so without this flush any characters still held in the
    // BufferedWriter would never reach it.
    os.flush();
  }

  private static void writeSeq(final Writer os, final Sequence seq)
    throws PersistenceException, IOException {
    os.write("//\n");
    // reps + 1 rows of up to 50 symbols are written, and the row that runs out of symbols gets
    // "*". Example: length 120 gives reps 2 and rows of 50, 50, then 20 plus "*"; length 100 also
    // gives reps 2, so the last row is a lone "*".
    final int reps = seq.getLength() / 50;
    final Alphabet alphabet = seq.getAlphabet();
    final MovableByteIterator iterator = seq.getSymbolIterator();
    for (int j = 0; j <= reps; j++) {
      boolean done = false;
      for (int i = 0; i < 50 && !done; i++) {
        if (iterator.hasNext()) {
          os.write(alphabet.getSymbol(iterator.next()).getCharName());
        } else {
          os.write("*");
          done = true;
        }
      }

      os.write("\n");
    }
    os.write("\n");
  }

  public static void writeSequence(final Sequence seq, final OutputStream out)
    throws IOException, PersistenceException {
    writeSequenceList(CreateList.of(seq), out);
  }
}
