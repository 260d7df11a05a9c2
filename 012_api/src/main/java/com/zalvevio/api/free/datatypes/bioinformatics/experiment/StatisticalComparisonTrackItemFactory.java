/*
 * Abstract factory for statistical comparison track items; its single implementation is loaded by
 * class name when this class initializes. Callers either build an item straight from a Feature, or
 * create a builder from a name and Region or from an existing item and then pass it to
 * createFromBuilder. If loading fails, the error is logged and getInstance returns null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import org.slf4j.Logger;

public abstract class StatisticalComparisonTrackItemFactory
{

		// Initialized before INSTANCE so createInstance can log failures
		private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, StatisticalComparisonTrackItemFactory.class);

		private static final StatisticalComparisonTrackItemFactory createInstance()
		{
			try
			{
					return (StatisticalComparisonTrackItemFactory) Class.forName(CK).getDeclaredConstructor().newInstance();
			} 
			catch (Exception e)
			{
				LOGGER.error("Could not load '"+CK+"'", e);
				return null;
			}
		}


		private static final StatisticalComparisonTrackItemFactory INSTANCE = createInstance();
		public static final StatisticalComparisonTrackItemFactory getInstance()
		{
			return INSTANCE;
		}

		/**
		 * This is declared after INSTANCE but still works inside createInstance, because a static
		 * final String literal is a compile-time constant that is inlined rather than read from a
		 * field not yet set.
		 */
		private static final String CK = "com.zalvevio.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactoryImpl";

    public abstract StatisticalComparisonTrackItem createFrom(Feature feature);
    
    public abstract StatisticalComparisonTrackItem createFromBuilder(StatisticalComparisonTrackItem.TrackItemBuilder builder);

    public abstract StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(String name, Region location);
    
    public abstract StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(StatisticalComparisonTrackItem item);
	
}
