/*
 * Holds a table of sample names and, for each barcode position, a column of barcode values aligned
 * row by row with the names. It serializes the table to a string and parses it back. Columns are
 * addressed by barcode index, which the regex builders look up through getBarcodes. A valid table
 * needs every column to be as long as the names list. Serialization throws on an invalid table and
 * returns null for an empty one.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagValuesKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiPlexingTagValuesModel implements MultiplexingTagValuesConfig {

	/**
	 * Null, not an empty string, is what an empty model serializes to; deserialization treats null
	 * or blank input as empty.
	 */
	public static final String SERIALIZE_EMPTY = null;
	public static final String MAIN_SEPARATOR = "#";
	public static final String LIST_SEPARATOR = "/";
	public static final String EMPTY_MARKER = ";";
	/**
	 * Names or barcodes containing any of these characters would be split differently when read
	 * back.
	 */
	public static final Collection<String> SPECIAL_CHARACTERS =
			List.of(MAIN_SEPARATOR, LIST_SEPARATOR, EMPTY_MARKER);

	private List<String> names = Collections.emptyList();
	/**
	 * Index k holds the values for the k-th barcode linker, counted across structures in order.
	 */
	private final List<List<String>> allBarcodes =
			new ArrayList<List<String>>();

	//===========edit model=========
	public void setNames(List<String> names) {
		this.names = names;
	}

	public List<String> getNames() {
		return names;
	}

	public void setBarcodes(int index, List<String> barcodes) {
		// Pads with empty columns so a higher index can be set first; setting index 2 on an empty
		// table creates two empty columns before it.
		while (index >= allBarcodes.size()) {
			allBarcodes.add(Collections.emptyList());
		}
			allBarcodes.set(index, barcodes);
	}

	//===========implement MultiplexingTagValuesConfig=========
	@Override
	public boolean hasBarcodeValues() {
		// True as soon as any column exists, even an empty one.
		return !allBarcodes.isEmpty();
	}

	@Override
	public List<String> getBarcodes(int index) {
		if (index < allBarcodes.size()) {
			return allBarcodes.get(index);
		}
		throw new IllegalArgumentException("Barcode index out of bounds: " + index);
	}
	
	public boolean hasBarcodes(int index) {
		return index < allBarcodes.size();
	}

	//===========serialization===========
	//format: name list separated by "/", then "#", then barcodes-list-1,
	//then "#", then barcodes-list-2 etc
	public String serializeToString() {
		// Validation comes before the empty check, so a mismatched table always throws.
		checkValid();
		if (isEmpty()) {
			return SERIALIZE_EMPTY;
		}
		StringBuilder sb = new StringBuilder();
		serialize(names, sb);
		// Example: names [s1,s2] and one column [AC,GT] give "s1/s2#AC/GT". An empty list is
		// written as ";" so that its segment stays present.
		for (List<String> barcodes : allBarcodes) {
			sb.append(MAIN_SEPARATOR);
			serialize(barcodes, sb);
		}
		return sb.toString();
	}

	private static void serialize(List<String> strings, StringBuilder sb) {
		if (strings.isEmpty()) {
			sb.append(EMPTY_MARKER);
			return;
		}
		sb.append(StringUtils.join(strings, LIST_SEPARATOR));		
	}	

	public static MultiPlexingTagValuesModel deserializeFromString(MultiPlexTagValuesKey multiplexTagValuesKey) {
		String s = multiplexTagValuesKey.get();
		return deserializeFromString(s);
	}


	public static MultiPlexingTagValuesModel deserializeFromString(String s) {
		if (isDeserializeToEmpty(s)) {
			return createEmpty();
		}
		// StringUtils.split treats runs of the separator as one and drops empty tokens, so empty
		// segments vanish instead of becoming empty columns.
		String[] segments = StringUtils.split(s, MAIN_SEPARATOR);
		MultiPlexingTagValuesModel result = new MultiPlexingTagValuesModel();
		// The first segment is always names, and each later segment becomes the next barcode
		// column.
		result.setNames(deserialize(segments[0]));
		for(int barcodeIndex = 0 ; barcodeIndex < segments.length - 1 ; barcodeIndex++) {
			List<String> barcodes = deserialize(segments[barcodeIndex + 1]);
			result.setBarcodes(barcodeIndex, barcodes);
		}
		return result;
	}

	public static boolean isDeserializeToEmpty(String s) {
		return StringUtils.isBlank(s);
	}

	private static List<String> deserialize(String s) {
		if (EMPTY_MARKER.equals(s)){
			return Collections.emptyList();
		}
		// Arrays.asList gives a fixed-size list, so parsed names and columns cannot be added to or
		// removed from in place.
		return Arrays.asList(StringUtils.split(s, LIST_SEPARATOR));
	}

	public boolean isEmpty() {
		return names.isEmpty() && allBarcodes.isEmpty();		
	}
	
	int getBarcodesCount() {
		return allBarcodes.size();
	}
	
	public int getValuesCount() {
		return names.size();
	}
	
	public void checkValid() {
		String s = validate();
		if (s != null) {
			throw new IllegalStateException("Invalid barcodes table");
		}
	}

	/**
	 * Returns a message naming the first mismatched column, numbered from 1, or null when all
	 * columns match the names count; an empty table is valid.
	 */
	public String validate() {
		for (int barcodesIndex = 0 ; barcodesIndex < allBarcodes.size()
				; barcodesIndex++) {
			List<String> barcodes = allBarcodes.get(barcodesIndex);
			if (names.size() != barcodes.size()) {
				return "Wrong number of names versus barcodes (" + (barcodesIndex + 1) + "): " +
						names.size() + " vs " + barcodes.size(); 
			}
		}
		return null;
	}

	public void reset() {
		names = Collections.emptyList();
		allBarcodes.clear();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Rows are padded to the longest list, with placeholders marking where names or barcodes
		// are short.
		int maxCount = names.size();
		for (List<String> barcodes : allBarcodes) {
			maxCount  = Math.max(maxCount, barcodes.size());
		}
		for (int i = 0 ; i < maxCount ; i++) {
			if (i > 0) {
				sb.append(",");
			}
			if (i < names.size()) {
				sb.append(names.get(i));
			} else {
				sb.append("missing name");
			}
			sb.append("=");
			for (int j = 0 ; j < allBarcodes.size() ; j++) {
				if (j > 0) {
					sb.append("-");
				}
				List<String> barcodes = allBarcodes.get(j);
				if (i < barcodes.size()) {
					sb.append(barcodes.get(i));
				} else {
					sb.append("missing barcode");
				}
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static MultiPlexingTagValuesModel createEmpty() {
		return new MultiPlexingTagValuesModel();
	}

}
