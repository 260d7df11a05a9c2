/*
 * Reads tag-count text as a push stream or as a pull iterator. In this text each record is a DNA
 * tag, its count and then that many input indices, all separated by whitespace. Subclasses supply
 * the counting step, which returns the input size, and a factory that opens a fresh reader over
 * the same text. The size is kept as the progress denominator. Each stream or iterator opens its
 * own reader, so several can run over one counted result.
 */
package com.zalvevio.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.io.CountingReader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.NoSuchElementException;

abstract class AbstractReadingTagCounter extends AbstractTagCounter {
	
	/**
	 * Set by countTagsInner and divided into the characters read to give progress; it stays zero
	 * until counting has run.
	 */
	private long bytesToRead;

	protected abstract long countTagsAndGetBytesToRead(Activity activity) throws InterruptedException, AlgoException;
	protected abstract Reader createReader() throws IOException;

	@Override
	protected final boolean countTagsInner(Activity activity) throws InterruptedException, AlgoException {
		bytesToRead = countTagsAndGetBytesToRead(activity);
		// A zero or negative size reports that there is nothing to read.
		return 0L < bytesToRead;
	}

	@Override
	protected TagCountsIterator createIteratorInner(Activity activity) throws AlgoException {
		try {
			return new ReadingTagCountsIterator(createReader(), bytesToRead, activity);
		} catch (IOException e) {
			throw new AlgoException("Could not read tag counts", e);
		}
	}

	@Override
	protected void streamTagCountsInner(TagCountsReceiver receiver, boolean includeInputIndices, Activity activity)
			throws InterruptedException, AlgoException {
		CountingReader reader = null;
		try {
			// The counting wrapper lets progress be taken from the characters consumed so far.
			reader = new CountingReader(new BufferedReader(createReader()));
			ByteList symbolCollector = ByteCollections.mutableListOf();
			int lineNumber = 1;
			// readTag skips leading whitespace and returns 0 only at end of input, so the loop
			// runs once per record. lineNumber counts records and appears in parse messages.
			for (; 0 < TagCountFacadeImpl.readTag(reader, lineNumber, symbolCollector); lineNumber++) {
				int tagCount = TagCountFacadeImpl.readInt(reader, lineNumber);
				receiver.tag(symbolCollector.toArray(), tagCount);
				// The collector is reused across records, so it is emptied once the tag has been
				// copied out.
				symbolCollector.clear();
				if (includeInputIndices) {
					for (int i = 0; i < tagCount; ++i) {
						receiver.inputIndex(TagCountFacadeImpl.readInt(reader, lineNumber));
						// Stop and progress checks run at index 0, 256, 512 and so on within each
						// tag, so a long index list still responds to cancellation.
						if (activity != null && (i & 0xFF) == 0) {
							activity.checkStop();
							activity.setProgress((double) reader.getCharsRead() / bytesToRead);
						}
					}
				}
				receiver.tagDone();
				// The same throttle applies per record, at records 256, 512 and so on.
				if (activity != null && (lineNumber & 0xFF) == 0) {
					activity.checkStop();
					activity.setProgress((double) reader.getCharsRead() / bytesToRead);
				}
			}
			receiver.allDone();
		} catch (ParseException e) {
			throw new AlgoException("Could not parse tag counts", e);
		} catch (IOException e) {
			throw new AlgoException("Could not read tag counts", e);
		} finally {
			// Close errors are ignored so they cannot replace the result or an earlier exception.
			if (reader != null) { try { reader.close(); } catch (IOException e) { } }
		}
	}

	/**
	 * Pull form of the streaming loop: step reads a tag and its count, then nextInputIndex reads
	 * that tag's indices one at a time from the same reader. All of a tag's indices have to be
	 * taken before the next step for the reader to sit at the next tag. The reader stays open
	 * until cleanup or a read error.
	 */
	private static final class ReadingTagCountsIterator implements TagCountsIterator {

		private final CountingReader reader;
		private final Activity  activity;
		private final long      bytesToRead;
		private final ByteList   symbolCollector;
		/**
		 * Record number advanced by step, used in error messages and for the every-256-records
		 * progress throttle.
		 */
		private int linesRead;
		private byte[]  currentTag;
		private int currentTagCount;
		private int currentInputIndicesRead;

		ReadingTagCountsIterator(Reader reader, long bytesToRead, Activity activity) {
			this.reader = new CountingReader(new BufferedReader(reader));
			this.bytesToRead = bytesToRead;
			this.activity = activity;
			symbolCollector = ByteCollections.mutableListOf();
		}

		public final byte[] getTag() {
			checkState();
			return currentTag;
		}

		public final int getTagCount() {
			checkState();
			return currentTagCount;
		}

		public int nextInputIndex() throws AlgoException, InterruptedException {
			checkState();
			// Stops reads past this tag's indices, which would otherwise consume the next record.
			if (currentInputIndicesRead == currentTagCount)
				throw new NoSuchElementException();
			try {
				currentInputIndicesRead++;
				return TagCountFacadeImpl.readInt(reader, linesRead);
			} catch (ParseException e) {
				cleanup();
				throw new AlgoException("Could not parse tag counts", e);
			} catch (IOException e) {
				cleanup();
				throw new AlgoException("Could not read tag counts", e);
			}
		}

		public final boolean step() throws InterruptedException, AlgoException {
			try {
				linesRead++;
				if (0 == TagCountFacadeImpl.readTag(reader, linesRead, symbolCollector)) {
					return false;
				}
				currentTag = symbolCollector.toArray();
				symbolCollector.clear();
				currentTagCount = TagCountFacadeImpl.readInt(reader, linesRead);
				currentInputIndicesRead = 0;
				if (activity != null && (linesRead & 0xFF) == 0) {
					activity.checkStop();
					activity.setProgress((double) reader.getCharsRead() / bytesToRead);
				}
				return true;
			} catch (ParseException e) {
				cleanup();
				throw new AlgoException("Could not parse tag counts", e);
			} catch (IOException e) {
				cleanup();
				throw new AlgoException("Could not read tag counts", e);
			}
		}

		private void checkState() {
			// currentTag stays null until the first successful step.
			if (this.currentTag == null) {
				throw new IllegalStateException("next() has not been called yet");
			}
		}

		public void cleanup() {
			if (reader != null) { try { reader.close(); } catch (IOException e) { } }
		}
	}
}
