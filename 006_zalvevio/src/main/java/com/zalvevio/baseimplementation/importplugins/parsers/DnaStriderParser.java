package com.zalvevio.baseimplementation.importplugins.parsers;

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
 *		Reads and writes sequence files in the "DNA Strider" format.
 */
public class DnaStriderParser {


	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"DnaStriderParser");
	/**
	 * The binary header is 112 bytes; the data length is a big-endian 32-bit value at offset 28.
	 */
	private static final int HEADER_SIZE = 112;
	private static final int DATA_LENGTH_INDEX = 28;
	private static final int DATA_BUFFER_SIZE = 1024;


	/**
	 *		Read a 32 bit integer stored in bigendian format from a
	 * 		byte array.
	 *
	 * @param		buffer	the containing byte array
	 * @param		index	the position of the first byte
	 */
	private static int bytesToInt32Hi(byte[] buffer, int index) {
		return bytesToIntHi(buffer[index], buffer[index+1], buffer[index+2], buffer[index+3]);
	}

	/**
	*	Convert 4 bytes to an int, assuming they are ordered with high bytes first.
	*/
	private static int bytesToIntHi(byte b1, byte b2, byte b3, byte b4) {
		final int mul = 256;
		// Example: bytes 00 00 01 02 give 1*256 + 2 = 258. A first byte of 0x80 or more overflows
		// to a negative value, which is only logged.
		int res = b2i(b4)     + b2i(b3)*mul;
		    res +=  b2i(b2)*mul*mul + b2i(b1)*mul*mul*mul;
		if (res < 0) {
			LOGGER.info("RES RES = " + res + ", " + b3 + ", " + b4);
		}
		return res;
	}

	private static int b2i(byte b) {
		// The mask maps negative bytes to 128..255.
		int i = b & 0xff;
		return i;
	}


