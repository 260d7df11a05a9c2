/*
 * Builds a SymbolTrack from one or more FASTA readers: each reader gets an equal share of the
 * caller's progress activity, is scanned header by header, and each record becomes a tracklet
 * added to a builder. The private byte iterator walks a LookAheadBufferedReader, peeking at lines
 * so that a header is left unread for the next seekNextHeader call, skipping blank and comment
 * lines, and turning sequence lines into alphabet bytes. readSequenceName must run before bytes
 * are pulled, since it loads the first sequence line. Parse failures come out as
 * IllegalArgumentException with a message prefix, and the builder is cleaned up on every exit.
 */
package com.zalvevio.base.algo;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Utility class for converting Fasta files into Tracks.
 *
 */
public class FastaTrackImporter {


	public static SymbolTrack importTrack (Alphabet alphabet, List<Reader> readers, Activity a) throws IOException, InterruptedException  {

		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		SymbolTrackBuilder b = trackFactory.createSymbolTrackBuilder("Genome", null, alphabet);

        try {
			for (Reader reader:readers) {
				// Splits progress evenly, so with four readers each file gets a child of 0.25.
				Activity child = a.getChildActivity(1.0 / readers.size()); // one for each file
				LookAheadBufferedReader buffer = new LookAheadBufferedReader(reader);
				FastaSequenceIterator fastaSequenceIterator = new FastaSequenceIterator(buffer, alphabet);
				int nSequences = 0;

				while (fastaSequenceIterator.seekNextHeader()) {
					// readSequenceName is evaluated before the iterator is passed as an argument,
					// so the first sequence line is already loaded into its bytes.
					SymbolTracklet tracklet = trackFactory.createSymbolTracklet(fastaSequenceIterator.readSequenceName(), fastaSequenceIterator, alphabet, child);
					b.add(tracklet);
					++nSequences;
				}

				try {
					child.setProgress(1.0);
					reader.close();
					// A reader with no header line at all is rejected, but only after its progress
					// is completed and it is closed.
					if (nSequences == 0) {
						throw new IllegalArgumentException("Malformed FASTA file. No sequences found");
					}
				} catch (IllegalArgumentException e) {
					throw(e);
				}
			}

			return b.finish("Genome");
		} catch (IllegalArgumentException e) {
			// Rewraps with a prefix, carrying over only the message and not the original exception
			// as cause.
			throw new IllegalArgumentException("Error importing a FASTA file: " + e.getMessage() );
		}finally {
            // Runs after finish returns as well as on failure.
            b.cleanup();
        }
	}

	public static SymbolTrack importGenomeTrack(Genome genome, Alphabet alphabet, List<Reader> readers, Activity a) throws IOException, InterruptedException {
		final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		
		// Ids follow the genome's iteration order, so the first chromosome gets 0, the second 1,
		// and so on; the id is the slot each tracklet is put into.
		Map<Chromosome, Integer> chromosomeToIDMap = new HashMap<Chromosome, Integer>();
		int id = 0;
		for (Chromosome chromosome : genome) {
			chromosomeToIDMap.put(chromosome, id++);
		}

		SymbolTrackBuilder b = trackFactory.createSymbolTrackBuilder(genome.getName(), genome, alphabet);
        try {
			for (Reader reader : readers) {
				Activity child = a.getChildActivity(1.0 / readers.size());
				LookAheadBufferedReader buffer = new LookAheadBufferedReader(reader);
				FastaSequenceIterator fastaSequenceIterator = new FastaSequenceIterator(buffer, alphabet);

				while (fastaSequenceIterator.seekNextHeader()) {
					// Still called because it consumes the header and loads the first sequence
					// line; the chromosome comes from the tracklet instead.
					fastaSequenceIterator.readSequenceName(); /* We don't use the sequence name */
					SymbolTracklet tracklet = trackFactory.createSymbolTracklet(genome, fastaSequenceIterator, alphabet, child);
					
					final Chromosome chromosome = tracklet.getChromosome();
					// Null when the tracklet's chromosome is not a key of the map.
					final Integer trackId = chromosomeToIDMap.get(chromosome);
					b.put(trackId, tracklet);
				}
				
				child.setProgress(1.0);
				reader.close();
			}

			return b.finish();
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Error importing a FASTA file: " + e.getMessage() );
		}finally {
            b.cleanup();
        }
	}


	/**
	 * Streams the residue bytes of one FASTA record at a time: bytes holds the current line
	 * converted through the alphabet, index is the next position in it, and bytes becomes null at
	 * the next header or end of input, which ends the record.
	 */
	private static class FastaSequenceIterator implements BulkByteIterator {
		final private LookAheadBufferedReader reader;
		final private Alphabet alphabet;
		private byte[] bytes = null;

