package com.zalvevio.api.main.base.data.experiment;

import java.util.Collection;

/**
 * Helper class for {@linkplain ExperimentalSample}s
 *
 *
 */
public final class ExperimentalSamples {

    /**
     * Private so the helper is used only through its static methods.
     */
    private ExperimentalSamples() {
        super();
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<Integer> id, int[] data) {
        // Overload resolution picks this for an int array. The id must be typed Integer, so the
        // wrapped column and the id agree on type. The documented exceptions come from the
        // sample's putSampleColumn.
        sample.putSampleColumn(id, Columns.wrap(data));
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<Double> id, double[] data) {
        sample.putSampleColumn(id, Columns.wrap(data));
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<Double> id, IntegerColumn data) {
        // Integer data goes under a Double-typed id. Columns.wrap of an IntegerColumn must yield a
        // Column of Double for this to compile, so the sample receives Double values.
        sample.putSampleColumn(id, Columns.wrap(data));
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static <T> void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<T> id, Column<T> data) {
        // Passed through without wrapping. Every other overload wraps its argument into a Column
        // first.
        sample.putSampleColumn(id, data);
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static <T> void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<T> id, T[] data) {
        sample.putSampleColumn(id, Columns.wrap(data));
    }

    /**
     * Put a sample column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain ExperimentalSample#getSampleColumns()}
     *
     */
    public static <T> void putSampleColumn(ExperimentalSample sample, SampleColumnEnum<T> id, Collection<? extends T> data) {
        // The wildcard lets a collection of a subtype fill a column of its supertype, for example
        // a List of Integer under a Number id.
        sample.putSampleColumn(id, Columns.wrap(data));
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<Integer> id, int[] data) {
        // The id must be typed Integer, so an int array cannot be stored under a custom column of
        // another type.
        sample.putCustomColumn(id, Columns.wrap(data));
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<Double> id, double[] data) {
        sample.putCustomColumn(id, Columns.wrap(data));
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<Double> id, IntegerColumn data) {
        // As with the sample-column overload, integer data is stored under a Double-typed custom
        // id after wrapping.
        sample.putCustomColumn(id, Columns.wrap(data));
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static <T> void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<T> id, Column<T> data) {
        // Passed through without wrapping.
        sample.putCustomColumn(id, data);
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static <T> void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<T> id, T[] data) {
        sample.putCustomColumn(id, Columns.wrap(data));
    }

    /**
     * Put a user defined column with the specified data
     *
     * @param sample The Sample to put the column in
     * @param id The Id of the column
     * @param data The data
     *
     * @throws IllegalArgumentException if {@code id} already exists in this Sample
     * 
     */
    public static <T> void putCustomColumn(ExperimentalSample sample, CustomColumnEnum<T> id, Collection<? extends T> data) {
        // The wildcard lets a collection of a subtype fill a custom column of its supertype.
        sample.putCustomColumn(id, Columns.wrap(data));
    }
}
