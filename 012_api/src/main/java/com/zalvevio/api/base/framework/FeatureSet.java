/*
 * Lists licensed products, each with a product id, a workbench flag and two sets of program
 * features: a limited set and a full set that always contains the limited one. A constant can be
 * built from an earlier constant. It then inherits that constant's sets, minus any revoked
 * features, and records the base in extensionOf so getImmediateDescendants can find it. Callers
 * look a constant up by product id through getFeatureSet, then read features or feature ids,
 * choosing the limited or full set with a boolean.
 */
package com.zalvevio.api.base.framework;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * FeatureSet lists the complete set of features for a given license.
 *
 *
 */
public enum FeatureSet {
    /**
     * The development kit feature set.
     * <p>
     * You need this when developing plugins etc.
     */

    DEVELOPER_KIT("clcdeveloperkit", true,
            CreateSet.of(ProgramFeature.WORKBENCH_FEATURE_SET, ProgramFeature.FREE_FEATURE_SET, ProgramFeature.DBCLIENT_FEATURE_SET, ProgramFeature.CLIENT_FEATURE_SET, ProgramFeature.PLUGIN_FEATURE_SET, ProgramFeature.DEVKIT_FEATURE_SET)),
    /**
     * Built by the two-set constructor: its limited set is the five features listed first,
     * including GENOMICSLIMITED_FEATURE_SET, and its full set adds the ten listed after them.
     */
    DEVELOPER_KIT_GENOMICS("clcgenomicsdevkit", true,
            CreateSet.of(ProgramFeature.WORKBENCH_FEATURE_SET, ProgramFeature.FREE_FEATURE_SET, ProgramFeature.DBCLIENT_FEATURE_SET, ProgramFeature.CLIENT_FEATURE_SET,
            ProgramFeature.GENOMICSLIMITED_FEATURE_SET), CreateSet.of(
            ProgramFeature.PROGENE_FEATURE_SET,
            ProgramFeature.PROTEIN_FEATURE_SET,
            ProgramFeature.PROTSTD_FEATURE_SET,
            ProgramFeature.DNA_FEATURE_SET,
            ProgramFeature.GENESTD_FEATURE_SET,
            ProgramFeature.RNA_FEATURE_SET,
            ProgramFeature.MAIN_FEATURE_SET,
            ProgramFeature.GENOMICS_FEATURE_SET,
            ProgramFeature.GENOMICSIMPORT_FEATURE_SET,
            ProgramFeature.PLUGIN_FEATURE_SET)),
    /**
     * The development kit feature set for the server.
     */
    DEVELOPER_KIT_SERVER("clcdeveloperkitserver", false,
            CreateSet.of(ProgramFeature.FREE_FEATURE_SET, ProgramFeature.SERVER_FEATURE_SET, ProgramFeature.PROGENESERVER_FEATURE_SET,
            ProgramFeature.SCIENCESERVER_FEATURE_SET, ProgramFeature.PLUGIN_FEATURE_SET,
            ProgramFeature.PROGENE_FEATURE_SET, ProgramFeature.PROTEIN_FEATURE_SET, ProgramFeature.DNA_FEATURE_SET, ProgramFeature.GENESTD_FEATURE_SET, ProgramFeature.RNA_FEATURE_SET)),

    /**
     * The main work bench feature set.
     */
    MAIN("clcmainwb", true,
            CreateSet.of(ProgramFeature.WORKBENCH_FEATURE_SET, ProgramFeature.FREE_FEATURE_SET, ProgramFeature.DBCLIENT_FEATURE_SET, ProgramFeature.CLIENT_FEATURE_SET),
            CreateSet.of(ProgramFeature.PROGENE_FEATURE_SET, ProgramFeature.PROTEIN_FEATURE_SET, ProgramFeature.PROTSTD_FEATURE_SET, ProgramFeature.DNA_FEATURE_SET, ProgramFeature.GENESTD_FEATURE_SET, ProgramFeature.RNA_FEATURE_SET, ProgramFeature.MAIN_FEATURE_SET, ProgramFeature.PLUGIN_FEATURE_SET)),

