/*
 * Maps each Grouping to the grouper that implements it. createGroupers builds one grouper per
 * requested grouping. All of them share a single SequenceClusterBuildManagerController sized to
 * the number of groupings, and each gets an equal share of the activity. An empty collection gives
 * an empty list and creates no controller.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum GroupingStrategy
{
	REFERENCE(Grouping.REFERENCE)
	{
		@Override
		public SmallRnaGrouper createGrouper(
				final ReadCountDistributor rcd,
				final IoList<SmallRnaMatch> matches,
				final ReferenceManager referenceManager,
				final SmallRnaAnnotationStatus status,
				final SmallRnaAnnotationReportBuilder reportBuilder,
				final SequenceClusterBuildManagerController scbmController,
				final ApplicationContext applicationContext,
				final Activity activity)
			throws InterruptedException
		{
			// The grouper constructor receives an activity and may throw InterruptedException.
			return new SmallRnaReferenceGrouper(
				rcd,
				matches,
				referenceManager,
				status, 
				reportBuilder,
				scbmController,
				applicationContext,
				activity);
		}
	},
	MATURE(Grouping.MATURE)
	{
		@Override
		public SmallRnaGrouper createGrouper(
				final ReadCountDistributor rcd,
				final IoList<SmallRnaMatch> matches,
				final ReferenceManager referenceManager,
				final SmallRnaAnnotationStatus status, 
				final SmallRnaAnnotationReportBuilder reportBuilder,
				final SequenceClusterBuildManagerController scbmController,
				final ApplicationContext applicationContext,
				final Activity activity)
			throws InterruptedException
		{
			return new SmallRnaMatureGrouper(
				rcd,
				matches,
				referenceManager,
				status, 
				reportBuilder,
				scbmController,
				applicationContext,
				activity);
		}
	},
	;

	public final Grouping grouping;

	private GroupingStrategy(
			final Grouping grouping)
	{
		this.grouping = grouping;
	}

	/**
	 * Each constant supplies the grouper for its own grouping.
	 */
	abstract SmallRnaGrouper createGrouper(
			final ReadCountDistributor rcd,
			final IoList<SmallRnaMatch> matches,
			final ReferenceManager referenceManager,
			final SmallRnaAnnotationStatus status, 
			final SmallRnaAnnotationReportBuilder reportBuilder,
			final SequenceClusterBuildManagerController scbmController,
			final ApplicationContext applicationContext,
			final Activity activity)
		throws InterruptedException;

	/**
	 * Linear scan over the constants; returns null when no constant has the given grouping.
	 */
	private static GroupingStrategy forGrouping(final Grouping grouping)
	{
		for(GroupingStrategy strategy : values())
		{
			if(strategy.grouping == grouping)
			{
				return strategy;
			}
		}
		return null;
	}

	public static List<SmallRnaGrouper> createGroupers(
			final Collection<Grouping> groupings,
			final ReadCountDistributor rcd,
			final IoList<SmallRnaMatch> matches,
			final ReferenceManager referenceManager,
			final SmallRnaAnnotationStatus status, 
			final SmallRnaAnnotationReportBuilder reportBuilder,
			final ApplicationContext applicationContext,
			final Activity activity)
		throws InterruptedException
	{
		final List<SmallRnaGrouper> result = new ArrayList<SmallRnaGrouper>();
		// An empty collection returns the empty list, so no controller is created.
		if(!groupings.isEmpty())
		{
			// All groupers share one build manager controller
			final SequenceClusterBuildManagerController scbmController =
				new SequenceClusterBuildManagerController(groupings.size());

			for(final Grouping grouping : groupings)
			{
				final GroupingStrategy strategy = forGrouping(grouping);
				// Each grouper gets an equal share of the activity, for example 1/2 each when
				// there are two groupings.
				result.add(
					strategy
					.createGrouper(
						rcd,
						matches,
						referenceManager,
						status,
						reportBuilder,
						scbmController,
						applicationContext,
						activity.getChildActivity(1.0 / groupings.size())
					)
				);
			}
		}
		return result;
	}
}
