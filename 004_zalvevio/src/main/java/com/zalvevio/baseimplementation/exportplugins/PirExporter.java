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
 * PirExporter
 * 
 * Write sequences in PIR format to file
 *
 */
public class PirExporter {

	/**
	 * Write the sequences to a file in PIR format
	 *
	 * @param sequences The sequences to export
	 * @param stream Output stream to write the data to 
	 * @throws IOException If an I/O error occurred
	 * @throws PersistenceException If an error occurs while fetching data from a persistent store
	 */
	public static void writeSequences(List<Sequence> sequences, OutputStream stream) throws IOException, PersistenceException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
		// The first sequence's alphabet type decides the header and the cast for every entry, so
		// all sequences must be of that same kind; an empty list fails here.
		if (sequences.get(0).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
			for (int i = 0; i < sequences.size(); i++) {
				ProteinSequence ps = (ProteinSequence) sequences.get(i);
				writer.write(">P1; " + ps.getName() + "\n");
				writer.write(ps.getName() + "\n");
				writeSequence(writer, ps);
			}
		} else {
			for (int i = 0; i < sequences.size(); i++) {
				NucleotideSequence ns = (NucleotideSequence) sequences.get(i);
				writer.write(">DL; " + ns.getName() + "\n");
				writer.write(ns.getName() + "\n");
				writeSequence(writer, ns);

			}
		}
		// Flushed, not closed: the caller keeps ownership of the stream, and buffered text would
		// otherwise never reach it.
		writer.flush();
	}

	private static void writeSequence(Writer writer, Sequence sequence) throws PersistenceException, IOException {
		writer.write("//\n");
		// One more line than length / 50 is written, because a terminating "*" always follows the
		// last symbol. Length 120 gives lines of 50, 50 and 20 plus "*"; length 100 puts "*" alone
		// on a third line; length 0 writes just "*".
		int lineCount = sequence.getLength() / 50;
		Alphabet alphabet = sequence.getAlphabet();
		MovableByteIterator iter = sequence.getSymbolIterator();
		for (int line = 0; line <= lineCount; line++) {
			int symbolOnLine = 0;
			boolean done = false;
			while (symbolOnLine < 50 && !done) {
				if (iter.hasNext()) {
					writer.write(alphabet.getSymbol(iter.next()).getCharName());
				} else {
					writer.write("*");
					done = true;
				}
				symbolOnLine++;
			}
			writer.write("\n");
		}
		writer.write("\n");
	}

	/**
	 * Write the sequence to a file in PIR format.
	 * 
	 * @param ns The sequence to export
	 * @param stream Output stream to write the data to
	 * @throws IOException If an I/O error occurred
	 * @throws PersistenceException If an error occurs while fetching data from a persistent store
	 */
	public static void writeSingleSequence(Sequence ns, OutputStream stream) throws IOException, PersistenceException{
		writeSequences(CreateList.of(ns), stream);
	}

}
