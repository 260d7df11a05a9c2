/*
 * Holds the result of a principal component analysis: per-component projection arrays, scree-plot
 * data, eigenvalues, eigenvectors and feature names, plus the sample grouping and metadata. The
 * computed arrays are filled through setters after construction. getProjectionScatterPlot builds a
 * fresh plot on each call for the two components chosen with setAxes, labelling them from the
 * scree Y data, which is sorted ascending in place whenever it is read. getTableModel exposes
 * per-feature loadings and getPointsTableModel the projection coordinates. writeReplace and
 * restoreState copy the fields into and out of a MetadataPrincipalComponentValue, flattening the
 * metadata table into name, columns and rows.
 */
package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.Icon;

public class PrincipalComponent extends AbstractClcObject implements Plotable, Replaceable, Tabular, HighDimensionalSampleContainer {

    static {
        // Runs once when the class loads and registers it with PlotManager using an empty set;
        // getPlot serves ProjectionPlot only.
        PlotManager.register(PrincipalComponent.class, CreateSet.of());
    }

    /**
     * Set to a random UUID at construction. writeReplace stores it and restoreState keeps it, so a
     * stored object keeps its ID across loads.
     */
    private String userstateID;
    /**
     * One array per principal component. The list size is the PC count that getPCCount, setAxes
     * and the table models depend on.
     */
    private List<double[]> projectionScatterPlotData;
    private double[] screePlotXdata;
    /**
     * Relative variance per component. getRelativeVarianceContributionsSortedAsc sorts it
     * ascending in place, so its stored order can change after the first read.
     */
    private double[] screePlotYdata;
    private PartialFunction<String, String> sampleGrouping;
    private String[] longSampleNames;
    private MetadataTable metadataTable;
    private Permutation projectionPlotPermutation;
    private double[] eigenvalues;
    private double[][] eigenvectors;
    private String[] featureNames;

    public static final int DEFAULT_PRINCIPAL_COMPONENT_INDEX_1 = 0;
    public static final int DEFAULT_PRINCIPAL_COMPONENT_INDEX_2 = 1;
    /**
     * Zero-based PC indices for the X and Y axes. They change only through setAxes, and neither
     * writeReplace nor restoreState touches them.
     */
    private int axis1 = DEFAULT_PRINCIPAL_COMPONENT_INDEX_1, axis2 = DEFAULT_PRINCIPAL_COMPONENT_INDEX_2;

    /**
     * User set plot title overrides the auto-generated one
     */
    private String title;

    /**
     * Create a new PrincipalComponent object.
     *
     * @param sampleGrouping A mapping from sample names to their grouping names.
     * @param metadataTable a table defining metadata for each sample in this PCA
     */
    public PrincipalComponent(PartialFunction<String, String> sampleGrouping, MetadataTable metadataTable) {
        this.sampleGrouping = sampleGrouping;
        this.metadataTable = metadataTable;
        // Each new object gets its own random ID; restoreState replaces it with the stored one
        // when one exists.
        this.userstateID = UUID.randomUUID().toString();
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (o instanceof PrincipalComponent) {
            PrincipalComponent pcao = (PrincipalComponent) o;
            // The grouping, the plot permutation and the axis choice are not compared, so objects
            // that differ only in those count as having the same contents.
            final boolean sameContents =
                    userstateID.equals(pcao.userstateID) &&
                    equals(projectionScatterPlotData, pcao.projectionScatterPlotData) &&
                    Arrays.equals(screePlotXdata, pcao.screePlotXdata) &&
                    Arrays.equals(screePlotYdata, pcao.screePlotYdata) &&
                    Null.equals(title, pcao.title) &&
                    Arrays.deepEquals(longSampleNames, pcao.longSampleNames) &&
                    metadataTable.equals(pcao.metadataTable) &&
                    Arrays.equals(eigenvalues, pcao.eigenvalues) &&
                    Arrays.deepEquals(eigenvectors, pcao.eigenvectors) &&
                    Arrays.deepEquals(featureNames, pcao.featureNames);
            return sameContents;
        } else {
            return false;
        }
    }

