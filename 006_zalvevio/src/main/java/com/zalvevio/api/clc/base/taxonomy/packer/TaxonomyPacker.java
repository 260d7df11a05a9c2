package com.zalvevio.api.clc.base.taxonomy.packer;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;

/**
 * Allows a uniform operation on different kinds of taxonomies, such as
 * packing a taxonomy into a single string, unpacking it again and
 * determining its significant entries.
 * 
 */
public interface TaxonomyPacker {

	/**
	 * Key for no taxonomy at a level.
	 */
	public final static int LEVEL_NOT_IN_TAXONOMY = -1;

	/**
	 * A class ID uniquely identifying the class.
	 * @return the ID
	 */
	String getId();
	
	/**
	 * The short label to "cap" a list of categorized entries.
	 * Optional, defaults to {@code Taxonomy}.
	 * @return	Label for columns or list of a field that is using taxonomies.
	 */
	default String getTaxonomyHeader() {
		return "Taxonomy";
	}
	
	/**
	 * The long label to show when there is some space.
	 * Optional, defaults to {@code Name}.
	 * @return	Label for columns or list of a field that is using full taxonomies.
	 */
	default String getFullTaxonomyHeader() {
		return "Name";
	}
	
	/**
	 * A string for not available field.
	 * @return A string.
	 */
	String getNotAvailable();

	/**
	 * Is this value available or anything but the {@code not available} string.
	 * @param taxonomy The value to check.
	 * @return true if it is reasonably available.
	 */
	boolean isAvailable(String taxonomy);

	/**
	 * Is this taxonomy available or anything but the {@code not available} string
	 * on the first position in the array.
	 * @param taxonomy The value to check.
	 * @return true if the first term of the taxonomy is reasonably available.
	 */
	boolean isAvailable(String... taxonomy);

	/**
	 * Unpack the taxonomy string. If it is not available, an empty array is returned.
	 * @param taxonomyString the packed taxonomy
	 * @return the taxonomy levels
	 */
	String[] unpackString(String taxonomyString);


	/**
	 * Return the packed string with all valid levels of the given taxonomy.
	 * @param taxonomy The taxonomy to pack.
	 * @return The taxonomy as a single string.
	 */
	String packString(String... taxonomy);

	/**
	 * Return the packed string with the first {@code level} levels of the taxonomy.
	 * @param level The taxonomy understood hierarchical depth.
	 * @param taxonomy The taxonomy to pack.
	 * @return The taxonomy as a single string.
	 */
	String packString(int level, String... taxonomy);
	
	/**
	 * The most {@code level} specific non-empty significant records.
	 * The method has following rules:
	 * <ol>
	 * <li> a "not available" taxonomy entry is not significant </li>
	 * <li> an empty taxonomy entry is not significant </li>
	 * <li> any entries following a first empty entry are kept if non empty </li>
	 * <li> if there are more taxonomy levels provided than the depth of a field,
	 * the rest is kept if non-empty - this is useful to differentiate for example
	 * between several bins, or sequences within a taxonomic classification</li>
	 * <li> Though, never return an empty taxonomy entry.</li>
	 * </ol>
	 * @param level If it is larger than the number of nonempty entries or the 
	 * entries overall, all significant records are returned.
	 * @param taxonomy The taxonomy to use,
	 * @return The requested number of last entries.
	 */
	String[] getSignificantTaxonomies(int level, String... taxonomy);
	
	/**
	 * Verify if the level among the taxonomy provided contains an entry that
	 * is not empty and, within the known levels, significant.
	 * @param level The level to verify.
	 * @param taxonomy The taxonomy to use.
	 * @return Whether the entry at the level is significant.
	 */
	boolean isSignificantTaxonomy(int level, String... taxonomy);
	
