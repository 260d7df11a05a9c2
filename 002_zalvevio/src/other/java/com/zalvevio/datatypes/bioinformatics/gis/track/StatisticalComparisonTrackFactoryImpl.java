/*
 * Creates statistical comparison track data. The tracklet method builds a tracklet for one
 * chromosome and bulk-loads items into it from an iterator. The builder method returns a builder
 * for a whole track tied to a genome and an expression view.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;

import java.util.Iterator;

@ClcObfuscationExclude
public class StatisticalComparisonTrackFactoryImpl extends StatisticalComparisonTrackFactory {
  
  @Override
  public StatisticalComparisonTracklet createStatisticalComparisonTracklet(
      Chromosome chromosome, 
      Iterator<StatisticalComparisonTrackItem> itemIterator, 
      Integer itemCount, 
      Activity progress) throws InterruptedException {
    StatisticalComparisonFeatureContainerTracklet t = new StatisticalComparisonFeatureContainerTracklet(chromosome);
    // The start and end no-undo calls bracket the bulk load, so the items are added outside normal
    // undo recording. The tracklet is returned only after the block has been closed.
    t.startNoUndoBlock();
    // The chromosome length bounds item coordinates, and itemCount and progress are passed on
    // unchanged.
    t.initStatisticalComparisonItems(itemIterator, itemCount, chromosome.getLength(), progress);
    t.endNoUndoBlock();
    return t;
  }
  
  @Override
  public StatisticalComparisonTrackBuilder createStatisticalComparisonTrackBuilder(String name, Genome genome, ExpressionView.View view) {
    // Track building is handed to StatisticalComparisonTrackCorrectedBuilder with name, genome and
    // view as given.
    return new StatisticalComparisonTrackCorrectedBuilder(name, genome, view);
  }
  
}
