/*
 * Defines the fixed display labels for the columns of target-region statistics output, each
 * returned by the Named interface's getName.
 */
package com.zalvevio.api.genomics.base.algo.trs;

import com.zalvevio.api.base.util.Named;

public enum TargetRegionsStatisticsColumnNames implements Named {
	TARGET_REGION_LENGTH("Target region length"),
	/**
	 * This label and the next end with a trailing space, so getName returns an unfinished phrase
	 * rather than a complete column title.
	 */
	TARGET_REGION_LENGTH_COVERAGE("Target region length with coverage above "),
	TARGET_REGION_PERCENTAGE_COVERAGE("Percentage with coverage above "),
	READ_COUNT("Read count"),
	BASE_COUNT("Base count"),
	GC_PERCENTAGE("GC %"),
	MIN_COVERAGE("Min coverage"),
	MAX_COVERAGE("Max coverage"),
	MEAN_COVERAGE("Mean coverage"),
	MEDIAN_COVERAGE("Median coverage"),
	ZERO_COVERAGE("Zero coverage bases"),
	MEAN_COVERAGE_EXCLUDING_ZERO("Mean coverage (excluding zero coverage)"),
	MEDIAN_COVERAGE_EXCLUDING_ZERO("Median coverage (excluding zero coverage)"),
	MAPPING("Mapping"),
	REFERENCE_POSITION("Reference position"),
	NAME("Name"),
	REGION("Region"),
	TARGET_POSITION("Target region position"),
	REFERENCE_BASE("Reference base"),
	COVERAGE("Coverage");
	
	/**
	 * The display label, set once in the constructor; it is separate from the constant's Java
	 * name().
	 */
	private final String name;
	
	@Override
	public String getName() {
		return this.name;
	}
	
	TargetRegionsStatisticsColumnNames(String name) {
		this.name = name;
	}
}
