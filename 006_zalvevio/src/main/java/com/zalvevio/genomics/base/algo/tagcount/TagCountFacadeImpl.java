/*
 * Builds tag counters over several inputs: sequences or a FASTA file run through an external
 * counting program, an existing output file, an in-memory output string, or plain arrays. Counters
 * backed by the program write any sequences to a temporary FASTA file and run the program on it
 * during countTags. They then parse its output file through readTag and readInt, and cleanup
 * deletes the temporary files each counter owns. The two static parsers define the text format:
 * whitespace-separated DNA tags and non-negative decimal integers.
 */
package com.zalvevio.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyTools;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountAlgoParametersInterpreter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountFacade;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCounter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class TagCountFacadeImpl extends TagCountFacade {

	/**
	 * Used both to parse tag symbols into indices and to convert array tags to bytes, so both
	 * paths share one symbol encoding.
	 */
	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
	private static final String PROJECT = "genomics-base";
	private static final String PROGRAM = "tag_count";
	
	public TagCounter createTagCounter(final ApplicationContext applicationContext,
			final AlgoParameters parameters, SequenceList sequences, Activity activity) throws InterruptedException, AlgoException {
		// The FASTA file is written right away rather than in countTags, so a write failure
		// surfaces when the counter is created.
		final File fastaFile = createFastaFile(sequences.asIoListofBasicSequences().iterator(), sequences.size(), activity);
		return new AbstractReadingTagCounter() {
			
			private File file;

			@Override
			protected long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException {
				file = callNgsCell(applicationContext, fastaFile, parameters, activity);
				// The input FASTA is no longer needed once the program has written its output. The
				// output file's length becomes the progress denominator.
				fastaFile.delete();
				return file.length();
			}

			@Override
			protected Reader createReader() throws IOException {
				return new FileReader(file);
			}

			// Deletes both temporary files. The output file is still null if countTags never ran.
			@Override
			protected void disposeInner() {
				if (file != null) {
					file.delete();
				}
				if (fastaFile != null) {
					fastaFile.delete();
				}
			}
		};
	}

	@Override
	public TagCounter createTagCounter(final ApplicationContext applicationContext,
									   final AlgoParameters parameters, Iterator<BasicSequence> sequences,
									   long size, Activity activity) throws InterruptedException, AlgoException {
		final File fastaFile = createFastaFile(sequences, size, activity);
		return new AbstractReadingTagCounter() {

			private File file;

			@Override
			protected long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException {
				// Same lifecycle as the SequenceList variant: run the program, delete the input
				// FASTA, return the output length.
				file = callNgsCell(applicationContext, fastaFile, parameters, activity);
				fastaFile.delete();
				return file.length();
			}

			@Override
			protected Reader createReader() throws IOException {
				return new FileReader(file);
			}

			@Override
			protected void disposeInner() {
				if (fastaFile != null) {
					fastaFile.delete();
				}
				if (file != null) {
					file.delete();
				}
			}
		};
	}

	/**
	 * The caller's FASTA file is used as it stands and never deleted; this counter owns only the
	 * program output.
	 */
	public TagCounter createTagCounter(final ApplicationContext applicationContext, 
			final AlgoParameters parameters, final File fastaFile) {
		return new AbstractReadingTagCounter() {

			private File file;

			@Override
			protected long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException {
				file = callNgsCell(applicationContext, fastaFile, parameters, activity);
				return file.length();
			}

			@Override
			protected Reader createReader() throws IOException {
				return new FileReader(file);
			}

			@Override
			protected void disposeInner() {
				if (file != null) {
					file.delete();
				}
			}
		};
	}
	
	/**
	 * Reads an existing output file. Disposal is the inherited no-op, so the file is left in
	 * place.
	 */
	public TagCounter createTagCounter(final File tagCountOutput) {
		return new AbstractReadingTagCounter() {

			@Override
			protected long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException {
				return tagCountOutput.length();
			}

			@Override
			protected Reader createReader() throws IOException {
				return new FileReader(tagCountOutput);
			}
		};
	}

	public TagCounter createTagCounter(final String tagCountsOutput) {
		return new AbstractReadingTagCounter() {

			@Override
			protected long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException {
				// The string length in characters is the progress denominator, the same unit the
				// counting reader reports.
				return tagCountsOutput.length();
			}

			@Override
			protected Reader createReader() throws IOException {
				return new StringReader(tagCountsOutput);
			}
		};
	}

	/**
	 * Checks up front that the three arrays are parallel and that each row holds exactly
	 * counts[row] indices, so iteration and streaming can index them without further checks. Tags
	 * are converted to bytes with the DNA alphabet when they are read.
	 */
	public TagCounter createTagCounter(final String[] tags, final int[] counts, final int[][] inputIndices) {
		if (tags.length != counts.length) throw new IllegalArgumentException();
		if (tags.length != inputIndices.length) throw new IllegalArgumentException();
		for (int row = 0; row < counts.length; ++row) {
			if (inputIndices[row].length != counts[row]) {
				throw new IllegalArgumentException("Invalid number of input indices in row " + row);
			}
		}
		return new AbstractTagCounter() {

			@Override
			protected boolean countTagsInner(Activity activity) throws InterruptedException, AlgoException {
				return 0 < tags.length;
			}

			@Override
			protected TagCountsIterator createIteratorInner(Activity activity) {
				return new MockTagCountsIterator(tags, counts, inputIndices);
			}

			@Override
			protected void streamTagCountsInner(TagCountsReceiver receiver, boolean includeInputIndices, Activity activity)
					throws InterruptedException, AlgoException {
				for (int row = 0; row < tags.length; ++row) {
					receiver.tag(AlphabetTools.convertToBytes(tags[row], DNA), counts[row]);
					if (includeInputIndices) {
						for (int index : inputIndices[row]) {
							receiver.inputIndex(index);
						}
					}
					receiver.tagDone();
				}
				receiver.allDone();
			}
		};
	}

	/**
	 * Walks the parallel arrays by row, starting before the first row. step moves by array row
	 * rather than by reading a stream, so a row's indices may be left unread without disturbing
	 * later rows.
	 */
	private static final class MockTagCountsIterator implements TagCountsIterator {

		final String[] tags;
		final int[] counts;
		final int[][] inputIndices;

		private int row = -1;
		private int indicesReturned = 0;

		MockTagCountsIterator(String[] tags, int[] counts, int[][] inputIndices) {
			this.tags = tags;
			this.counts = counts;
			this.inputIndices = inputIndices;
		}

		public byte[] getTag() {
			checkState();
			return AlphabetTools.convertToBytes(tags[row], DNA);
		}

		public int getTagCount() {
			checkState();
			return counts[row];
		}

		public int nextInputIndex() throws InterruptedException, AlgoException {
			checkState();
			if (indicesReturned == inputIndices[row].length) {
				throw new NoSuchElementException();
			}
			return inputIndices[row][indicesReturned++];
		}

		public boolean step() throws InterruptedException, AlgoException {
			// With no tags, row -1 equals tags.length - 1 and step returns false at once. After
			// the last row, row stays put and later calls keep returning false.
			if (row == tags.length - 1) {
				return false;
			}
			++row;
			indicesReturned = 0;
			return true;
		}

		private void checkState() {
			if (row < 0) {
				throw new IllegalStateException("next() has not been called yet");
			}
		}

		public void cleanup() {
		}
	}

	/**
	 * Skips leading whitespace, then collects DNA symbol indices until whitespace or end of input,
	 * consuming the whitespace character that ends the tag. It returns the number of symbols
	 * added, which is 0 only when input ends before any symbol. Example: on "  ACG 5" it adds
	 * three indices, consumes the space after G and returns 3, leaving the reader at '5'. A
	 * non-DNA character throws, with the collector size as the error offset.
	 */
	static int readTag(Reader reader, int line, ByteList byteCollector) throws IOException, ParseException {
		int symbolsRead = 0;
		for (int i; 0 <= (i = reader.read()); ) {
			char c = (char) i;
			if (c == ' ' || c == '\n' || Character.isWhitespace(c)) {
				if (symbolsRead != 0) break;
			} else {
				byte symbolIndex = DNA.getSymbolIndex(c);
				if (symbolIndex < 0) {
					throw new ParseException("Illegal symbol in tag on line " + line + ": " + c, byteCollector.size());
				}
				byteCollector.add(symbolIndex);
				symbolsRead++;
			}
		}
		return symbolsRead;
	}
	
	/**
	 * Parses an unsigned decimal the same way: leading whitespace is skipped, digits are
	 * accumulated, and the next whitespace stops the read and is consumed. For " 42\n" the result
	 * goes 4, then 42, and the newline ends the read. A sign or any other character throws. End of
	 * input before any digit also throws, so a truncated record is a parse error rather than a 0.
	 */
	static int readInt(Reader reader, int line) throws IOException, ParseException {
		int digitsRead = 0;
		int result = 0;
		for (int i; 0 <= (i = reader.read()); ) {
			char c = (char) i;
			if (c == ' ' || c == '\n' || Character.isWhitespace(c)) {
				if (digitsRead != 0) break;
			} else {
				if ('0' <= c && c <= '9') {
					result = 10 * result + (c - '0');
					digitsRead++;
				} else {
					throw new ParseException("Illegal char in integer on line " + line + ": " + c, digitsRead);
				}
			}
		}
		if (digitsRead == 0) {
			throw new ParseException("Unexpected end of file at line " + line, 0);
		}
		return result;
	}
	
	/**
	 * Writes the sequences to a temp file with anonymous headers; sequenceCount is cast to int for
	 * the writer. On failure the stream is closed and the partial file deleted before the error is
	 * wrapped with a message built by DiskSpaceTools.
	 */
	private static File createFastaFile(Iterator<BasicSequence> sequences, long sequenceCount, Activity activity)
			throws AlgoException {
		File fastaFile = null;
		OutputStream out = null;
		try {
			fastaFile = File.createTempFile("clc", ".fasta");
			out = new BufferedOutputStream(new FileOutputStream(fastaFile));
			FastaWriter.writeFasta(sequences, out, FastaWriter.HeaderType.ANONYMOUS, false, (int) sequenceCount, activity);
			out.close();
			return fastaFile;
		} catch (IOException e) {
			if (out != null) { try { out.close(); } catch (IOException e1) { } }
			if (fastaFile != null) { fastaFile.delete(); }
			throw new AlgoException(DiskSpaceTools.getWriteFailedMessage(e, fastaFile) + " from " + PROGRAM + " program", e);
		}
	}

	/**
	 * Runs the program and returns a new temp file, passing a writer to that file to runCommand as
	 * the output sink. A non-null last line from runCommand is treated as abnormal termination,
	 * and its text goes into the error.
	 */
	private static File callNgsCell(ApplicationContext applicationContext, File fastaFile,
									AlgoParameters parameters, Activity activity) throws AlgoException, InterruptedException {
		try {
			String[] cmd = getTagCountCmd(applicationContext, fastaFile, parameters);
			File results = File.createTempFile("clc", ".txt");
			BufferedWriter output = new BufferedWriter(new FileWriter(results));
			String lastLine = PowerAssemblyTools.runCommand(cmd, activity, output);
			// Closing flushes the buffered writer, so the file length the caller reads covers all
			// output.
			output.close();
			if (lastLine != null) {
				throw new AlgoException(PROGRAM + " program terminated prematurely: " + lastLine);
			}
			return results;
		} catch (IOException e) {
			throw new AlgoException(PROGRAM + " program could not write to file: " + e.getMessage());
		}
	}
	
	/**
	 * Builds the argument vector: executable path, -m with the minimum tag count, -r when reverse
	 * is treated as identical to forward, then the input path. Example: a minimum of 2 with
	 * reverse set gives exe, -m, 2, -r, input.
	 */
	private static String[] getTagCountCmd(ApplicationContext applicationContext, File inputFile, AlgoParameters params) {
		TagCountAlgoParametersInterpreter interpreter = new TagCountAlgoParametersInterpreter(params);
		List<String> cmd = new ArrayList<String>();
		String pluginId = "";

		// get file reference to underlying program
		File exec = NativeExecutables.getInstance().getExecutableFile(pluginId, PROJECT, applicationContext, PROGRAM);

		// add command
		cmd.add(FileUtil.getShortPathName(exec.getAbsolutePath()));
		cmd.add("-m"); cmd.add(Integer.toString(interpreter.getMinimumTagCount()));
		if (interpreter.getReverseIdenticalToForward())
			cmd.add("-r");
		cmd.add(FileUtil.getShortPathName(inputFile.getAbsolutePath()));
		return cmd.toArray(new String[cmd.size()]);
	}

}