    /**
     * Null-aware comparison: two nulls are equal and one null is not. Otherwise the sizes must
     * match and each pair of arrays must pass Arrays.equals, in order.
     */
    private static boolean equals(List<double[]> a1, List<double[]> a2) {
        if (a1 == null && a2 == null) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }
        if (a1.size() != a2.size()) {
            return false;
        }
        for (int i = 0; i < a1.size(); i++) {
            if (!Arrays.equals(a1.get(i), a2.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getClassKey() {
        return "RNASeqPrincipalComponentObject";
    }

    @Override
    public String getTypeName() {
        return "Principal Component";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("editors/pca_plot_16_n_p.png");
    }

    @Override
    public <P extends Plot> P getPlot(Class<P> plotType) throws IllegalArgumentException {
        // Only ProjectionPlot is supported; any other plot type ends in IllegalArgumentException.
        if (plotType == ProjectionPlot.class) {
            return plotType.cast(getProjectionScatterPlot());
        }
        throw new IllegalArgumentException("Plot type " + plotType.toString() + " not supported");
    }

    public void setScreePlotXdata(double[] screePlotXdata) {
        this.screePlotXdata = screePlotXdata;
    }

    public void setScreePlotYdata(double[] screePlotYdata) {
        this.screePlotYdata = screePlotYdata;
    }

    public void setProjectionScatterPlotData(List<double[]> projectionScatterPlotData) {
        this.projectionScatterPlotData = projectionScatterPlotData;
    }

    public List<double[]> getProjectionScatterPlotData() {
        return projectionScatterPlotData;
    }

    public void setFeatureNames(String[] featureNames) {
        this.featureNames = featureNames;
    }

    public void setEigenvectors(double[][] eigenvectors) {
        this.eigenvectors = eigenvectors;
    }

    public void setEigenvalues(double[] eigenvalues) {
        this.eigenvalues = eigenvalues;
    }

    /**
     * @return The number of principal components in this dataset.
     */
    public int getPCCount() {
        // Counts the projection arrays, so the result is 0 until projection data is set.
        return projectionScatterPlotData == null ? 0 : projectionScatterPlotData.size();
    }

    /**
     * @param axis1 The zero-based index of the PC to use on the X-axis.
     * @param axis2 The zero-based index of the PC to use on the Y-axis.
     * @throws IndexOutOfBoundsException if an index does not name an existing PC
     */
    public void setAxes(int axis1, int axis2) throws IndexOutOfBoundsException {
        // Before projection data is set the call does nothing: the axes are neither validated nor
        // stored.
        if (projectionScatterPlotData != null) {
            // Both indices must lie in 0..count-1. With 3 PCs, setAxes(0, 3) throws and leaves the
            // current axes unchanged.
            if (axis1 < 0 || axis1 > projectionScatterPlotData.size() - 1
                    || axis2 < 0 || axis2 > projectionScatterPlotData.size() - 1) {
                throw new IndexOutOfBoundsException("Invalid projection axis");
            }
            this.axis1 = axis1;
            this.axis2 = axis2;
        }
    }

    /**
     * Creates a scatter plot from the cached projection data.
     *
     * @return The plot.
     */
    public ProjectionPlot getProjectionScatterPlot() {
        // Builds a new plot on every call, titled with the user title if one was set through
        // ProjectionPlot.setTitle.
        ProjectionPlot plot = new ProjectionPlot(title == null ? "Principal component scatter plot" : title);
        DataSeries ds = getProjSeries();
        plot.addData(ds);

        // The defaults of -1 and 1 give an X range when the series has no points.
        double minX = -1, maxX = 1;
        if (ds.getXdata().length > 0) {
            minX = Arrays.stream(ds.getXdata()).min().getAsDouble();
            maxX = Arrays.stream(ds.getXdata()).max().getAsDouble();
        }

        // Rounds away from zero: a min of -2.3 becomes -3 and a max of 4.2 becomes 5.
        minX = minX < 0 ? Math.floor(minX) : Math.ceil(minX);
        maxX = maxX < 0 ? Math.floor(maxX) : Math.ceil(maxX);

        // Only the X axis gets a preferred range here.
        plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(AxisRange.createRange(minX, maxX)).finish());
        return plot;
    }

    public DataSeries getProjSeries() {
        // As a side effect, this call sorts screePlotYdata in place.
        double[] relativeVariances = getRelativeVarianceContributionsSortedAsc();
        // Without scree X data an empty series with "-" labels is returned, so callers get zero
        // points instead of an exception.
        if (relativeVariances == null) {
            return new DataSeries("Principal component scatter plot", "-", "-",
                    new double[0],
                    new double[0]);
        }
        // The sorted array is read from its end, so PC index 0 takes the largest share. Example:
        // with 3 PCs sorted as [0.1, 0.3, 0.6], axis1 = 0 reads 0.6 and gives "Principal component
        // 1 (60.0%)". This format call uses the default locale, so the decimal separator can
        // differ from getDimensionName.
        String axis1RelVarPct = String.format("%.1f", (relativeVariances[getPCCount() - 1 - axis1] * 100));
        String axis1Label = "Principal component " + (axis1 + 1) + " (" + axis1RelVarPct + "%)";
        String axis2RelVarPct = String.format("%.1f", (relativeVariances[getPCCount() - 1 - axis2] * 100));
        String axis2Label = "Principal component " + (axis2 + 1) + " (" + axis2RelVarPct + "%)";
        // The X and Y values are the projection arrays of the two chosen components.
        return new DataSeries("Principal component scatter plot", axis1Label, axis2Label,
                projectionScatterPlotData.get(axis1),
                projectionScatterPlotData.get(axis2));
    }

    /**
     * Get the relative variance contributions, sorted ascending in place.
     *
     * @return the sorted contributions, or null if no scree plot data is set
     */
    public double[] getRelativeVarianceContributionsSortedAsc() {
        // The null result depends on the X data only. The Y data is then sorted and returned as
        // the same array, not a copy, so every holder of it sees the sorted order.
        if (screePlotXdata == null) {
            return null;
        } else {
            Arrays.sort(screePlotYdata);
            return screePlotYdata;
        }
    }

    public void setProjectionPlotPermutation(Permutation projectionPlotPermutation) {
        this.projectionPlotPermutation = projectionPlotPermutation;
    }

    public Permutation getProjectionPlotPermutation() {
        return projectionPlotPermutation;
    }

    public PartialFunction<String, String> getSampleGrouping() {
        return sampleGrouping;
    }

    @Override
    public MetadataTable getMetadataTable() {
        return metadataTable;
    }

    public final class ProjectionPlot extends MAScatterPlot {

        ProjectionPlot(String title) {
            super(title);
        }

        @Override
        public void setTitle(String title) {
            super.setTitle(title);
            // Marking the owner dirty and storing the title lets writeReplace persist the change
            // and lets the next getProjectionScatterPlot reuse it.
            PrincipalComponent.this.setDirty(true);
            PrincipalComponent.this.title = title;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        // Any object that is not a MetadataPrincipalComponentValue fails here with
        // ClassCastException.
        MetadataPrincipalComponentValue mpcv = (MetadataPrincipalComponentValue) object;
        super.restoreStateClcObject(mpcv);
        this.screePlotXdata = mpcv.screePlotXdata;
        this.screePlotYdata = mpcv.screePlotYdata;
        this.projectionScatterPlotData = mpcv.projectionScatterPlotData;
        this.longSampleNames = mpcv.longSampleNames;
        this.title = mpcv.title;
        this.sampleGrouping = (PartialFunction<String, String>) mpcv.grouping;
        this.projectionPlotPermutation = (Permutation) mpcv.projectionPlotPermutation;
        // Data stored without an ID gets a fresh random one.
        if (mpcv.userstateIDString != null) {
            userstateID = mpcv.userstateIDString;
        } else {
            userstateID = UUID.randomUUID().toString();
        }
        // Rebuilds the metadata table from the stored name, columns and rows, reversing how
        // writeReplace flattens it.
        List<MetadataColumn<?>> columnList = mpcv.metadataColumns;
        MetadataTable.Builder builder = MetadataTable.build(mpcv.metadataName, columnList);
        for (Object row : mpcv.metadataRows) {
            builder.add((MetadataRow) row);
        }
        metadataTable = builder.done();

        this.featureNames = mpcv.featureNames;
        this.eigenvalues = mpcv.eigenvalues;
        this.eigenvectors = mpcv.eigenvectors;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Fields are handed over by reference, not copied.
        MetadataPrincipalComponentValue mpcv = new MetadataPrincipalComponentValue();
        super.writeReplaceClcObject(mpcv);
        mpcv.screePlotXdata = screePlotXdata;
        mpcv.screePlotYdata = screePlotYdata;
        mpcv.projectionScatterPlotData = projectionScatterPlotData;

        mpcv.longSampleNames = longSampleNames;

        mpcv.grouping = sampleGrouping;
        mpcv.projectionPlotPermutation = projectionPlotPermutation;

        mpcv.title = title;

        mpcv.userstateIDString = userstateID;

        // Flattens the table into name, rows and columns, so metadataTable must be non-null here.
        mpcv.metadataName = metadataTable.name();
        mpcv.metadataRows = metadataTable.rows();
        mpcv.metadataColumns = metadataTable.columns();

        mpcv.featureNames = featureNames;
        mpcv.eigenvalues = eigenvalues;
        mpcv.eigenvectors = eigenvectors;
        return mpcv;
    }

    @Override
    public ClcTableModel getTableModel() {
        // The default table shows loadings per feature; the coordinates table comes from
        // getPointsTableModel.
        return new PrincipalComponentLoadingsTableModel(this);
    }

    public ClcTableModel getPointsTableModel() {
        return new PrincipalComponentTableModel(this);
    }

    private final static class PrincipalComponentTableModel extends AbstractPrincipalComponentTableModel {

        public PrincipalComponentTableModel(PrincipalComponent pca) {
            super(pca);
        }

        @Override
        public int getRowCount() {
            // One row per point of the current projection series; this is 0 when no scree X data
            // is set.
            return pca.getProjSeries().getXdata().length;
        }

        @Override
        public double getDoubleValueAt(int row, int pcColumn) {
            // pcColumn selects the component's projection array and row selects the position
            // within it.
            return pca.getProjectionScatterPlotData().get(pcColumn)[row];
        }

        @Override
        String getFirstColumnName() {
            return "Sample";
        }

        @Override
        String getRowName(int row) {
            // Row names follow the iteration order of the grouping's domain, converted to an array
            // on every call.
            return pca.getSampleGrouping().domain().toArray(new String[0])[row];
        }

        @Override
        public String getHeaderText() {
            return "Coordinates";
        }
    }

    private final static class PrincipalComponentLoadingsTableModel extends AbstractPrincipalComponentTableModel {

        public PrincipalComponentLoadingsTableModel(PrincipalComponent pca) {
            super(pca);
        }

        @Override
        public int getRowCount() {
            // Without feature names the table has no rows.
            return pca.featureNames == null ? 0 : pca.featureNames.length;
        }

        @Override
        double getDoubleValueAt(int row, int pcColumn) {
            // Loading = sqrt(eigenvalue) × eigenvector entry; for example, eigenvalue 4 and entry
            // 0.5 give 1.0.
            double eigenvalue = pca.eigenvalues[pcColumn];
            double eigenvectorComponent = pca.eigenvectors[row][pcColumn];
            return Double.valueOf(Math.sqrt(eigenvalue) * eigenvectorComponent);
        }

        @Override
        String getFirstColumnName() {
            return "Name";
        }

        @Override
        String getRowName(int row) {
            return pca.featureNames[row];
        }

        @Override
        public String getHeaderText() {
            return "Loadings";
        }
    }

    private static abstract class AbstractPrincipalComponentTableModel implements ClcTableModel {

        /**
         * Caps the exported PC columns at 10 whenever there are more than 10 components.
         */
        private final static int MAX_PC_EXPORT_COUNT = 10;

        final PrincipalComponent pca;

        AbstractPrincipalComponentTableModel(PrincipalComponent pca) {
            this.pca = pca;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 holds the row name; each later column holds the value for PC index column -
            // 1.
            if (column == 0) {
                return getRowName(row);
            }
            // With no components, every value column is null.
            if (pca.getPCCount() == 0) {
                return null;
            }
            int projColumnStart = 1;
            int projColumnEnd = projColumnStart + pca.getDimensions();
            // When the limit applies, only columns 1 to 10 are mapped to values.
            projColumnEnd = (isColumnCountLimited() ? MAX_PC_EXPORT_COUNT : projColumnEnd);
            if (column >= projColumnStart && column <= projColumnEnd) {
                int projRow = row;
                int projColumn = column - projColumnStart;
                return getDoubleValueAt(projRow, projColumn);
            }
            return null;
        }

        abstract double getDoubleValueAt(int row, int pcColumn);

        abstract String getFirstColumnName();

        abstract String getRowName(int row);

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return getFirstColumnName();
            }
            int projColumnStart = 1;
            int projColumnEnd = projColumnStart + pca.getDimensions();
            // Example: with 15 PCs the limit applies, so columns 1 to 10 are named through
            // getDimensionName(column - 1) and later columns get null.
            projColumnEnd = (isColumnCountLimited() ? MAX_PC_EXPORT_COUNT + 1 : projColumnEnd);
            if (column >= projColumnStart && column < projColumnEnd) {
                return pca.getDimensionName(column - 1);
            }
            return null;
        }

        @Override
        public int getColumnCount() {
            // With no PCs only the name column exists. With 4 PCs there are 5 columns, and with 15
            // PCs there are 11.
            if (pca.getPCCount() == 0) {
                return 1;
            } else {
                if (isColumnCountLimited()) {
                    return MAX_PC_EXPORT_COUNT + 1;
                }
                return 1 + pca.getPCCount();
            }
        }

        private boolean isColumnCountLimited() {
            // True when the PC count exceeds 10.
            return (1 + pca.getPCCount()) > MAX_PC_EXPORT_COUNT + 1;
        }

        @Override
        public String getHeaderText() {
            return null;
        }
    }

    @Override
    public int getDimensions() {
        // Returns the length of the first projection array, or 0 when there is none.
        if (getPCCount() == 0) {
            return 0;
        }
        return getProjectionScatterPlotData().get(0).length;
    }

    @Override
    public String getDimensionName(int index) {
        // Called for its null check on the X data and its in-place sort of screePlotYdata; the
        // value is then read from that same array.
        double[] relativeVariances = getRelativeVarianceContributionsSortedAsc();
        if (relativeVariances == null) {
            return "-";
        }
        // Uses the same from-the-end lookup as getProjSeries, but with Locale.US. Example: with 3
        // PCs sorted as [0.1, 0.3, 0.6], index 1 gives "PC 2 (30.0 %)".
        return String.format(Locale.US, "PC %s (%.1f %%)", index + 1,
                screePlotYdata[getPCCount() - 1 - index] * 100);
    }

    @Override
    public List<HighDimensionalSample> getSamples() {
        List<HighDimensionalSample> list = new ArrayList<>();
        int sampleCount = getSampleCount();
        // Sample names come from the grouping domain in its iteration order. Each sample's
        // coordinates gather position i from successive projection arrays.
        String[] sampleNames = getSampleGrouping().domain().toArray(new String[0]);
        for (int i = 0; i < sampleCount; i++) {
            String name = sampleNames[i];
            int featureLength = getProjectionScatterPlotData().get(i).length;
            double[] coordinates = new double[featureLength];
            for (int j = 0; j < featureLength; j++) {
                coordinates[j] = getProjectionScatterPlotData().get(j)[i];
            }
            // These samples carry no object ID.
            list.add(new HighDimensionalSampleImpl(name, null, coordinates));
        }
        return list;
    }

    @Override
    public String getUserstateID() {
        return userstateID;
    }

    @Override
    public int getSampleCount() {
        return getPCCount();
    }


    /**
     * Stores and returns the given name, ID and coordinate array as they are, without copying.
     */
    private static class HighDimensionalSampleImpl implements HighDimensionalSample {

        private final String name;
        private final String clcObjectID;
        private final double[] coordinates;

        public HighDimensionalSampleImpl(String name, String clcObjectID, double[] coordinates) {
            this.name = name;
            this.clcObjectID = clcObjectID;
            this.coordinates = coordinates;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String clcObjectID() {
            return clcObjectID;
        }

        @Override
        public double[] getCoordinates() {
            return coordinates;
        }
    }
}
