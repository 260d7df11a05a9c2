package com.zalvevio.api.clc.base.taxonomy.packer;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A simple default implementation that will be usually good and is easy to extend.
 *
 */
public abstract class SimpleTaxonomyPacker implements TaxonomyPacker {

	public static final String NOT_AVAILABLE = "N/A";
	
	private final String[] levels;
	private String separator;
	
	/**
	 * Create a taxonomy with the given separator and the given levels.
	 * @param separator the separator between the levels
	 * @param levels the levels
	 */
	public SimpleTaxonomyPacker(String separator, String... levels) {
		super();
		this.separator = separator;
		this.levels = levels;
	}
	/**
	 * Create a taxonomy with the given separator and the given levels.
	 * @param separator the separator between the levels
	 * @param levels the levels
	 */
	public SimpleTaxonomyPacker(String separator, Named... levels) {
		super();
		this.separator = separator;
		this.levels = new String[levels.length];
		for (int i = 0; i < levels.length; i++) {
			this.levels[i] = levels[i].getName();
		}
	}

	@Override
	public String getNotAvailable() {
		return NOT_AVAILABLE;
	}
	
	@Override 
	public boolean isAvailable(String taxonomy) {
		return !Null.isEmpty(taxonomy) && !taxonomy.equals(NOT_AVAILABLE);
	}
	
	@Override 
	public boolean isAvailable(String... taxonomy) {
		// Only the first entry decides; later entries are not looked at.
		return !Null.isEmpty(taxonomy) && !Null.isEmpty(taxonomy[0]) && !NOT_AVAILABLE.equals(taxonomy[0]);
	}

	@Override
	public String[] unpackString(String taxonomyString) {
		if (!isAvailable(taxonomyString)) {
			return new String[0];
		} else {
			// The separator is used as a regular expression. The positive limit keeps trailing
			// empty entries, so "A, B, " split on ", " gives [A, B, ""]. It also caps the result
			// at 1000 entries.
			return taxonomyString.split(this.separator, 1000);
		}
	}

	@Override
	public String packString(String... taxonomy) {
		if (Null.isEmpty(taxonomy)) {
			return NOT_AVAILABLE;
		} else {
			return SimpleTaxonomyPacker.concatenateNotNull(this.separator, taxonomy);
		}
	}

	@Override
	public String packString(int level, String... taxonomy) {
		if (Null.isEmpty(taxonomy) || level <= 0) {
			return NOT_AVAILABLE;
		} else {
			// copyOf either truncates or pads with nulls, and concatenateNotNull skips the nulls.
			// With [A, B, C], level 2 gives "A, B" and level 5 gives "A, B, C".
			String[] flattenTax = Arrays.copyOf(taxonomy, level);
			return SimpleTaxonomyPacker.concatenateNotNull(this.separator, flattenTax);
		}
	}

	@Override
	public int getNumberOfLevels() {
		return this.levels.length;
	}

	@Override
	public String[] getLevelNames() {
		// Returns a copy, so callers cannot alter the stored level names.
		return Arrays.copyOf(this.levels, this.levels.length);
	}
	
	@Override
	public int indexOfLevel(String levelName) {
		for (int i = 0; i < this.levels.length; i++) {
			if (this.levels[i].equals(levelName)) {
				return i;
			}
		}
		return LEVEL_NOT_IN_TAXONOMY;
	}

	/**
	 * The separator used to connect levels when packing a taxonomy.
	 * @return the separator
	 */
	public String getSeparator() {
		return separator;
	}
	
	
	@Override
	public boolean isSignificantTaxonomy(int level, String... taxonomy) {
		//Is significant if it exists and is not empty.
		if (level >= 0 && taxonomy != null && level < taxonomy.length && !Null.isEmpty(taxonomy[level])) {
			// Entries past the known levels only need to be non-empty.
			if (level < getNumberOfLevels()) {
				//Entries within the known levels are checked by the level verification.
				return this.isSignificantTaxonomyLevel(taxonomy[level]);
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String[] getSignificantTaxonomies(int level, String... taxonomy) {
		// A level of 0 passes this check and yields only the entries beyond the known levels.
		if (Null.isEmpty(taxonomy) || level < 0) {
			return new String[0];
		} else {
			ArrayList<String> r = new ArrayList<>();
			
			
			//Entries beyond the known levels, e.g. sequence IDs
			for (int i = taxonomy.length - 1; i >= this.levels.length; i--) {
				if (!Null.isEmpty(taxonomy[i])) {
					r.add(taxonomy[i]);
				}
			}
			
			//Collect the most specific significant entries of the taxonomy
			for (int i = Math.min(taxonomy.length, this.levels.length) - 1; i >= 0 && level > 0; i--) {
				if (this.isSignificantTaxonomy(i, taxonomy)) {
					r.add(taxonomy[i]);
					level--;
				}
			}
			
			
			// Both loops add entries from most to least specific, and reversing restores top-down
			// order. With 7 known levels, [K, P, C, O, F, G, S, id] at level 1 gives [S, id].
			Collections.reverse(r);
			return r.toArray(new String[r.size()]);	
		}
	}

	@Override
	public final int getMostSpecificEntryIndex(String... taxonomy) {
		//Stop at the first empty entry in sequence
		if (taxonomy == null) {
			return -1;
		}
		for (int i = 0; i < taxonomy.length; i++) {
			if (!this.isSignificantTaxonomy(i, taxonomy)) {
				// Gives -1 when the very first entry is already not significant.
				return i - 1;
			}
		}
		return taxonomy.length - 1;
	}

	@Override
	public final int getMostSpecificEntryIndexIgnoreEmpty(String... taxonomy) {
		if (taxonomy == null) {
			return -1;
		}
		for (int i = taxonomy.length - 1; i >= 0; i--) {
			if (this.isSignificantTaxonomy(i, taxonomy)) {
				return i;
			}
		}
		return -1;
	}	

	/**
	 * Concatenate a set of strings by using a delimiter.
	 * The method will ignore all null values, and if delimiter is null it will be treated as an empty string.
	 * If strings is null, this method returns an empty string.
	 * @param delimiter delimiter
	 * @param strings The strings to concatenate pairwise.
	 * @return The concatenated array.
	 */
	static String concatenateNotNull(String delimiter, String... strings) {
	    if(strings==null)
	        return "";
	
	    if(delimiter==null)
	        delimiter="";
	
	    // first keeps a delimiter off the front even when leading entries are null. Empty strings
	    // are still appended, which produces adjacent delimiters.
	    boolean first = true;
	    StringBuilder sb = new StringBuilder();
	    for(String s : strings) {
	        if (s != null) {
	            if (!first) {
	                sb.append(delimiter);
	            } else {
	                first = false;
	            }
	            sb.append(s);
	        }
	    }
	
	    return sb.toString();
	}
}
