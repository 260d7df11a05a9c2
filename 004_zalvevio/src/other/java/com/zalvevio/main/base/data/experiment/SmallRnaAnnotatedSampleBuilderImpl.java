/*
 * Splits a single small-RNA sample's rows into an annotated subsample, an unannotated subsample,
 * or both, as a caller reports every row once, in probe-ID order. Each add call checks the probe
 * ID against the next value of the sample's own PROBE_ID column and records the row index in the
 * set chosen by the constructor flags. finishAnnotated wraps the annotated rows in a
 * SmallRnaAnnotatedSampleImpl and adds four sample columns built from the buffered annotations.
 * finishUnannotated creates a subsample of the unannotated rows that keeps every sample and custom
 * column.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.util.SortedSet;
import java.util.TreeSet;

final class SmallRnaAnnotatedSampleBuilderImpl implements SmallRnaAnnotatedSampleBuilder {

	private final SmallRnaSampleImpl sampleSource;
	/**
	 * One annotation per entry of annotatedRows, in row order; null unless annotated output was
	 * requested.
	 */
	private final IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation> annotations;
	private final SortedSet<Integer> annotatedRows;
	private final SortedSet<Integer> unannotatedRows;
	private MovableObjectIterator<String> probeIds;
	private int rowIndex;
	/**
	 * Incremented for every annotated row, recorded or not, so finishUnannotated can tell an
	 * all-or-nothing split.
	 */
	private int annotatedCount;

	public SmallRnaAnnotatedSampleBuilderImpl(SmallRnaSampleImpl source, boolean createAnnotated, boolean createUnannotated) {
		this.sampleSource = source;
		this.probeIds = source.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
		this.annotatedRows = createAnnotated ? new TreeSet<Integer>() : null;
		this.unannotatedRows = createUnannotated ? new TreeSet<Integer>() : null;
		this.annotations = createAnnotated ? new IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation>(new DefaultIoList<SmallRnaAnnotatedSampleBuilder.Annotation>()) : null;
	}

	@Override
	public void addUnannotatedRow(String probeId) {
		
		// next() is consumed on every call, so rows must arrive one per call in the sample's order
		// or the call throws.
		if (!probeId.equals(this.probeIds.next())) {
			throw new IllegalStateException("ProbeID out of order " + probeId);
		}
		
		if (this.unannotatedRows != null) {
			this.unannotatedRows.add(this.rowIndex);
		}
		
		// Advancing unconditionally keeps rowIndex equal to the number of rows reported so far.
		this.rowIndex++;
	}
	
	
	@Override
	public void addAnnotatedRow(String probeId, int index, SmallRnaAnnotatedSampleBuilder.Annotation mapping) {
		if (!probeId.equals(this.probeIds.next())) {
			throw new IllegalStateException("ProbeID out of order " + probeId);
		}
		
		// Annotation and index are stored in step, so the list's i-th entry matches the i-th
		// smallest recorded row.
		if (this.annotatedRows != null) {
			this.annotations.add(mapping);
			this.annotatedRows.add(this.rowIndex);
		}
		
		this.annotatedCount++;
		rowIndex++;
	}
	


	@Override
	public SmallRnaAnnotatedSample finishAnnotated(Activity progress) throws InterruptedException {
		if (this.annotations == null) {
			throw new IllegalStateException("Builder not initialized to create annotated sample");
		}
		
		// Flush moves buffered annotations into the list before its size and contents are used.
		IoList<SmallRnaAnnotatedSampleBuilder.Annotation> annotations = this.annotations.flush().getList();
		if (annotations.isEmpty()) {
			return null;
		}
		
		// The whole progress activity goes to building the subsample; the column steps below
		// report none.
		SmallRnaAnnotatedSample result = new SmallRnaAnnotatedSampleImpl(this.sampleSource, this.annotatedRows, true, progress);
		// The columns are added inside a no-undo block that is closed before the sample is
		// returned.
		result.startNoUndoBlock();
		
		ExperimentalSamples.putSampleColumn(result, SampleColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation data) {
				return data.name;
			}
		}));
		
		ExperimentalSamples.putSampleColumn(result, SampleColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation data) {
				return data.resource;
			}
		}));
		
		ExperimentalSamples.putSampleColumn(result, SampleColumnEnum.SMALL_RNA_MATCH_TYPE, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation data) {
				return data.matchType;
			}
		}));
		
		// Mismatch counts are unpacked into an int array indexed like the annotated rows.
		int[] mismatches = new int[annotations.size()];
		for (int i = 0; i < mismatches.length; i++) {
			mismatches[i] = annotations.get(i).mismatches;
		}
		ExperimentalSamples.putSampleColumn(result, SampleColumnEnum.SMALL_RNA_MISMATCHES, mismatches);
		
		result.endNoUndoBlock();
		return result;
		
	}
	
	@Override
	public SmallRnaSample finishUnannotated(Activity progress) throws InterruptedException {
		if (this.unannotatedRows == null) {
			throw new IllegalStateException("Builder not initialized to create unannotated sample");
		}
		
		// Null when nothing or everything was annotated; for example, 0 of 50 or 50 of 50 rows
		// leaves no split to make.
		if (this.annotatedCount == 0 || this.annotatedCount == this.sampleSource.getRowCount()) {
			return null;
		}
		else {
			// All existing sample and custom column keys are passed, so the subsample keeps every
			// column but only the unannotated rows.
			return (SmallRnaSample)this.sampleSource.createSubsample(this.sampleSource.getSampleColumns().keySet(), this.sampleSource.getCustomColumns().keySet(), this.unannotatedRows, true, progress);
		}
		
	}
	

	public void cleanup() {
		if (this.annotations != null) {
			this.annotations.getList().clear();
		}
		
		
	}
	
}
