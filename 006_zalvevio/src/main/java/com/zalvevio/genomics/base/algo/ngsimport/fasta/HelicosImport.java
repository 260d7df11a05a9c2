/*
 * Parses FASTA text into sequences added to a list builder, from one reader or from two readers
 * read in lockstep. processRead consumes lines until the next line is a header or the input ends,
 * and fills a shared SequenceBuilder that the caller then finishes into a BasicSequence. A byte
 * counter is shared across reads, and at intervals it updates progress and checks for
 * cancellation.
 */
package com.zalvevio.genomics.base.algo.ngsimport.fasta;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.io.parser.LookAheadBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

public class HelicosImport
{
	/**
	 * Each line is counted as its length plus the platform separator length, so the byte count is
	 * an estimate of position in the file.
	 */
	private static final int EOF_LENGTH = Platform.getLineSeparator().length();

	public HelicosImport()
	{
	}

	public void getSequences2(Reader reader, SequenceListBuilder seqListBuilder, Activity progressMeasurer, long totalFileSize, boolean discardName ) throws IOException, InterruptedException
	{
		SingleLong bytesRead = new SingleLong( 0 );
		
		int lineNumber = 0;
		boolean done = false;
		LookAheadBufferedReader lookAheadReader = new LookAheadBufferedReader( reader );
		SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		while (!done)
		{
			done = processRead(lookAheadReader, builder, bytesRead, discardName);
			BasicSequence bs = builder.finishBasic();
			seqListBuilder.addSequence(bs);
			// The counter counts records, not lines; with the post-increment test, progress and
			// cancellation are checked once every 1002 records.
			if (lineNumber++ > 1000)
			{
				lineNumber = 0;
				progressMeasurer.checkStop();
				progressMeasurer.setProgress((double)bytesRead.n / (double)totalFileSize);
			}
		}
		progressMeasurer.setProgress(1); 
	}
	
	public void getSequences2(BufferedReader reader1, BufferedReader reader2, SequenceListBuilder seqListBuilder, Activity progressMeasurer, long totalFileSize, boolean discardName) throws IOException, InterruptedException, ParseException
	{
		SingleLong bytesRead = new SingleLong( 0 );
		int lineNumber = 0;
		boolean file1done = false;
		boolean file2done = false;
		LookAheadBufferedReader lookAheadReader1 = new LookAheadBufferedReader(reader1);
		LookAheadBufferedReader lookAheadReader2 = new LookAheadBufferedReader(reader2);
		
		SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		
		// Each pass adds the forward record, then the reverse one, so mates sit next to each other
		// in the list; the loop ends as soon as either reader is exhausted.
		while (!file1done && !file2done )
		{
			file1done = processRead(lookAheadReader1, builder, bytesRead, discardName);
			BasicSequence bs = builder.finishBasic();
			seqListBuilder.addSequence(bs);
			file2done = processRead(lookAheadReader2, builder, bytesRead, discardName);
			bs = builder.finishBasic();
			seqListBuilder.addSequence(bs);
			// Here the check runs once every 502 pairs, which is about 1004 records.
			if (lineNumber++ > 500)
			{
				lineNumber = 0;
				progressMeasurer.checkStop();
				progressMeasurer.setProgress((double)bytesRead.n / (double)totalFileSize);
			}
		}
		progressMeasurer.setProgress(1); 
		// Reaching the end of one file but not the other means the read counts differ.
		if (file1done != file2done) throw new ParseException("Files don't contain same number of reads.", -1);
		reader1.close();
		reader2.close();
	}

	// Reads one FASTA record into the builder; returns true when the input is exhausted.
	private boolean processRead(LookAheadBufferedReader reader, SequenceBuilder builder, SingleLong bytesRead, boolean discardName) throws IOException
	{
		// Lines starting with '!', '#' or ',' are skipped, a '>' line sets the name unless names
		// are discarded, and other non-empty lines are trimmed and appended with '.' and '-'
		// turned into 'N'.
		boolean done = false;
		while (!done)
		{
			String line = reader.readLine();

			if (line != null) bytesRead.n += line.length()+EOF_LENGTH;
			if (line != null && line.length() > 0)
			{
				char c = line.charAt(0); 
				// continue skips the look-ahead test below, so a header or comment line never ends
				// a record by itself.
				if (c == '!' || c == '#' || c == ',') continue;
				if (line.startsWith(">")) 
				{
					if (!discardName)
					{
						builder.setName( NgsImportHelper.parseFastaName(line) );
					}
					continue;
				}
				line = line.trim();
				line = line.replace('.', 'N');
				line = line.replace('-', 'N');
				builder.addSequenceData(line);
			}
			String lookAhead = reader.getLookAheadLine();
			// The record ends when the next line starts a new header or there is no next line.
			if (lookAhead == null || lookAhead.startsWith(">"))
			{
				done = true;
			}
		}
		// True only when no line remains after this record, which tells the caller to stop.
		if(reader.getLookAheadLine() == null)  return true;
		return false;
	}
}
