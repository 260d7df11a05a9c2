/*
 * Holds one row of a statistical comparison: a name, six double statistics and the annotations
 * inherited from the annotatable base. Persistence goes through a value object. writeReplace
 * copies every field into a StatisticalComparisonTableEntryImplValue, and REPLACER rebuilds an
 * entry by creating an empty instance and calling restoreState on it. Several field names differ
 * between the two sides (bonferroniCorrected/bonferroni, fdrCorrected/fdr,
 * log2FoldChange/foldChangeLog2), so writeReplace and restoreState must be changed together.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTableEntryImplValue;

import java.io.ObjectStreamException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class StatisticalComparisonTableEntryImpl extends AbstractAnnotatable implements Replaceable {
	private String name;
	private double maxGroupMean, pValue, log2FoldChange, foldChange, fdrCorrected, bonferroniCorrected;

	/**
	 * Used by REPLACER, which calls restoreState right after; until then every field keeps its
	 * Java default.
	 */
	private StatisticalComparisonTableEntryImpl() {
		//needed for Replaceable.
	}

	public StatisticalComparisonTableEntryImpl(final String name, final double maxGroupMean, final double pValue, final double log2FoldChange, final double foldChange, final double fdrCorrected, final double bonferroniCorrected) {
		this.name = name;
		this.maxGroupMean = maxGroupMean;
		this.pValue = pValue;
		this.log2FoldChange = log2FoldChange;
		this.foldChange = foldChange;
		this.fdrCorrected = fdrCorrected;
		this.bonferroniCorrected = bonferroniCorrected;
	}

	public String getName() {
		return name;
	}

	public double getMaxGroupMean() {
		return maxGroupMean;
	}

	public double getPValue() {
		return pValue;
	}

	public double getLog2FoldChange() {
		return log2FoldChange;
	}


	public double getFoldChange() {
		return foldChange;
	}

	public double getFdrCorrected() {
		return fdrCorrected;
	}

	public double getBonferroniCorrected() {
		return bonferroniCorrected;
	}

	public String getGeneOntologyIdentifier() {
		Object obj = getFirstAnnotation(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);
		// A null annotation stays null, a String is returned as is, and any other annotation
		// object is turned into text with toString.
		return obj == null || obj instanceof String ? (String) obj : obj.toString();
	}

	/**
	 * Compares every field and the annotations array element by element. EqualsBuilder compares
	 * doubles by their bit patterns, so NaN matches NaN but 0.0 does not match -0.0. That must not
	 * be null.
	 */
	public boolean sameContentsAs(StatisticalComparisonTableEntryImpl that) {
		return new EqualsBuilder()
				.append(this.name, that.name)
				.append(this.maxGroupMean, that.maxGroupMean)
				.append(this.pValue, that.pValue)
				.append(this.log2FoldChange, that.log2FoldChange)
				.append(this.foldChange, that.foldChange)
				.append(this.fdrCorrected, that.fdrCorrected)
				.append(this.bonferroniCorrected, that.bonferroniCorrected)
				.append(this.annotations, that.annotations)
				.isEquals();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonTableEntryImplValue result = new StatisticalComparisonTableEntryImplValue();
		result.name = this.name;
		result.pValue = this.pValue;
		result.bonferroni = this.bonferroniCorrected;
		result.fdr = this.fdrCorrected;
		result.foldChange = this.foldChange;
		result.foldChangeLog2 = this.log2FoldChange;
		result.maxGroupMean = this.maxGroupMean;
		final Object[] annotations = getAnnotationsForReading();
		// The shared empty marker is compared by identity and written as null; restoreState turns
		// null back into the same marker.
		result.annotations = annotations == NO_ANNOTATIONS ? null : annotations;
		return result;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		StatisticalComparisonTableEntryImplValue result = (StatisticalComparisonTableEntryImplValue) state;

		this.name = result.name;
		this.pValue = result.pValue;
		this.bonferroniCorrected = result.bonferroni;
		this.fdrCorrected = result.fdr;
		this.foldChange = result.foldChange;
		this.log2FoldChange = result.foldChangeLog2;
		this.maxGroupMean = result.maxGroupMean;

		final Object[] annotations = result.annotations;
		this.annotations = annotations == null ? NO_ANNOTATIONS : annotations;
		// The array is read as two slots per annotation, so an array of 6 slots gives a count of
		// 3.
		this.annotationCount = this.annotations.length / 2;
	}

	public static final Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTableEntryImplValue>(StatisticalComparisonTableEntryImpl.class, StatisticalComparisonTableEntryImplValue.class) {
		@Override
		public Replaceable getReplacementFor(StatisticalComparisonTableEntryImplValue data) {
			StatisticalComparisonTableEntryImpl result = new StatisticalComparisonTableEntryImpl();
			try {
				result.restoreState(data);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return result;
		}
	};

}