    /**
     * The genomics work bench feature set.
     */
    GENOMICS("clcgenomicswb", true,
            CreateSet.of(ProgramFeature.WORKBENCH_FEATURE_SET, ProgramFeature.FREE_FEATURE_SET, ProgramFeature.DBCLIENT_FEATURE_SET, ProgramFeature.CLIENT_FEATURE_SET),
            CreateSet.of(ProgramFeature.GENOMICSLIMITED_FEATURE_SET, ProgramFeature.PROGENE_FEATURE_SET, ProgramFeature.PROTEIN_FEATURE_SET,
            ProgramFeature.PROTSTD_FEATURE_SET, ProgramFeature.DNA_FEATURE_SET, ProgramFeature.GENESTD_FEATURE_SET, ProgramFeature.RNA_FEATURE_SET, 
            ProgramFeature.MAIN_FEATURE_SET, ProgramFeature.GENOMICS_FEATURE_SET, ProgramFeature.GENOMICSIMPORT_FEATURE_SET, ProgramFeature.PLUGIN_FEATURE_SET)),
    /**
     * The genomics server feature set.
     *
     */
    GENOMICS_SERVER("clcgenomicsserver", false,
            CreateSet.of(ProgramFeature.FREE_FEATURE_SET, ProgramFeature.PROGENE_FEATURE_SET, ProgramFeature.PROTEIN_FEATURE_SET, ProgramFeature.PROTSTD_FEATURE_SET, 
                    ProgramFeature.DNA_FEATURE_SET, ProgramFeature.GENESTD_FEATURE_SET, ProgramFeature.MAIN_FEATURE_SET,
                    ProgramFeature.RNA_FEATURE_SET, ProgramFeature.GENOMICS_FEATURE_SET, ProgramFeature.GENOMICSIMPORT_FEATURE_SET, ProgramFeature.SERVER_FEATURE_SET, ProgramFeature.PROGENESERVER_FEATURE_SET,
                    ProgramFeature.SCIENCESERVER_FEATURE_SET, ProgramFeature.SCIENCESERVER_GENOMICS_FEATURE_SET, ProgramFeature.GENOMICSSERVER_FEATURE_SET, 
                    ProgramFeature.PLUGIN_FEATURE_SET, ProgramFeature.SERVER_FEATURE_DISTRIBUTION_JOB_NODES, ProgramFeature.SERVER_FEATURE_DISTRIBUTION_GRID)),
    /**
     * The workflow engine feature set is used to limit the genomics server in order to make it
     * exclusively a workflow execution engine.
     */
    WORKFLOW_ENGINE("clcworkflowengine", false,
            CreateSet.of(ProgramFeature.GENOMICSLIMITED_FEATURE_SET, ProgramFeature.QCI_ANALYZE_SERVER_FEATURE_SET, ProgramFeature.QCI_ANALYZE_GENEREADER_FEATURE_SET,
            ProgramFeature.QCI_ANALYZE_UNIVERSAL_FEATURE_SET), GENOMICS_SERVER),
    /**
     * Feature set for the genomics grid worker.
     */
    GENOMICS_GRIDWORKER("clcgenomicsgridworker", false,
    CreateSet.of(ProgramFeature.GENOMICSLIMITED_FEATURE_SET, ProgramFeature.QCI_ANALYZE_SERVER_FEATURE_SET, ProgramFeature.QCI_ANALYZE_GENEREADER_FEATURE_SET,
            ProgramFeature.QCI_ANALYZE_UNIVERSAL_FEATURE_SET), GENOMICS_SERVER),
    /**
     * CLC api feature set.
     */
    CLC_API("clcapi", false, CreateSet.of(ProgramFeature.FREE_FEATURE_SET, ProgramFeature.WORKBENCH_FEATURE_SET)),

