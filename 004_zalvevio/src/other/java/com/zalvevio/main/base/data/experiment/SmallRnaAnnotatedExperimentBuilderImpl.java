/*
 * Splits an experiment's rows into an annotated sub-experiment, an unannotated one, or both, while
 * a caller reports every row once, in order. Each add call checks the given probe ID against the
 * next one from the first sample's PROBE_ID column. If that output was asked for in the
 * constructor, it records the current row index in a sorted set, then advances the row index.
 * finishAnnotated builds an annotated subsample per source sample over the annotated rows, wraps
 * them in a sub-experiment and attaches four analysis columns from the buffered annotations.
 * finishUnannotated builds a sub-experiment over the unannotated rows.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

final class SmallRnaAnnotatedExperimentBuilderImpl implements SmallRnaAnnotatedExperimentBuilder {

	private final Experiment experiment;
	/**
	 * Annotations in row order, one per index in annotatedRows; null when the constructor was told
	 * not to create the annotated output.
	 */
	private final IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation> annotations;
	/**
	 * Zero-based source row indexes of annotated rows, filled in increasing order; null unless
	 * createAnnotated was true.
	 */
	private final SortedSet<Integer> annotatedRows;
	private final SortedSet<Integer> unannotatedRows;
	/**
	 * Row order is checked against the first sample's probe IDs alone, and each add call consumes
	 * exactly one entry.
	 */
	private MovableObjectIterator<String> probeIds;
	private int rowIndex;
	/**
	 * Counts annotated rows even when annotatedRows is null, because finishUnannotated needs the
	 * count either way.
	 */
	private int annotatedCount;

	public SmallRnaAnnotatedExperimentBuilderImpl(Experiment source, boolean createAnnotated, boolean createUnannotated) {
		this.experiment = source;
		List<ExperimentalSample> samples = source.getSamples();
		this.probeIds = samples.get(0).getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
		this.annotatedRows = createAnnotated ? new TreeSet<Integer>() : null;
		this.unannotatedRows = createUnannotated ? new TreeSet<Integer>() : null;
		this.annotations = createAnnotated ? new IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation>(new DefaultIoList<SmallRnaAnnotatedSampleBuilder.Annotation>()) : null;
	}

	@Override
	public void addUnannotatedRow(String probeId) {
		
		// The iterator is advanced before the comparison, so a caller that skips or repeats a row
		// gets an IllegalStateException naming the probe ID it passed.
		if (!probeId.equals(this.probeIds.next())) {
			throw new IllegalStateException("ProbeID out of order " + probeId);
		}
		
		if (this.unannotatedRows != null) {
			this.unannotatedRows.add(this.rowIndex);
		}
		
		// The index advances whether or not the row is recorded, so recorded indexes always match
		// positions in the source.
		rowIndex++;
	}
	
	
	@Override
	public void addAnnotatedRow(String probeId, SmallRnaAnnotatedSampleBuilder.Annotation mapping) {
		if (!probeId.equals(this.probeIds.next())) {
			throw new IllegalStateException("ProbeID out of order " + probeId);
		}
		
		if (this.annotatedRows != null) {
			// The annotation and the row index are stored together, so the i-th annotation belongs
			// to the i-th smallest annotated row.
			this.annotations.add(mapping);
			this.annotatedRows.add(this.rowIndex);
		}
		
		this.annotatedCount++;
		rowIndex++;
	}
	


	@Override
	public Experiment finishAnnotated(Activity progress) throws InterruptedException {
		if (this.annotations == null) {
			throw new IllegalStateException("Builder not initialized to create annotated experiment");
		}
		
		// Flushing first pushes any still-buffered annotations into the list before it is read.
		IoList<SmallRnaAnnotatedSampleBuilder.Annotation> annotations = this.annotations.flush().getList();
		if (annotations.isEmpty()) {
			// With no annotated rows there is nothing to build, so null is returned instead of an
			// empty experiment.
			return null;
		}
		
		List<ExperimentalSample> sources = this.experiment.getSamples();
		int sub = sources.size();
		Map<ExperimentalSample, ExperimentalSample> sourceToSubsample = new HashMap<ExperimentalSample, ExperimentalSample>(sub);
		for (ExperimentalSample source : sources) {
			// Each sample gets 0.3 / sub of the progress, so all samples share 0.3 in total; with
			// 3 samples each gets 0.1. The sub-experiment then takes 0.5.
			ExperimentalSample subsample = new SmallRnaAnnotatedSampleImpl((SmallRnaSampleImpl)source, this.annotatedRows, false, progress.getChildActivity(0.3 / sub));
			sourceToSubsample.put(source, subsample);
		}
		
		Experiment result = this.experiment.createSubExperiment(sourceToSubsample, this.annotatedRows, progress.getChildActivity(0.5));
		AnalysisKey analysisKey = SmallRnaExperimentAnalysisEnum.createKey(result);
		
		// All four columns are added inside one no-undo block, which is closed again before
		// returning.
		result.startNoUndoBlock();
		// Name, resource and match type each become a String column mapped from the annotation
		// list, one value per annotated row.
		Experiments.putAnalysisColumn(result, analysisKey, SmallRnaExperimentColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation mapping) {
				return mapping.name;
			}
		}));
		
		Experiments.putAnalysisColumn(result, analysisKey, SmallRnaExperimentColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation mapping) {
				return mapping.resource;
			}
		}));
		
		Experiments.putAnalysisColumn(result, analysisKey, SmallRnaExperimentColumnEnum.SMALL_RNA_MATCH_TYPE, MappedCollections.oneWayMappedList(annotations, new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>() {
			@Override
			public String getMappingOf(SmallRnaAnnotatedSampleBuilder.Annotation mapping) {
				return mapping.matchType;
			}
		}));
		
		// Mismatch counts are copied into a plain int array, one entry per annotation.
		int[] mismatches = new int[annotations.size()];
		for (int i = 0; i < mismatches.length; i++) {
			mismatches[i] = annotations.get(i).mismatches;
		}
		Experiments.putAnalysisColumn(result, analysisKey, SmallRnaExperimentColumnEnum.SMALL_RNA_MISMATCHES, mismatches);
		
		result.endNoUndoBlock();
		return result;
		
	}
	
	@Override
	public Experiment finishUnannotated(Activity progress) throws InterruptedException {
		if (this.unannotatedRows == null) {
			throw new IllegalStateException("Builder not initialized to create unannotated experiment");
		}
		
		// Null is returned when no row or every row was annotated. For example, 10 rows with 10
		// annotated leave no unannotated part, and 0 annotated would just copy the source.
		if (this.annotatedCount == 0 || this.annotatedCount == this.experiment.getRowCount()) {
			return null;
		}
		else {
			return this.experiment.createSubExperiment(this.unannotatedRows, progress);
		}
		
	}
	

	/**
	 * Clears only the annotation list; the row sets and the iterator are left as they are.
	 */
	public void cleanup() {
		if (this.annotations != null) {
			this.annotations.getList().clear();
		}
		
		
	}
	
}
