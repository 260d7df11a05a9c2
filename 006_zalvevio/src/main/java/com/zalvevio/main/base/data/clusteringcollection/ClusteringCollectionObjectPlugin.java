/*
 * Registers with the global resolver the replacer of each data class in this package, so their
 * value objects can be mapped back to those classes; the plugin provides nothing else.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.ResolverIF;

/**
 * This class registers the replacers defined inside this package.
 */

public class ClusteringCollectionObjectPlugin extends ClcObjectPlugin {

    public static final String PLUGIN_GROUP = "progene";

    public static final double VERSION = 1.0;

    public static void init() {
        // Runs the instance init with a null context, which init never reads.
        new ClusteringCollectionObjectPlugin().init(null);
    }
    @Override
    public void init(ApplicationContext applicationContext) {
        // Each data class exposes its replacer as a static REPLACER, and each is registered once
        // here.
        ResolverIF resolver = ResolverFactory.getResolver();
        resolver.registerReplacer(ClusteringCollectionImpl.REPLACER);
        resolver.registerReplacer(ClusterAggregatedValuesData.REPLACER);
        resolver.registerReplacer(ClusterFeaturesData.REPLACER);
        resolver.registerReplacer(ClusteringFeatureData.REPLACER);
        resolver.registerReplacer(ClusteringGroupData.REPLACER);
        resolver.registerReplacer(ClusterSummaryData.REPLACER);
        resolver.registerReplacer(ClusterValuesData.REPLACER);
        resolver.registerReplacer(ClusterValueDomainItemData.REPLACER);
    }

    public double getVersion() {
        return VERSION;
    }

    public String getClassKey() {
        return "ClusteringCollectionObjectPlugin";
    }

    public String getName() {
        return "ClusteringCollectionObjectPlugin";
    }

    public Class<?> getValueObjectClass() {
        // This plugin works only through replacers, so both single-object hooks throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Expected replacers");
    }

    public Replaceable createReplaceable() {
        throw new UnsupportedOperationException("Expected replacers");
    }

}
