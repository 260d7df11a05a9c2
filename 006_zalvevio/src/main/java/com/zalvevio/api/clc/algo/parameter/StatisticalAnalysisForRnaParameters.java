/*
 * Defines the user-facing normalization and filtering parameters for an RNA statistical analysis
 * as keys registered on a parameter interpreter. The chosen technology drives the rest. isEnabled
 * switches the method, panel, selection-mode and custom-gene keys on or off from the current
 * technology and method. validate insists on custom genes exactly when they are enabled, and
 * getHouseKeepingGenes resolves the final gene list from the same choices. The constructor gathers
 * the five normalization keys into a shared container. The outlier and filtering keys are handed
 * out separately through getKeysToBeAddedLast.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every key field below is built against this instance, and the enable, validate and gene-list
 * logic reads each key's current value through get().
 */
public abstract class StatisticalAnalysisForRnaParameters extends AlgoParametersInterpreter {

    // User key names
    private static final String UKEY_TECHNOLOGY = "technology";
    /**
     * Internal key names; the command-line option keys set on each key are different strings, e.g.
     * "normalization-method" for this one.
     */
    private static final String UKEY_METHOD = "normalizationMethod";
    private static final String UKEY_CUSTOM_HOUSE_KEEPING_GENES = "customHouseKeepingGenes";
    private static final String UKEY_HOUSE_KEEPING_GENES_CATEGORY = "houseKeepingGenesCategory";
    private static final String UKEY_SELECTION_METHOD = "selectionMethod";

    // Parameter groups
    private ParameterGroup normalizationParent = ParameterGroup.topLevel("normalization", "Configure normalization method");
    /**
     * Technology, normalization and housekeeping groups sit under the normalization parent, while
     * the outlier and filtering groups sit under the filtering parent; the parents must be
     * initialised first, which field order guarantees.
     */
    private ParameterGroup technologyGroup = ParameterGroup.childOf(normalizationParent, "Technology");
    private ParameterGroup normalizationGroup = ParameterGroup.childOf(normalizationParent, "Normalization method");
    private ParameterGroup houseKeepingGenesGroup = ParameterGroup.childOf(normalizationParent, "Housekeeping genes");
    private ParameterGroup filteringParent = ParameterGroup.topLevel("filtering", "Configure filtering and outliers");
    private ParameterGroup outlierGroup = ParameterGroup.childOf(filteringParent, "Outliers");
    private ParameterGroup filteringGroup = ParameterGroup.childOf(filteringParent, "Filtering");

    // Housekeeping genes for target gene panel (QiaSeq panel)
    private static final List<String> HUMAN_HKG =
            Collections.unmodifiableList(List.of(
                    "C16orf13", // 1
                    "FBRSL1", // 2
                    "KIAA0586", // 3
                    "MAP3K2", // 4
                    "PPIE", // 5
                    "PPIL2", // 6
                    "RFX1", // 7
                    "THAP3", // 8
                    "ZBTB22", // 9
                    "ZNF446")); // 10

    /**
     * Nine mouse names against ten human ones; both lists are unmodifiable, which lets
     * getHouseKeepingGenes return them directly.
     */
    private static final List<String> MOUSE_HKG =
            Collections.unmodifiableList(List.of(
                    "2700049A03Rik",
                    "Fbrsl1",
                    "Map3k2",
                    "Ppie",
                    "Ppil2",
                    "Rfx1",
                    "Thap3",
                    "Zbtb22",
                    "Zfp446"));

    /**
     * Each constant carries a display name and description for the user interface; the TMM-only
     * behaviour described for RNA_SEQ comes from isEnabled disabling the method key for it.
     */
    public enum Technology implements Named, Described {
        RNA_SEQ("Whole transcriptome RNA-Seq", "Choose for whole transcriptome RNA-Seq data. Global TMM normalization will be chosen."),
        TARGETED_RNA_SEQ("Targeted RNA-Seq", "Choose for targeted RNA-Seq or data, e.g. from QIAseq panels. You will have the choice between global TMM normalization and normalization using housekeeping genes."),
        SMALL_RNA("Small RNA", "Choose for small RNA data. You will have the choice between global TMM normalization and normalization using custom housekeeping genes.");

