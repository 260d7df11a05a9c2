/*
 * Holds principal component analysis results as raw X and Y arrays for a scree plot, a projection
 * scatter plot and a correlation scatter plot, together with a sample grouping, long sample names
 * and two permutations. The get*Series methods build a DataSeries from those arrays on first use
 * and cache it. The get*Plot methods wrap the cached series in a new plot on every call, and
 * getPlot picks one of them by the requested class. Serialization copies all fields to and from a
 * PrincipalComponentValue. The table model joins the projection and correlation values per sample
 * through inverted permutations.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public final class PrincipalComponent extends AbstractClcObject implements Plotable, Replaceable, Tabular {

	private double[] screePlotXdata;
	private double[] screePlotYdata;

	private double[] projectionScatterPlotXdata;
	private double[] projectionScatterPlotYdata;
	private double[] correlationScatterPlotXdata;
	private double[] correlationScatterPlotYdata;

	/**
	 * The domain of this function supplies the sample names in the table's first column, in the
	 * order that domain().toArray returns them.
	 */
	private PartialFunction<String, String> sampleGrouping;
	private String[] longSampleNames;

	/**
	 * Lazily created series, cached after first use.
	 */
	private DataSeries projSeries, corrSeries, screeSeries;

	/**
	 * Permutation from informative PCA sample ordering to sample ordering for
	 * the projection plot.
	 */
	private Permutation projectionPlotPermutation;
	/**
	 * The correlation counterpart of the projection permutation. The table model inverts it to map
	 * a table row to a correlation series index.
	 */
	private Permutation correlationPlotPermutation;

	static {
		// Registers this class with PlotManager, with an empty set of plot types, when the class
		// is initialized.
		PlotManager.register(PrincipalComponent.class, CreateSet.<Class<? extends Plot>>of());
	}

	public PrincipalComponent(PartialFunction<String, String> sampleGrouping) {
		this.sampleGrouping = sampleGrouping;
	}

	@Override
	public String getClassKey() {
		return "PrincipalComponentObject";
	}

	public Icon getIcon() {
		return IconLoader.loadIcon("editors/pca_plot_16_n_p.png");
	}

	/**
	 * {@inheritDoc}
	 */
	public <P extends Plot> P getPlot(Class<P> type) throws IllegalArgumentException {
		// Matching is by exact class identity, so MAScatterPlot.class or any other type outside
		// these three ends in the IllegalArgumentException below. FunctionPlot.class yields the
		// scree plot.
		try {
			if (type == CorrelationPlot.class) {
				return type.cast(getCorrelationScatterPlot());
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		try {
			if (type == ProjectionPlot.class) {
				return type.cast(getProjectionScatterPlot());
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		try {
			if (type == FunctionPlot.class) {
				return type.cast(getScreePlot());
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		throw new IllegalArgumentException("Plot type " + type.toString() + " not supported");
	}

	public void setScreePlotXdata(double[] data) {
		this.screePlotXdata = data;
	}

	public void setScreePlotYdata(double[] data) {
		this.screePlotYdata = data;
	}

	public void setProjectionScatterPlotXdata(double[] data) {
		this.projectionScatterPlotXdata = data;
	}

	public void setProjectionScatterPlotYdata(double[] data) {
		this.projectionScatterPlotYdata = data;
	}

	public void setCorrelationScatterPlotXdata(double[] data) {
		this.correlationScatterPlotXdata = data;
	}

	public void setCorrelationScatterPlotYdata(double[] data) {
		this.correlationScatterPlotYdata = data;
	}

	public FunctionPlot getScreePlot() {
		// The scree plot is drawn as a histogram. Only this plot sets that flag, and only the
		// correlation plot sets axis ranges.
		FunctionPlot fp = new FunctionPlotImpl("Scree Plot");
		fp.setHistogram(true);
		fp.addData(getScreeSeries());
		return fp;
	}

	public ProjectionPlot getProjectionScatterPlot() {
		ProjectionPlot pp = new ProjectionPlot("Projection scatter plot");
		pp.addData(getProjSeries());
		return pp;
	}

	public CorrelationPlot getCorrelationScatterPlot() {
		CorrelationPlot pp = new CorrelationPlot("Correlation scatter plot");
		pp.addData(getCorrSeries());
		// Both preferred axes are fixed to the range -1 to 1, while the projection plot leaves its
		// ranges unset.
		pp.setPreferredAxisRangeX(AxisRange.createRange(-1D, 1D));
		pp.setPreferredAxisRangeY(AxisRange.createRange(-1D, 1D));
		return pp;
	}

	public DataSeries getScreeSeries() {
		// Built once, so any setter call after the first request does not reach the cached series.
		// screePlotXdata must be set by then, because its length sizes the labels. The labels are
		// one-based component numbers, so three X values give 1, 2 and 3.
		if (this.screeSeries == null) {
	        final String[] labels = new String[screePlotXdata.length];
	        for(int i = 0; i < labels.length; i++) {
	            labels[i] = Integer.toString(i+1);
	        }
	        this.screeSeries = new AssociativeDataSeries("Scree plot", "Principal Component", "Relative Variance",
	                screePlotXdata, screePlotYdata, labels, null);
		}
        return this.screeSeries;
	}

	public DataSeries getProjSeries() {
		// Created once, like the scree series, but as a plain DataSeries without point labels.
		if (this.projSeries == null) {
			this.projSeries = new DataSeries("Projection scatter plot", "Projection on 1", "Projection on 2",
			        projectionScatterPlotXdata, projectionScatterPlotYdata);
		}
		return this.projSeries;
	}

	public DataSeries getCorrSeries() {
		if (this.corrSeries == null) {
			this.corrSeries = new DataSeries("Correlation scatter plot", "Correlation 1", "Correlation 2",
			        correlationScatterPlotXdata, correlationScatterPlotYdata);
		}
		return this.corrSeries;
	}

	public void setProjectionPlotPermutation(Permutation projectionPlotPermutation) {
		this.projectionPlotPermutation = projectionPlotPermutation;
	}

	public void setCorrelationPlotPermutation(Permutation correlationPlotPermutation) {
		this.correlationPlotPermutation = correlationPlotPermutation;
	}

	public Permutation getProjectionPlotPermutation() {
		return projectionPlotPermutation;
	}

	public Permutation getCorrelationPlotPermutation() {
		return correlationPlotPermutation;
	}

	public PartialFunction<String, String> getSampleGrouping() {
		return sampleGrouping;
	}

	public String[] getLongSampleNames() {
		return longSampleNames;
	}

	public void setLongSampleNames(String[] longSampleNames) {
		this.longSampleNames = longSampleNames;
	}

	@Deprecated
	public PrincipalComponent() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		// The grouping and permutation fields of the value object need casts back to their types,
		// which is why the unchecked warning is suppressed.
		PrincipalComponentValue val = (PrincipalComponentValue) obj;
		super.restoreStateClcObject(val);

		screePlotXdata = val.screePlotXdata;
		screePlotYdata = val.screePlotYdata;
		projectionScatterPlotXdata = val.projectionScatterPlotXdata;
		projectionScatterPlotYdata = val.projectionScatterPlotYdata;
		correlationScatterPlotXdata = val.correlationScatterPlotXdata;
		correlationScatterPlotYdata = val.correlationScatterPlotYdata;
		longSampleNames = val.longSampleNames;
		sampleGrouping = (PartialFunction<String, String>) val.grouping;
		correlationPlotPermutation = (Permutation) val.correlationPlotPermutation;
		projectionPlotPermutation = (Permutation) val.projectionPlotPermutation;
	}

	/**
	 * Writes exactly the fields that restoreState reads, so a new field has to be added to both
	 * methods.
	 */
	public Object writeReplace() throws ObjectStreamException {
		PrincipalComponentValue obj = new PrincipalComponentValue();
		super.writeReplaceClcObject(obj);
		obj.screePlotXdata = screePlotXdata;
		obj.screePlotYdata = screePlotYdata;
		obj.projectionScatterPlotXdata = projectionScatterPlotXdata;
		obj.projectionScatterPlotYdata = projectionScatterPlotYdata;
		obj.correlationScatterPlotXdata = correlationScatterPlotXdata;
		obj.correlationScatterPlotYdata = correlationScatterPlotYdata;
		obj.longSampleNames = longSampleNames;
		obj.grouping = sampleGrouping;
		obj.correlationPlotPermutation = correlationPlotPermutation;
		obj.projectionPlotPermutation = projectionPlotPermutation;
		return obj;
	}

    @Override
    public ClcTableModel getTableModel() {
        return new PrincipalComponentTableModel(this);
    }


    /**
     * Shows one row per sample, with five columns: sample name, projection X and Y, and
     * correlation X and Y.
     */
    private static final class PrincipalComponentTableModel implements ClcTableModel {

        final private PrincipalComponent pca;
        final private Permutation rowToProjSeries;
		final private Permutation rowToCorrSeries;
		final private String[] sampleNames;

        /**
         * Inverts both permutations once, so that a row index in sample grouping order maps to an
         * index in each series. Both permutations and the grouping must be set, because a null one
         * throws NullPointerException here.
         */
        public PrincipalComponentTableModel(final PrincipalComponent pca) {
            this.pca=pca;
            rowToProjSeries = pca.getProjectionPlotPermutation().getInverse();
			rowToCorrSeries = pca.getCorrelationPlotPermutation().getInverse();
			sampleNames = pca.getSampleGrouping().domain().toArray(new String[0]);
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getRowCount() {
            // The row count comes from the projection X data, so sampleNames and the correlation
            // series must cover at least that many samples.
            return pca.getProjSeries().getXdata().length;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
        	if (columnIndex == 0) { return sampleNames[rowIndex]; }
        	// getNewId on the inverse gives the series index for this row. For example, if it
        	// returns 2 for row 0, row 0 shows the projection X value at index 2.
        	if (columnIndex == 1) { return pca.getProjSeries().getX(rowToProjSeries.getNewId(rowIndex)); }
        	if (columnIndex == 2) { return pca.getProjSeries().getY(rowToProjSeries.getNewId(rowIndex)); }
        	if (columnIndex == 3) { return pca.getCorrSeries().getX(rowToCorrSeries.getNewId(rowIndex)); }
        	if (columnIndex == 4) { return pca.getCorrSeries().getY(rowToCorrSeries.getNewId(rowIndex)); }
            // Columns outside 0 to 4 give null, and getColumnName below does the same.
            return null;
        }

        @Override
        public String getColumnName(final int column) {
        	if (column == 0) { return "Sample"; }
        	if (column == 1) { return pca.getProjSeries().getXTitle(); }
        	if (column == 2) { return pca.getProjSeries().getYTitle(); }
        	if (column == 3) { return pca.getCorrSeries().getXTitle(); }
        	if (column == 4) { return pca.getCorrSeries().getYTitle(); }
            return null;
        }

		public String getHeaderText() {
			return null;
		}

    }

    /**
     * This subclass and the one below add no members. getPlot tells them apart by class to return
     * the correlation or the projection plot, and their package-private constructors limit
     * creation to this package.
     */
    public static final class CorrelationPlot extends MAScatterPlot {

    	CorrelationPlot(String title) {
    		super(title);
    	}

    }

    public static final class ProjectionPlot extends MAScatterPlot {

    	ProjectionPlot(String title) {
    		super(title);
    	}

    }

}
