/*
 * Builds a statistical comparison track and can then run a second pass that applies
 * multiple-testing correction to it. That pass reads every item's p-value across all chromosomes
 * and computes FDR and Bonferroni values over the whole genome at once. It then rebuilds each
 * tracklet with items carrying those values and finishes a fresh builder into the returned track.
 * Both loops walk the same chromosome list, so one running counter lines each item up with its
 * corrected values. The Activity gets progress updates, and checkStop is called between phases so
 * a stop request can end the work.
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

import java.util.ArrayList;
import java.util.List;

public class StatisticalComparisonTrackCorrectedBuilder extends AbstractTrackBuilder<StatisticalComparisonTrackItem,
   StatisticalComparisonTrack, StatisticalComparisonTracklet> implements StatisticalComparisonTrackBuilder {

   /**
    * Package-private; the new StatisticalComparisonTrackImpl for the genome and view becomes the
    * track this builder fills.
    */
   StatisticalComparisonTrackCorrectedBuilder(String name, Genome g, ExpressionView.View view) {
      super(name, new StatisticalComparisonTrackImpl(g, view));
   }

   public StatisticalComparisonTrack finishWithoutPvalueCorrection() {
      // The cast is needed because the inherited finish returns the general track type.
      return (StatisticalComparisonTrack)super.finish(StatisticalComparisonTrackType.INSTANCE);
   }

   public StatisticalComparisonTrack finishWithPValueCorrection(Activity activity) throws InterruptedException {

      // The return value is not used; the finished track is read below through the inherited track
      // field.
      super.finish(StatisticalComparisonTrackType.INSTANCE);

      // keep the track in use while its values are read and rebuilt
      track.increaseUsage();

      // read in pValues
      List<Double> pValues = new ArrayList<Double>();
      activity.checkStop();
      activity.setProgress(0.1);
      // One copied chromosome list serves both loops, so items are visited in the same order when
      // values are read and when corrected values are written back.
      List<Chromosome> chromosomes = new ArrayList<Chromosome>(track.getGenome().getChromosomes());
      for (Chromosome c : chromosomes) {
         StatisticalComparisonTracklet tracklet = track.getTracklet(c);
         TrackCursor cursor = tracklet.getCursor();
         while (cursor.hasNext()) {
            pValues.add(Double.valueOf(((StatisticalComparisonTrackItem)cursor.next().get()).getPValue()));
         }
      }
      activity.checkStop();
      activity.setProgress(0.5);

      // Unboxes into a primitive array because the corrector works on double[].
      double[] tmp = new double[pValues.size()];
      for (int i = 0; i < tmp.length; i++) {
         tmp[i] = pValues.get(i);
      }
      // Correction runs over every p-value in the genome together, not per chromosome, so each
      // corrected value depends on the total item count.
      double[] fdrCorrectedValues = PValueCorrector.getFdrValues(tmp);
      double[] bonferoniCorrectedValues = PValueCorrector.getBonferroniValues(tmp);

      activity.checkStop();
      activity.setProgress(0.6);

      // The replacement track gets the same name and genome; the view is stored as a name and
      // turned back into the enum here.
      StatisticalComparisonTrackCorrectedBuilder builder = new StatisticalComparisonTrackCorrectedBuilder(
              track.getName(), track.getGenome(),
              ExpressionView.View.valueOfName(track.getView()));

      // Running index into the corrected arrays across all chromosomes; for example, with 3 items
      // on the first chromosome, the first item of the second chromosome uses index 3.
      int cnt = 0;

      StatisticalComparisonTrackFactory factory = StatisticalComparisonTrackFactory.INSTANCE;

      for (Chromosome c : chromosomes) {
         StatisticalComparisonTracklet tracklet = track.getTracklet(c);
         List<StatisticalComparisonTrackItem> items;
         // Presizes the list when the tracklet knows its feature count, otherwise starts at 1000.
         Integer trackletCount = tracklet.getFeatureCountIfKnown();
         if (trackletCount != null) {
            items = new ArrayList<StatisticalComparisonTrackItem>(trackletCount);
         } else {
            items = new ArrayList<StatisticalComparisonTrackItem>(1000);
         }
         TrackCursor cursor = tracklet.getCursor();
         while (cursor.hasNext()) {
            StatisticalComparisonTrackItem item = (StatisticalComparisonTrackItem)cursor.next().get();
            // Each rebuilt item copies the original and adds the two corrected values for its
            // position.
            items.add(StatisticalComparisonTrackItemFactory.getInstance().createBuilder(item)
               .withFdrCorrectedPValue(fdrCorrectedValues[cnt])
               .withBonferroniCorrectedPValue(bonferoniCorrectedValues[cnt]).finish());
            cnt++;
         }
         // NullActivity keeps per-tracklet progress out of the caller's activity.
         StatisticalComparisonTracklet created = factory.createStatisticalComparisonTracklet(c, items.iterator(),
            items.size(), NullActivity.INSTANCE);
         builder.add(created);
      }

      activity.checkStop();
      activity.setProgress(0.95);

      // Usage is released before the field is overwritten, because afterwards nothing here refers
      // to the old track.
      track.decreaseUsage();
      track = builder.finishWithoutPvalueCorrection();

      activity.setProgress(1.0);

      return track;
   }
}