    /**
     * Feature set for running the genereader.
     */
    QCI_ANALYZE_GENEREADER("QCI_ANALYZE_GENEREADER", false,
    CreateSet.of(ProgramFeature.QCI_ANALYZE_GENEREADER_FEATURE_SET, ProgramFeature.QCI_ANALYZE_SERVER_FEATURE_SET),
            GENOMICS_SERVER),
    /**
     * Feature set for running the universal workflow.
     */
    QCI_ANALYZE_UNIVERSAL("QCI_ANALYZE_UNIVERSAL", false,
    CreateSet.of(ProgramFeature.QCI_ANALYZE_SERVER_FEATURE_SET, ProgramFeature.QCI_ANALYZE_UNIVERSAL_FEATURE_SET),
            GENOMICS_SERVER),
    /**
     * Feature set to run the genomics cloud engine.
     */
    GENOMICS_CLOUD_ENGINE("GENOMICSCLOUDENGINE", false,
    CreateSet.of(ProgramFeature.GENOMICS_CLOUD_ENGINE_FEATURE_SET),
            GENOMICS_SERVER, ProgramFeature.SERVER_FEATURE_DISTRIBUTION_JOB_NODES, ProgramFeature.SERVER_FEATURE_DISTRIBUTION_GRID),
    /**
     * Extends GENOMICS_SERVER with the three QCI analyze features but, unlike WORKFLOW_ENGINE and
     * GENOMICS_GRIDWORKER, without GENOMICSLIMITED_FEATURE_SET. Because GENOMICS_SERVER has one
     * set, the limited and full sets come out equal.
     */
    GENOMICS_SERVER_NODE("clcgenomicsserver_node", false,
    CreateSet.of(ProgramFeature.QCI_ANALYZE_SERVER_FEATURE_SET, ProgramFeature.QCI_ANALYZE_GENEREADER_FEATURE_SET,
            ProgramFeature.QCI_ANALYZE_UNIVERSAL_FEATURE_SET), GENOMICS_SERVER),
    /** The empty feature set. */
    NONE("EMPTY_FEATURESET", false, Collections.<ProgramFeature>emptySet());
    /**
     * Key matched by getFeatureSet and returned by toString; its case varies, as the QCI and cloud
     * engine ids show.
     */
    private final String productId;
    /**
     * Wrapped unmodifiable, so callers of getLimitedFeatures cannot add or remove entries.
     */
    private final Set<ProgramFeature> limitedFeatures;
    /**
     * Each constructor makes this a superset of limitedFeatures; the one-set constructor stores
     * the very same set object in both fields.
     */
    private final Set<ProgramFeature> fullFeatures;
    /**
     * Holds the constant this one was built from, and is empty for constants made without a base.
     */
    private final Optional<FeatureSet> extensionOf;
    private final String defaultAppFeatureName;
    /**
     * True for DEVELOPER_KIT, DEVELOPER_KIT_GENOMICS, MAIN and GENOMICS, and false for every other
     * constant.
     */
    private final boolean isWorkbench;

    /**
     * One-set form, used by DEVELOPER_KIT, GENOMICS_SERVER and NONE among others: the limited and
     * full sets are one unmodifiable view, so getFeatures returns the same set for either flag.
     */
    FeatureSet(String productId, boolean isWorkbench, Set<ProgramFeature> features) {
        this.productId = productId;
        this.limitedFeatures = Collections.unmodifiableSet(features);
        this.extensionOf = Optional.empty();
        this.fullFeatures = this.limitedFeatures;
        // Locale.US keeps the upper-casing independent of the default locale, so "clcmainwb"
        // always becomes "CLCMAINWB".
        this.defaultAppFeatureName = productId.toUpperCase(Locale.US);
        this.isWorkbench = isWorkbench;
    }

    /**
     * Two-set form: the second set lists only the extra features, and the full set is its union
     * with the limited set, so no entry needs repeating. MAIN, for example, gets four limited
     * features and adds the eight listed after them.
     */
    FeatureSet(String productId, boolean isWorkbench, Set<ProgramFeature> limitedFeatures, Set<ProgramFeature> fullFeatures) {
        this.productId = productId;
        this.limitedFeatures = Collections.unmodifiableSet(limitedFeatures);
        this.extensionOf = Optional.empty();
        this.fullFeatures = Collections.unmodifiableSet(CreateSet.asUnionOf(limitedFeatures, fullFeatures));
        this.defaultAppFeatureName = productId.toUpperCase(Locale.US);
        this.isWorkbench = isWorkbench;
    }

    /**
     * Works like the two-set form, but stores the given defaultName instead of deriving the name
     * from the product id.
     */
    FeatureSet(String productId, String defaultName, boolean isWorkbench, Set<ProgramFeature> limitedFeatures, Set<ProgramFeature> fullFeatures) {
        this.productId = productId;
        this.limitedFeatures = Collections.unmodifiableSet(limitedFeatures);
        this.extensionOf = Optional.empty();
        this.fullFeatures = Collections.unmodifiableSet(CreateSet.asUnionOf(limitedFeatures, fullFeatures));
        this.defaultAppFeatureName = defaultName;
        this.isWorkbench = isWorkbench;
    }

