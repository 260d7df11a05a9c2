/*
 * Annotates small RNA sample rows by looking up each feature id in a table built once from the
 * match list. The constructor sorts the matches by feature id and reference. It then groups
 * neighbouring matches that share a feature id into Data records holding their indices, and binary
 * searches those records later. setInput must run before any rows arrive, because it picks an
 * experiment-level builder or a sample-level builder. annotateSampleRow reports each row to status
 * and reportBuilder, then adds an annotated or unannotated row to whichever builder exists.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SmallRnaAnnotator extends AbstractSmallRnaSampleAnnotator {

	static final String ANNOTATED_OUTPUT_NAME = "{0} annotated";
	static final String UNANNOTATED_OUTPUT_NAME = "{0} unannotated";
	
	private final boolean createAnnotatedSample;
	private final boolean createUnannotatedSample;
	private final IoListSearcher<Data> searcher;
	private Experiment experiment;
	private SmallRnaAnnotatedExperimentBuilder annotatedExperimentBuilder;
	/**
	 * Last sample of the current experiment; experiment-level counters and rows are updated only
	 * for rows belonging to this sample.
	 */
	private ExperimentalSample lastSample;

	private SmallRnaSample sample;

	private SmallRnaAnnotatedSampleBuilder annotatedSampleBuilder;
	
	public SmallRnaAnnotator(
			ReadCountDistributor rcd,
			IoList<SmallRnaMatch> matches,
			ReferenceManager referenceManager,
			SmallRnaAnnotationStatus status,
			SmallRnaAnnotationReportBuilder reportBuilder,
			boolean createAnnotatedSample,
			boolean createUnannotatedSample,
			ApplicationContext applicationContext,
			Activity activity
		) throws InterruptedException {
		super(rcd, matches, referenceManager, status, reportBuilder, applicationContext);
		this.createAnnotatedSample = createAnnotatedSample;
		this.createUnannotatedSample = createUnannotatedSample;
		// group the matches by feature id into a sorted lookup table
		IoList<Data> lookupTable = new DefaultIoList<Data>();
		IoListBuffer<Data> lookupTableBuffer = new IoListBuffer<Data>(lookupTable);
		// Sorting makes matches with equal feature ids adjacent, which the grouping loop below
		// relies on; it uses the first half of the progress range.
		matches.sort(SmallRnaMatch.FEATURE_ID_AND_REFERENCE_COMPARATOR, activity.getChildActivity(0.5));
		Iterator<SmallRnaMatch> matchIterator = matches.iterator();
		List<SmallRnaMatch> matchSelection = new ArrayList<SmallRnaMatch>();
		int todo = matches.size();
		int done = 0;
		// With no matches this is null and the outer loop never runs, so the table stays empty.
		SmallRnaMatch prevMatch = matches.isEmpty() ? null : matches.get(0);
		while(matchIterator.hasNext()) {
			SmallRnaMatch match = null;
			// Collects matches sharing prevMatch's id and stops holding the first match of the
			// next id; for ids A,A,B this yields group A=[0,1] with B pending.
			while(matchIterator.hasNext()) {
				match = matchIterator.next();
				done++;
				// Every 1024 matches, checks for cancellation and reports progress up to 0.5.
				if((done & 1023) == 0) {
					activity.checkStop();
					activity.setProgress(0.5*done/todo);
				}
				if(prevMatch.getFeatureId().equals(match.getFeatureId())) {
					matchSelection.add(match);
					// Null marks that no unconsumed match is pending if the iterator runs out
					// inside this loop.
					match = null;
					continue;
				}
				break;
			}
			lookupTableBuffer.add(createData(prevMatch.getFeatureId(), matchSelection));
			matchSelection.clear();
			// A pending match starts the next group; when the iterator ran out, prevMatch becomes
			// null so the final add below is skipped.
			if(match != null) {
				matchSelection.add(match);
			}
			prevMatch = match;
		}
		// Adds the last group when the loop ended right after a break, e.g. group B in A,A,B.
		if(prevMatch != null) {
			lookupTableBuffer.add(createData(prevMatch.getFeatureId(), matchSelection));
		}
		// Flushing makes every buffered record reach lookupTable before the searcher reads it.
		lookupTableBuffer.flush();

		activity.checkStop();
		
		// The table is sorted by feature id with one record per id, because it was built from
		// sorted matches; this makes binary search valid.
		searcher = IoListSearcher.createSearcher(lookupTable);
	}

	/**
	 * Stores each match's getIndex value; annotateSampleRow later passes these to matches.get.
	 */
	private Data createData(String featureId, List<SmallRnaMatch> selectionMatches) {
		if(selectionMatches.isEmpty()) {
			throw new AssertionError("SmallRnaAnnotator: empty group of features");
		}
		int[] matchIndices = new int[selectionMatches.size()];
		for(int i=0; i < matchIndices.length; i++) {
			matchIndices[i] = selectionMatches.get(i).getIndex();
		}
		return new Data(featureId, matchIndices);
	}

	
	@Override
	public void setInput(ClcObject input, Activity activity) throws InterruptedException {
		// An experiment input clears the sample-level state, and the other branch clears the
		// experiment-level state, so only one builder is ever active.
		if(input instanceof Experiment) {
			annotatedSampleBuilder = null;
			sample = null;
			experiment = (Experiment)input;
			status.registerExperiment(experiment);
			if(createAnnotatedSample || createUnannotatedSample) {
				annotatedExperimentBuilder = ExperimentFactory.getInstance().createSmallRnaAnnotatedExperimentBuilder(
						experiment,
						createAnnotatedSample,
						createUnannotatedSample
					);
			} else {
				annotatedExperimentBuilder = null;
			}
			List<ExperimentalSample> samples = experiment.getSamples();
			// An experiment with no samples fails here with an IndexOutOfBoundsException.
			lastSample = samples.get(samples.size()-1);
		} else {
			experiment = null;
			annotatedExperimentBuilder = null;
			lastSample = null;
			sample = (SmallRnaSample)input;
			status.registerSample(sample);
			if(createAnnotatedSample || createUnannotatedSample) {
				annotatedSampleBuilder = ExperimentFactory.getInstance().createSmallRnaAnnotatedSampleBuilder(
						sample,
						createAnnotatedSample,
						createUnannotatedSample
					);
			} else {
				annotatedSampleBuilder = null;
			}
		}
	}

	@Override
	public void startAnnotatingSample(SmallRnaSample sample, Activity activity) throws InterruptedException { }

	@Override
	public void annotateSampleRow(SmallRnaSample sample, String featureId, int readCount) {
		Data data = search(featureId);
		// Feature ids without matches count as unannotated.
		if(data == null) {
			reportBuilder.registerUnannotated(sample, readCount);
			if(annotatedSampleBuilder != null) {
				annotatedSampleBuilder.addUnannotatedRow(featureId);
			} else if(sample == lastSample && annotatedExperimentBuilder != null) {
				annotatedExperimentBuilder.addUnannotatedRow(featureId);
			}
			return;
		}
		status.registerAnnotatedRow(sample, readCount);
		if(sample == lastSample) {
			status.registerAnnotatedRow(experiment);
		}
		// The first match's mismatch count is reported for every match in the group.
		SmallRnaMatch firstMatch = matches.get(data.indexMatch[0]);
		int mismatches = firstMatch.getMismatches();
		for(int i=0; i < data.indexMatch.length; i++) {
			SmallRnaMatch match = matches.get(data.indexMatch[i]);
			int referenceNr = match.getReferenceNr();
			SmallRnaMatchScorer.Score score = match.getScore();
			ClcObject source = referenceManager.getSource(referenceNr);
			// Reports each match of the group, with a weight from rcd for position i out of the
			// group size.
			reportBuilder.registerAnnotation(
					sample,
					readCount,
					rcd.getWeight(data.featureId, readCount, data.indexMatch.length, i),
					i,
					data.indexMatch.length,
					source,
					referenceManager.getSequence(referenceNr),
					score,
					mismatches
				);
		}
		if(annotatedSampleBuilder != null) {
			SmallRnaAnnotatedSampleBuilder.Annotation annotation = getAnnotation(data, sample, readCount);
			annotatedSampleBuilder.addAnnotatedRow(featureId, readCount, annotation);
		} else if(sample == lastSample && annotatedExperimentBuilder != null) {
			SmallRnaAnnotatedSampleBuilder.Annotation annotation = getAnnotation(data, sample, readCount);
			annotatedExperimentBuilder.addAnnotatedRow(featureId, annotation);
		}
	}

	/**
	 * A single match uses its own reference details, while several matches use combined values
	 * built from all their reference numbers, using the first match's score and mismatches.
	 */
	private SmallRnaAnnotatedSampleBuilder.Annotation getAnnotation(Data data, SmallRnaSample sample, int readCount) {
		//currently no support for weights
		if(data.indexMatch.length == 1) {
			int index = data.indexMatch[0];
			SmallRnaMatch match = matches.get(index);
			SmallRnaMatchScorer.Score score = match.getScore();
			int referenceNr = match.getReferenceNr();
			int mismatches = match.getMismatches();
			String name = referenceManager.getName(referenceNr, false);
			String resource = referenceManager.getResource(referenceNr);
			String type = referenceManager.getType(referenceNr, score, mismatches);
			return new SmallRnaAnnotatedSampleBuilder.Annotation(name, type, resource, mismatches);
		} else {
			SmallRnaMatch firstMatch = matches.get(data.indexMatch[0]);
			int mismatches = firstMatch.getMismatches();
			SmallRnaMatchScorer.Score score = firstMatch.getScore();
			int[] referenceNrs = new int[data.indexMatch.length];
			for(int i=0; i < referenceNrs.length; i++) {
				referenceNrs[i] = matches.get(data.indexMatch[i]).getReferenceNr();
			}
			return new SmallRnaAnnotatedSampleBuilder.Annotation(
					referenceManager.getCombinedName(referenceNrs, false),
					referenceManager.getCombinedType(referenceNrs, score, mismatches),
					referenceManager.getCombinedResource(referenceNrs),
					mismatches
				);
		}
	}

	@Override
	public void finishAnnotatingSample(SmallRnaSample sample, Activity activity, ExpressionView.View view) throws InterruptedException { }

	private Data search(String featureId) {
		// The probe carries no indices; compareTo looks only at featureId, and a negative result
		// means the id is absent.
		int index = searcher.binarySearch(new Data(featureId, null));
		if(index < 0) {
			return null;
		} else {
			return searcher.getList().get(index);
		}
	}

	@Override
	public void cleanup() {
		// Empties the lookup table.
		searcher.getList().clear();
	}

	/**
	 * One lookup record per feature id, listing the indices of all its matches.
	 */
	private static final class Data implements Serializable, SizeEstimateable, BytePackable, Comparable<Data> {

		/**
		 * Fixed per-record estimate, to which getEstimatedSizeInBytes adds a share for the id and
		 * the int array.
		 */
		private static final int BASE_SIZE = 48 + SizeUnit.REFERENCES.toBytes(4);
		private static final long serialVersionUID = 2638748068949561930L;
		String featureId;
		int[] indexMatch;
		
		public Data(String featureId, int[] indexMatch) {
			this.featureId = featureId;
			this.indexMatch = indexMatch;
		}

		/**
		 * Ordering by featureId alone keeps the table order and the search probe consistent.
		 */
		public int compareTo(Data o) {
			return featureId.compareTo(o.featureId);
		}

		public int getEstimatedSizeInBytes() {
			return BASE_SIZE + featureId.length()/2 + SizeUnit.INTS.toBytes(indexMatch.length);
		}

		/**
		 * Used by deserialisation, which fills the fields through unpack.
		 */
		private Data() {	}
		
		/**
		 * Fields are written in the same order unpack reads them.
		 */
		public void pack(BytePackingOutputStream stream) throws IOException {
			stream.packUnsharedString(featureId);
			stream.packIntArray(indexMatch);
		}

		public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
			featureId = stream.unpackUnsharedString();
			indexMatch = stream.unpackIntArray();
		}
		
		@Override
		public String toString() {
			return "Data[" + featureId +", " + Arrays.toString(indexMatch) + "]";
		}

		
	}


	@Override
	public SmallRnaGroupedSample getAnnotatedSample() {
		// This annotator never returns an annotated sample.
		throw new UnsupportedOperationException();
	}

	/**
	 * Works only after a sample input created annotatedSampleBuilder; the interrupt from the no-op
	 * activity is rethrown as IllegalStateException.
	 */
	public SmallRnaSample getUnannotatedSample() {
		try {
			return annotatedSampleBuilder.finishUnannotated(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new IllegalStateException();
		}
	}


}