        private String myName;
        private String myDescription;

        private Technology(String name, String description) {
            myName = name;
            myDescription = description;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public String getDescription() {
            return myDescription;
        }
    }

    /**
     * Only HOUSEKEEPING_GENES changes behaviour: isEnabled, validate and isUsingHousekeepingGenes
     * all test for it.
     */
    public enum Method implements Named, Described {
        TMM("TMM", "TMM normalization will be used"),
        HOUSEKEEPING_GENES("Housekeeping genes", "Use housekeeping genes for normalization");

        private String myName;
        private String myDescription;

        private Method(String name, String description) {
            myName = name;
            myDescription = description;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public String getDescription() {
            return myDescription;
        }
    }

    /**
     * Stored in houseKeepingGenesSelection; nothing in this class reads its value beyond enabling
     * the key.
     */
    public enum HouseKeepingGenesSelection implements Named, Described {
        ONLY_MOST_STABLE("Use only the most stable housekeeping genes", "Automatically choose a subset containing the most stable housekeeping genes, where the stability of a gene measures how consistent its fold change is compared to other genes over all the available samples. This is recommended to avoid inadvertently including genes that violate the assumptions of the statistics"),
        ALL("Use all housekeeping genes", "Use all housekeeping genes for normalization");

        private String myName;
        private String myDescription;

        private HouseKeepingGenesSelection(String name, String description) {
            myName = name;
            myDescription = description;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public String getDescription() {
            return myDescription;
        }
    }

    /**
     * These descriptions are built from the gene lists during class initialisation, so they must
     * stay below the list fields; declared earlier, String.join would receive a null list and
     * fail.
     */
    private static final String HUMAN_HKG_DESCRIPTION = String.format("Genes specific to human panels: %s", String.join(", ", HUMAN_HKG));
    private static final String MOUSE_HKG_DESCRIPTION = String.format("Genes specific to mouse panels: %s", String.join(", ", MOUSE_HKG));

    /**
     * HUMAN and MOUSE map to the fixed lists in getHouseKeepingGenes, CUSTOM to the values typed
     * into customHouseKeepingGenes.
     */
    public enum HouseKeepingGenesCategory implements Named, Described {
        HUMAN("Human (QIAseq)", HUMAN_HKG_DESCRIPTION),
        MOUSE("Mouse (QIAseq)", MOUSE_HKG_DESCRIPTION),
        CUSTOM("Custom", "Specify a custom set of housekeeping genes");

        private String myName;
        private String myDescription;

        private HouseKeepingGenesCategory(String name, String description) {
            myName = name;
            myDescription = description;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public String getDescription() {
            return myDescription;
        }
    }

    /**
     * Parameters
     */
    public final EnumKey<Technology> technology = Keys.newEnumKey(this, UKEY_TECHNOLOGY, Technology.class)
            .inGroup(this.technologyGroup)
            .defaultsTo(Technology.RNA_SEQ)
            .labelled("Technology")
            .withOptionKey("technology")
            .mandatory()
            .done();

    /**
     * Defaults to TMM, so with RNA_SEQ, where this key is disabled, the method stays TMM unless a
     * value was stored earlier.
     */
    public final EnumKey<Method> normalizationMethod = Keys.newEnumKey(this, UKEY_METHOD, Method.class)
            .inGroup(this.normalizationGroup)
            .defaultsTo(Method.TMM)
            .labelled("Normalization method")
            .withOptionKey("normalization-method")
            .mandatory()
            .done();

