/*
 * Creates statistical comparison tracklets and track builders. A tracklet is created for one
 * chromosome and filled from an item iterator between the start and end of a no-undo block.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;

import java.util.Iterator;

public class StatisticalComparisonTrackFactoryImpl extends StatisticalComparisonTrackFactory {

    @Override
    public StatisticalComparisonTracklet createStatisticalComparisonTracklet(Chromosome chromosome, Iterator<StatisticalComparisonTrackItem> items, Integer itemCountIfKnown, Activity activity) throws InterruptedException {
        StatisticalComparisonFeatureContainerTracklet result = new StatisticalComparisonFeatureContainerTracklet(chromosome);
        result.startNoUndoBlock();
        // Items are read from the iterator using the optional known count, which may be null, and
        // the chromosome length; the activity receives progress and may interrupt.
        result.initStatisticalComparisonItems(items, itemCountIfKnown, chromosome.getLength(), activity);
        result.endNoUndoBlock();
        return result;
    }

    @Override
    public StatisticalComparisonTrackBuilder createStatisticalComparisonTrackBuilder(String name, Genome genome, ExpressionView.View view) {
        // The builder's constructor is package-private, so this method is the way for code outside
        // the package to get one.
        return new StatisticalComparisonTrackBuilderImpl(name, genome, view);
    }
}
