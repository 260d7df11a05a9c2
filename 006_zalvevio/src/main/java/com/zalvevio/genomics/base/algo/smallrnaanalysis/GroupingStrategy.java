/*
 * Maps each Grouping value to a factory for its matching SmallRnaGrouper. createGroupers turns a
 * collection of groupings into one grouper per entry, in iteration order. All groupers created in
 * one call share one SequenceClusterBuildManagerController, sized by the number of groupings. Each
 * grouper also gets an equal child share of the caller's activity. Each constant overrides
 * createGrouper to pass its arguments unchanged to its own grouper class.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Associates groupers with their corresponding grouping
 */
public enum GroupingStrategy {
    /**
     * Builds a SmallRnaReferenceGrouper from the shared arguments.
     */
    REFERENCE(Grouping.REFERENCE) {
        @Override
        public SmallRnaGrouper createGrouper(ReadCountDistributor rcd,
                                      IoList<SmallRnaMatch> matches,
                                      ReferenceManager referenceManager,
                                      SmallRnaAnnotationStatus status,
                                      SmallRnaAnnotationReportBuilder reportBuilder,
                                      SequenceClusterBuildManagerController scbmController,
                                      ApplicationContext applicationContext,
                                      Activity activity) throws InterruptedException {
            return new SmallRnaReferenceGrouper(
                    rcd,
                    matches,
                    referenceManager,
                    status,
                    reportBuilder,
                    scbmController,
                    applicationContext, activity);
        }
    },
    /**
     * Builds a SmallRnaMatureGrouper from the same arguments as REFERENCE.
     */
    MATURE(Grouping.MATURE) {
        @Override
        public SmallRnaGrouper createGrouper(ReadCountDistributor rcd,
                                      IoList<SmallRnaMatch> matches,
                                      ReferenceManager referenceManager,
                                      SmallRnaAnnotationStatus status,
                                      SmallRnaAnnotationReportBuilder reportBuilder,
                                      SequenceClusterBuildManagerController scbmController,
                                      ApplicationContext applicationContext,
                                      Activity activity) throws InterruptedException {
            return new SmallRnaMatureGrouper(
                    rcd,
                    matches,
                    referenceManager,
                    status,
                    reportBuilder,
                    scbmController,
                    applicationContext, activity);
        }
    };

    /**
     * The Grouping this constant handles; forGrouping matches on it.
     */
    public final Grouping grouping;

    GroupingStrategy(Grouping grouping) {
        this.grouping = grouping;
    }

    /**
     * Scans the constants in declaration order and returns the first whose grouping is the same
     * reference as g, or null if none matches.
     */
    private static GroupingStrategy forGrouping(Grouping g) {
        for (GroupingStrategy gs : GroupingStrategy.values()) {
            if (gs.grouping == g)
                return gs;
        }
        return null;
    }

    /**
     * Returns an empty list for an empty collection, without creating a controller or touching the
     * activity. Otherwise the groupers appear in the order the collection iterates, and a grouping
     * listed twice yields two groupers.
     */
    public static List<SmallRnaGrouper> createGroupers(Collection<Grouping> groupings,
                                                       ReadCountDistributor rcd,
                                                       IoList<SmallRnaMatch> matches,
                                                       ReferenceManager referenceManager,
                                                       SmallRnaAnnotationStatus status,
                                                       SmallRnaAnnotationReportBuilder reportBuilder,
                                                       ApplicationContext applicationContext,
                                                       Activity activity) throws InterruptedException {
        List<SmallRnaGrouper> groupers = new ArrayList<>();
        if (!groupings.isEmpty()) {
            // A single controller, sized by the number of groupings, is shared by every grouper
            // built in this call.
            SequenceClusterBuildManagerController scbmController = new SequenceClusterBuildManagerController(groupings.size());
            for (Grouping g : groupings) {
                groupers.add(GroupingStrategy.forGrouping(g).createGrouper(
                        rcd,
                        matches,
                        referenceManager,
                        status,
                        reportBuilder,
                        scbmController,
                        applicationContext,
                        activity.getChildActivity(1d / groupings.size())));
            }
        }
        return groupers;
    }

    /**
     * Package-private factory that each constant implements; callers outside the package go
     * through createGroupers.
     */
    abstract SmallRnaGrouper createGrouper(ReadCountDistributor rcd,
                                           IoList<SmallRnaMatch> matches,
                                           ReferenceManager referenceManager,
                                           SmallRnaAnnotationStatus status,
                                           SmallRnaAnnotationReportBuilder reportBuilder,
                                           SequenceClusterBuildManagerController scbmController,
                                           ApplicationContext applicationContext,
                                           Activity activity) throws InterruptedException;
}
