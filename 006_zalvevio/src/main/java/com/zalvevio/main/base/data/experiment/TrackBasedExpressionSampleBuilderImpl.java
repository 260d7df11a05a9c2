/*
 * Converts an expression track into a sample by walking every feature of every chromosome twice.
 * The first pass counts features to size the column arrays. The second writes each feature's
 * values at a shared running index, into per-type maps of arrays that are created the first time a
 * column gets a value. The arrays then become sample columns, and the track name becomes the
 * sample name. A column missing for some features keeps the array default (0, 0.0 or null) at
 * those rows.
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

/**
 * A simple implementation which creates the require data structure and inserts
 * data into it.
 * 
 */
public class TrackBasedExpressionSampleBuilderImpl implements
    TrackBasedExpressionSampleBuilder {
  /**
   * Implemented to clean up this builder in case {@code finish(...)} is not
   * called.
   */
  @Override
  public void cleanup() {
    if (sample != null) {
      this.sample.increaseUsage();
      this.sample.decreaseUsage();
    }
  }
  @Override
  public TrackBasedExpressionSample createFromTrack(ExpressionTrack track) {
    // Counting first gives every column array exactly one slot per feature.
    this.count = count(track);
    for (Chromosome chr : track.getGenome()) {
      TrackCursor<Feature> trackCursor = track.getTracklet(chr).getCursor();
      while (trackCursor.hasNext()) {
        Feature f = trackCursor.next().get();
        addToArray(chr, f);
        // The index advances once per feature, so all columns written for one feature share the
        // same row.
        index++;
      }
    }
    // The sample is built with the feature count, and the track's view, genome and track itself.
    TrackBasedExpressionSample sample = new TrackBasedExpressionSampleImpl(count, track.getView(), track.getGenome(), track);
    for (Map.Entry<SampleColumnEnum<Integer>, int[]> entry : intMap.entrySet() ) {
      ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
    }
    for (Map.Entry<SampleColumnEnum<Double>, double[]> entry : doubleMap.entrySet() ) {
      ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
    }
    for (Map.Entry<SampleColumnEnum<String>, String[]> entry : stringMap.entrySet() ) {
      ExperimentalSamples.putSampleColumn(sample, entry.getKey(), entry.getValue());
    }
    sample.startNoUndoBlock();
    sample.setName(track.getName());
    sample.endNoUndoBlock();
    return sample;
  }
  private void addToArray(Chromosome chr, Feature f) {    
    String s = f.getName();
    // The start is the minimum of the region's first position, and the end is the maximum of its
    // last position.
    int startPos = f.getRegion().getFirstPos().getMin();
    int endPos = f.getRegion().getLastPos().getMax();
    double expressionValue = ExpressionFeature.extractExpressionValue(f);
    add(SampleColumnEnum.PROBE_ID, s);
    add(SampleColumnEnum.CHROMOSOME_REGION_START, startPos);
    add(SampleColumnEnum.CHROMOSOME_REGION_END, endPos);
    add(SampleColumnEnum.EXPR_VAL, expressionValue);
    add(SampleColumnEnum.CHROMOSOME_NAME, chr.getName());
    // For the gene name, the annotation named after the column is tried first, then "gene_name",
    // then "gene_id". Only the first one present is used. Gene id and transcript id below follow
    // the same pattern with their own fallback names.
    if (f.getFirstAnnotation(SampleColumnEnum.GENE_NAME.getName()) != null) {
      add(null, SampleColumnEnum.GENE_NAME, f);  
    } else if (f.getFirstAnnotation("gene_name") != null) {
      add("gene_name", SampleColumnEnum.GENE_NAME, f); 
    } else if (f.getFirstAnnotation("gene_id") != null) {
      add("gene_id", SampleColumnEnum.GENE_NAME, f);
    }        
    // Each remaining column is read from the annotation named after it; a feature lacking that
    // annotation leaves the row unset.
    add(null, SampleColumnEnum.TRANSCRIPT_LENGTH, f);
    if (f.getFirstAnnotation(SampleColumnEnum.GENE_ID.getName()) != null) {
      add(null, SampleColumnEnum.GENE_ID, f);  
    } else if (f.getFirstAnnotation("gene_id") != null) {
      add("gene_id", SampleColumnEnum.GENE_ID, f);  
    }
    if (f.getFirstAnnotation(SampleColumnEnum.TRANSCRIPT_ID.getName()) != null) {
      add(null, SampleColumnEnum.TRANSCRIPT_ID, f);  
    } else if (f.getFirstAnnotation("transcript_id") != null) {
      add("transcript_id", SampleColumnEnum.TRANSCRIPT_ID, f);  
    }
    add(null, SampleColumnEnum.RELATIVE_RPKM, f);  
    add(null, SampleColumnEnum.TRANSSCRIPTS, f);  
    add(null, SampleColumnEnum.RPKM, f);  
    add(null, SampleColumnEnum.DETECTED_TRANSCRIPTS, f);  
    add(null, SampleColumnEnum.EXON_LENGTH, f);  
    add(null, SampleColumnEnum.EXONS, f);  
    add(null, SampleColumnEnum.UNIQUE_HITS_GENE, f);  
    add(null, SampleColumnEnum.TOTAL_HITS_GENE, f);  
    add(null, SampleColumnEnum.UNIQUE_HITS_EXON, f);  
    add(null, SampleColumnEnum.TOTAL_HITS_EXON, f);
    add(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
    add(null, SampleColumnEnum.UNIQUE_HITS_INTRON, f);  
    add(null, SampleColumnEnum.TOTAL_HITS_INTRON, f);  
    add(null, SampleColumnEnum.RATIO_INTRON_TO_TOTAL_HITS_EXON, f);
    add(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
    add(null, SampleColumnEnum.UNIQUE_HITS_EXON_EXON, f);
    add(null, SampleColumnEnum.TOTAL_HITS_EXON_EXON, f);
    add(null, SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_EXON, f);
    add(null, SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT, f);
    add(null, SampleColumnEnum.TOTAL_HITS_TRANSCRIPT, f);
    add(null, SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_TRANSCRIPT, f);
  }  
  /**
   * The value is stored only when its runtime type fits the column: a Double into a Double column,
   * an Integer into an Integer column, or any value into a String column via toString. Any other
   * combination, such as an Integer for a Double column, is dropped.
   */
  private final void add(String annotationColumnTitle, SampleColumnEnum<?> columnTarget, Feature f) {
    Object obj;
    if (annotationColumnTitle != null) {
      obj = f.getFirstAnnotation(annotationColumnTitle);  
    } else {
      obj = f.getFirstAnnotation(columnTarget.getName());
    }
    if (obj != null) {
      // Do we have a type mismatch??
      if (obj instanceof Double && columnTarget.getType().equals(Double.class)) {
        @SuppressWarnings("unchecked")
        SampleColumnEnum<Double> columnTarget2 = (SampleColumnEnum<Double>) columnTarget;
        add(columnTarget2, (Double) obj);
      } else if (obj instanceof Integer && columnTarget.getType().equals(Integer.class)) {
        @SuppressWarnings("unchecked")
        SampleColumnEnum<Integer> columnTarget2 = (SampleColumnEnum<Integer>) columnTarget;
        add(columnTarget2, (Integer) obj);
      } else if (columnTarget.getType().equals(String.class)) { // For safety
        @SuppressWarnings("unchecked")
        SampleColumnEnum<String> columnTarget2 = (SampleColumnEnum<String>) columnTarget;
        add(columnTarget2, obj.toString());
      }
    }
  }
  /**
   * Each array is created at the full feature count on first use, so rows before the first value
   * stay null.
   */
  private void add(SampleColumnEnum<String> column, String value) {
    String[] array = stringMap.get(column);
    if (array == null) {
      array = new String[count];
      stringMap.put(column, array);
    }
    array[index] = value;
  }
  private void add(SampleColumnEnum<Integer> column, int value) {
    int[] array = intMap.get(column);
    if (array == null) {
      array = new int[count];
      intMap.put(column, array);
    }
    array[index] = value;
  }
  private void add(SampleColumnEnum<Double> column, double value) {
    double[] array = doubleMap.get(column);
    if (array == null) {
      array = new double[count];
      doubleMap.put(column, array);
    }
    array[index] = value;
  }
  /**
   * Walks the same cursors in the same order as the second pass, so the count matches the number
   * of rows written.
   */
  private int count(ExpressionTrack track) {
    int count = 0;
    for (Chromosome chr : track.getGenome()) {
      TrackCursor<Feature> trackCursor = track.getTracklet(chr).getCursor();
      while (trackCursor.hasNext()) {
        trackCursor.next().get();
        count++;
      }
    }
    return count;
  }
  @SuppressWarnings("unchecked")
  private Map<SampleColumnEnum<Integer>, int[]> intMap = CreateMap.of();
  @SuppressWarnings("unchecked")
  private Map<SampleColumnEnum<Double>, double[]> doubleMap = CreateMap.of();
  @SuppressWarnings("unchecked")
  private Map<SampleColumnEnum<String>, String[]> stringMap = CreateMap.of();
  private TrackBasedExpressionSample sample;
  /**
   * index is the row currently being written, and count is the total number of features, which is
   * the length of every column array.
   */
  private int index = 0;
  private int count = 0;
}
