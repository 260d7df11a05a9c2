package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.BoundedReader;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.io.IOException;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * This class contains methods for importing sequences from Fasta files.
 * 
 */
public final class FastaReader {


	/**
	 * The size of the buffer used by the bounded reader.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
	private static final String GAP_PATTERN_STRING = "-"; 
	private static final Pattern GAP_PATTERN = Pattern.compile(GAP_PATTERN_STRING);
	// The name in the sequence.
	private static final Pattern NAME_ID_PATTERN = Pattern.compile(">\\s+NAME\\s+[=].*");
	private static final Pattern NAME_ID_REMOVE_PATTERN = Pattern.compile(">\\s+NAME\\s+[=]\\s+");
	
	private BoundedReader boundedReader;
	
	private NumberFormat nf = NumberFormat.getIntegerInstance();

	/**
	 * These are header prefixes that parseNameAndDesc checks; the repeated entries do not change
	 * the result.
	 */
	private static final String[] BLAST_HEADERS = {"gb|", "emb|", "dbj|", "sp|", "pir|", "prf|", "gb|", "sp|", "pdb|", "pat|", "bbs|", "gnl|", "ref|", "lcl|", "gi|" };
	
	// =============== Public Methods ===============

	
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param sc The SequenceConsumer which will get the data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, SequenceConsumer sc) throws IOException, ParseException {
		try {
			// An interruption is swallowed here, so this overload just returns with whatever was
			// consumed so far.
			parse(r, null, sc, new ProgressMeasurer());
		} catch (InterruptedException e) {
			// nothing.
		}
	}
	
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param sc The SequenceConsumer which will get the data.
	 * @param totalSizeFile The total size of the file
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, SequenceConsumer sc, long totalSizeFile) throws IOException, ParseException, InterruptedException {
		parse(r, null, sc, new ProgressMeasurer(), totalSizeFile);
	}
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param sc The SequenceConsumer which will get the data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, Alphabet alpha, SequenceConsumer sc) throws IOException, ParseException, InterruptedException {
		parse( r, alpha, sc, null );
	}
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param sc The SequenceConsumer which will get the data.
	 * @param totalSizeFile 
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, Alphabet alpha, SequenceConsumer sc, long totalSizeFile) throws IOException, ParseException, InterruptedException {
		parse( r, alpha, sc, null, totalSizeFile );
	}

	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param act The Activity for recording the progress of the import.
	 * @param sc The SequenceConsumer which will get the data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, SequenceConsumer sc, Activity act) throws IOException, ParseException, InterruptedException {
		parse( r, null, sc, act );
	}
	
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param act The Activity for recording the progress of the import.
	 * @param sc The SequenceConsumer which will get the data.
	 * @param totalSizeFile The total size of the file
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, SequenceConsumer sc, Activity act, long totalSizeFile) throws IOException, ParseException, InterruptedException {
		parse( r, null, sc, act, totalSizeFile );
	}
	
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param act The Activity for recording the progress of the import.
	 * @param sc The SequenceConsumer which will get the data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, Alphabet alpha, SequenceConsumer sc, Activity act) throws IOException, ParseException, InterruptedException {
		// A size of -1 means unknown, so only the sequence count is reported, not fractional
		// progress.
		parse( r, alpha, sc, act, -1 );
	}
		
	/**
	 * Perform a Fasta parse of the given input
	 * @param r the reader
	 * @param act The Activity for recording the progress of the import.
	 * @param sc The SequenceConsumer which will get the data.
	 * @param totalSizeFile The total size of the file
	 * @throws IOException
	 * @throws ParseException
	 */
	public static void parse(Reader r, Alphabet alpha, SequenceConsumer sc, Activity act, long totalSizeFile) throws IOException, ParseException, InterruptedException {
		// The alphabet is set on the consumer before parsing starts.
		sc.setAlphabet( alpha );
		FastaConsumer fc = new SequenceConsumerAsFastaConsumer(sc);
		parse(r, alpha, fc, act, totalSizeFile);
	}
	
	public static void parse(Reader r, Alphabet alpha, FastaConsumer fc, Activity act, long totalSizeFile) throws IOException, ParseException, InterruptedException {
		new FastaReader(r).getAll(fc, act, totalSizeFile);
	}


	
	private FastaReader(Reader r){
		this.boundedReader = new BoundedReader(r, BUFFER_SIZE);
	}

	
	/**
	 * Adapts a SequenceConsumer. Gaps in the first sequence are dropped silently. Once a second
	 * sequence has started, any symbols containing "-" are rejected.
	 */
	private static class SequenceConsumerAsFastaConsumer implements FastaConsumer {

		private final SequenceConsumer sc;
		// We do not save if we have seen exactly ONE sequence/character.
		// Instead we hold on to make sure we do NOT see a second sequence, 
		// before we allow parsing the gap character. Instead we throw a
		// FastaConsumerException.
		private boolean hasSeenAtLeastOneSequence = false;
		private boolean hasSeenAtLeastTwoSequences = false;
		
		protected SequenceConsumerAsFastaConsumer(SequenceConsumer sc){
			this.sc = sc;
		}
		
		@Override
		public void consumeHeader( String header ){
			String name;
			String description = null;
			// A header of the form "> NAME = x" uses everything after "= " as the name and has no
			// description.
			if( NAME_ID_PATTERN.matcher(header).find() ){
				name = NAME_ID_REMOVE_PATTERN.matcher(header).replaceFirst("");
			} else {
				Pair<String,String> head = FastaReader.parseNameAndDesc(header);
				name = head.left();
				description = head.right();
			}
			sc.consumeName(name.trim());
			if( description != null )
				sc.consumeDescription(description);
		}

		public boolean isConsumingSequence() {
			return sc.isConsumingSequence();
		}

		public void startConsumingSequence() {
			sc.startConsumingSequence();
			if (hasSeenAtLeastOneSequence)
				hasSeenAtLeastTwoSequences = true;
			hasSeenAtLeastOneSequence = true;
		}

		public void consumeSymbols( String symbols ){
			// Error checking.
			if (hasSeenAtLeastTwoSequences && symbols.contains(GAP_PATTERN_STRING))
				throw new FastaConsumerException( "Found GAP in Fasta format. Use Fasta Alignment importer.");
			symbols = GAP_PATTERN.matcher(symbols).replaceAll("");
			sc.consumeSymbols(symbols);
		}
		
		@Override
		public boolean stopConsuming(){
			return false;
		}
		
	}
	
	public static interface FastaConsumer {
		void consumeHeader( String header );
		boolean isConsumingSequence();
		void startConsumingSequence();
		void consumeSymbols( String symbols );
		default boolean stopConsuming(){return false;} // Normally a consumer should accept consuming all sequences. 
	}

	/**
	 * This exception is unchecked; getAll turns it into a ParseException carrying the line number.
	 */
	public static class FastaConsumerException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public FastaConsumerException( String msg ) {
			super( msg );
		}
	}

	/**
	 * Lines come in bounded chunks of at most BUFFER_SIZE characters, so a long line arrives in
	 * several pieces. Text before the first '>' is skipped. An empty input returns without error.
	 * Input that has text but no '>' throws a ParseException at offset 0.
	 */
	private void getAll(FastaConsumer fc, Activity progMeas, long totalSizeFile) throws IOException, ParseException, InterruptedException {

		// Read first line
		String line = boundedReader.readBoundedLine();
		boolean hasSeenGreaterThan = false;
		int count = 0;
		long bytecount = 0;
		double progress = 0;		

		// Skip until beginning of first fasta.
		while (line != null) {
			if (progMeas != null) 
				progMeas.checkStop();
			// Start of a new sequence
			if( line.startsWith(">") ) {
				break;
			}
			while(boundedReader.isPartialLine()) {
				boundedReader.readBoundedLine();
			}
			line = boundedReader.readBoundedLine();
			if( line == null ) {
				throw new ParseException( "Unexpected end of file", 0 );
			}
			// Byte counts use line lengths without terminators, so progress is only approximate.
			bytecount+=line.length();
		}

		// Read the Fasta file.
		while (line != null) {

			if (fc.stopConsuming()) {
				if (totalSizeFile != -1 && progMeas != null)
					progMeas.setProgress(1.0);
				break;
			}
			bytecount+=line.length();
			if (progMeas != null) 
				progMeas.checkStop();
			// Start of a new sequence
			if( line.startsWith(">") ) {
				// A header line is joined in full so it is never split across chunks.
				if (boundedReader.isPartialLine())
					line += boundedReader.readLine();
				hasSeenGreaterThan = true;
				if (progMeas != null && fc.isConsumingSequence()) {
					// The progress text is updated for each of the first 999 sequences, then for
					// every 1024th.
					if (++count < 1000 || ((count & 1023) == 0)) {
						progMeas.setCurrentActivity(StringTools.getCountString(count, "sequence", nf) + " read");
						if (totalSizeFile != -1) {
							progress = (double)bytecount/(double)totalSizeFile;
							progMeas.setProgress(progress);
						}
					}
				}
				fc.startConsumingSequence();
				fc.consumeHeader(line);
				line = boundedReader.readBoundedLine();
				continue;
			} 	

			// Comment lines starting with ';' are skipped along with all of their continuation
			// chunks.
			if( line.startsWith(";") ) {
				// skip lines starting with ;
				while(boundedReader.isPartialLine()) {
					boundedReader.readBoundedLine();
				}
				line = boundedReader.readBoundedLine();
				continue;
			}

			// If we have not seen one, we expect (nothing or) > as first.
			if( ! hasSeenGreaterThan ) {
				throw new ParseException("Missing '>' symbol!", boundedReader.getLineNumber());
			}
			// Read this sequence one bounded line at a time.
			while(line != null && !line.startsWith(">") ) {				
				if( progMeas != null) 
					progMeas.checkStop();
				// Make sure a comment in middle of sequence is correctly parsed.
				if( line.startsWith( ";" ) ){
					while(boundedReader.isPartialLine()) {
						boundedReader.readBoundedLine();
					}
					line = boundedReader.readBoundedLine();
					continue; 
				}
				line = WHITE_SPACE_PATTERN.matcher( line ).replaceAll("");
				try {
					fc.consumeSymbols(line);
				} catch (FastaConsumerException e){
					throw new ParseException(e.getMessage(), boundedReader.getLineNumber());
				}
				line = boundedReader.readBoundedLine();
			}
		}
	}

	/**
	 * This method extracts information on name and description of a Fasta entry.
	 * Examples are given in the body of the method to indicate how different
	 * lines will be parsed.
	 * 
	 */
	public static Pair<String,String> parseNameAndDesc(String line){
		String name; 
		String description = null;

		// Remove > and trim before parsing.
		String nameAndDesc = line.trim().substring(1).trim();
		// count number of | characters .
		// This can be used to distinguish Blast and other methods of numbering sequences.

		boolean moreThanOnePipe = count(nameAndDesc,"|",2);
		boolean onePipe = nameAndDesc.contains("|");
		
		if( hasFastaHeader(line) )
			onePipe = false;

		// A header with a BLAST prefix and at least three pipes falls through to the space split.
		// For example, ">gi|16271361|ref|NP_440122.1| Phosphoenolpyruvate" gives the name
		// "gi|16271361|ref|NP_440122.1|".
		if( hasFastaHeader(line) && moreThanOnePipe && count(nameAndDesc,"|",3))
			moreThanOnePipe = false;

		//>gi|16271361|ref|NP_440122.1| Phosphoenolpyruvate carboxylase [Haemophilus influenzae Rd KW20]
		if (moreThanOnePipe){
			name = nameAndDesc.substring(0,nameAndDesc.lastIndexOf("|")+1).trim();
			description = nameAndDesc.substring(nameAndDesc.lastIndexOf("|")+1).trim();
		} else
			//>gi|16271361 Phosphoenolpyruvate carboxylase [Haemophilus influenzae Rd KW20]
			if (onePipe){
				name = nameAndDesc.substring(0,nameAndDesc.lastIndexOf("|")).trim();
				if (name.trim().equals("")){
					name = "|";	
				}
				description = nameAndDesc.substring(nameAndDesc.lastIndexOf("|")+1).trim();
			} else {
				//	>sp_16271361 Phosphoenolpyruvate carboxylase [Haemophilus influenzae Rd KW20]
				int spaceIndex = nameAndDesc.indexOf(" "); 
				int tabIndex = nameAndDesc.indexOf("\t");
				// The split happens at whichever comes first, a space or a tab.
				if( tabIndex != -1 && ( spaceIndex == -1 || tabIndex < spaceIndex ) )
					spaceIndex = tabIndex;
				if (spaceIndex != -1){
					name = nameAndDesc.substring(0, spaceIndex).trim();
					description = nameAndDesc.substring(spaceIndex+1).trim();
				} else {
					name = nameAndDesc;
				}
			}
		// A blank description is reported as null, never as an empty string.
		if( description!=null && description.trim().equals("") ){
			description = null;
		}
		return Pair.of(name, description);
	}

	private static boolean hasFastaHeader( String line ){
		line = line.trim().substring(1).trim();
		for( String header : BLAST_HEADERS ){
			if (line.startsWith(header))
				return true;
		}
		return false;
	}


	/**
	 * Returns true if `in` holds at least cnt non-overlapping occurrences of pattern. A cnt of 0
	 * or less is always true. For example, ("a|b|c", "|", 2) is true.
	 */
	private static boolean count( String in, String pattern, int cnt ) {
		while (cnt > 0) {
			int i = in.indexOf(pattern);
			if (i == -1)
				break;
			in = in.substring(i + pattern.length());
			-- cnt;
		}

		return cnt == 0;
	}

}
