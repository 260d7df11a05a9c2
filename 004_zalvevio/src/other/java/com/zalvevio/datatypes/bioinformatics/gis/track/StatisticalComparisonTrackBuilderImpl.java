/*
 * Builds a statistical comparison track per chromosome on top of AbstractTrackBuilder. It can
 * finish the track as is, or finish it, read every p-value across all chromosomes, compute FDR and
 * Bonferroni corrected values over that whole list, and build a second track whose items carry
 * them. That second build reuses this class, and its result replaces the builder's track.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.ArrayList;
import java.util.List;

public class StatisticalComparisonTrackBuilderImpl
    extends AbstractTrackBuilder<StatisticalComparisonTrackItem, StatisticalComparisonTrack,
    StatisticalComparisonTracklet> implements StatisticalComparisonTrackBuilder
{
  /**
   * Starts from a new, empty StatisticalComparisonTrackImpl for the given genome and view;
   * tracklets are then added through the inherited builder methods.
   */
  StatisticalComparisonTrackBuilderImpl(String comment, Genome genome,
      ExpressionView.View view)
  {
    super(comment, new StatisticalComparisonTrackImpl(genome, view));
  }

  @Override
  public StatisticalComparisonTrack finishWithoutPvalueCorrection()
  {
    return super.finish(StatisticalComparisonTrackType.INSTANCE);
  }

  // Collects all p-values of the finished track, corrects them and rebuilds the track with the corrected values
  @Override
  public StatisticalComparisonTrack finishWithPValueCorrection(final Activity activity)
      throws InterruptedException
  {
    // The return value is not needed here, because the finished track is read back through
    // this.track.
    super.finish(StatisticalComparisonTrackType.INSTANCE);
    // Paired with decreaseUsage just before the track is replaced by the rebuilt one.
    this.track.increaseUsage();
    List<Double> pValues = new ArrayList<Double>();
    activity.checkStop();
    activity.setProgress(0.1);
    // One copy of the chromosome list drives both passes, so the second pass visits items in the
    // same order the p-values were collected.
    List<Chromosome> chromosomes = new ArrayList<Chromosome>(this.track.getGenome().getChromosomes());
    for (Chromosome chromosome : chromosomes)
    {
      TrackCursor<StatisticalComparisonTrackItem> trackCursor = this.track.getTracklet(chromosome).getCursor();
      while (trackCursor.hasNext())
      {
        StatisticalComparisonTrackItem trackItem = trackCursor.next().get();
        pValues.add(trackItem.getPValue());
      }
    }
    activity.checkStop();
    activity.setProgress(0.5);
    double[] pValuesArray = new double[pValues.size()];
    for (int index = 0; index < pValuesArray.length; index++)
    {
      pValuesArray[index] = pValues.get(index);
    }
    // Both corrections run over every p-value of the genome at once, not per chromosome.
    double[] pValuesCorrectedFDR = PValueCorrector.getFdrValues(pValuesArray);
    double[] pValuesCorrectedBonferroni = PValueCorrector.getBonferroniValues(pValuesArray);
    activity.checkStop();
    activity.setProgress(0.6);
    // A single running index across all chromosomes keeps each item matched to its corrected
    // values. For example, with 3 items on the first chromosome and 2 on the second, the second
    // chromosome's items use indices 3 and 4.
    int index = 0;
    // Carries over the finished track's name, genome and view into a fresh builder for the
    // corrected track.
    StatisticalComparisonTrackBuilderImpl builder = new StatisticalComparisonTrackBuilderImpl(track.getName(),
        track.getGenome(), ExpressionView.View.valueOfName(track.getView()));
    StatisticalComparisonTrackFactory factory = StatisticalComparisonTrackFactory.INSTANCE;
    for (Chromosome chromosome : chromosomes)
    {
      Tracklet<StatisticalComparisonTrackItem> tracklet = track.getTracklet(chromosome);
      Integer featureCount = tracklet.getFeatureCountIfKnown();
      int featureCountInt;
      if (featureCount != null)
      {
        featureCountInt = featureCount.intValue();
      }
      else
      {
        // This value only sets the list's starting capacity when the tracklet does not know its
        // feature count; the list still grows to hold every item.
        featureCountInt = 1000;
      }
      List<StatisticalComparisonTrackItem> newItems = new ArrayList<StatisticalComparisonTrackItem>(featureCountInt);
      TrackCursor<StatisticalComparisonTrackItem> trackCursor = tracklet.getCursor();
      while (trackCursor.hasNext())
      {
        StatisticalComparisonTrackItem trackItem = trackCursor.next().get();
        // Copies the original item and adds only the two corrected p-values at the current index.
        StatisticalComparisonTrackItem newItem = StatisticalComparisonTrackItemFactory
            .getInstance().createBuilder(trackItem)
            .withFdrCorrectedPValue(pValuesCorrectedFDR[index])
            .withBonferroniCorrectedPValue(pValuesCorrectedBonferroni[index]).finish();
        newItems.add(newItem);
        index++;
      }
      builder.add(factory.createStatisticalComparisonTracklet(chromosome, newItems.iterator(), newItems.size(),
                NullActivity.INSTANCE));
    }
    activity.checkStop();
    activity.setProgress(0.95);
    this.track.decreaseUsage();
    // The rebuilt track takes the place of the original as this builder's result.
    this.track = builder.finishWithoutPvalueCorrection();
    activity.setProgress(1);
    return (StatisticalComparisonTrack) this.track;
  }
}