    /**
     * Unlike technology and method this key is not marked mandatory; it defaults to HUMAN and is
     * enabled only for targeted RNA-Seq with housekeeping normalization.
     */
    public final EnumKey<HouseKeepingGenesCategory> houseKeepingGenesCategory = Keys.newEnumKey(this, UKEY_HOUSE_KEEPING_GENES_CATEGORY, HouseKeepingGenesCategory.class)
            .inGroup(this.houseKeepingGenesGroup)
            .labelled("Panel")
            .withOptionKey("housekeeping-genes-category")
            .defaultsTo(HouseKeepingGenesCategory.HUMAN)
            .done();

    /**
     * Values are space-separated with any count from zero upward; the pattern requires 1 to 10000
     * characters, and since the default is null an unfilled entry is caught by validate's
     * empty-list check.
     */
    public final StringKey customHouseKeepingGenes = Keys.newStringKey(this, UKEY_CUSTOM_HOUSE_KEEPING_GENES)
            .inGroup(houseKeepingGenesGroup)
            .labelled("Custom housekeeping genes")
            .defaultsToNull()
            .withValueSeparator(' ')
            .withOptionKey("custom-housekeeping-genes")
            .withMultiplicity(0, Integer.MAX_VALUE)
            .matching(Pattern.compile(".{1,10000}"), "can contain a maximum of 10000 characters.")
            .optional()
            .describedAs("Names of housekeeping genes.")
            .done();

    /**
     * The option key "choose-subset" differs from the internal name "selectionMethod"; the default
     * picks only the most stable genes.
     */
    public final EnumKey<HouseKeepingGenesSelection> houseKeepingGenesSelection = Keys
            .newEnumKey(this, UKEY_SELECTION_METHOD, HouseKeepingGenesSelection.class)
            .inGroup(this.houseKeepingGenesGroup)
            .labelled("Normalization mode")
            .withOptionKey("choose-subset")
            .defaultsTo(HouseKeepingGenesSelection.ONLY_MOST_STABLE)
            .done();

    /**
     * Uses the same string as key name and option key, defaults to off, and is not placed in the
     * keys container.
     */
    public final BooleanKey downweightOutliers = Keys
            .newBooleanKey(this, "downweight-outliers")
            .labelled("Downweight outliers")
            .withOptionKey("downweight-outliers")
            .describedAs("When this option is enabled, each sample for a gene is weighted according to how well it fits the model. "
                    + "This weighting reduces the chance that outliers skew results, and also the chance that a single outlier for a feature is sufficient to reject the null hypothesis and to call a feature differentially expressed. "
                    + "Note, however, that outliers may also reflect natural variability between samples e.g. maybe a patient in a study has an unrelated chronic disease that affects expression.")
            .defaultsTo(false)
            .inGroup(outlierGroup)
            .done();
    /**
     * Internal name "independent-filtering" differs from option key "filter-avg-expr-for-fdr";
     * enabled by default.
     */
    public final BooleanKey automaticallyFilterByExpression = Keys
            .newBooleanKey(this, "independent-filtering")
            .labelled("Filter on average expression for FDR correction")
            .withOptionKey("filter-avg-expr-for-fdr")
            .describedAs(
                    "When this option is enabled, FDR p-values are not calculated "
                            + "for features with average expression values "
                            + "that fall below a threshold. "
                            + "The threshold is chosen automatically so as to maximize the number of significant results at a target FDR of 0.1. "
                            + "This option typically increases statistical power, but may overlook differentially expressed features with low expression.")
            .inGroup(filteringGroup)
            .defaultsTo(true)
            .done();

    /*
     * The keys for the normalization parameters, collected into this container in the constructor
     */
    protected final KeyContainer keys = new KeyContainer();

    public StatisticalAnalysisForRnaParameters(AlgoParameters parameters) {
        super(parameters);
        // Only the five normalization keys go into the container; downweightOutliers and
        // automaticallyFilterByExpression are reachable only through getKeysToBeAddedLast.
        keys.addKeys(technology, normalizationMethod, houseKeepingGenesCategory, customHouseKeepingGenes, houseKeepingGenesSelection);
    }

