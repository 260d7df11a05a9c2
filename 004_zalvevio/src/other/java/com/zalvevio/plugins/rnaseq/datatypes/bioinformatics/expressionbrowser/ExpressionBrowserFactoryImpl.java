/*
 * Supplies ExpressionBrowserImpl instances in two ways. create builds a populated browser from
 * expression data, metadata, comparisons and annotations, passing the messenger and activity
 * through. createResolvables returns two resolvers that each produce an empty
 * ExpressionBrowserImpl for one of the persisted value object classes, ExpressionBrowserValue and
 * ExpressionBrowserValue2.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValue;
import com.zalvevio.data.bioinformatics.rnaseq.ExpressionBrowserValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;
import java.util.List;

public final class ExpressionBrowserFactoryImpl extends ExpressionBrowserFactory {

	/**
	 * @see ExpressionBrowserFactory#create(List, MetadataTable, List,
	 *      Tabular, AlgoMessenger, Activity)
	 */
	@Override
	public ExpressionBrowser create(List<ExpressionData> expressionData, MetadataTable metadataTable, List<StatisticalComparison> statisticalComparisons,
			Tabular annotations, AlgoMessenger messenger, Activity activity) throws AlgoWarningException, InterruptedException {
		// All work happens in the ExpressionBrowserImpl constructor. Its AlgoWarningException or
		// InterruptedException propagates unchanged, since nothing is caught here.
		return new ExpressionBrowserImpl(expressionData, metadataTable, statisticalComparisons, annotations, messenger, activity);
	}

	/**
	 * Resolvables that restore an expression browser from either of its persisted value object classes.
	 */
	public static Collection<Resolvable> createResolvables() {
		// List.of returns an immutable list, and each call builds new Resolvable objects.
		return List.of(
			new Resolvable() {
				@Override
				public Replaceable getReplaceable() {
					// A fresh empty instance is returned on every call, so no instance is shared
					// between restored objects; both resolvers restore into the same
					// implementation class.
					return new ExpressionBrowserImpl();
				}

				@Override
				public Class<?> getValueObjectClass() {
					return ExpressionBrowserValue.class;
				}
			},
			new Resolvable() {
				@Override
				public Replaceable getReplaceable() {
					return new ExpressionBrowserImpl();
				}

				@Override
				public Class<?> getValueObjectClass() {
					return ExpressionBrowserValue2.class;
				}
			}
		);
	}

}