	/**
	 * Verify if the level of taxonomy is significant,
	 * that is whether this is information denoting some level in the taxonomic
	 * hierarchy with a useful detail.
	 * A taxonomy level can be not significant
	 * by being empty or containing a token denoting that the annotation is not 
	 * available.
	 * The default implementation compares with 
	 * {@link #getNotAvailable() the not-available token}. 
	 * Implementations may require a more sophisticated verification.
	 * @param taxonomyEntry The taxonomy token describing only one level.
	 * @return Whether the taxonomy level is significant.
	 */
	default boolean isSignificantTaxonomyLevel(String taxonomyEntry) {
		// Null or empty entries and the exact not-available token are not significant. An entry
		// that differs from the token only by surrounding whitespace still counts as significant
		// here.
		return !Null.isEmpty(taxonomyEntry) && !taxonomyEntry.equals(this.getNotAvailable());
	}
		
	/**
	 * Return the index of the last significant entry before the first
	 * non-significant entry of the taxonomy.
	 * @param taxonomy the taxonomy
	 * @return The index of the most specific entry, or -1, if there is none.
	 */
	int getMostSpecificEntryIndex(String... taxonomy);
	
	/**
	 * Return the index of the last significant entry of the taxonomy,
	 * skipping non-significant entries in between.
	 * @param taxonomy the taxonomy
	 * @return The index of the most specific taxonomy entry, or -1, if all are empty.
	 */
	int getMostSpecificEntryIndexIgnoreEmpty(String... taxonomy);
	
	/**
	 * The names of the taxonomic levels, in the correct order, starting at the top.
	 * @return the level names
	 */
	String[] getLevelNames();

	/**
	 * The names of the taxonomic levels, in the correct order, starting at the top,
	 * abbreviated if available. 
	 * Optional, the default returns an empty array. 
	 * @return An array of abbreviated level names.
	 */
	default String[] getLevelNamesShort() {
		// Empty by default, so callers cannot assume one short name per level.
		return new String[0];
	}
	
	/**
	 * The number of taxonomic levels.
	 * @return the number of levels
	 */
	int getNumberOfLevels();

	/**
	 * Get the index of the level expressed as the taxonomy string.
	 * @param level The level name.
	 * @return the index of the level, or {@link #LEVEL_NOT_IN_TAXONOMY} if the level is not part of this taxonomy.
	 */
	int indexOfLevel(String level);

	/**
	 * The objects name, possibly stripped to contain very short specifics.
	 * Optional, the default implementation returns {@code name}.
	 * @param name A name to parse.
	 * @return The short name, for example the specific epithet from a packed taxonomic string and a name. 
	 */
	default String getShortName(String name) {
		return name;
	}

	/**
	 * The short name to be displayed alone or with additional taxonomy info.
	 * The given taxonomy is optional and can be {@code null} or empty.
	 * @param name the name to represent the object
	 * @param taxon an optional taxonomy to add the most specific information from.
	 * @return A human readable taxonomic assignment description.
	 */
	String getShortNameWithTaxonomy(String name, String... taxon);

	/**
	 * The header for the label of the taxon short name and full taxonomy.
	 * Optional, defaults to {@code Name}.
	 * @return the short list-header name
	 */
	default String getShortNameWithTaxonomyHeader() {
		return "Name";
	}

	/**
	 * The taxonomy depth at the level. Counts from 1 and can be used for  
	 * adding taxonomy levels into entries. 
	 * @param levelName the name of the taxonomy level in the form that is returned by 
	 *                 {@link #getLevelNames()}
	 * @return the depth in 1.N
	 */
	default int depthAtLevel(String levelName) {
		// An unknown level name gives depth 0, because LEVEL_NOT_IN_TAXONOMY is -1. The first
		// level gives depth 1.
		return 1 + indexOfLevel(levelName);
	}

