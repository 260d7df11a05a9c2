/*
 * Sorts candidate importers into those usable for an auto-import and those rejected with a reason.
 * Each candidate goes through two checks in order, its channel types against the connected input's
 * type filters and then the importer restriction stored in the algorithm parameters, and the first
 * failing check records a DisallowedImporter and skips the rest. Candidates passing both keep
 * their input order in the supported list. Restriction settings are read through
 * WorkflowInputConfiguredRestrictions, and the public helpers let callers run a single check on
 * its own.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.workflow.util.InputElementTypeFilter;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoImportFiltering {

    /**
     * A candidate importer: its command id is matched against the restriction list, its name
     * appears in messages, canImportAllTypes skips the type check, and getImportTypes gives the
     * data classes checked against the filters.
     */
    public interface AutoImporter {

        public String getCommandId();
        public String getName();
        public boolean canImportAllTypes();
        public Collection<? extends Class<? extends ClcObject>> getImportTypes();
    }

    public static <T extends AutoImporter>
    AutoImportersSelection<T> selectSupportedImporters(Collection<T> candidates,
                                                       Collection<InputElementTypeFilter> importTypeFilters,
                                                       AlgoParameters inputAlgoParameters) {
        List<T> supportedImporters = new ArrayList<>();
        Collection<AutoImportersSelection.DisallowedImporter<T>> disallowedImporters = new ArrayList<>();

        for (T candidate : candidates) {
            // The type check runs first, so a candidate failing both checks is reported with a
            // channel-type reason, never NOT_ALLOWED_IN_PRECONFIGURE.
            AutoImportersSelection.DisallowedImporter<T> channelTypeCheck = checkChannelTypes(candidate, importTypeFilters, inputAlgoParameters);
            if (channelTypeCheck != null) {
                disallowedImporters.add(channelTypeCheck);
                continue;
            }

            AutoImportersSelection.DisallowedImporter<T> allowedInPreconfigureCheck = checkAllowedInPreconfigure(candidate, inputAlgoParameters);
            if (allowedInPreconfigureCheck != null) {
                disallowedImporters.add(allowedInPreconfigureCheck);
                continue;
            }

            supportedImporters.add(candidate);
        }

        return new AutoImportersSelection<>(supportedImporters, disallowedImporters);
    }

    private static <T extends AutoImporter>
    AutoImportersSelection.DisallowedImporter<T> checkChannelTypes(T candidate, Collection<InputElementTypeFilter> importTypeFilters, AlgoParameters algoParameters) {
        String description = checkChannelTypesReturnDescription(candidate, importTypeFilters);
        if (description != null) {
            AutoImportersSelection.DisallowedReasonType reasonType;

            // A mismatch is flagged as preconfigured when the restriction is on and its list holds
            // this importer's command id.
            if (isPreconfiguredToUse(candidate, algoParameters)) {
                reasonType = AutoImportersSelection.DisallowedReasonType.CHANNEL_TYPE_MISMATCH_PRECONFIGURED;
            }
            else {
                reasonType = AutoImportersSelection.DisallowedReasonType.CHANNEL_TYPE_MISMATCH;
            }

            return new AutoImportersSelection.DisallowedImporter<>(candidate, description, reasonType);
        }

        return null;
    }

    /**
     * Returns null when the importer fits the input, otherwise a message naming each filter that
     * none of its import types matches; for example, with filters for two targets and types
     * matching only the first, the message ends with just the second target's description in
     * quotes.
     */
    public static String checkChannelTypesReturnDescription(AutoImporter candidate, Collection<InputElementTypeFilter> importTypeFilters) {
        if (candidate.canImportAllTypes()) {
            return null;
        }

        // No filters means nothing to be incompatible with.
        if (importTypeFilters.isEmpty()) {
            return null;
        }

        Collection<? extends Class<? extends ClcObject>> importTypes = candidate.getImportTypes();

        // early out: some filter for some type should match
        Collection<Collection<Class<?>>> typeFilters = new ArrayList<>(importTypeFilters.size());
        for (InputElementTypeFilter importTypeFilter : importTypeFilters) {
            typeFilters.add(importTypeFilter.getResolvedTypes());
        }
        for (Class<?> importType : importTypes) {
            if (WorkflowBaseTool.matchesTypeFilters(importType, typeFilters)) {
                // good
                return null;
            }
        }

        // Collects each filter matched individually by at least one import type; the message lists
        // only the rest, joined by "; ". An importer with no import types matches no filter, so
        // every filter is listed.
        Set<InputElementTypeFilter> okFilters = new HashSet<>();
        for (InputElementTypeFilter importTypeFilter : importTypeFilters) {
            for (Class<?> importType : importTypes) {
                if (WorkflowBaseTool.matchesTypeFilter(importType, importTypeFilter.getResolvedTypes())) {
                   okFilters.add(importTypeFilter);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("The '").append(candidate.getName()).append("' importer is incompatible with the connected input: ");

        boolean first = true;
        for (InputElementTypeFilter importTypeFilter : importTypeFilters) {
            if (!okFilters.contains(importTypeFilter)) {
                if (!first) {
                    sb.append("; ");
                }

                sb.append("'").append(importTypeFilter.getTargetDescription()).append("'");
                first = false;
            }
        }
        String description = sb.toString();

        return description;
    }

    /**
     * True only when the restriction is on and the list holds this command id; with the
     * restriction off the list is not consulted.
     */
    private static boolean isPreconfiguredToUse(AutoImporter candidate, AlgoParameters algoParameters) {
        if (!WorkflowInputConfiguredRestrictions.isRestrictedImporters(algoParameters)) {
            return false;
        }

        String commandId = candidate.getCommandId();

        Collection<String> restrictedTo = WorkflowInputConfiguredRestrictions.getRestrictedToImporters(algoParameters);
        return restrictedTo.contains(commandId);
    }

    private static <T extends AutoImporter>
    AutoImportersSelection.DisallowedImporter<T> checkAllowedInPreconfigure(T candidate, AlgoParameters algoParameters) {
        String commandId = candidate.getCommandId();

        if (!isImporterAllowedInPreconfigure(commandId, algoParameters)) {
            String description = "The '" + candidate.getName() + "' importer is not preconfigured to be allowed";

            return new AutoImportersSelection.DisallowedImporter<T>(candidate, description, AutoImportersSelection.DisallowedReasonType.NOT_ALLOWED_IN_PRECONFIGURE);
        }

        return null;
    }

    /**
     * With the restriction on, only listed command ids pass, so an empty list rejects every
     * importer; for example a list of just "a" rejects command id "b".
     */
    public static boolean isImporterAllowedInPreconfigure(String commandId, AlgoParameters algoParameters) {
        if (!WorkflowInputConfiguredRestrictions.isRestrictedImporters(algoParameters)) {
            return true;
        }

        Collection<String> restrictedTo = WorkflowInputConfiguredRestrictions.getRestrictedToImporters(algoParameters);
        return restrictedTo.contains(commandId);
    }
}
