/*
 * Reads FASTQ records (a header, sequence lines, a '+' line, then quality lines) from one reader
 * and builds each through an NGSSequenceFactory. It parses one record ahead: the constructor and
 * every next call run getNext, so hasNext only checks whether a buffered record exists. Sequence
 * lines run until a line starting with '+', and quality lines until a line starting with '@'. The
 * reader is closed as soon as its lookahead is empty.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.io.parser.LookAheadBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

/** An iterator over Illumina based .fastq files */
public final class FastqSequenceIterator extends AbstractProgressMeasurable
		implements SequenceStreamIterator<BasicSequence> {

	private final LookAheadBufferedReader reader;
	private final NGSSequenceFactory factory;
	/**
	 * Record handed out by the next call to next; null once the input is exhausted or a record is
	 * cut short.
	 */
	private BasicSequence nextSequence;
	private final StringBuilder qualityScores, sequenceData;
	private long bytesProcessed;
	private long fileSize;
	private long sequenceProcessed;

	public FastqSequenceIterator(Reader reader,
			FastQTools.QualityScoreType type) throws IOException {
		this(NGSSequenceFactory.createIlluminaFactory(false, false, type),
				reader, 0);
	}

	public FastqSequenceIterator(NGSSequenceFactory factory, Reader reader)
			throws IOException {
		this(factory, reader, 0);
	}

	public FastqSequenceIterator(NGSSequenceFactory factory, Reader reader,
			long fileSize) throws IOException {
		this.reader = new LookAheadBufferedReader(reader);
		if (this.reader.getLookAheadLine() == null)
			this.reader.close();
		this.factory = factory;
		qualityScores = new StringBuilder();
		sequenceData = new StringBuilder();
		this.fileSize = fileSize;
		sequenceProcessed = 0;
		// Because the first record is parsed here, a malformed start surfaces as a
		// SequenceParseException from the constructor.
		nextSequence = getNext();
	}

	@Override
	public boolean hasNext() {
		return nextSequence != null;
	}

	@Override
	public BasicSequence next() {
		if (!hasNext())
			throw new NoSuchElementException();
		BasicSequence tmp = nextSequence;
		// The following record is parsed before returning, so bytesProcessed runs one record ahead
		// of what the caller has received.
		nextSequence = getNext();
		if (progressMeasurer != null) {
			sequenceProcessed += 1;
			if ((sequenceProcessed & 0x3FF) == 0)
				setProgress(bytesProcessed / (double) fileSize);
		}
		return tmp;
	}

	private BasicSequence getNext() {
		try {
			sequenceData.setLength(0);
			qualityScores.setLength(0);

			// Each end-of-input check between record parts returns null when the input stops
			// mid-record, so a truncated final record is dropped instead of reported.
			if (isAtEof())
				return null;

			String line = reader.readLine();
			bytesProcessed += line.length() + EOF_LEN;
			// Drops the leading '@', so "@r1/1" gives "r1/1".
			String name = line.substring(1).trim();

			if (isAtEof())
				return null;

			// Sequence data (may be split over multiple lines)
			do {
				line = reader.readLine();
				bytesProcessed += line.length() + EOF_LEN;
				sequenceData.append(line.trim());
			} while (reader.getLookAheadLine() != null
					&& !reader.getLookAheadLine().startsWith("+"));

			// skip over the '+' line
			if (isAtEof())
				return null;
			// The '+' line is read but not counted in bytesProcessed.
			reader.readLine();

			// quality data (may be split over multiple lines)
			if (isAtEof())
				return null;
			do {
				line = reader.readLine();
				bytesProcessed += line.length() + EOF_LEN;
				qualityScores.append(line.trim());
			} while (reader.getLookAheadLine() != null
					&& !reader.getLookAheadLine().startsWith("@"));

			BasicSequence seq = factory.createIlluminaSequence(name,
					sequenceData, qualityScores);
			return seq;
		} catch (IOException e) {
			throw new SequenceParseException(e);
		}
	}

	/**
	 * Closes the reader as a side effect when no line remains, so reaching the end releases it
	 * without a call to close.
	 */
	private boolean isAtEof() throws IOException {
		if (reader.getLookAheadLine() == null) {
			reader.close();
			return true;
		}
		return false;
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

	private static final int EOF_LEN = Platform.getLineSeparator().length();

}
