/*
 * Enumerates the fields an SRA query can target. Each constant pairs a query tag with a display
 * name, and toString returns the display name. Fixed lists group the constants so a field can be
 * classified as a date field or a property field. Several constants share the tag PROP, so code
 * that must tell them apart has to compare the constants, not their tags.
 */
package com.zalvevio.genomics.base.sra.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum SearchField2 {

	ALL_FIELDS("ALL", "All Fields"),
	ACCN("ACCN", "Accession"),
	ORGN("ORGN", "Organism"),
	AUTH("AUTH", "Author"),
	BIOP("BioProject", "BioProject"),
	BIOS("BioSample", "BioSample"),
	MOD_DATE("MDAT", "Modification Date"),
	PUB_DATE("PDAT", "Publication Date"),
	TITLE("TITL", "Title"),
	FILTER("Filter", "PubMed"),
	STRAT("PROP", "Strategy"),
	LIBR("PROP", "Library Selection"),
	PLAT("PROP", "Platform"),
	INSTR("PROP", "Instrument"),
	STATUS("PROP", "Paired Status"),
	CLUSTER("PROP", "Availability");

	/**
	 * Assigned in the static block below, which runs after every enum constant has been created,
	 * so the lists hold no null entries. Unlike the declaration order, this list places FILTER
	 * last.
	 */
	public final static List<SearchField2> ALL_SEARCH_TYPES;
	public final static List<SearchField2> DATE_FIELDS;
	public final static List<SearchField2> PROPERTY_FIELDS;

	private final String tag;
	private final String displayName;

	public String getDisplayName() {
		return displayName;
	}
	
	public String getTag() {
		return tag;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
	private SearchField2(String tag, String displayName) {
		this.tag = tag;
		this.displayName = displayName;
	}

	static {
		ALL_SEARCH_TYPES = Collections.unmodifiableList(Arrays.asList(new SearchField2[] {
				ALL_FIELDS,
				ACCN,
				ORGN,
				AUTH,
				BIOP,
				BIOS,
				MOD_DATE,
				PUB_DATE,
				TITLE,
				STRAT,
				LIBR,
				PLAT,
				INSTR,
				STATUS,
				CLUSTER,
				FILTER
		}));
		DATE_FIELDS = Collections.unmodifiableList(Arrays.asList(new SearchField2[] {
				MOD_DATE, PUB_DATE
		}));
		// FILTER counts as a property field even though its tag is "Filter" rather than "PROP".
		PROPERTY_FIELDS = Collections.unmodifiableList(Arrays.asList(new SearchField2[] {
			STRAT,LIBR,PLAT,INSTR,STATUS,CLUSTER,
			FILTER
		}));
	}

	/**
	 * Returns false for null or for any field not in DATE_FIELDS; only MOD_DATE and PUB_DATE
	 * return true.
	 */
	public static final boolean isDateField(SearchField2 f) {
		return DATE_FIELDS.contains(f);
	}
	
	public static final boolean isPropertyField(SearchField2 f) {
		return PROPERTY_FIELDS.contains(f);
	}

}
