/*
 * Supplies the single shared factory through which callers get builders for statistical comparison
 * tracks and assemble a tracklet for one chromosome from an iterator of track items. The concrete
 * subclass is found by its fully qualified name and instantiated reflectively when this class
 * initializes, so callers depend only on the two abstract methods.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;

import java.util.Iterator;

/**
 * Factory for statistical comparison track objects
 */
public abstract class StatisticalComparisonTrackFactory {

    public abstract StatisticalComparisonTrackBuilder createStatisticalComparisonTrackBuilder(String key, Genome genome, ExpressionView.View view);

    public abstract StatisticalComparisonTracklet 
        createStatisticalComparisonTracklet(Chromosome chromosome, Iterator<StatisticalComparisonTrackItem> trackItemIterator, 
                                            Integer mergeDistance, Activity activity) throws InterruptedException;

// <editor-fold defaultstate="collapsed" desc=" Singleton pattern. ">

    private static final String IMPL_CLASS = "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackFactoryImpl";
    
    /**
     * Built once during class initialization and shared by every caller; the final field never
     * changes afterwards.
     */
    public static final StatisticalComparisonTrackFactory INSTANCE = createInstance();
    
    private static final StatisticalComparisonTrackFactory createInstance() {
        try {
            return (StatisticalComparisonTrackFactory)Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException ex) {
            // Any reflective failure, such as the named class being absent or lacking a
            // no-argument constructor, becomes an AssertionError, which surfaces as
            // ExceptionInInitializerError on first use of this class.
            throw new AssertionError(ex);
        }
    }

// </editor-fold>
}
