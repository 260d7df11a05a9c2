/*
 * Defines the normalization settings for an RNA statistical analysis: a sequencing technology, a
 * normalization method, a housekeeping gene panel, a custom gene list and a subset mode. Each
 * setting is a key placed in one group tree and registered in a shared container. isEnabled
 * decides which keys are active, always starting from the technology value. validate requires
 * custom genes only under the same conditions that enable them. getHouseKeepingGenes then resolves
 * the effective gene list from the technology and panel choices.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class StatisticalAnalysisForRnaParameters extends AlgoParametersInterpreter {

    /**
     * Unique key strings identifying each parameter; validate matches keys by these strings rather
     * than by object identity.
     */
    private static final String UKEY_TECHNOLOGY = "technology";
    private static final String UKEY_METHOD = "normalizationMethod";
    private static final String UKEY_CUSTOM_HOUSE_KEEPING_GENES = "customHouseKeepingGenes";
    private static final String UKEY_HOUSE_KEEPING_GENES_CATEGORY = "houseKeepingGenesCategory";
    private static final String UKEY_SELECTION_METHOD = "selectionMethod";

    /**
     * One top-level normalization group with three child sections; each key below joins one child
     * section through inGroup.
     */
    private ParameterGroup normalizationParent = ParameterGroup.topLevel("normalization", "Configure normalization method");
    private ParameterGroup technologyGroup = ParameterGroup.childOf(normalizationParent, "Technology");
    private ParameterGroup normalizationGroup = ParameterGroup.childOf(normalizationParent, "Normalization method");
    private ParameterGroup houseKeepingGenesGroup = ParameterGroup.childOf(normalizationParent, "Housekeeping genes");

    /**
     * The chosen technology gates every other key in isEnabled: whole transcriptome data leaves
     * only this key active.
     */
    public enum Technology implements Named, Described {
        RNA_SEQ(
                "Whole transcriptome RNA-Seq",
                "Choose for whole transcriptome RNA-Seq data. Global TMM normalization will be chosen."),
        TARGETED_RNA_SEQ(
                "Targeted RNA-Seq",
                "Choose for targeted RNA-Seq or data, e.g. from QIAseq panels." +
                        " You will have the choice between global TMM normalization and normalization using housekeeping genes."),
        SMALL_RNA(
                "Small RNA",
                "Choose for small RNA data. You will have the choice between global TMM normalization and normalization using custom housekeeping genes.");

        private String myName;
        private String myDescription;

        Technology(final String myName, final String myDescription) {
            this.myName = myName;
            this.myDescription = myDescription;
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
     * Only offered when isEnabled sees targeted or small RNA technology; otherwise the default TMM
     * stays in effect.
     */
    public enum Method implements Named, Described {
        TMM("TMM", "TMM normalization will be used"),
        HOUSEKEEPING_GENES("Housekeeping genes", "Use housekeeping genes for normalization");

        private String myName;
        private String myDescription;

        Method(final String myName, final String myDescription) {
            this.myName = myName;
            this.myDescription = myDescription;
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
     * Consulted only while the housekeeping gene method is selected, for either targeted or small
     * RNA data.
     */
    public enum HouseKeepingGenesSelection implements Named, Described {
        ONLY_MOST_STABLE(
                "Use only the most stable housekeeping genes",
                "Automatically choose a subset containing the most stable housekeeping genes, where the stability of a gene measures how consistent its fold change is compared to other genes over all the available samples. This is recommended to avoid inadvertently including genes that violate the assumptions of the statistics"),
        ALL(
                "Use all housekeeping genes", "Use all housekeeping genes for normalization");

        private String myName;
        private String myDescription;

        HouseKeepingGenesSelection(final String myName, final String myDescription) {
            this.myName = myName;
            this.myDescription = myDescription;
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
     * Built from the same BaseConstants lists that getHouseKeepingGenes returns for HUMAN and
     * MOUSE, so each panel's description names exactly the genes it supplies.
     */
    private static final String HUMAN_HKG_DESCRIPTION = String.format("Genes specific to human panels: %s", String.join(", ", BaseConstants.HUMAN_HKG));
    private static final String MOUSE_HKG_DESCRIPTION = String.format("Genes specific to mouse panels: %s", String.join(", ", BaseConstants.MOUSE_HKG));

    public enum HouseKeepingGenesCategory implements Named, Described {
        HUMAN(
                "Human (QIAseq)",
                HUMAN_HKG_DESCRIPTION),
        MOUSE(
                "Mouse (QIAseq)",
                MOUSE_HKG_DESCRIPTION),
        CUSTOM(
                "Custom",
                "Specify a custom set of housekeeping genes");

        private String myName;
        private String myDescription;

        HouseKeepingGenesCategory(final String myName, final String myDescription) {
            this.myName = myName;
            this.myDescription = myDescription;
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
     * Mandatory, with RNA_SEQ as the default, so a fresh parameter set starts with every dependent
     * key disabled.
     */
    public final EnumKey<Technology> technology = Keys.newEnumKey(this, UKEY_TECHNOLOGY, Technology.class)
            .inGroup(technologyGroup)
            .defaultsTo(Technology.RNA_SEQ)
            .labelled("Technology")
            .withOptionKey("technology")
            .mandatory().done();

    public final EnumKey<Method> normalizationMethod = Keys.newEnumKey(this, UKEY_METHOD, Method.class)
            .inGroup(normalizationGroup)
            .defaultsTo(Method.TMM)
            .labelled("Normalization method")
            .withOptionKey("normalization-method")
            .mandatory().done();

    /**
     * Defaults to HUMAN and stays at that value while disabled; this is why getHouseKeepingGenes
     * returns the human panel when nothing else was chosen.
     */
    public final EnumKey<HouseKeepingGenesCategory> houseKeepingGenesCategory = Keys.newEnumKey(this, UKEY_HOUSE_KEEPING_GENES_CATEGORY, HouseKeepingGenesCategory.class)
            .inGroup(houseKeepingGenesGroup)
            .labelled("Panel")
            .withOptionKey("housekeeping-genes-category")
            .defaultsTo(HouseKeepingGenesCategory.HUMAN).done();

    /**
     * Space-separated gene names with no minimum count, so an empty list passes the key itself;
     * validate enforces non-emptiness when the list is in use. The pattern rejects empty input and
     * input over 10000 characters, and its dot does not match line breaks.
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
     * Defaults to ONLY_MOST_STABLE, so automatic subset selection applies unless the user switches
     * to all genes.
     */
    public final EnumKey<HouseKeepingGenesSelection> houseKeepingGenesSelection = Keys.newEnumKey(this, UKEY_SELECTION_METHOD, HouseKeepingGenesSelection.class)
            .inGroup(houseKeepingGenesGroup)
            .withOptionKey("choose-subset")
            .labelled("Normalization mode")
            .defaultsTo(HouseKeepingGenesSelection.ONLY_MOST_STABLE).done();

    /**
     * Collects the five keys of this class; filled once in the constructor.
     */
    protected final KeyContainer keys = new KeyContainer();


    public StatisticalAnalysisForRnaParameters(AlgoParameters parms) {
        super(parms);
        // Registers every key declared above, in declaration order.
        keys.addKeys(technology, normalizationMethod, houseKeepingGenesCategory, customHouseKeepingGenes, houseKeepingGenesSelection);
    }

    @Override
    protected final boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
        // Example: with technology RNA_SEQ this returns false, and every later branch also
        // requires targeted or small RNA, so all four dependent keys are disabled.
        if (key == normalizationMethod) {
            return technology.get() == Technology.TARGETED_RNA_SEQ || technology.get() == Technology.SMALL_RNA;
        }
        if (key == houseKeepingGenesCategory) {
            // Panels exist only for targeted data; small RNA must always use a custom gene list
            // instead.
            return technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
        }
        if (key == houseKeepingGenesSelection) {
            // Enabled whenever the housekeeping gene method is chosen under either technology that
            // offers a method choice.
            return (technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES) || (technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES);
        }
        if (key == customHouseKeepingGenes) {
            // Targeted data needs the CUSTOM panel before the list is shown; small RNA shows it as
            // soon as the housekeeping method is chosen, whatever panel value remains.
            boolean hkgs = technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES && houseKeepingGenesCategory.get() == HouseKeepingGenesCategory.CUSTOM;
            boolean smallRNA = technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
            return hkgs || smallRNA;
        }
        // Any other key, including technology itself, is always enabled.
        return true;
    }

    @Override
    protected final void validate(Collection<? extends Key<?>> collection, ParameterValidationHandler parameterValidationHandler) throws InterruptedException {
        // Only the custom gene key is checked; all other keys in the collection pass without a
        // message.
        for (Key<?> key : collection) {
            String theKey = key.getKey();

            if (theKey.equals(customHouseKeepingGenes.getKey())) {
                // Repeats the enabling condition from isEnabled, so an empty list is reported only
                // when the user can see and fill it. Example: targeted data, housekeeping method
                // and HUMAN panel gives no error even with no custom genes.
                boolean hkgs = technology.get() == Technology.TARGETED_RNA_SEQ && normalizationMethod.get() == Method.HOUSEKEEPING_GENES && houseKeepingGenesCategory.get() == HouseKeepingGenesCategory.CUSTOM;
                boolean smallRNA = technology.get() == Technology.SMALL_RNA && normalizationMethod.get() == Method.HOUSEKEEPING_GENES;
                if (hkgs || smallRNA) {
                    List<String> housekeeping = customHouseKeepingGenes.getAll();
                    if (housekeeping.isEmpty()) {
                        // Posts an inconsistency against the custom gene key and keeps looping, so
                        // other keys are still visited.
                        parameterValidationHandler.postInconsistentParameters("Housekeeping genes must be provided", customHouseKeepingGenes);
                    }
                }
            }
        }
    }

    /**
     * Does not read normalizationMethod, so under TMM or RNA_SEQ it still returns the list for the
     * current panel, which is HUMAN by default.
     */
    public List<String> getHouseKeepingGenes() {
        if (technology.get() == Technology.SMALL_RNA) {
            // Small RNA always takes the custom list and ignores the hidden panel value, matching
            // how isEnabled shows that list for small RNA.
            return Collections.unmodifiableList(customHouseKeepingGenes.getAll());
        }

        switch (houseKeepingGenesCategory.get()) {
            case CUSTOM:
                // Custom genes come back wrapped as unmodifiable; the panel lists below are
                // returned as the BaseConstants lists themselves.
                return Collections.unmodifiableList(customHouseKeepingGenes.getAll());
            case HUMAN:
                return BaseConstants.HUMAN_HKG;
            case MOUSE:
                return BaseConstants.MOUSE_HKG;
            // Each of the three panel constants has its own case, so this branch returns null only
            // for a constant added without a case.
            default:
                return null;
        }
    }
}
