/*
 * Builds a track-based expression sample that holds one row per feature of an expression track.
 * createFromTrack first counts the features so that every column array can be sized up front. It
 * then walks the features again and writes each one's values at the shared featureIndex into the
 * int, double and string column maps. Finally it moves those arrays into a new sample. The count
 * and the second walk must see the same features in the same order, or rows shift or overflow the
 * arrays.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;

import java.util.Map;

public class TrackSampleBuilder implements TrackBasedExpressionSampleBuilder {
	
	/**
	 * Row that the put methods write into; it is only set to zero at construction, so a builder
	 * fills one track correctly.
	 */
	private int featureIndex = 0;
	/**
	 * Length given to every column array as it is allocated.
	 */
	private int featureCount = 0;
	private TrackBasedExpressionSample sample;

	/**
	 * Columns are created on first write, so a feature that lacks an annotation leaves that row at
	 * 0, 0.0 or null.
	 */
	private Map<SampleColumnEnum<Integer>, int[]> intColumns = CreateMap.of();
	private Map<SampleColumnEnum<Double>, double[]> doubleColumns = CreateMap.of();
	private Map<SampleColumnEnum<String>, String[]> stringColumns = CreateMap.of();
	
	public TrackSampleBuilder() {
		
		}
	
	@SuppressWarnings("deprecation")
	@Override
	public void cleanup() {
		// Pairs an increase with a decrease, so the usage count ends where it started.
		if (sample != null) {
			sample.increaseUsage();
			sample.decreaseUsage();
		}
	}

	@Override
	public TrackBasedExpressionSample createFromTrack(ExpressionTrack theTrack) {
		// Example: chromosomes with 3 and 2 features give a count of 5, and the second
		// chromosome's features land in rows 3 and 4.
		featureCount = countFeatures(theTrack);
		
		for (Chromosome c : theTrack.getGenome()) {
			// featureIndex advances after each feature and is not reset per chromosome, so rows
			// follow genome order, then cursor order.
			for (TrackCursor cursor = theTrack.getTracklet(c).getCursor(); cursor.hasNext(); ++featureIndex)
				addFeatureValues(c, (Feature) cursor.next().get());
		}
		TrackBasedExpressionSample sample = new TrackBasedExpressionSampleImpl(featureCount, theTrack.getView(), theTrack.getGenome(), theTrack);
		
		//copy columns into the sample object
		for (Map.Entry<SampleColumnEnum<Integer>, int[]> entry : intColumns.entrySet())
			ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
		
		//copy columns into the sample object
		for (Map.Entry<SampleColumnEnum<Double>, double[]> entry : doubleColumns.entrySet())
			ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
		
		//copy columns into the sample object
		for (Map.Entry<SampleColumnEnum<String>, String[]> entry : stringColumns.entrySet())
				ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
		
		// Setting the name inside this block keeps it out of the undo history.
		sample.startNoUndoBlock();
		sample.setName(theTrack.getName());
		sample.endNoUndoBlock();
		return sample;	
		
	}
	
	private void addFeatureValues(Chromosome c, Feature f) {
		final String featureName = f.getName();
		// Start takes the lowest value of the first position and end the highest value of the
		// last, so the span covers the whole region.
		int start = f.getRegion().getFirstPos().getMin();
		int end = f.getRegion().getLastPos().getMax();	
		final double value = ExpressionFeature.extractExpressionValue(f);
		
		putStringValue(SampleColumnEnum.PROBE_ID, featureName);
		putIntValue(SampleColumnEnum.CHROMOSOME_REGION_START, start);
		putIntValue(SampleColumnEnum.CHROMOSOME_REGION_END, end);
		putDoubleValue(SampleColumnEnum.EXPR_VAL, value);
		putStringValue(SampleColumnEnum.CHROMOSOME_NAME, c.getName());
		
		
		// The gene name comes from the first of these keys found: the column's own name, then
		// gene_name, then gene_id.
		if (f.getFirstAnnotation(SampleColumnEnum.GENE_NAME.getName()) != null)
			addAnnotationColumn(null, SampleColumnEnum.GENE_NAME, f);
		else if (f.getFirstAnnotation("gene_name") != null)
			addAnnotationColumn("gene_name", SampleColumnEnum.GENE_NAME, f);
		else if (f.getFirstAnnotation("gene_id") != null)
			addAnnotationColumn("gene_id", SampleColumnEnum.GENE_NAME, f);
		
		addAnnotationColumn(null, SampleColumnEnum.TRANSCRIPT_LENGTH, f);
		
		// Same fallback as above: the column's own key first, then gene_id.
		if (f.getFirstAnnotation(SampleColumnEnum.GENE_ID.getName()) != null)
			addAnnotationColumn(null, SampleColumnEnum.GENE_ID, f);
		else if (f.getFirstAnnotation("gene_id") != null)
			addAnnotationColumn("gene_id", SampleColumnEnum.GENE_ID, f);
		
		if (f.getFirstAnnotation(SampleColumnEnum.TRANSCRIPT_ID.getName()) != null)
			addAnnotationColumn(null, SampleColumnEnum.TRANSCRIPT_ID, f);
		else if (f.getFirstAnnotation("transcript_id") != null)
			addAnnotationColumn("transcript_id", SampleColumnEnum.TRANSCRIPT_ID, f);
		
		addAnnotationColumn(null, SampleColumnEnum.RELATIVE_RPKM, f);
		
		addAnnotationColumn(null, SampleColumnEnum.TRANSSCRIPTS, f);
		addAnnotationColumn(null, SampleColumnEnum.RPKM, f);
		addAnnotationColumn(null, SampleColumnEnum.DETECTED_TRANSCRIPTS, f);
		addAnnotationColumn(null, SampleColumnEnum.EXON_LENGTH, f);
		addAnnotationColumn(null, SampleColumnEnum.EXONS, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_GENE, f);
		addAnnotationColumn(null, SampleColumnEnum.TOTAL_HITS_GENE, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.TOTAL_HITS_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_INTRON, f);
		addAnnotationColumn(null, SampleColumnEnum.TOTAL_HITS_INTRON, f);
		addAnnotationColumn(null, SampleColumnEnum.RATIO_INTRON_TO_TOTAL_HITS_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.TOTAL_HITS_EXON_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_EXON, f);
		addAnnotationColumn(null, SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT, f);
		addAnnotationColumn(null, SampleColumnEnum.TOTAL_HITS_TRANSCRIPT, f);
		addAnnotationColumn(null, SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_TRANSCRIPT, f);

		
	}
	
	@SuppressWarnings("unchecked")
	private final void addAnnotationColumn(String key, SampleColumnEnum<?> create, Feature f) {

		// A non-null key overrides the column name as the annotation key to look up.
		final Object val;
		if (key != null)
			val = f.getFirstAnnotation(key);
		else
			val = f.getFirstAnnotation(create.getName());
		
		if (val != null) {
			// A value is stored only when its runtime type matches the column type. Example: a
			// Double annotation for an Integer column is dropped, while a String column stores any
			// value as its toString().
			if(val instanceof Double && create.getType().equals(Double.class)) {
				putDoubleValue((SampleColumnEnum<Double>)create, ((Double) val).doubleValue());
			} else if (val instanceof Integer && create.getType().equals(Integer.class)) {
				putIntValue((SampleColumnEnum<Integer>)create, ((Integer) val).intValue());
			} else if (create.getType().equals(String.class)) {
				putStringValue((SampleColumnEnum<String>)create, val.toString());
			}
		}
	}
	
	/**
	 * All three put methods write at featureIndex, which must be below featureCount or the store
	 * throws an out-of-bounds error.
	 */
	private void putStringValue(SampleColumnEnum<String> key, String value) {
		String[] data = stringColumns.get(key);
		if (data == null) {
			data = new String[featureCount];
			stringColumns.put(key, data);
		}
		data[featureIndex] = value;
		
	}
	
	private void putIntValue(SampleColumnEnum<Integer> key, int value) {
		int[] intVals = intColumns.get(key);
		if (intVals == null) {
			intVals = new int[featureCount];
			intColumns.put(key, intVals);
		}
		intVals[featureIndex] = value;	
	}
	
	private void putDoubleValue(SampleColumnEnum<Double> key, double value) {
		double[] doubleVals = doubleColumns.get(key);
		if (doubleVals == null) {
			doubleVals = new double[featureCount];
			doubleColumns.put(key, doubleVals);
		}
		doubleVals[featureIndex] = value;	
	}
	
	/**
	 * Calls next() for each feature so the cursor moves forward; the count is the number of
	 * features over all chromosomes.
	 */
	private int countFeatures(ExpressionTrack theTrack) {
		int count = 0;
		for (Chromosome c : theTrack.getGenome()) {	
			TrackCursor cursor = theTrack.getTracklet(c).getCursor();
			
			for (; cursor.hasNext(); ++count) {
				cursor.next().get();
			}
		}
		return count;
	}
	
	
}
