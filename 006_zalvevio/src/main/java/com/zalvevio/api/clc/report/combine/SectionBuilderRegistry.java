/*
 * Keeps a static registry of section builder factories, each filed under the key its builder
 * reports and linked to the report identifiers it applies to. Registration finds the key by
 * creating a builder from a dry-instantiate input, so a later factory with the same key replaces
 * the earlier one along with its report list. Lookups go from key to factory, from factory to
 * reports, and from a report back to the keys of every factory that covers it. Groups of
 * duplicated reports are stored separately.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;

public class SectionBuilderRegistry {

    /**
     * Bidirectional, so getSectionBuilderKeysApplyingTo can find a factory's key from the factory;
     * each key and each factory appear at most once.
     */
    private static final BidiMap<String, SectionBuilderFactory> KEY_TO_FACTORY = new DualLinkedHashBidiMap<>();

    /**
     * Insertion-ordered, so lookups return keys and reports in registration order.
     */
    private static final Map<SectionBuilderFactory,List<ReportIdentifier>> FACTORY_TO_REPORTS = new LinkedHashMap<>();

    private static final Collection<Collection<ReportIdentifier>> DUPLICATED_REPORTS = new ArrayList<>();

    /**
     * The function registerSectionBuilder() is used by plugins to register section builder factories for use in report combination
     * @param factory is the SectionBuilderFactory to register
     * @param validReports are the ReportIdentifiers to which the SectionBuilderFactory will apply
     */
    public static void registerSectionBuilder(SectionBuilderFactory factory, ReportIdentifier... validReports) {
        String registryKey = getRegistryKey(factory);
        if (KEY_TO_FACTORY.containsKey(registryKey)) {
            //replace existing with same key
            SectionBuilderFactory oldFactory = KEY_TO_FACTORY.remove(registryKey);
            // The old factory's report list is dropped too, so that factory no longer matches in
            // report lookups.
            FACTORY_TO_REPORTS.remove(oldFactory);
        }
        KEY_TO_FACTORY.put(registryKey, factory);

        // List.of copies the varargs into an immutable list, and a null identifier makes it throw
        // NullPointerException.
        FACTORY_TO_REPORTS.put(factory,List.of(validReports));
    }

    public static void deregisterSectionBuilder(SectionBuilderFactory factory) {
        // The key is computed again by dry instantiation, so the factory must still produce the
        // same key to leave the key map.
        String registryKey = getRegistryKey(factory);
        KEY_TO_FACTORY.remove(registryKey);
        FACTORY_TO_REPORTS.remove(factory);
    }

    public static void registerDuplicatedReports(Collection<? extends ReportIdentifier> duplicateReports) {
        // Each identifier is rebuilt from its string form, so the group stores plain
        // ReportIdentifier objects.
        DUPLICATED_REPORTS.add(duplicateReports.stream().map(id -> new ReportIdentifier(id.getAsString())).collect(Collectors.toList()));
    }

    public static Set<ReportIdentifier> getValidReportsIdentifiers(SectionBuilderFactory factory) {
        List<ReportIdentifier> reports = FACTORY_TO_REPORTS.get(factory);
        // Throws NullPointerException for a factory that is not registered, since the lookup then
        // returns null.
        return Collections.unmodifiableSet(new HashSet<>(reports));
    }

    public static Set<String> getSectionBuilderKeysApplyingTo(ReportIdentifier reportIdentifier) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<SectionBuilderFactory,List<ReportIdentifier>> entry : FACTORY_TO_REPORTS.entrySet()) {
            List<ReportIdentifier> reportIdentifiers = entry.getValue();
            if (reportIdentifiers.contains(reportIdentifier)) {
                SectionBuilderFactory factory = entry.getKey();
                String sectionBuilderKey = KEY_TO_FACTORY.getKey(factory);
                if (sectionBuilderKey != null) {
                    result.add(sectionBuilderKey);
                }
            }
        }
        return result;
    }

    public static Set<ReportIdentifier> getValidReportsIdentifiers() {
        Set<ReportIdentifier> result = new LinkedHashSet<>();
        for (List<ReportIdentifier> reports : FACTORY_TO_REPORTS.values()) {
            result.addAll(reports);
        }
        // Adds the combine and sample report identifiers, so these are included even when no
        // factory is registered.
        result.addAll(CombinedReportTools.getCombineAndSampleReportIdentifiers());
        return Collections.unmodifiableSet(result);
    }

    public static Collection<Collection<? extends ReportIdentifier>> getDuplicatedReports() {
        return Collections.unmodifiableCollection(DUPLICATED_REPORTS);
    }

    public static Collection<? extends SectionBuilderFactory> getSectionBuilderFactories() {
        return Collections.unmodifiableCollection(KEY_TO_FACTORY.values());
    }

    public static SectionBuilderFactory getSectionBuilderFactory(String key) {
        return KEY_TO_FACTORY.get(key);
    }

    private static String getRegistryKey(SectionBuilderFactory factory) {
        // Creates a fresh builder on each call only to read its key.
        SectionBuilderFactoryInput input = SectionBuilderFactoryInput.forDryInstantiate();
        SectionBuilder sectionBuilder = factory.createInstance(input);
        return getRegistryKey(sectionBuilder);
    }

    private static String getRegistryKey(SectionBuilder sectionBuilder) {
        return sectionBuilder.getKey();
    }
}
