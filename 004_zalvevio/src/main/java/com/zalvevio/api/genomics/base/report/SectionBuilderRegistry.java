package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Simple registry for {@link com.zalvevio.api.genomics.base.report.SectionBuilder}.
 */
public class SectionBuilderRegistry {
	
	/** Map from section builder factories to a pair holding the priority and the valid reports */
	private static Map<SectionBuilderFactory, Pair<Double, List<ReportIdentifier>>> validReportsMap = new LinkedHashMap<>();
	
	/** Collection of lists of duplicated report identifiers */
	private static List<List<ReportIdentifier>> duplicatedReports = new ArrayList<>();
	
	/**
	 * Registers a new section builder and the valid reports for the builder.
	 * 
	 * @param sectionCreator the {@link SectionBuilder} factory method reference
	 * @param priority the priority of the {@link SectionBuilder} instances e.g. within the report
	 * @param reports the reports valid for the {@link SectionBuilder} instance
	 */
	public static void registerSectionBuilder(SectionBuilderFactory sectionCreator, double priority, ReportIdentifier... reports) {
		// Equal priorities are nudged up by 1e-8 until unique, so a later registration sorts after
		// an earlier one. The priorities must stay unique because getInstancesAndValidReports keys
		// a map by priority, and Collectors.toMap throws on duplicates.
		while (getRegisteredPriorities().contains(priority)) {
			priority += 1e-8;
		}
		// Registering the same factory again replaces its entry; its old priority still counted
		// when clashes were resolved.
		validReportsMap.put(sectionCreator, Pair.of(priority, Arrays.stream(reports).collect(Collectors.toList())));
	}
	
	/**
	 * Registers duplicated reports.
	 * 
	 * @param reports a list of report identifiers
	 */
	public static void registerDuplicatedReports(List<ReportIdentifier> reports) {
		
		// new list
		final List<ReportIdentifier> newList = reports.stream()
													  .map(r -> new ReportIdentifier(r.getAsString()))
													  .collect(Collectors.toList());
		// Each call adds a new group; identical groups are not merged.
		duplicatedReports.add(newList);
	}
	
	/**
	 * Gets the valid report identifiers for a given {@code sectionCreator} {@link SectionBuilderFactory}.
	 * 
	 * @param sectionCreator section creator
	 */
	public static Set<ReportIdentifier> getValidReportsIdentifiers(SectionBuilderFactory sectionCreator) {
		// An unregistered factory makes get return null, so this call fails.
		return Collections.unmodifiableSet(new HashSet<>(validReportsMap.get(sectionCreator).right()));
	}
	
	/**
	 * Gets all of the supported reports that could generate a report.
	 */
	public static Set<ReportIdentifier> getValidReportsIdentifiers() {
		final Set<ReportIdentifier> valid = validReportsMap.values().stream()
														    .flatMap(p -> p.right().stream())
															.collect(Collectors.toSet());
		
		// The combined report is always listed, even when no builder names it.
		valid.add(CombinedReportIdentifiers.COMBINED_REPORT);
		
		return Collections.unmodifiableSet(valid);
	}
	
	/**
	 * Gets all registered duplicated reports.
	 */
	public static List<List<ReportIdentifier>> getDuplicatedReports() {
		// Read-only view; later registrations show through it.
		return Collections.unmodifiableList(duplicatedReports);
	}
	
	/**
	 * Gets the section builders and the supported report instances for a {@link ReportElementContainerBuilder} by accessing the class registry.
	 * <br>
	 * All concrete {@link SectionBuilder} classes that we run the creator function for need to have called {@link #registerSectionBuilder}. 
	 * If they do not do, they will not be included in the retrieved map.
	 * 
	 * @param builder the {@link ReportElementContainerBuilder} to add elements to
	 * @param collapsed should the elements (e.g. tables) be collapsed
	 * @param alwaysShowTables should tables always be added even if they have no rows
	 * @param disableDynamicElements should we disable generation of dynamic elements
	 * @param reports the mapped {@link ReportIdentifier} and the input sample identifiers to be matched with <em>suitable</em> section builders
	 */
	public static Map<SectionBuilder, List<SampleIdentifier>> getInstancesAndValidReports(ReportElementContainerBuilder builder, boolean collapsed, boolean alwaysShowTables, boolean disableDynamicElements, Map<ReportIdentifier, List<SampleIdentifier>> reports) {
		
		// initialize map
		final Map<SectionBuilder, List<SampleIdentifier>> map = new LinkedHashMap<>();
		
		// sort keys
		final Map<Double, SectionBuilderFactory> priorityToFactory = validReportsMap.entrySet().stream()
														.map(e -> Pair.of(e.getValue().left(), e.getKey()))
														.collect(Collectors.toMap(Pair::left, Pair::right));
		// Ascending priority; the LinkedHashMap result keeps this order.
		final List<Double> sortedPriorities = priorityToFactory.keySet().stream().sorted().collect(Collectors.toList());
		final List<SectionBuilderFactory> sortedFactories = sortedPriorities.stream().map(priorityToFactory::get).collect(Collectors.toList());
		 
		// we create the builders and the associated valid report identifiers
		for (SectionBuilderFactory factory : sortedFactories) {
			// A builder is created for every factory, even when it ends up with no samples.
			final SectionBuilder secBuilder = factory.createInstance(builder, collapsed, alwaysShowTables, disableDynamicElements); 
			
			// check if report is valid for the section
			final List<ReportIdentifier> idents = validReportsMap.get(factory).right();
			final List<SampleIdentifier> supportedReports = idents.stream()
													.flatMap(i -> reports.containsKey(i) ? reports.get(i).stream() : null)
													.filter(Objects::nonNull)
													.collect(Collectors.toList());
			
			// reports must hold an entry for the combined report key, possibly empty, or this loop
			// fails.
			final List<SampleIdentifier> combined = reports.get(CombinedReportIdentifiers.COMBINED_REPORT);
			for (SampleIdentifier sample : combined) {  //combined reports are considered report valid if they have a section and they use it
				final Report rep = sample.getReport();
				final ReportQuerying querying = ReportQuerying.forReport(rep);
				// A combined report counts when it holds an element keyed by the section key or
				// its annotation lists samples used for that key.
				if (querying.tryForElement(new ReportElementIdentifier(secBuilder.getKey())) != null) {
					supportedReports.add(sample);
				} else if (!SectionBuilderUtils.getUsedSamplesFromAnnotation(rep, secBuilder.getKey()).isEmpty()){
					supportedReports.add(sample);
				}
			}
			
			// Builders with no supported samples are left out of the result.
			if (!supportedReports.isEmpty()) {
				map.put(secBuilder, supportedReports);
			}
		}

		return map;
	}
	
	private static Set<Double> getRegisteredPriorities() {
		return validReportsMap.values().stream().map(Pair::left).collect(Collectors.toSet());
	}
}