/*!
	==================================================================================
	=				Functions for outputting
	==================================================================================
*/

	/**
	 *		Writes a list of sequences to the specified stream.
	 *
	 * @param		out	the stream to write to.
	 * @param		list	the list of sequences to output.
	 */
	public static void writeSequenceList(List<Sequence> list, BufferedOutputStream out) throws IOException, PersistenceException {
		// Uses the platform default charset. The writer is flushed but never closed, so the caller
		// keeps ownership of out.
		BufferedWriter os = new BufferedWriter(new OutputStreamWriter(out));
		os.write("; #Exported from CLC Bio Workbench\n");
		os.write(";\n");
		// The first sequence's type decides the cast for the whole list. An empty list throws
		// IndexOutOfBoundsException.
		Sequence s = list.get(0);
		if (s.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
			for (int i = 0; i < list.size(); i++) {
				ProteinSequence seq = (ProteinSequence) list.get(i);
				os.write("; Protein data of " + seq.getName() + ", bases " + seq.getLength() + "\n");
				writeSeq(os,seq);
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				NucleotideSequence seq = (NucleotideSequence) list.get(i);
				os.write("; Nucleotide data of " + seq.getName() + ", bases " + seq.getLength() + "\n");
				writeSeq(os,seq);
			}
		}
		os.flush();
	}

	/**
	 *		Writes a single sequence to the specified writer
	 *
	 * @param		os	the writer to write to
	 * @param		seq	the sequence to output
	 */
	static private void writeSeq(Writer os, Sequence seq) throws PersistenceException, IOException {
		// Lines hold 50 symbols. The loop runs reps+1 times, so a length of 100 gives lines of 50
		// and 50 plus an empty line, and a length of 0 gives one empty line.
		int reps = (seq.getLength()) / 50;
		Alphabet alphabet = seq.getAlphabet();
		MovableByteIterator it = seq.getSymbolIterator();
		for (int j = 0; j <= reps; j++) {
			for (int i = 0; i < 50 && it.hasNext(); i++) {
				os.write(alphabet.getSymbol(it.next()).getCharName());
			}
			os.write("\n");
		}
		os.write("//\n");
	}


	/**
	 *		Writes a single sequence to the specified stream.
	 *
	 * @param		out	the stream to write to.
	 * @param		seq	the sequence to output.
	 */
	public static void writeSequence(Sequence seq, BufferedOutputStream out) throws IOException, PersistenceException {
		List<Sequence> list = new ArrayList<Sequence>();
		list.add(seq);
		writeSequenceList(list,out);
	}

	/**
	 *		Reads the specified file into a list of sequences.
	 *	Assumes that the file is a DNA Strider text file.
	 *
	 * @param		reader	the stream to read from
	 * @param		name	the name to use for the sequence
	 * @param		consumer		the consumer that will receives parsed sequences
	 */
	static void readFileText(BufferedReader reader, String name, SequenceConsumer consumer) throws FileNotFoundException, IOException, PersistenceException {
		SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		sb.setAlphabet(null);
		String temp;
		int sequenceCount = 1;
		while ((temp = reader.readLine()).startsWith(";"));
		sb.addSequenceData(temp);
		for (boolean done = false; !done;) {
			String s = reader.readLine();
			if (s != null) {
				s = s.trim();
				// A "//" line closes the current sequence. Sequences are named by their position
				// in the file, counting from 1.
				if (s.startsWith("//")) {
					Sequence sequence = sb.finish();
					sequence.startNoUndoBlock();
					sequence.setName("Sequence "+sequenceCount+" in "+name);
					sequence.endNoUndoBlock();
					consumer.consume(sequence);
					sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
					sb.setAlphabet(null);
					++sequenceCount;
				} else if (!s.startsWith(";")) {
					sb.addSequenceData(s);
				}
			} else {
				done = true;
			}
		}
	}

	/**
	 *		Reads the specified file into a list of sequences.
	 *	Falls back to the text format if the file does not start with a binary header.
	 *
	 * @param		input	the stream to read from
	 * @param		name	the name to use for the sequence
	 * @param		consumer		the consumer that will receives parsed sequences
	 * @param		ctx	the application context used for the history entry
	 */
	public static void readFile(BufferedInputStream input, String name, SequenceConsumer consumer, ApplicationContext ctx) throws IOException, PersistenceException {
		byte[] headerBuffer = new byte[HEADER_SIZE];
		BufferedReader reader;
		// The mark limit exceeds the header size, so reset still works after the header has been
		// read.
		input.mark(headerBuffer.length+1);
		input.read(headerBuffer);
		// A non-zero first byte means the text format; the stream is rewound so the text reader
		// also sees these bytes.
		if (headerBuffer[0] != 0) {
			input.reset();
			reader = new BufferedReader(new InputStreamReader(input));
			readFileText(reader, name, consumer);
			return;
		}
		String type = AlphabetTools.DNATYPE;
		// A value of 4 in byte 1 marks protein; any other value means DNA.
		if (headerBuffer[1] == 4) {
			type = AlphabetTools.PROTEINTYPE;
		}
		int dataLength = bytesToInt32Hi(headerBuffer, DATA_LENGTH_INDEX);
		byte[] dataBuffer = new byte[DATA_BUFFER_SIZE];
		SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		builder.setAlphabet(AlphabetTools.getAlphabet(type));
		// Example: a dataLength of 2500 gives two full 1024-byte blocks, then 452 bytes from the
		// final read.
		for (int i = 0; i < dataLength / DATA_BUFFER_SIZE; i++) {
			input.read(dataBuffer);
			builder.addSequenceData(new String(dataBuffer));
		}
		input.read(dataBuffer);
		builder.addSequenceData(new String(dataBuffer,0,dataLength % DATA_BUFFER_SIZE));
		Sequence sequence = builder.finish();
		sequence.startNoUndoBlock();
		HistoryEntry entry = new HistoryEntry("Imported from DNA Strider file" , ctx);
		sequence.addHistory(entry);
		sequence.setName(name);
		sequence.endNoUndoBlock();
		consumer.consume(sequence);
	}
}
