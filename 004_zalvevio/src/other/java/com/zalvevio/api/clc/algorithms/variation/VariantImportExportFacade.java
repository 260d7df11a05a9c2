/*
 * Static helpers for variant import and export: they store and read a "Coverage all" annotation on
 * a Variant, turn comma-separated dbSNP and COSMIC identifiers into prefixed cross-reference text,
 * and parse string arrays into numbers.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import org.slf4j.Logger;

public class VariantImportExportFacade {

	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, VariantImportExportFacade.class.getSimpleName());
	public static final String COVERAGE_ALL_KEY = "Coverage all";

	public static void setCoverageAll(Variant var, Integer value) {
		updateAnnotation(var, COVERAGE_ALL_KEY, value);
	}

	/**
	 * Returns null both when the annotation is absent and when its first value is not an Integer.
	 */
	public static Integer getCoverageAll(Variant var) {
		try {
			if (null != var.getFirstAnnotation(COVERAGE_ALL_KEY)) {
				try {
					Integer i = (Integer) var.getFirstAnnotation(COVERAGE_ALL_KEY);
					return i;
				} catch (ClassCastException e) {
					return null;
				}
			} else {
				return null;
			}
		} catch (NumberFormatException e) {
			throw (e);
		}
	}

	private static void updateAnnotation(Variant var, String name, Object data) {
		// Removing first leaves one value under the name, so getCoverageAll's first annotation is
		// the one set last.
		var.removeAnnotation(name);
		var.addAnnotation(name, data);
	}
	
	/**
	 * Entries are matched by prefix, ignoring case, and others are ignored; for example "rs123,
	 * COSM45, foo" gives "dbSNP:123, COSMIC:45". Leading zeros are lost ("rs007" gives "dbSNP:7");
	 * a non-numeric entry is logged and skipped, and null is returned when no entry resolves.
	 */
	public static String resolveDbXref(String value) {
		if(StringTools.isEmptyOrNull(value)) {
			return null;			
		}
		
		String[] ids = StringTools.splitAndTrimEntries(value, ',');
		
		StringBuilder sb = null;
		for(String id : ids) {
			if(id.toUpperCase().startsWith("RS")) {
				try {
					if(null==sb) {
						sb = new StringBuilder();
						sb.append("dbSNP:"+Long.parseLong(StringTools.split(id.substring(2), ',')[0]));
					} else {
						sb.append(", dbSNP:"+Long.parseLong(StringTools.split(id.substring(2), ',')[0]));
					}
				} catch (NumberFormatException e) {
					LOGGER.error("", e);
				}
			} else if(id.toUpperCase().startsWith("COSM")) {
				try {
					if(null==sb) {
						sb = new StringBuilder();
						sb.append("COSMIC:"+Long.parseLong(id.substring(4)));
					} else {
						sb.append(", COSMIC:"+Long.parseLong(id.substring(4)));
					}
				} catch (NumberFormatException e) {
					LOGGER.error("", e);
				}
			}
		}
		return (null!=sb ? sb.toString() : null);
	}
	
	/**
	 * Case-sensitive, so it matches the "COSMIC:" text that resolveDbXref writes, not raw "COSM"
	 * ids.
	 */
	public static boolean isCosmicDbXref(String dbxref) {
		try {
			return (null!=dbxref && dbxref.startsWith("COSMIC"));
		} catch (ClassCastException e) {
			throw (e);
		}
	}
	
	/**
	 * A non-numeric entry ends parsing with a NumberFormatException; no partial array is returned.
	 */
	public static int[] stringArray2IntArray(String[] s) {
		int[] result = new int[s.length];
		try {
			for(int i=0; i<s.length; i++) {
				result[i] = Integer.parseInt(s[i]);
			}
		} catch (ClassCastException e) {
			throw (e);
		}
		return result;
	}
	
	public static double[] stringArray2DoubleArray(String[] s) {
		double[] result = new double[s.length];
		try {
			for(int i=0; i<s.length; i++) {
				result[i] = Double.parseDouble(s[i]);
			}
		} catch (ClassCastException e) {
			throw (e);
		}
		return result;
	}
}
