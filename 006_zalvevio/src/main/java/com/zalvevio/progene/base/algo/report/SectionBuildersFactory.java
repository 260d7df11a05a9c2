/*
 * Creates section builders from the factories in `SectionBuilderRegistry` and pairs each with the
 * samples it should summarize. `instantiateSectionBuilders` handles two cases. For combined or
 * sample report types it reads candidate keys out of each sample's own report; for other types it
 * instantiates every factory that supports the type. Either way it keeps one builder per key.
 * Candidate keys come from the registry, composite element identifiers and collection-valued
 * annotations. Keys are resolved directly or, when retyped, through the key they forward to,
 * wrapped in a `ForwardingSectionBuilder` that carries the user type. The same key resolution also
 * backs `getReportTypesInCombinedReport`, and the dry-run path builds one builder per supporting
 * factory without any samples.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilder;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilderInput;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactory;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionBuildersFactory {

    /**
     * For example, pairs (A, [s1, s2]) and (B, [s3]), both producing key k, yield one builder
     * taken from A with samples [s1, s2, s3]. In the combined/sample branch each sample
     * contributes only to the keys its own report yields. In the other branch every sample in the
     * pair is attached to every builder made for that type.
     */
    public static List<? extends InstantiatedSectionBuilder> instantiateSectionBuilders(SectionBuilderFactoryInput factoryInput, List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> reportTypeAndSamples) {
        // Maintain order as encountered in reportTypeAndSamples; the first builder per key is kept.
        Map<String, SectionBuilder> keyToSectionBuilder = new LinkedHashMap<>();
        // The samples that produced the given key.
        MapOfLists<String, SampleIdentifier> keyToSamples = MapOfLists.createEmpty();
        for (Pair<CombinableReportType, List<? extends SampleIdentifier>> pair : reportTypeAndSamples) {
            CombinableReportType reportType = pair.left();
            List<? extends SampleIdentifier> samples = pair.right();
            if (CombinableReportType.isCombinedOrSample(reportType)) {
                for (SampleIdentifier sample : samples) {
                    Report combinedReport = sample.getReport();
                    var sectionBuilders = instantiateSectionBuildersFromCombinedReport(combinedReport, factoryInput);
                    for (SectionBuilder sectionBuilder : sectionBuilders) {
                        String key = sectionBuilder.getKey();
                        // Only the first builder for a key is kept; later ones are discarded.
                        if (!keyToSectionBuilder.containsKey(key)) {
                            keyToSectionBuilder.put(key, sectionBuilder);
                        }
                        // The sample is appended whether or not this builder was the one kept, so
                        // every source of the key contributes its samples.
                        keyToSamples.add(key, sample);
                    }
                }
            } else {
                var sectionBuilders = tryInstantiate(reportType, factoryInput);
                for (SectionBuilder sectionBuilder : sectionBuilders) {
                    String key = sectionBuilder.getKey();
                    if (!keyToSectionBuilder.containsKey(key)) {
                        keyToSectionBuilder.put(key, sectionBuilder);
                    }
                    // With an empty sample list, this adds nothing, which leaves the key without
                    // samples unless another pair supplies some.
                    keyToSamples.addAll(key, samples);
                }
            }
        }
        // Pair each builder with its samples, skipping builders without samples.
        List<InstantiatedSectionBuilder> result = new ArrayList<>(keyToSectionBuilder.size());
        for (var entry : keyToSectionBuilder.entrySet()) {
            String key = entry.getKey();
            SectionBuilder sectionBuilder = entry.getValue();
            List<SampleIdentifier> samples = keyToSamples.get(key);
            // Builders whose key ended up with no samples, such as those from a non-combined pair
            // with an empty list, are left out of the result.
            if (samples.size() > 0) {
                result.add(new InstantiatedSectionBuilder(sectionBuilder, samples));
            }
        }
        return result;
    }

    /**
     * Builders come out in candidate-key order; keys that resolve to no factory, directly or via
     * retyping, are dropped.
     */
    public static List<? extends SectionBuilder> instantiateSectionBuildersFromCombinedReport(Report report, SectionBuilderFactoryInput factoryInput) {
        var possiblySectionBuilderKeys = getPossiblySectionBuilderKeysFromCombinedReport(report);
        List<SectionBuilder> result = new ArrayList<>();
        for (String possiblyKey : possiblySectionBuilderKeys) {
            SectionBuilder sectionBuilder = tryInstantiateByKeyInCombined(possiblyKey, factoryInput);
            if (sectionBuilder != null) {
                result.add(sectionBuilder);
            }
        }
        return result;
    }

    /**
     * Gathers candidate keys from three sources in a fixed order. First come registry keys
     * applying to the report's identifier, then identifiers of composite elements, then string
     * annotation keys. The linked set removes repeats and keeps first-seen order, so registry keys
     * always come first.
     */
    private static List<? extends String> getPossiblySectionBuilderKeysFromCombinedReport(Report report) {
        Set<String> result = new LinkedHashSet<>();
        // All keys for section builders that apply to this combined report type
        Set<String> combinedSectionBuilderKeys = SectionBuilderRegistry.getSectionBuilderKeysApplyingTo(report.getIdentifier());
        result.addAll(combinedSectionBuilderKeys);
        // Identifiers of composite elements may be section builder keys.
        List<ReportElement> sectionElements = report.getReportElements();
        for (ReportElement sectionElement : sectionElements) {
            // Only composite elements with a non-null identifier contribute, and they contribute
            // the string form of that identifier.
            if (sectionElement instanceof ReportCompositeElement compositeElement) {
                ReportElementIdentifier identifier = compositeElement.getIdentifier();
                if (identifier != null) {
                    String identifierString = identifier.getAsString();
                    result.add(identifierString);
                }
            }
        }
        // Finally gather string annotation keys.
        var annotationKeyIterator = report.getAnnotationKeyIterator();
        while (annotationKeyIterator.hasNext()) {
            Object annotationKey = annotationKeyIterator.next();
            // Keys already gathered are skipped before their annotation value is fetched.
            // Non-string keys are ignored.
            if (annotationKey instanceof String possiblyKey && !result.contains(possiblyKey)) {
                // Only use this key if its annotation value is a non-empty collection.
                Object value = report.getAnnotation(annotationKey);
                // A key survives only when its value is a non-empty collection; null, a
                // non-collection value or an empty collection excludes it.
                if (value instanceof Collection<?> maybeSampleIdentifiers && !maybeSampleIdentifiers.isEmpty()) {
                    result.add(possiblyKey);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Maps the same candidate keys to report types. A key with its own factory yields a plain type
     * for each report identifier that factory accepts. A retyped key whose forwarded key has a
     * factory yields types carrying the user type. Any other key contributes nothing, and the set
     * drops equal types.
     */
    public static Collection<? extends CombinableReportType> getReportTypesInCombinedReport(Report report) {
        var possiblySectionBuilderKeys = getPossiblySectionBuilderKeysFromCombinedReport(report);
        Collection<CombinableReportType> result = new LinkedHashSet<>();
        for (String possiblyKey : possiblySectionBuilderKeys) {
            SectionBuilderFactory factory = SectionBuilderRegistry.getSectionBuilderFactory(possiblyKey);
            if (factory != null) {
                Set<ReportIdentifier> validReportsIdentifiers = SectionBuilderRegistry.getValidReportsIdentifiers(factory);
                for (ReportIdentifier reportIdentifier : validReportsIdentifiers) {
                    result.add(CombinableReportType.forType(reportIdentifier));
                }
            } else {
                // We could have encountered a retyped key. In that case we create
                // a report type from the retyped key.
                if (ReportRetypingTools.isKeyForRetyped(possiblyKey)) {
                    ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(possiblyKey);
                    String forwardToKey = parsed.getForwardToKey();
                    SectionBuilderFactory forwardToFactory = SectionBuilderRegistry.getSectionBuilderFactory(forwardToKey);
                    if (forwardToFactory != null) {
                        Set<ReportIdentifier> validReportsIdentifiers = SectionBuilderRegistry.getValidReportsIdentifiers(forwardToFactory);
                        String userReportType = parsed.getUserReportType();
                        for (ReportIdentifier reportIdentifier : validReportsIdentifiers) {
                            result.add(CombinableReportType.withUserType(reportIdentifier, userReportType));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the key has no factory and is either not retyped or forwards to a key
     * without a factory.
     */
    private static SectionBuilder tryInstantiateByKeyInCombined(String possiblyKey, SectionBuilderFactoryInput factoryInput) {
        SectionBuilderFactory factory = SectionBuilderRegistry.getSectionBuilderFactory(possiblyKey);
        if (factory != null) {
            return factory.createInstance(factoryInput);
        } else {
            // We could have encountered a retyped key.
            if (ReportRetypingTools.isKeyForRetyped(possiblyKey)) {
                ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(possiblyKey);
                String forwardToKey = parsed.getForwardToKey();
                SectionBuilderFactory forwardToFactory = SectionBuilderRegistry.getSectionBuilderFactory(forwardToKey);
                if (forwardToFactory != null) {
                    String userReportType = parsed.getUserReportType();
                    SectionBuilder forwardToSectionBuilder = forwardToFactory.createInstance(factoryInput);
                    // The forwarded builder is wrapped so its key and caption reflect the user
                    // type.
                    SectionBuilder withUserType = createWithUserType(userReportType, forwardToSectionBuilder, factoryInput);
                    return withUserType;
                }
            }
            return null;
        }
    }

    /**
     * Collects a builder from every registered factory whose valid identifiers include this type's
     * identifier. The result is empty when none match.
     */
    private static Collection<? extends SectionBuilder> tryInstantiate(CombinableReportType reportType, SectionBuilderFactoryInput factoryInput) {
        Collection<SectionBuilder> result = new ArrayList<>();
        ReportIdentifier reportIdentifier = reportType.getReportIdentifier();
        var factories = SectionBuilderRegistry.getSectionBuilderFactories();
        for (SectionBuilderFactory factory : factories) {
            Set<ReportIdentifier> supportedByFactory = SectionBuilderRegistry.getValidReportsIdentifiers(factory);
            if (!supportedByFactory.contains(reportIdentifier)) {
                continue;
            }
            SectionBuilder sectionBuilder = instantiateSectionBuilderForReportType(factory, factoryInput, reportType);
            result.add(sectionBuilder);
        }
        return result;
    }

    /**
     * The wrapper is built from the forwarded builder's key only. Its caption is the user type,
     * and its key is rewritten through `ReportRetypingTools.createRetypedKey`, the same tool
     * family that recognizes and parses retyped keys above.
     */
    private static SectionBuilder createWithUserType(String userReportType, SectionBuilder forwardToSectionBuilder, SectionBuilderFactoryInput factoryInput) {
        var forwardingInput = ForwardingSectionBuilderInput
                .begin()
                .baseOnKey(forwardToSectionBuilder.getKey())
                .caption(userReportType)
                .modifyKeyFunction(key -> ReportRetypingTools.createRetypedKey(key, userReportType))
                .finish();
        return new ForwardingSectionBuilder(factoryInput, forwardingInput);
    }

    /**
     * Uses the dry-instantiate factory input and no samples. It does no de-duplication by key, so
     * a factory supporting two of the listed types yields two builders, in report-type order and
     * then factory order.
     */
    public static List<? extends SectionBuilder> dryRunInstantiateSectionBuilders(List<? extends CombinableReportType> reportTypes) {
        Collection<? extends SectionBuilderFactory> factories = SectionBuilderRegistry.getSectionBuilderFactories();
        List<SectionBuilder> result = new ArrayList<>();
        SectionBuilderFactoryInput factoryInput = SectionBuilderFactoryInput.forDryInstantiate();
        for (int index = 0; index < reportTypes.size(); index++) {
            CombinableReportType reportType = reportTypes.get(index);
            ReportIdentifier reportIdentifier = reportType.getReportIdentifier();

            for (SectionBuilderFactory factory : factories) {
                // Ensure the factory applies to the current report type
                Set<ReportIdentifier> supportedByFactory = SectionBuilderRegistry.getValidReportsIdentifiers(factory);
                if (supportedByFactory.contains(reportIdentifier)) {
                    SectionBuilder sectionBuilder = instantiateSectionBuilderForReportType(factory, factoryInput, reportType);
                    result.add(sectionBuilder);
                }
            }
        }
        return result;
    }

    /**
     * Builders for a type with a user-set report type are wrapped to carry it; all others are
     * returned as the factory created them.
     */
    public static SectionBuilder instantiateSectionBuilderForReportType(SectionBuilderFactory factory, SectionBuilderFactoryInput factoryInput, CombinableReportType reportType) {
        SectionBuilder sectionBuilder = factory.createInstance(factoryInput);
        if (reportType.hasUserSetReportType()) {
            return createWithUserType(reportType.getUserSetReportType(), sectionBuilder, factoryInput);
        }
        return sectionBuilder;
    }

    /**
     * A section builder together with the samples it applies to.
     */
    public static class InstantiatedSectionBuilder {
        private final SectionBuilder builder;
        /**
         * Held as given; for factory results this is the list collected for the builder's key.
         */
        private final List<? extends SampleIdentifier> samplesForBuilder;

        public InstantiatedSectionBuilder(SectionBuilder builder, List<? extends SampleIdentifier> samplesForBuilder) {
            this.builder = builder;
            this.samplesForBuilder = samplesForBuilder;
        }

        public SectionBuilder getBuilder() {
            return builder;
        }

        public List<? extends SampleIdentifier> getSamplesForBuilder() {
            return samplesForBuilder;
        }
    }

}
