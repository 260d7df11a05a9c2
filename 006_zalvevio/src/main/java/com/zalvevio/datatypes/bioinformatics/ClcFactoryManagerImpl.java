/*
 * Supplies the concrete factories for match lists, tracks and filter criteria. It creates one
 * instance of each when the manager is built and returns that same instance from every getter.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;
import com.zalvevio.datatypes.bioinformatics.gis.track.ClcTrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ClcMatchListFactoryImpl;
import com.zalvevio.datatypes.filtercritieria.FilterCriteriaFactoryImpl;

public class ClcFactoryManagerImpl extends ClcFactoryManager
{
	/**
	 * The three factories are created eagerly and never reassigned, so every caller of a getter on
	 * one manager shares the same factory object.
	 */
	private final ClcMatchListFactory matchListFactory = new ClcMatchListFactoryImpl();
	private final ClcTrackFactory clcTrackFactory = new ClcTrackFactoryImpl();
	private final FilterCriteriaFactory filterCriteriaFactory = new FilterCriteriaFactoryImpl();

	@Override
	public ClcMatchListFactory getMatchListFactory()
	{
		return matchListFactory;
	}

	@Override
	public ClcTrackFactory getClcTrackFactory() {
		return clcTrackFactory;
	}

	@Override
	public FilterCriteriaFactory getFilterCriteriaFactory() { return filterCriteriaFactory; }
}
