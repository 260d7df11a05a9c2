/*
 * Feeds a SAM/BAM source read through an htsjdk SamReader into a SamBuilder. The header's program
 * records, read groups and sequence dictionary go in first, then any caller-supplied references,
 * then every alignment record. Records are read on a separate producer thread into a bounded
 * queue, which the calling thread drains. Each record goes either to a caller consumer or to the
 * default dispatch by record flags. Producer failures are rethrown on the calling thread once
 * reading has stopped.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public final class ClcSamReader {
	private ClcSamReader() {

	}

	public static void readSam(SamBuilder builder, SamReader reader) throws ParseException {
		try {
			// Uses the no-op activity; an interruption is swallowed, but the thread's interrupt
			// flag is set again so callers can still see it.
			readSam(builder, reader, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	public static void readSam(SamBuilder builder, SamReader reader, Activity progressMeasurer) throws InterruptedException, ParseException {
		try {
			readHeader(reader, builder);
			readReads(reader, builder, progressMeasurer);
		} catch (SAMFormatException e) {
			throw new ParseException(e.getMessage(), 0);
		} catch (IllegalArgumentException iae) {
			throw new ParseException(iae.getMessage(), 0);
		}
	} 
	
	public static void readSam(SamBuilder builder, SamReader reader, ClcObject[] references, Activity progressMeasurer) throws InterruptedException, ParseException, SAMException, IllegalArgumentException {
		
		readSam(builder, reader, references, progressMeasurer, null);
	}
	
	public static void readSam(SamBuilder builder, SamReader reader, ClcObject[] references, Activity progressMeasurer, Consumer<SAMRecord> samRecConsumer) throws InterruptedException, ParseException, SAMException, IllegalArgumentException {
		try {
			readHeader(reader, builder);
			setReferences(references, builder);
			readReads(reader, builder, progressMeasurer, samRecConsumer);
		} catch (IllegalArgumentException iae) {
			// Here IllegalArgumentException is wrapped as SAMFormatException, unlike the overload
			// without references, which turns both into ParseException.
			throw new SAMFormatException(iae);
		}
	}

	/**
	 * Each element adds one or more named references: a single sequence under its own name, every
	 * member of a sequence list, or one symbol source per chromosome of a track's genome, named
	 * after the chromosome. Objects of any other type are skipped.
	 */
	private static void setReferences(ClcObject[] references, SamBuilder builder) {
		for (ClcObject ref : references) {
			if (ref instanceof BasicSequence) {
				builder.addReferenceSequence((BasicSequence) ref, ref.getName());
			} else if (ref instanceof SequenceList sl) {
				for (BasicSequence bs : sl.asIoListofBasicSequences()) {
					builder.addReferenceSequence(bs, bs.getName());
				}
			} else if (ref instanceof SymbolTrack) {
				for (Chromosome chr : ((SymbolTrack) ref).getGenome().getChromosomes()) {
					builder.addReferenceSequence(((SymbolTrack) ref).getTracklet(chr).asSymbolSource(), chr.getName());
				}
			}
		} 
		
	}

	private static void readReads(SamReader reader, 
								  SamBuilder builder, 
								  Activity progressMeasurer) throws InterruptedException, ParseException , SAMException, IllegalArgumentException {
		
		readReads(reader, builder, progressMeasurer, null);
	}
	private static void readReads(SamReader reader, 
								  SamBuilder builder, 
								  Activity progressMeasurer,
								  Consumer<SAMRecord> samRecConsumer) throws InterruptedException, ParseException , SAMException, IllegalArgumentException {
		long counter = 0;
		SAMRecordIterator iterator = reader.iterator();
		// Bounded to 10,000 records, so the producer blocks on put once it gets that far ahead of
		// the consumer.
		BlockingQueue<SAMRecord> sharedQueue = new LinkedBlockingQueue<SAMRecord>(10000);
		SAMRecordProducer samRecordProducer = new SAMRecordProducer(sharedQueue, iterator);
		Thread prodThread = new Thread(samRecordProducer);
		prodThread.start();
		SAMRecord record;
		try {
			// Exits only when the producer reports done and the queue is empty. Because isDone is
			// checked before isEmpty, a record put just before the producer finished is still
			// drained.
			while(true) 
			{
				record = sharedQueue.peek();
				if (record == null) {
					if (samRecordProducer.isDone()) {
						if (sharedQueue.isEmpty()) {
							break;
						}
					}
				}
				else {
					// This thread is the only taker, so take returns the record just peeked
					// without blocking.
					record = sharedQueue.take();
					if (samRecConsumer != null) {
						samRecConsumer.accept(record);
					}
					else {
						handleSAMRecordDefault(builder, record);
					}
					counter++;
					// Every 10,000 records the activity shows a grouped count, e.g. 20000 becomes
					// "Parsed 20,000 records" in a comma-grouping locale, and checkStop is called.
					if (counter % 10000 == 0) 	{
						progressMeasurer.setCurrentActivity("Parsed " + String.format("%,d", counter) + " records");
						progressMeasurer.checkStop();
					}
				}
			}
		}
		finally {
			// Runs on normal exit and on any exception from the consumer or the activity, asking
			// the producer to stop and closing the iterator.
			samRecordProducer.doStop();
			iterator.close();
		}
		
		// Producer failures surface only after the loop ends. SAMException and
		// IllegalArgumentException keep their type; anything else is wrapped in RuntimeException.
		Exception exception = samRecordProducer.getException();
		if (exception != null) {
			if (exception instanceof SAMException same) {
				throw same;
			}
			else if (exception instanceof IllegalArgumentException iae) {
				throw iae;
			}
			else {
				throw new RuntimeException(exception);
			}
		}
	}

	/**
	 * The order of the checks decides the routing. A secondary record goes to
	 * addSecondaryAlignment even if it is also paired or supplementary. Only records that are
	 * neither secondary, supplementary nor an inlined reference are split by the paired flag.
	 */
	public static void handleSAMRecordDefault(SamBuilder builder, SAMRecord record) throws ParseException {
		if (record.isSecondaryAlignment()) {
			builder.addSecondaryAlignment(record);
		} else if (SamTools.getSupplementaryAlignmentFlag(record)) {
			builder.addSupplementaryAlignment(record);
		} else if (SamTools.isInlinedReference(record)) {
			builder.addPaddedReference(SamTools.createBasicSequence(record), SamTools.extractPadsFromInlinedReference(record));
		} else if (record.getReadPairedFlag()) {
			builder.addReadOfPair(record);
		} else {
			builder.addRead(record);
		}
	}

	/**
	 * Copies records from the iterator into the shared queue until the iterator is exhausted, a
	 * stop is requested or put is interrupted. Any exception is stored rather than thrown, and
	 * isDone is set in finally so the consumer loop can end in every case.
	 */
	private static class SAMRecordProducer implements Runnable {
		private BlockingQueue<SAMRecord> sharedQueue;
		private SAMRecordIterator iterator;
		private boolean isDone = false;
		private Exception exception;
		private boolean doStop = false;
		public SAMRecordProducer(BlockingQueue<SAMRecord> sharedQueue, SAMRecordIterator iterator) {
			this.sharedQueue = sharedQueue;
			this.iterator = iterator;
		}
		@Override
		public void run() {
			try
			{
				while (!doStop) {
					if (iterator.hasNext()) {
						try {
							sharedQueue.put(iterator.next());
						} catch (InterruptedException e) {
							break;
						}
					}
					else {
						break;
					}
				} 
			}
			catch(Exception e) {
				exception = e;
			}
			finally {
				isDone = true;
			}
		}
		
		public boolean isDone() {
			return isDone;
		}
		public void doStop() {
			doStop = true;
		}
		public Exception getException() {
			return exception;
		}
		
	}

	/**
	 * Passes header entries to the builder in header order: program records, then read groups,
	 * then sequence dictionary entries.
	 */
	private static void readHeader(SamReader reader, SamBuilder builder) {
		SAMFileHeader header = reader.getFileHeader();

		List<SAMProgramRecord> programs = header.getProgramRecords();
		for (SAMProgramRecord program : programs) {
			builder.addProgram(program);
		}

		List<SAMReadGroupRecord> groups = header.getReadGroups();
		for (SAMReadGroupRecord group : groups) {
			builder.addReadGroup(group);
		}

		List<SAMSequenceRecord> dict = header.getSequenceDictionary().getSequences();
		for (SAMSequenceRecord reference : dict) {
			builder.addReference(reference);
		}
	}
}