    /**
     * Extension form: the base must be declared earlier in the enum, because Java rejects a
     * forward reference to a later constant. It must also be non-null, because its sets are read
     * before Optional.ofNullable wraps it.
     */
    FeatureSet(String productId, boolean isWorkbench, Set<ProgramFeature> features, FeatureSet extensionOf, ProgramFeature... revokedFeatures) {
        this.productId = productId;
        //combines the given features with those of the extended feature set, minus the revoked features.
        Set<ProgramFeature> limitedFeaturesSub = CreateSet.of();
        limitedFeaturesSub.addAll(features);
        limitedFeaturesSub.addAll(extensionOf.getLimitedFeatures());
        // Revoking runs after the given and inherited features are both added, so it drops a
        // feature from either source. GENOMICS_CLOUD_ENGINE thus keeps GENOMICS_SERVER's features
        // except the two distribution features, and adds its own cloud engine feature.
        limitedFeaturesSub.removeAll(Arrays.asList(revokedFeatures));
        Set<ProgramFeature> fullFeaturesSub = CreateSet.of();
        fullFeaturesSub.addAll(features);
        fullFeaturesSub.addAll(extensionOf.getFullFeatures());
        fullFeaturesSub.removeAll(Arrays.asList(revokedFeatures));
        this.limitedFeatures = Collections.unmodifiableSet(limitedFeaturesSub);
        this.extensionOf = Optional.ofNullable(extensionOf);
        // The union keeps the rule, shared with the other constructors, that the full set contains
        // the limited set.
        this.fullFeatures = Collections.unmodifiableSet(CreateSet.asUnionOf(this.limitedFeatures, fullFeaturesSub));
        this.defaultAppFeatureName = productId.toUpperCase(Locale.US);
        this.isWorkbench = isWorkbench;
    }

    public String getProductId() {
        return productId;
    }

    public Set<ProgramFeature> getLimitedFeatures() {
        return limitedFeatures;
    }

    public Set<ProgramFeature> getFullFeatures() {
        return fullFeatures;
    }

    /**
     * Returns the limited set when the flag is true and the full set otherwise; getFeatureIds
     * takes the same flag.
     */
    public Set<ProgramFeature> getFeatures(boolean limited) {
        if (limited) {
            return getLimitedFeatures();
        } else {
            return getFullFeatures();
        }
    }

    public String getDefaultAppFeatureName() {
        return defaultAppFeatureName;
    }

    /**
     * Builds a new set on every call, and features that share an id collapse into one entry.
     */
    public Set<String> getFeatureIds(boolean limited) {
        return getFeatures(limited).stream().map(feature -> feature.getId()).collect(Collectors.toSet());
    }

    public boolean isWorkbench() {
        return isWorkbench;
    }

    /**
     * Returns the product id, not the constant name, so FeatureSet.valueOf cannot parse the result
     * back; getFeatureSet can.
     */
    @Override
    public String toString() {
        return productId;
    }

    /**
     * Scans the constants in declaration order and returns the first whose product id matches
     * through Null.equals. An unknown id yields NONE rather than null, so callers still get an
     * empty feature set.
     */
    public static final FeatureSet getFeatureSet(String productId) {
        for (FeatureSet fs : values()) {
            if (Null.equals(productId, fs.getProductId())) {
                return fs;
            }
        }
        return NONE;
    }

    /**
     * Resolves the name through ProgramFeature.instanceOf and checks only the full set, which also
     * covers limited features because the full set contains them.
     */
    public boolean containedInFullSet(String featureName) {
        ProgramFeature feature = ProgramFeature.instanceOf(featureName);
        return containedInFullSet(feature);
    }

    public boolean containedInFullSet(ProgramFeature feature) {
        return getFullFeatures().contains(feature);
    }

    public final Optional<FeatureSet> getExtensionOf() {
        return extensionOf;
    }

    /**
     * Scans all constants on every call and keeps those whose extensionOf is this one, one level
     * deep. GENOMICS_SERVER yields its six extenders, such as WORKFLOW_ENGINE and
     * GENOMICS_SERVER_NODE, and every other constant yields an empty set.
     */
    public final Set<FeatureSet> getImmediateDescendants() {
        List<FeatureSet> allFeatureSets = Arrays.asList(values());
        Set<FeatureSet> immediateDescendants = allFeatureSets.stream().filter(fs -> fs.getExtensionOf().isPresent()) //only extended feature sets
                .filter(fsExtension
                        -> fsExtension.getExtensionOf().get().equals(this)) //only those who are extending this enumeration
                .collect(Collectors.toSet());

        return immediateDescendants;
    }
}
