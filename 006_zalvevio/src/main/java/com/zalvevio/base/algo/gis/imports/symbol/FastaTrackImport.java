/*
 * Reads FASTA text from one or more readers into a symbol track. It either builds chromosomes from
 * the sequence headers or places each sequence at the matching chromosome of a given genome. Both
 * import methods wrap each reader in a FastaStreamIterator, step from header to header with
 * hasMoreSequences and startNextSequence, and hand the iterator to the track factory. The factory
 * can draw only the current sequence's symbols, because the iterator reports no more elements at
 * the next header or at end of input. Illegal symbols and empty inputs surface as
 * IllegalArgumentException, rethrown with a common prefix, and the builder is cleaned up whether
 * or not the import succeeds.
 */
package com.zalvevio.base.algo.gis.imports.symbol;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.io.parser.LookAheadBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class FastaTrackImport {

	public static SymbolTrack importTrackUnknownGenome(Alphabet alphabet, List<Reader> readers, Activity activity) throws IOException, InterruptedException {
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		// Start import
		SymbolTrackBuilder trackBuilder = trackFactory.createSymbolTrackBuilder("Genome", null, alphabet);
		try{
			for (Reader reader : readers) {
				// Each reader gets an equal share of the parent progress; for example, 4 readers
				// give 0.25 each. The division only runs inside the loop, so an empty list causes
				// no division by zero and yields an empty track.
				Activity readerActivity = activity.getChildActivity(1.0 / readers.size());

				LookAheadBufferedReader lookAheadReader = new LookAheadBufferedReader(reader);
				FastaStreamIterator fastaStreamIterator = new FastaStreamIterator(lookAheadReader, alphabet);
				int sequenceCount = 0;
				while (fastaStreamIterator.hasMoreSequences()) {
					// Consumes the header line and returns its parsed name, which becomes the
					// tracklet name.
					String seqName = fastaStreamIterator.startNextSequence();
					SymbolTracklet tracklet = trackFactory.createSymbolTracklet(seqName, fastaStreamIterator, alphabet, readerActivity);
					trackBuilder.add(tracklet);
					sequenceCount++;
				}
				readerActivity.setProgress(1.0);
				reader.close();
				
				// Checked after the reader is closed; one reader without any header line fails the
				// whole import even if earlier readers held sequences.
				if (sequenceCount == 0)
					throw new IllegalArgumentException("Malformed FASTA file. No sequences found");
			}
			return trackBuilder.finish("Genome");
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Error importing a FASTA file: " + e.getMessage());
		} finally{
			// Runs after finish on success as well as on failure.
			trackBuilder.cleanup();
		}
	}

	public static SymbolTrack importTrackKnownGenome(Genome genome, Alphabet alphabet, List<Reader> readers, Activity activity) throws IOException, InterruptedException {
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

		// Position of each chromosome in the genome's iteration order, used as the slot index in
		// the builder.
		Map<Chromosome, Integer> chromosomeIndexMap = new HashMap<Chromosome, Integer>();
		int i = 0;
		for (Chromosome chromosome : genome)
			chromosomeIndexMap.put(chromosome, i++);

		SymbolTrackBuilder trackBuilder = trackFactory.createSymbolTrackBuilder(genome.getName(), genome, alphabet);
		try{
			for (Reader reader : readers) {
				Activity readerActivity = activity.getChildActivity(1.0 / readers.size());

				LookAheadBufferedReader lookAheadReader = new LookAheadBufferedReader(reader);
				FastaStreamIterator fastaStreamIterator = new FastaStreamIterator(lookAheadReader, alphabet);
				while (fastaStreamIterator.hasMoreSequences()) {
					// The header is consumed only to move the iterator onto the sequence; its name
					// is not used here, because the chromosome is taken from the tracklet made
					// against the genome.
					fastaStreamIterator.startNextSequence();
					SymbolTracklet tracklet = trackFactory.createSymbolTracklet(genome, fastaStreamIterator, alphabet, readerActivity);
					// Sequences may arrive in any order across readers, so put places each one at
					// its chromosome's index rather than appending it.
					int chromosomeIndex = chromosomeIndexMap.get(tracklet.getChromosome());
					trackBuilder.put(chromosomeIndex, tracklet);
				}
				readerActivity.setProgress(1.0);
				reader.close();
			}

			return trackBuilder.finish();
		}catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Error importing a FASTA file: " + e.getMessage());
		} finally{
			trackBuilder.cleanup();
		}
	}

	/**
	 * Streams the symbol bytes of one FASTA sequence at a time from the shared reader. symbols
	 * holds the converted current line and positionWithinLine the byte that next returns. symbols
	 * is null once a sequence has ended, so hasNext turns false at the next header or at end of
	 * input until startNextSequence is called again.
	 */
	private static class FastaStreamIterator implements BulkByteIterator {

		private static final String ILLEGAL_CHARACTER_MESSAGE = "Found a sequence in line number %d that contains the unknown character '%s'\n%s";
		private final LookAheadBufferedReader lookAheadReader;

		private final Alphabet alphabet;

		private byte[] symbols = null;
		private int positionWithinLine = 0;
		private IOException exception;
		/**
		 * Counts only the symbol lines converted by this iterator, across all of its sequences;
		 * header, comment and blank lines are not counted.
		 */
		private int lineNumber = 0;

		public FastaStreamIterator(LookAheadBufferedReader lookAheadReader, Alphabet alphabet) {
			this.lookAheadReader = lookAheadReader;
			this.alphabet = alphabet;
		}

		/**
		 * Throws IllegalStateException when no header remains; otherwise it reads the header and
		 * prefetches the first symbol, so hasNext is already correct for the consumer.
		 */
		public String startNextSequence() throws IOException {
			if (!hasMoreSequences())
				throw new IllegalStateException("No more sequences");
			String line = lookAheadReader.readLine();
			prefetchNext();
			return NgsImportHelper.parseFastaName(line);
		}

		/**
		 * Discards any lines up to the next header, such as text before the first header or
		 * symbols a consumer left unread, without consuming the header itself.
		 */
		public boolean hasMoreSequences() throws IOException {
			String line = lookAheadReader.getLookAheadLine();
			while (line != null && !line.startsWith(">")) {
				lookAheadReader.readLine();
				line = lookAheadReader.getLookAheadLine();
			}
			return line != null;
		}

		/**
		 * Advances by one byte within the current line when possible. Otherwise it moves to the
		 * next symbol line, skipping blank lines and lines starting with '!', '#' or ','. It stops
		 * without consuming a line that starts with '>'.
		 */
		private void prefetchNext() {
			if (symbols != null && positionWithinLine < symbols.length - 1) {
				positionWithinLine++;
				return;
			}

			String line = lookAheadReader.getLookAheadLine();
			while (line != null && !line.startsWith(">")) {
				try {
					lookAheadReader.readLine();
				} catch (IOException e) {
					symbols = null;
					exception = e;
				}

				// ignore comments and empty lines
				line = line.trim();
				if (line.length() > 0) {
					char c = line.charAt(0);
					if ((c != '!') && (c != '#') && (c != ','))
						break;
				}
				line = lookAheadReader.getLookAheadLine();
			}

			if (line == null || line.startsWith(">")) {
				symbols = null;
				return;
			}

			lineNumber++;
			
			// Both '.' and '-' are turned into 'N' before conversion; for example, "AC-.T" becomes
			// "ACNNT".
			line = (line.replace('.', 'N'));
			line = (line.replace('-', 'N'));
			symbols = AlphabetTools.convertToBytes(line, alphabet);
			// Fails on the first unconvertible character, before positionWithinLine is reset.
			checkForIllegalCharacters(line);
			positionWithinLine = 0;
		}

		private void checkForIllegalCharacters(String line) {
			// A byte of -1 marks a character the alphabet could not convert, and the same index is
			// used directly on the line text to report which character it was.
			int indexOf = ArrayTools.indexOf(symbols, (byte)-1 );
			if (indexOf > -1)
				throw new IllegalArgumentException(String.format(ILLEGAL_CHARACTER_MESSAGE, lineNumber, line.charAt(indexOf), line));
		}

		@Override
		public byte next() {
			if (symbols == null)
				throw new NoSuchElementException();
			// Reads the byte before advancing, so the prefetch for the following byte happens as
			// part of this call.
			byte result = symbols[positionWithinLine];
			prefetchNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			return symbols != null;
		}

		@Override
		public int fill(byte[] buffer) {
			return fill(buffer, 0, buffer.length);
		}

		@Override
		public int fill(byte[] buffer, int offset, int count) {
			// Stops early when the sequence ends and returns the number of bytes written; for
			// example, 4 remaining symbols and a count of 10 give 4, with the rest of the buffer
			// untouched.
			for (int i = offset; i < offset + count; i++) {
				if (!hasNext())
					return i - offset;

				buffer[i] = next();
			}
			return count;
		}

		@Override
		public void moveTo(int position) {
			// Only forward streaming is supported; both positioning methods throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public int getPosition() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the last read failure recorded by prefetchNext, or null if none occurred.
		 */
		public IOException getException() {
			return exception;
		}
	}
}
