/*
 * Walks FASTA records one at a time from a sequence reader and, optionally, a parallel quality
 * reader holding the records in the same order, and builds each record through an
 * NGSSequenceFactory. Both readers are wrapped in LookAheadBufferedReader, so a record ends when
 * the next line begins with '>' or the input runs out, and hasNext only peeks at those lookahead
 * lines. Lines beginning with '!', '#' or ',' are skipped. When a file size is given, progress is
 * reported from an estimate of the bytes consumed.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.LookAheadBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

/**
 * Iterator for Fasta formatted reads.
 * 
 */
public final class FastaSequenceIterator extends AbstractProgressMeasurable
		implements SequenceStreamIterator<BasicSequence> {

	/**
	 * readerQual is null when there is no quality input, and every quality step is then skipped.
	 */
	private final LookAheadBufferedReader reader, readerQual;
	private final NGSSequenceFactory factory;
	private long bytesProcessed;
	private final long fileSize;
	private long sequenceProcessed;
	/**
	 * Reused across calls and cleared at the start of each next.
	 */
	private final StringBuilder seqData, qualData;

	public FastaSequenceIterator(Reader reader) throws IOException {
		this(NGSSequenceFactory.createFastaFactory(false), reader, null, 0);
	}

	public FastaSequenceIterator(Reader reader, long fileSize)
			throws IOException {
		this(NGSSequenceFactory.createFastaFactory(false), reader, null,
				fileSize);
	}

	public FastaSequenceIterator(Reader reader1, Reader reader2)
			throws IOException {
		this(NGSSequenceFactory.createFastaFactory(false), reader1, reader2, 0);
	}

	public FastaSequenceIterator(NGSSequenceFactory factory, Reader reader)
			throws IOException {
		this(factory, reader, null, 0);
	}

	public FastaSequenceIterator(NGSSequenceFactory factory, Reader reader,
			long fileSize) throws IOException {
		this(factory, reader, null, fileSize);
	}

	public FastaSequenceIterator(NGSSequenceFactory factory, Reader reader,
			Reader readerQual) throws IOException {
		this(factory, reader, readerQual, 0);
	}

	public FastaSequenceIterator(NGSSequenceFactory factory, Reader reader,
			Reader readerQual, long fileSize) throws IOException {
		this.reader = new LookAheadBufferedReader(reader);
		this.readerQual = (readerQual != null) ? new LookAheadBufferedReader(
				readerQual) : null;

		// With no first line, the reader is closed at once and hasNext reports false from the
		// start.
		if (this.reader.getLookAheadLine() == null)
			this.reader.close();

		this.factory = factory;
		seqData = new StringBuilder();
		qualData = new StringBuilder();
		this.fileSize = fileSize;
		bytesProcessed = 0;
		sequenceProcessed = 0;

		// A measurer is installed only for a positive fileSize, which keeps the progress division
		// in next away from zero.
		if (fileSize > 0)
			setActivity(new ProgressMeasurer());
	}

	@Override
	public boolean hasNext() {
		if (readerQual == null)
			return hasNext(reader);
		// With a quality reader, iteration stops as soon as either input is exhausted.
		return hasNext(reader) && hasNext(readerQual);
	}

	@Override
	public BasicSequence next() {
		if (!hasNext())
			throw new NoSuchElementException();

		try {
			seqData.setLength(0);
			qualData.setLength(0);
			String line;

			// Skip past possible comment lines in quality fasta
			if (readerQual != null) {
				do {
					line = readerQual.readLine();
					bytesProcessed += line.length() + EOF_LEN;
				} while (skipThisLine(line));
			}

			// Skip past possible comment lines in fasta
			do {
				line = reader.readLine();
				bytesProcessed += line.length() + EOF_LEN;
			} while (skipThisLine(line));

			// Drops the first character, expected to be '>', so ">read1 x " yields "read1 x".
			final String name = line.substring(1).trim();

			// Stops before the next header without consuming it, leaving it as the lookahead line
			// for the following call.
			while (hasNext(reader) && !reader.getLookAheadLine().startsWith(">")) {
				line = reader.readLine();
				bytesProcessed += line.length() + EOF_LEN;
				if (skipThisLine(line))
					continue;
				seqData.append(line.trim());
			}

			while (readerQual != null && hasNext(readerQual)
					&& !readerQual.getLookAheadLine().startsWith(">")) {
				line = readerQual.readLine();
				bytesProcessed += line.length() + EOF_LEN;
				if (skipThisLine(line))
					continue;
				// Quality lines are joined with one space, so "20 30" and "40" on two lines become
				// "20 30 40", the form getByteArrayFromQualityScoresString expects.
				if (qualData.length() > 0)
					qualData.append(' ');
				qualData.append(line.trim());
			}

			// Once either input has no more lines, both readers are closed together.
			if (!hasNext(reader)
					|| (readerQual != null && !hasNext(readerQual))) {
				reader.close();
				if (readerQual != null)
					readerQual.close();
			}

			if (progressMeasurer != null) {
				sequenceProcessed += 1;
				// Progress is updated every 1024 records, when the low ten bits of the count are
				// zero, such as after records 1024 and 2048.
				if ((sequenceProcessed & 0x3FF) == 0)
					setProgress(bytesProcessed / (double) fileSize);
			}

			if (readerQual == null) {
				return factory.createFastaSequence(name, seqData);

			}
			return factory.createFastaSequence(name, seqData, qualData);

		} catch (IOException e) {
			throw new SequenceParseException(e);
		}
	}

	private boolean hasNext(final LookAheadBufferedReader reader) {
		return reader.getLookAheadLine() != null;
	}

	/**
	 * bytesProcessed assumes every line ended with the platform separator, so the byte count is
	 * only an estimate for files using another separator.
	 */
	private static final int EOF_LEN = Platform.getLineSeparator().length();

	private boolean skipThisLine(String line) {
		// Empty or null lines are not treated as comments; an empty body line is appended and adds
		// nothing.
		if (StringTools.isEmptyOrNull(line))
			return false;
		// Skip "comment" lines
		char c = line.charAt(0);
		return c == '!' || c == '#' || c == ',';
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			throw new SequenceParseException(e);
		}
	}

}
