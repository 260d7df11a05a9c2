/*
 * A statistical comparison collection tagged with its own class key and the MGM abundance source,
 * while storage and row handling come from the superclass. Copies made by createObjectInner and
 * sub-collections made by createFromRows are of this same type, so the key and source carry over
 * to them. restoreState passes only StatisticalComparisonCollectionObjectValue instances to the
 * superclass and silently ignores any other object.
 */
package com.zalvevio.plugins.mgm.datatypes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionMGM;
import com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue;
import com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection.StatisticalComparisonCollectionImpl;

import java.io.ObjectStreamException;
import java.util.Set;

public final class StatisticalComparisonCollectionMGMImpl extends StatisticalComparisonCollectionImpl implements StatisticalComparisonCollectionMGM {

	/**
	 * Class key to use when creating a new StatisticalComparisonCollectionMGMImpl
	 */
	private static final String CLASS_KEY = "statistical_comparison_collection_mgm";

	/**
	 * This no-argument constructor gives createFromRows an empty instance for updateSubCollection
	 * to fill.
	 */
	public StatisticalComparisonCollectionMGMImpl() {
	}

	public StatisticalComparisonCollectionMGMImpl(StatisticalComparisonCollectionMGMImpl other) {
		super(other);
	}

	public StatisticalComparisonCollectionMGMImpl(Set<StatisticalComparison> comparisonObjects, Activity activity) throws IncompatibleStatisticalComparisonException, InterruptedException {
		super(comparisonObjects, activity);
	}
	
	@Override
	public void restoreState(Object object) throws ObjectStreamException {
		// Any other state object, including null, leaves this instance unchanged and raises no
		// exception.
		if (object instanceof StatisticalComparisonCollectionObjectValue) {
			super.restoreState(object);
		}
	}
	
	@Override
	protected ClcObject createObjectInner() {
		// The copy constructor is used so that the copy keeps this class's key and MGMAbundance
		// source.
		return new StatisticalComparisonCollectionMGMImpl(this);
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}
	@Override
	public StatisticalComparisonSource getSource() {
		return StatisticalComparisonSource.MGMAbundance;
	}

	@Override
	public StatisticalComparisonCollection createFromRows(int[] rows) {
		// The new empty collection is filled by the superclass's updateSubCollection from the
		// given row indices.
		final StatisticalComparisonCollectionMGMImpl subCollection = new StatisticalComparisonCollectionMGMImpl();
		updateSubCollection(rows, subCollection);
		return subCollection;
	}
}
