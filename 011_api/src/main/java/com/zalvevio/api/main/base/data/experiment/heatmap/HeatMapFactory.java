/*
 * Singleton factory for heat maps whose implementation is loaded by reflection. During class
 * initialisation, the class named by IMPL_CLASS is loaded and its no-argument constructor is
 * called. That class must therefore be on the classpath, extend this type and have an accessible
 * no-argument constructor. Callers reach the single instance through getInstance and build heat
 * maps with createHeatMap.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.List;
import java.util.Map;

public abstract class HeatMapFactory {
    private static final String IMPL_CLASS = ("com."
                                               + "zalvevio."
                                               + "main."
                                               + "base."
                                               + "data."
                                               + "experiment."
                                               + "HeatMapFactoryImpl");
    /**
     * Created once, when the class initialises, so every getInstance call returns this same
     * object.
     */
    private static final HeatMapFactory INSTANCE = createInstance();

    private static final HeatMapFactory createInstance() {
        try {
            Class<?> c = Class.forName(IMPL_CLASS);
            return (HeatMapFactory)c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            // As an Error, this AssertionError leaves static initialisation unwrapped and marks
            // the class as failed, so later uses of the class raise NoClassDefFoundError.
            throw new AssertionError(ex);
        }
    }

    public static final HeatMapFactory getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public abstract <R, C> HeatMap createHeatMap(List<R> rowObjects, int[] rowTree, List<C> colObjects, int[] colTree, PartialFunction<C,Object> colGrouping, double[][] values, Map<HeatMapMetaData,String> metaData, MetadataTable metadataTable);
}
