/*
 * Builds a small-RNA sample in a fixed sequence of calls: addRow for every row, then startReads,
 * then addRead for each read, then endReads, then finish. startReads writes the probe ID,
 * expression, length and count columns and a row-to-reads offset array of running totals. It also
 * copies those offsets into readCounts, which then holds the next free read slot of each row.
 * addRead tags each read with its slot and trim encoding. endReads sorts the reads by slot, writes
 * each trim encoding at the read's final position and strips the tags. finish returns the same
 * sample object.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleTrimTools;

import java.util.Comparator;

class SmallRnaSampleBuilderImpl implements SmallRnaSampleBuilder {

	private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

	/**
	 * Created empty and filled in place; finish returns this very instance.
	 */
	private final SmallRnaSampleImpl sample = new SmallRnaSampleImpl(0);
	private final IoList<String> probeIds = new DefaultIoList<String>(10000);
	/**
	 * Probe IDs go through a buffer and are only readable in the list after the flush in
	 * startReads.
	 */
	private final IoListBuffer<String> probeIdBuffer = new IoListBuffer<String>(this.probeIds);
	/**
	 * Holds each row's multiplicity, not a sequence length, despite its name.
	 */
	private final IoList<Integer> lengths = new DefaultIoList<Integer>(10000);
	private final IoListBuffer<Integer> lengthBuffer = new IoListBuffer<Integer>(this.lengths);

	private int rowCount;
	/**
	 * Sum of all multiplicities, used to size the trimming array with one entry per read.
	 */
	private int totalCount;
	
	private IoListBuffer<BasicSequence> readsBuffer;
	private ClcObjectIoList<BasicSequence> reads;
	private IoArray.Session.Int readCounts;
	private IoArray.Session.Long trimmingSession;
	
	public SmallRnaSampleBuilderImpl() {
	}
	
	@Override
	public void addRow(String probeId, int multiplicity) {
		this.probeIdBuffer.add(probeId);
		this.lengthBuffer.add(multiplicity);
		
		this.rowCount++;
		this.totalCount += multiplicity;

	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	@Override
	public void startReads(Activity action) throws InterruptedException {
		
		this.probeIdBuffer.flush();
		this.lengthBuffer.flush();
		this.sample.startNoUndoBlock();
		this.sample.setRowCount(this.rowCount);
		// One extra entry because entry i is the first read of row i and the last entry is the
		// total. Multiplicities 3, 1, 2 give 0, 3, 4, 6.
		this.sample.rowToReadsMappingRef.setLength(this.rowCount + 1);
		IoArray.Session.Int rowToReads = this.sample.rowToReadsMappingRef.checkOut().createSession();
		rowToReads.set(0, 0);
		action.checkStop();
		action.setProgress(0.2);
		ExperimentalSamples.putSampleColumn(this.sample, SampleColumnEnum.PROBE_ID, this.probeIds);
		
		action.checkStop();
		action.setProgress(0.4);
		double[] exprVals = new double[this.rowCount];
		int[] smallRnaCounts = new int[this.rowCount];
		int[] lengths = new int[this.rowCount];
		int totalCount = 0;
		
		for (int i = 0; i < this.rowCount; i++) {
			// The multiplicity becomes both the SMALL_RNA_COUNT value and the EXPR_VAL expression
			// value of the row.
			double mult = (double)(smallRnaCounts[i] = this.lengths.get(i));
			exprVals[i] = mult;
			totalCount += smallRnaCounts[i];
			// SMALL_RNA_LENGTH stores the character length of the probe ID string itself.
			lengths[i] = this.probeIds.get(i).length();
			rowToReads.set(i + 1, totalCount);
			// The mask is zero when i is a multiple of 1024, so cancellation is checked once per
			// 1024 rows.
			if ((i & 0x3ff) == 0) { // Every 2^10 iterations
				action.checkStop();
			}
		}
		
		ExperimentalSamples.putSampleColumn(this.sample, SampleColumnEnum.EXPR_VAL, exprVals);
		ExperimentalSamples.putSampleColumn(this.sample, SampleColumnEnum.SMALL_RNA_LENGTH, lengths);
		ExperimentalSamples.putSampleColumn(this.sample, SampleColumnEnum.SMALL_RNA_COUNT, smallRnaCounts);

		rowToReads.close();
		// The offsets are checked back in complete; the copy made into readCounts below is read
		// from the same array.
		this.sample.rowToReadsMappingRef.checkIn(rowToReads.getIoArray());
		
		this.sample.endNoUndoBlock();
		
		// Discard unnecessary data
		this.probeIds.clear();
		this.lengths.clear();
		
		action.checkStop();
		action.setProgress(0.6);
		
		this.reads = this.sample.readsRef.checkOut();
		this.readsBuffer = new IoListBuffer<BasicSequence>(this.reads);
		
		// One long per read, indexed by the read's final sorted position.
		this.sample.readTrimmingRef.setLength(this.totalCount);
		this.trimmingSession = this.sample.readTrimmingRef.checkOut().createSession();
		// A temporary array that stays separate from the stored offsets, so incrementing it in
		// addRead leaves the sample's offsets unchanged.
		this.readCounts = IoArrayFactory.createIntArray(this.rowCount + 1).createSession();
		
		action.checkStop();
		action.setProgress(0.8);
		// We track the next read position of each row temporarily using this array.
		rowToReads.getIoArray().arrayCopy(0, this.readCounts.getIoArray(), 0, this.rowCount + 1);
		
				
		action.setProgress(1);

	}

	/**
	 * Orders reads by the slot number that addRead stores, so every read being sorted must carry
	 * that annotation.
	 */
	private static final Comparator<BasicSequence> sortIndexComparator = new Comparator<BasicSequence>() {
		@Override
		public int compare(BasicSequence r1, BasicSequence r2) {
			int s1 = ((Integer)r1.getAnnotation("SmallRnaSampleSortIndex")).intValue();
			int s2 = ((Integer)r2.getAnnotation("SmallRnaSampleSortIndex")).intValue();
			return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
		}
	};
	
	@Override
	public void addRead(int index, BasicSequence read, long encodedTrim) {
		
		// We cannot sort the reads without completing this phase first, so we write the correct location
		// in a magic word
		
		int key = this.readCounts.get(index);
		// The current value is this read's slot, and the increment moves the row to its next slot.
		// A row starting at 3 gives its first read key 3 and its second key 4.
		this.readCounts.add(index, 1);
		
		// Sequence instances are rebuilt as factory-made BasicSequences, keeping name, symbols,
		// alphabet, annotations and features.
		if (read instanceof Sequence) {
			// Create a new sequence of the right implementation
			Sequence seq = (Sequence)read;
			BasicSequence tempSeq = sequenceFactory.createBasicSequence(seq.getName(), seq.getSymbols(), seq.getAlphabetType());
			tempSeq.setAnnotationData(seq.getAnnotations());
			tempSeq.addFeatures(seq.getFeatures());
			read = tempSeq;
		}
		// A reversed read is stored as its reverse complement, and its trim encoding is recomputed
		// for the read's length.
		if (SmallRnaSampleTrimTools.isReversed(encodedTrim)) {
			read = ReverseTools.createReverseComplement(read);
			encodedTrim = SmallRnaSampleTrimTools.getReversedEncoding(encodedTrim, read.getLength());
		}
		// The slot and the trim encoding ride on the read as annotations through buffering and
		// sorting, and are removed again in visitSorted.
		read.addAnnotation("SmallRnaSampleSortIndex", key);
		read.addAnnotation("SmallRnaSampleTrimmingInfo", encodedTrim);
		

		this.readsBuffer.add(read);
		
	}

	@Override
	public void endReads(Activity action) throws InterruptedException {
		
		// No addRead may follow, since the slot array is released here.
		this.readCounts.getIoArray().cleanup();
		// Flushing is needed so that every added read is in the list before it is sorted.
		this.readsBuffer.flush();
									
		this.reads.sort(sortIndexComparator, new IoList.SortingVisitor<BasicSequence>() {
			
			public void visitStart() {
			}
			
			public void visitMid() {
			}
			
			public void visitEnd() {
			}
			
			@Override
			public void visitUnsorted(BasicSequence parameter) {
			}
			
			@Override
			public void visitSorted(int index, BasicSequence parameter) {
				// The index is the read's sorted position, equal to its slot, so the trim encoding
				// lands at the matching place in the trimming array.
				parameter.removeAnnotation("SmallRnaSampleSortIndex");
				long encodedTrim = ((Long)parameter.getAnnotation("SmallRnaSampleTrimmingInfo")).longValue();
				SmallRnaSampleBuilderImpl.this.trimmingSession.set(index, encodedTrim);
				parameter.removeAnnotation("SmallRnaSampleTrimmingInfo");
			}
		}, action);
		
		// The sorted reads and the filled trimming array are checked back into the sample before
		// it is used.
		this.sample.readsRef.checkIn(this.reads);
		this.trimmingSession.close();
		this.sample.readTrimmingRef.checkIn(this.trimmingSession.getIoArray());
		
	}

	@Override
	public SmallRnaSample finish(Activity action) throws InterruptedException {
		// Does no work itself, so the sample is only complete if endReads has already run.
		return this.sample;
	}

	@Override
	public void cleanup() {
		// Frees the buffered row data, and the slot array only if startReads created it.
		this.probeIds.clear();
		this.lengths.clear();
		if (this.readCounts != null) {
			this.readCounts.getIoArray().cleanup();
		}
		this.sample.increaseUsage();
		this.sample.decreaseUsage();
	}

	
}