    /**
     * Returns a new immutable list each call, always with the outlier key before the filtering
     * key.
     */
    public List<Key<?>> getKeysToBeAddedLast() {
        return List.of(downweightOutliers, automaticallyFilterByExpression);
    }

    /**
     * Checks technology as well as method, because a stored HOUSEKEEPING_GENES value can linger:
     * RNA_SEQ with method HOUSEKEEPING_GENES still gives false here.
     */
    public boolean isUsingHousekeepingGenes() {
        return (technology.get() == Technology.TARGETED_RNA_SEQ || technology.get() == Technology.SMALL_RNA)
                && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
    }

    /**
     * Matches keys by object identity; technology and the two outlier and filtering keys fall
     * through to the final branch and are always enabled. The input and activity arguments are not
     * consulted.
     */
    protected final boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
        if (key == normalizationMethod) {
            return technology.get() == Technology.TARGETED_RNA_SEQ || technology.get() == Technology.SMALL_RNA;
        } else if (key == houseKeepingGenesCategory) {
            // The panel is offered only for targeted RNA-Seq, since small RNA always takes its
            // genes from the custom list in getHouseKeepingGenes.
            return technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
        } else if (key == houseKeepingGenesSelection) {
            // Selection mode is offered for both targeted and small RNA once housekeeping
            // normalization is chosen.
            boolean targetedOption = technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
            boolean smallRnaOption = technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
            return targetedOption || smallRnaOption;
        } else if (key == customHouseKeepingGenes) {
            // For targeted RNA-Seq custom genes appear only with the CUSTOM panel, e.g.
            // TARGETED_RNA_SEQ + HOUSEKEEPING_GENES + HUMAN gives false because the human list is
            // used; small RNA needs only the method.
            boolean targetedOption = technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES && houseKeepingGenesCategory.get() == HouseKeepingGenesCategory.CUSTOM;
            boolean smallRnaOption = technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
            return targetedOption  || smallRnaOption;
        }
        else {
            return true;
        }
    }

    /**
     * The parameter named keys shadows the container field, so the loop checks only the keys
     * passed in; matching here is by key string rather than identity.
     */
    protected final void validate(Collection<? extends Key<?>> keys, ParameterValidationHandler handler) throws InterruptedException {
        for (Key<?> k : keys) {
            String key = k.getKey();
            if (key.equals(customHouseKeepingGenes.getKey())) {
                // Repeats the enabling rule from isEnabled for customHouseKeepingGenes; the two
                // must change together or an enabled field could go unchecked, or a disabled one
                // could be rejected.
                boolean targetedOption = technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES && houseKeepingGenesCategory.get() == HouseKeepingGenesCategory.CUSTOM;
                boolean smallRnaOption = technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
                if (targetedOption || smallRnaOption) {
                    List<String> hg = customHouseKeepingGenes.getAll();
                    // Only emptiness is reported; the number or spelling of gene names is not
                    // checked here.
                    if (hg.isEmpty())
                        handler.postInconsistentParameters("Housekeeping genes must be provided", customHouseKeepingGenes);
                }
            }
        }
    }

    /**
     * Does not look at normalizationMethod, so it returns a list even when TMM is selected; for
     * small RNA the category is ignored, even though it keeps its HUMAN default.
     */
    public List<String> getHouseKeepingGenes() {
        if (technology.get() == Technology.SMALL_RNA) {
            List<String> names = customHouseKeepingGenes.getAll();
            // Wrapped in an unmodifiable view so callers cannot change the list obtained from the
            // key.
            return Collections.unmodifiableList(names);
        } else {
            switch (houseKeepingGenesCategory.get()) {
                case CUSTOM:
                    List<String> names = customHouseKeepingGenes.getAll();
                    return Collections.unmodifiableList(names);
                case HUMAN:
                    // Returns the shared constant lists themselves; being unmodifiable, callers
                    // cannot alter them for later calls.
                    return HUMAN_HKG;
                case MOUSE:
                    return MOUSE_HKG;
                default:
                    return null;
            }
        }
    }
}
