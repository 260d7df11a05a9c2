/*
 * Collects the statistics of one comparison item through chained with-methods and holds them until
 * a subclass's finish builds the item from the getters. Every numeric field starts as NaN, so any
 * value never set reaches the item as NaN. Fold change and log2 fold change are kept in step:
 * setting either one recomputes the other, so whichever was set last decides both. The annotation
 * list is filled by withAnnotation or copied from a prototype, and getAnnotations hands it out by
 * reference.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;

import java.util.List;

public abstract class AbstractStatisticalComparisonItemBuilderImpl
implements StatisticalComparisonItem.ItemBuilder{


	private double maxGroupMeans = Double.NaN;
	private double log2FoldChange = Double.NaN;
	private double foldChange = Double.NaN;
	private double pValue = Double.NaN;
	private double fdrCorrectedPValue = Double.NaN;
	private double bonferroniCorrectedPValue = Double.NaN;
	private String name = null;


	private final List<ClcKeyValue> annotations = CreateList.of();


	public AbstractStatisticalComparisonItemBuilderImpl() {

	}

	public AbstractStatisticalComparisonItemBuilderImpl(String name) {
		Null.check( name );
		this.name = name;
	}

	/**
	 * Copies every value from an existing item, so later with-calls start from that item's state;
	 * its annotations are appended to the list this builder owns.
	 */
	protected AbstractStatisticalComparisonItemBuilderImpl(StatisticalComparisonItem prototype) {
		this.maxGroupMeans = prototype.getMaxGroupMeans();
		this.log2FoldChange = prototype.getLog2FoldChange();
		this.foldChange = prototype.getFoldChange();
		this.pValue = prototype.getPValue();
		this.fdrCorrectedPValue = prototype.getFDRCorrectedPValue();
		this.bonferroniCorrectedPValue = prototype.getBonferroniCorrectedPValue();
		this.name = prototype.getName();
		IteratorTools.addAll( prototype.getAnnotationIterator(), this.getAnnotations() );
	}




	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withPValue(double value) {
		Null.check( value );
		// The bounds are inclusive, so 0 and 1 are accepted; NaN also passes, because both
		// comparisons are false for it.
		if(value<0||value>1){
			throw new IllegalArgumentException("Illegal value "+value);
		}
		pValue = value;
		return this;
	}

	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withMaxGroupMeans(double value) {
		Null.check( value );
		maxGroupMeans = value;
		return this;
	}

	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withLog2FoldChange(double value) {
		Null.check( value );

		log2FoldChange = value;

		// Fold change is stored signed: 2^log2 when above 1, otherwise -1 divided by it. Example:
		// log2 -1 gives 0.5, stored as -2; log2 0 gives 1, stored as -1.
		foldChange = Math.pow( 2.0, this.getLog2FoldChange() );

		// Down-regulation is stored as a negative fold change
		foldChange = this.getFoldChange() > 1 ? this.getFoldChange():-1.0/this.getFoldChange();


		return this;
	}

	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withFoldChange(double value) {
		foldChange = value;

		double logFC;
		// Inverse of the signed form set by withLog2FoldChange: a negative value is first turned
		// back into a ratio below 1. Example: -2 becomes 0.5 and gives log2 -1; 4 gives 2.
		if (this.getFoldChange() > 0){
			logFC = Math.log(this.getFoldChange());

		}
		else {
			logFC = Math.log(-1.0/this.getFoldChange());
		}
		log2FoldChange = logFC/Math.log(2.0);

		return this;
	}

	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withFdrCorrectedPValue(double value) {
		Null.check( value );
		fdrCorrectedPValue = value;
		return this;
	}

	@Override
	public AbstractStatisticalComparisonItemBuilderImpl withBonferroniCorrectedPValue(double value) {
		Null.check( value );
		bonferroniCorrectedPValue = value;
		return this;
	}

	@Override
	public  AbstractStatisticalComparisonItemBuilderImpl withAnnotation(ClcKeyValue keyValue) {
		annotations.add(keyValue);
		return this;
	}





	public double getMaxGroupMeans() {
		return maxGroupMeans;
	}

	public double getLog2FoldChange() {
		return log2FoldChange;
	}

	public double getFoldChange() {
		return foldChange;
	}

	public double getpValue() {
		return pValue;
	}

	public double getFdrCorrectedPValue() {
		return fdrCorrectedPValue;
	}

	public double getBonferroniCorrectedPValue() {
		return bonferroniCorrectedPValue;
	}

	public String getName() {
		return name;
	}

	public List<ClcKeyValue> getAnnotations() {
		return annotations;
	}

}
