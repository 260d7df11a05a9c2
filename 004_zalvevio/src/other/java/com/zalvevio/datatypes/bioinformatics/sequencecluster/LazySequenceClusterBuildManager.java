/*
 * Collects alignments for a set of cluster builders and accounts their memory with the shared
 * LazyReferenceCache. Consumers are added first, and then startConsuming reserves memory. If the
 * budget cannot give every builder a full block, it groups consumers onto shared SpillingBuffers
 * that write alignments to a temp file. Each accepted alignment goes either straight into its
 * builder or into a buffer, and the allocated memory follows the count of held alignments.
 * finishConsuming flushes every buffer to disk, replays the files into the builders and builds
 * each one, while cleanup frees everything without building.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class LazySequenceClusterBuildManager implements com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager
{
	private static final org.slf4j.Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LazySequenceClusterBuildManager");
	/**
	 * Fixed when the class loads, so the cache's limit is read only once per process.
	 */
	private static final long maxReservable = LazyReferenceCache.INSTANCE.getMaxReservable();
	private static final int memoryChunk = LazyClusterBuilder.blockSize * 1000;
	/**
	 * Budget counted in alignments at 1000 bytes each, capped so it fits in an int.
	 */
	private static final int maxBufferBudget = (int)Math.min(Integer.MAX_VALUE,maxReservable / 1000);
	private final ArrayList<MatchConsumerSlot> consumers;
	/**
	 * -1 means nothing is reserved; 0 is a valid reserved amount, which is why the checks use 0 <=
	 * reservedMemory.
	 */
	private long reservedMemory = -1;
	private long allocatedMemory = 0;
	private long alignmentCount;
	private boolean consumptionStarted = false;

	LazySequenceClusterBuildManager() {

		this.consumers = new ArrayList<MatchConsumerSlot>();
	}

	// Keeps the allocated memory at 1000 bytes per held alignment, adjusted in whole chunks.
	void updateMemoryUsage(int delta) {

		// After both loops allocatedMemory is a whole multiple of memoryChunk and strictly within
		// one chunk of target. With chunk C, going from 0 to a target of C - 1 allocates nothing,
		// and a target of exactly C allocates one chunk.
		alignmentCount += delta;
		long target = 1000L*alignmentCount;
		while(target <= allocatedMemory - memoryChunk) {
			LazyReferenceCache.INSTANCE.releaseMemory(memoryChunk);
			allocatedMemory -= memoryChunk;
		}
		while(allocatedMemory + memoryChunk <= target) {
			LazyReferenceCache.INSTANCE.allocateMemory(memoryChunk);
			allocatedMemory += memoryChunk;
		}
	}

	@Override
	public void cleanup() {

		for(MatchConsumerSlot slot : consumers) {

			slot.cleanup();
		}
		consumers.clear();
		consumers.trimToSize();
		consumptionStarted = false;
		// Hands back everything still allocated or reserved, so it can be called after an
		// interrupted startConsuming or instead of finishConsuming.
		if(0 < allocatedMemory) {

			LazyReferenceCache.INSTANCE.releaseMemory(allocatedMemory);
			allocatedMemory = 0;
		}
		if(0 <= reservedMemory) {

			LazyReferenceCache.INSTANCE.unreserveMemory(reservedMemory);
			reservedMemory = -1;
		}
	}

	@Override
	public com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer addMatchConsumer(int expectedSize, boolean useReadGroup) {

		// Buffers are assigned once in startConsuming, so a consumer added later would have no
		// buffer grouping or reservation.
		if(consumptionStarted) {

			throw new IllegalStateException("Cannot add additional consumers after consumption has started");
		}
		MatchConsumerSlot consumer = new MatchConsumerSlot(this,expectedSize,useReadGroup);
		consumers.add(consumer);
		return consumer;
	}

	int unusedCounter = 0;
	@Override
	public void startConsuming() {

		if(consumptionStarted) {

			throw new IllegalStateException("Consumption already started");
		}
		consumptionStarted = true;
		// This is how many consumers, each needing one builder block, fit in the budget. If there
		// are more consumers than that, they are grouped onto shared spilling buffers.
		int numPerBuffer = maxBufferBudget / LazyClusterBuilder.blockSize;
		int curBufferSize = 0;
		SpillingBuffer buffer = null;
		long toReserve;
		try {

			if(numPerBuffer < consumers.size()) {

				ClcLogger.Datatype.info("SequenceClusterBuildManager will use external IO buffering");
				// Example: with numPerBuffer 4 and 10 consumers this gives 10/4+1 = 3 buffers.
				// Slots 0-3, 4-7 and 8-9 each share one buffer of maxBufferBudget/3 alignments.
				int numBuffers = numPerBuffer == 0 ? consumers.size() : (consumers.size() / numPerBuffer) + 1;
				curBufferSize = numBuffers == 0 ? 0 : maxBufferBudget / numBuffers;
				int idx = 0;
				for(MatchConsumerSlot slot : consumers) {

					// A new buffer starts at every numPerBuffer-th slot. The following slots
					// register their builders on it until the next boundary.
					if(0 == idx % numPerBuffer) {

						buffer = new SpillingBuffer(curBufferSize,numPerBuffer);
					}
					slot.setBuffer(buffer);
					idx += 1;
				}
				logger.debug("bufferSize: "+curBufferSize);
				logger.debug("number of buffers: "+numBuffers);
				// This comes to about 1000 * maxBufferBudget, the whole budget split across the
				// buffers.
				toReserve = 1000L*numBuffers*curBufferSize;
			}
			else {

				for(MatchConsumerSlot slot : consumers) {

					slot.detachBuffer();
				}
				toReserve = 1000L*consumers.size()*LazyClusterBuilder.blockSize;
			}
			// If this wait is interrupted, reservedMemory stays -1, so cleanup and finishConsuming
			// will not unreserve anything.
			LazyReferenceCache.INSTANCE.reserveMemory(toReserve);
			reservedMemory = toReserve;
		}
		catch(InterruptedException ex) {

			Thread.currentThread().interrupt();
		}
	}

	@Override
	public List<SequenceClusterBuilder> finishConsuming() {

		if(!consumptionStarted) {

			throw new IllegalStateException("Cannot end consuming that has not begun");
		}
		List<SequenceClusterBuilder> result = new ArrayList<SequenceClusterBuilder>(consumers.size());
		// Every buffer writes its pending alignments to disk before any build. The first build on
		// a shared buffer then replays the whole file into all builders registered on it.
		for(MatchConsumerSlot slot : consumers) {

			slot.flushBuffer();
		}
		for(MatchConsumerSlot slot : consumers) {

			result.add(slot.build());
		}
		consumptionStarted = false;
		consumers.clear();
		// The built builders are returned without cleanup; only this manager's memory accounting
		// is given back.
		if(0 < allocatedMemory) {

			LazyReferenceCache.INSTANCE.releaseMemory(allocatedMemory);
			allocatedMemory = 0;
		}
		if(0 <= reservedMemory) {

			LazyReferenceCache.INSTANCE.unreserveMemory(reservedMemory);
			reservedMemory = -1;
		}
		return result;
	}

	@Override
	public com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer getMatchConsumer(int index) { return consumers.get(index); }
	@Override
	public int getMatchConsumerCount() { return consumers.size(); }

	private static final class MatchConsumerSlot extends AbstractMatchConsumer {
		
		/**
		 * Shared by every slot in the process, so each index is unique. It is the key a
		 * SpillingBuffer uses to send a replayed alignment back to this slot's builder.
		 */
		private static int instanceCounter = 0;
		private final int index;
		private final LazySequenceClusterBuildManager owner;
		private final LazyClusterBuilder builder;
		private SpillingBuffer buffer;

		public MatchConsumerSlot(LazySequenceClusterBuildManager owner, int expectedSize, boolean useRead) {
			
			this.owner = owner;
			this.builder = new LazyClusterBuilder(expectedSize,useRead,new ReadGroupIndexerImpl());
			this.index = instanceCounter;
			instanceCounter += 1;
		}

		void setBuffer(SpillingBuffer buffer) {

			this.buffer = buffer;
			if(null != buffer) {
				
				buffer.registerBuilder(this);
			}
		}

		void detachBuffer() {

			setBuffer(null);
		}

		@Override
		boolean shouldCount(MutableScatteredLocalAlignment match) {

			// Memory is charged for alignments held by the builder plus those pending in the
			// buffer. When a full buffer spills, pendingCount drops, the delta turns negative and
			// memory is given back. If the buffer writes directly to disk, neither count changes
			// and nothing is charged.
			int prevMatchCount = builder.getMatchCount2();
			prevMatchCount += null != buffer ? buffer.pendingCount : 0;
			if(null != buffer) {

				buffer.addPending(match,index);
			}
			else {

				builder.addAlignment(match);
			}
			int curMatchCount = builder.getMatchCount2();
			curMatchCount += null != buffer ? buffer.pendingCount : 0;
			if(prevMatchCount != curMatchCount) {

				owner.updateMemoryUsage(curMatchCount - prevMatchCount);
			}
			// Every match is accepted.
			return true;
		}

		@Override
		public ReadGroupIndexer getReadGroupIndexer() { return builder.getReadGroupIndexer(); }

		void flushBuffer() {

			if(null != buffer) {

				// The pending count is read before the flush so that exactly that many alignments
				// are uncharged once they are on disk.
				int preCount = buffer.pendingCount;
				buffer.flushPending(false);
				owner.updateMemoryUsage(-preCount);
			}
		}

		SequenceClusterBuilder build() {

			int preCount = builder.getMatchCount2();
			// After flushBuffer the pending part is normally 0. Only what the builder itself holds
			// is then released here.
			preCount += null != buffer ? buffer.pendingCount : 0;
			if(null != buffer) {

				// Only the first slot of a shared buffer does real work here, because loadSpilled
				// sets finished and later calls return at once.
				buffer.loadSpilled();
			}
			builder.flushMatches(false);
			owner.updateMemoryUsage(-preCount);
			return builder;
		}

		@Override
		void onCleanup() {

			if(null != buffer) {

				buffer.release();
			}
			builder.cleanup();
		}

	}

	private static final class SpillingBuffer {

		/**
		 * This stays null when capacity is 1 or less, and addPending then writes every alignment
		 * straight to the temp file.
		 */
		private ArrayList<PendingAlignment> pending;
		private int pendingCount;
		private File tempFile;
		private BytePackingOutputStream output;
		private final Map<Integer, LazyClusterBuilder> builders;
		/**
		 * Number of (builder index, alignment) records in the temp file, which loadSpilled reads
		 * back in order.
		 */
		private int spilledCount;
		private boolean finished = false;
		private int capacity;
		/**
		 * Placeholders that hold the GC roots of spilled sequences, in the same order the records
		 * were written.
		 */
		private final List<Object> gcRoots = new ArrayList<Object>();

		private static final class PendingAlignment {
			final MutableScatteredLocalAlignment alignment;
			final int builderIndex;
			PendingAlignment(MutableScatteredLocalAlignment alignment, int builderIndex) {
				this.alignment = alignment;
				this.builderIndex = builderIndex;
			}
		}

		SpillingBuffer(int capacity,int builderCapacity) {

			if(1 < capacity) {

				this.capacity = capacity;
				this.pending = new ArrayList<PendingAlignment>(capacity);
			}
			this.builders = new HashMap<Integer, LazyClusterBuilder>(builderCapacity);
		}

		void addPending(MutableScatteredLocalAlignment match, int builderIndex) {

			if(null != pending) {

				if(capacity == pendingCount) {

					// A full list is written out, but its backing array is kept for the next adds.
					flushPending(true);
				}
				pending.add(new PendingAlignment(match,builderIndex));
				pendingCount += 1;
			}
			else {

				// Without an in-memory buffer each alignment is written straight to the temp file
				try {

					if(null == tempFile) {

						tempFile = File.createTempFile("cbuild",null);
						// The file is opened in append mode and closed after each record, so later
						// writes reopen the same stream onto a new append handle.
						output = new BytePackingOutputStream(new FileOutputStream(tempFile,true),2048);
					}
					else {

						output.reopen(new FileOutputStream(tempFile,true),2048);
					}
					output.packNonNegativeInt(builderIndex);
					registerGcRoot(match);
					output.packObject(match,false);
					spilledCount += 1;
				}
				catch (IOException ex) {

					throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(ex, tempFile)  + " during cluster building", ex);
				}
				finally {

					try {

						if(null != output) {
							
							output.close();
						}
					}
					catch (IOException ex) {
						
						logger.error("",ex);
					}
				}
			}
		}

		public void flushPending(boolean trim) {

			if(0 < pendingCount) {

				try {

					if(null == tempFile) {

						tempFile = File.createTempFile("cbuild",null);
						output = new BytePackingOutputStream(new FileOutputStream(tempFile,true),1024*1024);
					}
					else {

						output.reopen(new FileOutputStream(tempFile,true),1024*1024);
					}
					// Each record is the builder index packed as a non-negative int followed by
					// the alignment object. loadSpilled reads the file back in this layout.
					for (PendingAlignment pend : pending) {

						output.packNonNegativeInt(pend.builderIndex);
						registerGcRoot(pend.alignment);
						output.packObject(pend.alignment,false);
					}
				}
				catch (IOException ex) {

					throw new PersistenceExceptionUnchecked(DiskSpaceTools.getWriteFailedMessage(ex, tempFile)  + " during cluster building", ex);
				}
				finally {

					try {

						if(null != output) {
							
							output.close();
						}
					}
					catch (IOException ex) {
						
						logger.error("",ex);
					}
					// The count and clearing are done in finally, so pendingCount is zeroed even
					// when the write throws.
					spilledCount += pendingCount;
					pending.clear();
					// Passing false also shrinks the backing array, which is used when no more
					// alignments will be added.
					if(!trim) {
						
						pending.trimToSize();
					}
					pendingCount = 0;
				}
			}
		}

		void registerBuilder(MatchConsumerSlot consumer) {
			
			builders.put(consumer.index, consumer.builder);
		}

		private void loadSpilled() {
			
			if(this.finished) {
				return;
			}
			if(0 < spilledCount) {

				BytePackingInputStream stream = null;
				try {
					
					stream = new BytePackingInputStream(new BufferedInputStream(new FileInputStream(tempFile)),ApplicationContext.PLUGIN_CLASS_LOADER);
					Iterator<Object> iter = gcRoots.iterator();
					// Records come back in write order, so the GC root iterator lines up with the
					// sequences that registered a placeholder.
					for(int index = 0 ; index < spilledCount ; index += 1) {
						
						int builderIdx = stream.unpackNonNegativeInt();
						MutableScatteredLocalAlignment spilled = (MutableScatteredLocalAlignment) stream.unpackObject();
						restoreGcRoot(spilled, iter);
						builders.get(builderIdx).addAlignment(spilled);
					}
					gcRoots.clear();
				}
				catch(IOException ex) {
					
					throw new PersistenceExceptionUnchecked("Could not read from temporary file during cluster building", ex);
				}
				catch (ClassNotFoundException ex) {

					throw new AssertionError();
				}
				finally {
					
					try {

						if(null != stream) {
						
							stream.close();
						}
					}
					catch (IOException ex) {
						
						logger.error("", ex);	
					}
					// The temp file is deleted whether or not the read succeeded.
					spilledCount = 0;
					tempFile.delete();
					output = null;
				}
			}
			// Pending alignments go in after the spilled ones, so each builder receives matches in
			// the order they arrived.
			if(0 < pendingCount) {
				
				for (PendingAlignment pend : pending) {
					
					builders.get(pend.builderIndex).addAlignment(pend.alignment);
				}
				pending.clear();
				pending.trimToSize();
				pendingCount = 0;
			}
			// Every builder sharing this buffer is flushed here, including those whose own build
			// runs later.
			for (LazyClusterBuilder buider : builders.values()) {
				
				buider.flushMatches(false);
			}
			finished = true;
		}

		void release() {

			if(null != tempFile) {
				
				tempFile.delete();
				tempFile = null;
				spilledCount = 0;
			}
			if(null != builders) {
				
				builders.clear();
			}
			if(null != pending) {
				
				pending.clear();
			}
		}

		// Moves the GC root of a sequence with lazy children to a placeholder while the alignment is on disk
		private void registerGcRoot(MutableScatteredLocalAlignment match) {
			
			BasicSequence subject = match.getBasicSequence();
			if(subject instanceof Sequence) {
				
				Sequence s = (Sequence) subject;
				s.addTransientAnnotation("persist_with_holder",null);
				if(subject instanceof LazyReferenceUser && ((LazyReferenceUser) subject).getLazyChildren().size() > 0) {
					
					Object gcRoot = new Object();
					LazyReferenceCache.INSTANCE.changeGcRoot(s, gcRoot);
					gcRoots.add(gcRoot);
				}
			}
		}

		// Hands the placeholder's GC root back to the sequence read from disk
		private void restoreGcRoot(MutableScatteredLocalAlignment match, Iterator<Object> iter) {
			
			// This must test the same condition as registerGcRoot. Otherwise the iterator hands a
			// placeholder's root to the wrong sequence.
			if(match.getBasicSequence() instanceof Sequence && match.getBasicSequence() instanceof LazyReferenceUser && ((LazyReferenceUser) match.getBasicSequence()).getLazyChildren().size() > 0) {
			
				LazyReferenceCache.INSTANCE.changeGcRoot(iter.next(), match.getBasicSequence());
			}
		}

	}
}
