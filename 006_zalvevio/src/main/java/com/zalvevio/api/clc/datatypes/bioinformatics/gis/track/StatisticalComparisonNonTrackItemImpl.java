/*
 * Immutable, serializable comparison item without a region. Its values are fixed at construction,
 * either from a builder or from a stored value object when the item is read back. writeReplace
 * copies every field and any annotations into a StatisticalComparisonNonTrackItemImplValue.
 * REPLACER rebuilds the item from that value with the private array constructor, while
 * restoreState only throws. Annotation state lives in the inherited annotations array and count,
 * and every public mutator throws, so annotations can only be set while the item is being
 * constructed.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonNonTrackItemImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;

public class StatisticalComparisonNonTrackItemImpl
extends AbstractAnnotatable
implements Replaceable, StatisticalComparisonNonTrackItem{

	/**
	 * Shared replacer that turns a stored value back into an item; writeReplace produces the
	 * values it consumes.
	 */
	public static final Replacer<StatisticalComparisonNonTrackItemImplValue> REPLACER = new StatisticalComparisonNonTrackItemReplacer();

	private final double maxGroupMeans;
	private final double log2FoldChange;
	private final double foldChange;
	private final double pValue;
	private final double fdrCorrectedPValue;
	private final double bonferroniCorrectedPValue;
	private final String name;


	private StatisticalComparisonNonTrackItemImpl(double maxGroupMeans, double log2FoldChange, double foldChange, double pValue,
			double fdrCorrectedPValue, double bonferroniCorrectedPValue, String name){


		this.maxGroupMeans = maxGroupMeans;
		this.log2FoldChange = log2FoldChange;
		this.foldChange = foldChange;
		this.pValue = pValue;
		this.fdrCorrectedPValue = fdrCorrectedPValue;
		this.bonferroniCorrectedPValue = bonferroniCorrectedPValue;
		this.name=name;

	}
	/**
	 * Called only by the replacer. The array reference is stored as given and holds keys and
	 * values alternately, so its length is twice the annotation count: six entries give three
	 * annotations.
	 */
	private StatisticalComparisonNonTrackItemImpl(double maxGroupMeans, double log2FoldChange, double foldChange, double pValue, double fdrCorrectedPValue, double bonferroniCorrectedPValue,
			String name,Object [] annotations){
		this(maxGroupMeans,log2FoldChange,foldChange,pValue,fdrCorrectedPValue,bonferroniCorrectedPValue,name);
		this.annotations = annotations;
		this.annotationCount = annotations.length/2;
	}

	public StatisticalComparisonNonTrackItemImpl( StatisticalComparisonNonTrackItemBuilderImpl builder ) {
		this( builder.getMaxGroupMeans(),
				builder.getLog2FoldChange(),
				builder.getFoldChange(),
				builder.getpValue(),
				builder.getFdrCorrectedPValue(),
				builder.getBonferroniCorrectedPValue(),
				builder.getName() 
				);
		// The annotations go through super.addAnnotation because this class's own addAnnotation
		// throws UnsupportedOperationException.
		List<ClcKeyValue> annotationKeyValues = builder.getAnnotations();
		for(ClcKeyValue keyValue : annotationKeyValues){
			assertImmutable();
			super.addAnnotation(keyValue.getKey(), keyValue.getValue());

		}		
	}





	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getMaxGroupMeans() {
		return maxGroupMeans;
	}


	@Override
	public double getLog2FoldChange() {
		return log2FoldChange;
	}

	@Override
	public double getFoldChange() {
		return foldChange;
	}


	@Override
	public double getPValue() {
		return pValue;
	}


	@Override
	public double getFDRCorrectedPValue() {
		return fdrCorrectedPValue;
	}
	@Override
	public double getBonferroniCorrectedPValue() {
		return bonferroniCorrectedPValue;
	}

	// Annotatable methods //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void addAnnotation(Object key, Object value) {
		assertImmutable();
		throw new UnsupportedOperationException("Annotations are not mutable");
	}
	@Override
	public void addAnnotations(List<ClcKeyValue> keyValuePairs){
		assertImmutable();
		throw new UnsupportedOperationException("Annotations are not mutable");
	}
	public void setAnnotation(Object key, Object value) {
		assertImmutable();
		throw new UnsupportedOperationException("Annotations are not mutable");
	}
	public void removeAnnotation(Object key) {
		assertImmutable();
		throw new UnsupportedOperationException("Annotations are not mutable");
	}
	/**
	 * Compares every field and the annotation arrays, the arrays element by element. The names are
	 * compared by calling equals on this item's name, so that name must not be null.
	 */
	public boolean sameContentsAs(StatisticalComparisonNonTrackItemImpl that){
		if(!(this.getName().equals(that.getName()))) return false;
		if(!(isSame(this.getPValue(),that.getPValue()))) return false;
		if(!(isSame(this.getBonferroniCorrectedPValue(),that.getBonferroniCorrectedPValue()))) return false;
		if(!(isSame(this.getFDRCorrectedPValue(),that.getFDRCorrectedPValue()))) return false;
		if(!(isSame(this.getFoldChange(),that.getFoldChange()))) return false;
		if(!(isSame(this.getLog2FoldChange(),that.getLog2FoldChange()))) return false;
		if(!(isSame(this.getMaxGroupMeans(),that.getMaxGroupMeans())))return false;
		if(!Arrays.equals(this.annotations, that.annotations)) return false;
		return true;
	}
	/**
	 * Compares bit patterns rather than using ==, so two NaN values count as the same, while 0.0
	 * and -0.0 do not.
	 */
	private static boolean isSame(double d1, double d2){
		return Double.doubleToLongBits(d1)==Double.doubleToLongBits(d2);
	}
	// Replaceable methods //////////////////////////////////////////////////////////////////////////////////////////////

	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonNonTrackItemImplValue value = new StatisticalComparisonNonTrackItemImplValue();
		value.maxGroupMeans = this.maxGroupMeans;
		value.log2FoldChange = this.log2FoldChange;
		value.foldChange = this.foldChange;
		value.pValue = this.pValue;
		value.fdrCorrectedPValue = this.fdrCorrectedPValue;
		value.bonferroniCorrectedPValue = this.bonferroniCorrectedPValue;
		value.name = this.name;

		// NO_ANNOTATIONS is compared by identity. When the item has none, the value's annotations
		// keep their default, and the replacer maps a null back to NO_ANNOTATIONS.
		Object [] readOnlyAnnotations = this.getAnnotationsForReading();
		if( readOnlyAnnotations != NO_ANNOTATIONS ) value.annotations = readOnlyAnnotations;
		return value;
	}

	/**
	 * Items are read back by REPLACER creating a new item, not by restoring into an existing one,
	 * so this only throws.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException("Expected replacers");
	}

	public static void assertImmutable() {
		// immutable
	}

	private static class StatisticalComparisonNonTrackItemReplacer extends AbstractReplacer<StatisticalComparisonNonTrackItemImplValue> {
		public StatisticalComparisonNonTrackItemReplacer() {
			super(StatisticalComparisonNonTrackItemImpl.class,StatisticalComparisonNonTrackItemImplValue.class);
		}
		public Replaceable getReplacementFor( StatisticalComparisonNonTrackItemImplValue value ) {
			Object[] valueAnnotations = value.annotations;
			Object[] annotations = valueAnnotations==null?NO_ANNOTATIONS:valueAnnotations;
			return new StatisticalComparisonNonTrackItemImpl( value.maxGroupMeans, value.log2FoldChange, value.foldChange, value.pValue, value.fdrCorrectedPValue, value.bonferroniCorrectedPValue, value.name, annotations);
		}
	}


}
