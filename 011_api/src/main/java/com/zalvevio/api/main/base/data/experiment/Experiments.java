package com.zalvevio.api.main.base.data.experiment;

import java.util.Collection;

/**
 * The final class provides a few convenience methods for working with Experiment objects:
 */
public final class Experiments{

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Experiments(){
    }
    /**
     * Create a new annotation column and store the specified column in the experiment.
     */
    public static void putAnnotationColumn(Experiment experiment, AnnotationColumnEnum columnEnum, String[] data){
        experiment.putAnnotationColumn(columnEnum, Columns.wrap(data));
    }
    /**
     * Create a new annotation column and store the specified column in the experiment.
     */
    public static void putAnnotationColumn(Experiment experiment, AnnotationColumnEnum columnEnum, Collection<String> data){
        experiment.putAnnotationColumn(columnEnum, Columns.wrap(data));
    }
    /**
     * Store the specified annotation column in the experiment.
     */
    public static void putAnnotationColumn(Experiment experiment, AnnotationColumnEnum columnEnum, Column<String> data){
        experiment.putAnnotationColumn(columnEnum, data);
    }

    /**
     * Overloads are chosen by the static type of data. Primitive int[] and double[] need the
     * matching Integer or Double column type.
     */
    public static void putAnalysisColumn(Experiment experiment, AnalysisKey key, CustomColumnEnum<Integer> columnEnum, int[] data){
        experiment.putAnalysisColumn(key, columnEnum, Columns.wrap(data));
    }

    public static void putAnalysisColumn(Experiment experiment, AnalysisKey key, CustomColumnEnum<Double> columnEnum, double[] data){
        experiment.putAnalysisColumn(key, columnEnum, Columns.wrap(data));
    }

    public static <T> void putAnalysisColumn(Experiment experiment, AnalysisKey key, CustomColumnEnum<T> columnEnum, Collection<? extends T> data){
        experiment.putAnalysisColumn(key, columnEnum, Columns.wrap(data));
    }

    /**
     * Stores the given column as it is, with no wrapping. All other overloads wrap their data with
     * Columns.wrap and then delegate to the experiment.
     */
    public static <T> void putAnalysisColumn(Experiment experiment, AnalysisKey key, CustomColumnEnum<T> columnEnum, Column<T> data){
        experiment.putAnalysisColumn(key, columnEnum, data);
    }

}
