/*
 * Singleton packer for the zoological levels that joins entries with ", ". Short names are the
 * text after the last "__". An entry counts as significant only if it holds no ", " and is still
 * significant once any prefix up to its first "__" is removed. getShortNameWithTaxonomy builds on
 * this check through getSignificantTaxonomies.
 */
package com.zalvevio.api.clc.base.taxonomy.packer;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.taxonomy.ZoologicalTaxonomyLevel;

/**
 * Taxonomy packer using the zoological taxonomy levels.
 * 
 *
 */
public class ZoologicalTaxonomyPacker extends SimpleTaxonomyPacker {

	/**
	 * The constructor can read TAXONOMY_SEPARATOR even though it is declared below, because a
	 * static final String literal is a compile-time constant that is inlined.
	 */
	private static final ZoologicalTaxonomyPacker INSTANCE = new ZoologicalTaxonomyPacker();
	public static final String TAXONOMY_SEPARATOR = ", ";
	public static final String SHORTNAME_SEPARATOR = "__";
	
	private ZoologicalTaxonomyPacker() {
		super(TAXONOMY_SEPARATOR, ZoologicalTaxonomyLevel.values());
	}
	
	/**
	 * A singleton instance of the default zoological taxonomy packer
	 * 
	 * @return the instance
	 */
	public static ZoologicalTaxonomyPacker getInstance() {
		return INSTANCE;
	}

	@Override
	public String getFullTaxonomyHeader() {
		return "OTU name";
	}
	
	@Override
	public String getId() {
		return "com.zalvevio.plugins.otuclustering.ZoologicalTaxonomyPacker";
	}

	@Override
	public String getShortName(String longName) {
		if (longName == null) {
			return "";
		} else if (longName.indexOf(SHORTNAME_SEPARATOR) >= 0) {
			// For "a__b__ c " the text after the last "__" is " c ", which is trimmed to "c".
			return longName.substring(longName.lastIndexOf(SHORTNAME_SEPARATOR) + SHORTNAME_SEPARATOR.length()).trim();
		} else {
			return longName;
		}
	}

	@Override
	public String getShortNameWithTaxonomy(String name, String... taxonomy) {
		// A level of 1 keeps the most specific significant entry within the known levels, plus
		// every non-empty entry beyond them.
		String[] significantTaxonomy = this.getSignificantTaxonomies(1, taxonomy);	
	
		if (!Null.isEmpty(significantTaxonomy)) {
			String t = this.packString(significantTaxonomy);
			// With name "x" and significant entries {"g"}, the result is "g, x".
			return Null.isEmpty(name) ? t : this.packString(new String[]{t, name});
		} else {
			return Null.toString(name);
		}		
	}


	@Override
	public String[] getLevelNamesShort() {
		return new String[]{
				ZoologicalTaxonomyLevel.KINGDOM.getShortName(),
				ZoologicalTaxonomyLevel.PHYLUM.getShortName(),
				ZoologicalTaxonomyLevel.CLASS.getShortName(),
				ZoologicalTaxonomyLevel.ORDER.getShortName(),
				ZoologicalTaxonomyLevel.FAMILY.getShortName(),
				ZoologicalTaxonomyLevel.GENUS.getShortName(),
				ZoologicalTaxonomyLevel.SPECIES.getShortName(), 
				" "};
	}

	/**
	 * For "s__N/A" the part after "__" is "N/A", which the inherited check rejects.
	 */
	@Override
	public boolean isSignificantTaxonomyLevel(String taxonomyEntry) {
		//Entries containing TAXONOMY_SEPARATOR are not significant; a prefix up to SHORTNAME_SEPARATOR is ignored.
		return !(taxonomyEntry.contains(TAXONOMY_SEPARATOR)) 
				&& super.isSignificantTaxonomyLevel(
						taxonomyEntry.contains(SHORTNAME_SEPARATOR) ? taxonomyEntry.substring(taxonomyEntry.indexOf(SHORTNAME_SEPARATOR) + SHORTNAME_SEPARATOR.length()).trim() : taxonomyEntry.trim()
				);
	}	
}
