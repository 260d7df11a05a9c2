package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;

import java.util.Iterator;

public abstract class StatisticalComparisonTrackFactory {
    
    /**
     * The implementation is loaded by name at runtime, so renaming or moving that class breaks
     * this string without any compile error.
     */
    private static final String IMPL_CLASS = "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactoryImpl";
    
    private static final StatisticalComparisonTrackFactory createInstance() {
        try {
            // Needs a public no-argument constructor on the implementation class.
            return (StatisticalComparisonTrackFactory)Class.forName(IMPL_CLASS).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            // Any load failure is fatal. It is thrown while this class initializes INSTANCE, so
            // every later use of this class fails as well.
            throw new AssertionError(ex);
        }
    }

    /**
     * Create a track builder. Builds a statistical track with StatisticalComparisonTrackItem as the items and StatisticalComparisonTracklets as the tracklets.
     * @param title
     * @param genome
     * @param view
     * @return a track builder building a track with view as the view type, title as the title and genome as the genome of the built track
     */
    public abstract StatisticalComparisonTrackBuilder createStatisticalComparisonTrackBuilder(String title, Genome genome, ExpressionView.View view);
    
    /**
     * Create a statistical comparison tracklet
     * Elements in it added from items glued together.
     * @param chromosome
     * @param items
     * @param maxGapLength
     * @param activity
     * @return 
     * @throws java.lang.InterruptedException 
     */
    public abstract StatisticalComparisonTracklet createStatisticalComparisonTracklet(Chromosome chromosome, Iterator<StatisticalComparisonTrackItem> items, Integer maxGapLength, Activity activity) throws InterruptedException;

    /**
     * A single shared instance, created when this class is first initialized.
     */
    public static final StatisticalComparisonTrackFactory INSTANCE = createInstance();
}
