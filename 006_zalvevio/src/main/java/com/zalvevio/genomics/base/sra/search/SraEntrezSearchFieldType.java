/*
 * Enumerates the SRA search fields, pairing each with a query group value and a display caption
 * built by SraCaptions.forDisplay; toString returns the caption. Three fixed lists group the
 * constants: ALL_SEARCH_TYPES for every field, DATE_FIELDS for the two date fields, and
 * PROPERTY_FIELDS for the seven types that key SraEditorConstants.IDENTIFIERS_TO_PROPERTIES. The
 * static predicates test membership in these lists.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.genomics.base.sra.SraCaptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum SraEntrezSearchFieldType{
	ALL_FIELDS("ALL", SraCaptions.forDisplay("All fields")),
	ACCN("ACCN", SraCaptions.forDisplay("Accession")),
	ORGN("ORGN", SraCaptions.forDisplay("Organism")),
	AUTH("AUTH", SraCaptions.forDisplay("Author")),
	BIOP("BioProject", SraCaptions.forDisplay("BioProject")),
	BIOS("BioSample", SraCaptions.forDisplay("BioSample")),
	MOD_DATE("MDAT", SraCaptions.forDisplay("Modification date")),
	PUB_DATE("PDAT", SraCaptions.forDisplay("Publication date")),
	TITLE("TITL", SraCaptions.forDisplay("Title")),
	FILTER("Filter", SraCaptions.forDisplay("PubMed")),
	/**
	 * Six property types share the group "PROP", so getValue cannot tell them apart; code that
	 * needs the specific type must use the constant itself.
	 */
	STRAT("PROP", SraCaptions.forDisplay("Strategy")),
	LIBR("PROP", SraCaptions.forDisplay("Library selection")),
	PLAT("PROP", SraCaptions.forDisplay("Platform")),
	INSTR("PROP", SraCaptions.forDisplay("Instrument")),
	STATUS("PROP", SraCaptions.forDisplay("Paired status")),
	CLUSTER("PROP", SraCaptions.forDisplay("Availability"));

	private final String group;
	private final String name;

	SraEntrezSearchFieldType(final String group, final String name){
		this.group = group;
		this.name = name;
	}

	public String getName(){return name;}

	public String getValue(){
		return group;
	}

	@Override
	public String toString(){
		return name;
	}

	/**
	 * Holds all sixteen constants, but FILTER comes last instead of in its declared position.
	 */
	public static final List<SraEntrezSearchFieldType> ALL_SEARCH_TYPES = Collections.unmodifiableList(Arrays.asList(
		ALL_FIELDS, ACCN, ORGN, AUTH, BIOP, BIOS, MOD_DATE, PUB_DATE, TITLE, STRAT, LIBR, PLAT, INSTR, STATUS, CLUSTER, FILTER));

	public static final List<SraEntrezSearchFieldType> DATE_FIELDS = Collections.unmodifiableList(
		Arrays.asList(MOD_DATE, PUB_DATE));

	public static final List<SraEntrezSearchFieldType> PROPERTY_FIELDS = Collections.unmodifiableList(
		Arrays.asList(STRAT, LIBR, PLAT, INSTR, STATUS, CLUSTER, FILTER));

	/**
	 * Membership test on a fixed list; a null argument returns false.
	 */
	public static final boolean isDateField(SraEntrezSearchFieldType type){
		return DATE_FIELDS.contains(type);
	}

	public static final boolean isPropertyField(SraEntrezSearchFieldType type){
		return PROPERTY_FIELDS.contains(type);
	}
}