		private int index = 0;
		private IOException error;
		private int lineNumber = 0;

		public FastaSequenceIterator (LookAheadBufferedReader reader, Alphabet alphabet) {
			this.reader = reader;
			this.alphabet = alphabet;
		}


		public String readSequenceName () throws IOException {
			if (!seekNextHeader()) {
				throw (new IllegalStateException("No more sequences"));
			}

			String name = reader.readLine().substring(1).trim();

			int i = name.indexOf(' ');
			// Must follow reading the header line, otherwise advance would stop at that '>' line
			// and leave bytes null.
			advance(); // load the first line of the sequence
			// Keeps only the first word: for '>chr1 human' the name is 'chr1 human', i is 4 and
			// 'chr1' is returned; after trim i is never 0, so -1 returns the whole name.
			if (i > 0) {
				return (name.substring(0, i));
			} else {
				return (name);
			}
		}


		public boolean seekNextHeader () throws IOException {
			String line = reader.getLookAheadLine();

			// Consumes every line before the next '>' but leaves the header itself unread, so
			// repeated calls stop on the same header.
			while (line != null && !line.startsWith(">")) {
				reader.readLine();
				line = reader.getLookAheadLine();
			}

			return(line != null);
		}

		private void advance () {
			// Within a line only the index moves; a new line is loaded once index reaches the last
			// byte.
			if (bytes != null && (index < bytes.length - 1)) {
				++index;
			} else {
				String line = reader.getLookAheadLine();
				while (true) { // skip comment or empty lines
					try {
						// A header or end of input is only peeked at, not consumed, so it stays
						// available to seekNextHeader.
						if (line == null || line.startsWith(">")) {
							break;
						}
						reader.readLine();
					} catch (IOException e) {
						bytes = null;
						error = e;
					}

					line = line.trim();
					if (line.length() > 0) {
						char c0 = line.charAt(0);
						// Lines starting with '!', '#' or ',' count as comments and are skipped,
						// like blank ones.
						if (c0 != '!' && c0 != '#' && c0 != ',') {
							break; // sequence line
						}
					}
					line = reader.getLookAheadLine();
				}


				// update line count and read sequence
				if (line == null || line.startsWith(">")) { // end of sequence
					bytes = null;
				} else {
					++lineNumber;
                    // Both '.' and '-' become N before conversion, so 'AC-.G' turns into 'ACNNG'.
                    line = line.replace('.', 'N');
                    line = line.replace('-', 'N');
                    bytes = AlphabetTools.convertToBytes(line, alphabet);

					checkUnknownCharacters(line);
					index = 0;
				}
			}
		}

		private void checkUnknownCharacters(String line) {
			// A byte of -1 is taken as a character the alphabet lacks, and the character at that
			// same index is reported; lineNumber counts sequence lines across the whole reader,
			// not headers or comments.
			int ix = ArrayTools.indexOf(bytes, (byte) -1);
			if (ix > -1) {
				throw new IllegalArgumentException(String.format("Found a sequence in line number %d that contains the unknown character '%s'\n%s", lineNumber, line.charAt(ix), line));
			}
		}


		/*
		* Returns the next byte in the array.
		*
		* @return a <code>byte</code>
		* @exception java.util.NoSuchElementException if no more characters exist
		*/
		public byte next () {
			if (bytes == null) {
				throw (new NoSuchElementException());
			}
			// Read before advancing, because advance may replace bytes with the next line or null.
			byte b = bytes[index];
			advance();
			return (b);
		}


		/*
		* Returns <code>true</code> if more elements exists in the iterations
		*
		* @return <code>true</code> if more elements exists in the  iterations
		*/
		public boolean hasNext () {
			return (bytes != null);
		}

		/*
		* Method for fast retrieval of characters in an array.
		*/
		public int fill (byte[] bc) {
			return (fill(bc, 0, bc.length));
		}


		public int fill (byte[] bc, int startIndex, int length) {
			int endIndex = startIndex + length;
			int i = startIndex;
			// Stops early when the record ends: asking for 10 bytes from startIndex 0 with 6 left
			// returns 6 and leaves bc[6] to bc[9] untouched.
			while (i < endIndex) {
				if (hasNext()) {
					bc[i++] = next();
				} else {
					break; // no more data
				}
			}

			// returns length filled with the remaining characters
			return (i - startIndex);
		}


		public void moveTo (int index) {
			throw (new UnsupportedOperationException()); // not implemented
		}

		public int getPosition () {
			throw (new UnsupportedOperationException()); // not implemented
		}

        /**
         * While reading a sequence from a Fasta file, a parsing error might occur. This
         * error is stored in this object. This method returns it.
         * @return the error
         */
        public IOException getError(){
            // Set only when a readLine call inside advance fails, and null otherwise.
            return error;
        }
	}

}