	/**
	 * Pack the given taxon sequence at and above the requested level.
	 * @param levelName the name of the taxon level to pack up to
	 * @param taxonomy the taxon name sequence available for the subject
	 * @return the string with the packed taxonomy up to the level, inclusive
	 * @see #packString(int, String[])
	 */
	default String packString(String levelName, String[] taxonomy) {
		// An unknown level name therefore asks packString for depth 0.
		return packString(this.depthAtLevel(levelName), taxonomy);
	}
	
	/**
	 * Take a packed taxonomic sequence string, unpack it and pack it again
	 * up to the given level.
	 * @param levelName the level name up to which the sequence is expected to be used
	 * @param packedString the string with a packed taxonomic sequence name
	 * @return the repacked string 
	 */
	default String parsePackedString(String levelName, String packedString) {
		String[] taxa = unpackString(packedString);
		// Repacking keeps at most the first depth entries of the unpacked input.
		return packString(depthAtLevel(levelName), taxa);
	}

	/**
	 * The last significant taxonomy term in the order it contains taxonomy levels.
	 * @param taxonomy a sequence of taxa
	 * @return the most specific entry, or {@code null} when not available.
	 */
	default String lastSignificantTaxonomy(String... taxonomy) {
		int lastSignificant = getMostSpecificEntryIndexIgnoreEmpty(taxonomy);
		// Relies on LEVEL_NOT_IN_TAXONOMY being the same -1 that
		// getMostSpecificEntryIndexIgnoreEmpty returns when no entry is significant.
		return (lastSignificant == LEVEL_NOT_IN_TAXONOMY) ? null : taxonomy[lastSignificant];
	}

	/**
	 * Return the last significant taxonomy term at or before the depth {@code atDepth}.
	 * The short name is returned.
	 * @param packedTaxonomy a packed taxonomy
	 * @param atDepth the level in taxonomy, starting at {@code 1},
	 * if not present, the last valid taxon will be used
	 * @return the most specific available (significant) entry at or before the requested level,
	 * or the unknown taxa indicator if not available at all, 
	 * or the unknown <em>sublevel</em> taxa indicator if the highest significant taxonomy entry
	 * is above the {@code atDepth}.
	 */
	default String lastSignificantTaxonomyOrUnknown(String packedTaxonomy, int atDepth) {
		String[] significantTaxonomy = this.unpackString(packedTaxonomy);
		if (Null.isEmpty(significantTaxonomy)) {
			// An unavailable or empty packed string gets the not-available token here, not
			// "{Unknown}".
			return this.getNotAvailable();
		} else {	
			// search the taxonomy where stated
			int lastSignificantIndexBeforeRequestedLevel = this.getMostSpecificEntryIndexIgnoreEmpty(
					atDepth < significantTaxonomy.length ? (String[]) ArrayTools.getSubArray(significantTaxonomy, 0, atDepth) : significantTaxonomy);

			// Only the first atDepth entries are searched, so a significant entry deeper than the
			// requested level is ignored. -1 means none of them is significant. An index below
			// atDepth - 1 means the most specific entry sits above the requested level. The label
			// then names the level just below that entry. For example, atDepth 5 with the last
			// significant entry at index 2 gives "{Unknown " + levelNames[3] + "} " followed by
			// the short name of entry 2.
			if (lastSignificantIndexBeforeRequestedLevel == -1) {
				// nothing so far
				return "{Unknown}";
			} else if (lastSignificantIndexBeforeRequestedLevel < atDepth - 1) {
				// at higher taxonomy (resolution)
				return "{Unknown " + this.getLevelNames()[lastSignificantIndexBeforeRequestedLevel + 1] 
						+ "} " + this.getShortName(significantTaxonomy[lastSignificantIndexBeforeRequestedLevel])
						;
			} else {
				// Reached only when the index equals atDepth - 1, so the entry at the requested
				// level itself is significant. If atDepth exceeds the unpacked length, the whole
				// array is searched and the branch above applies instead.
				return this.getShortName(significantTaxonomy[atDepth - 1]);
			}
		}
	}

}
