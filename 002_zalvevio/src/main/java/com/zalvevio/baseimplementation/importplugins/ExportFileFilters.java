package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Holds one static filter per export image format, shared by all callers.
 */
public class ExportFileFilters {
	/**
	 * The file filter for the SVG image format
	 */
	public final static ClcFileFilter SVG_FILTER = new ClcFileFilter( new String[] { "svg" }, "Vector Graphics (.svg)");

	/**
	 * The file filter for the JPEG image format
	 */
	public final static ClcFileFilter JPEG_FILTER = new ClcFileFilter( new String[] { "jpg" }, "JPEG (.jpg)");

	/**
	 * The file filter for the PNG image format
	 */
	public final static ClcFileFilter PNG_FILTER = new ClcFileFilter( new String[] { "png" }, "Portable Network Graphics (.png)");

	/**
	 * The file filter for the TIFF image format
	 */
	public final static ClcFileFilter TIFF_FILTER = new ClcFileFilter( new String[] { "tif" }, "Tagged Image File Format (.tif)");

	/**
	 * The file filter for the PDF image format
	 */
	public final static ClcFileFilter PDF_FILTER = new ClcFileFilter( new String[] { "pdf" }, "Portable Document Format (.pdf)");

	/**
	 * The file filter for the PS image format
	 */
	public final static ClcFileFilter PS_FILTER = new ClcFileFilter( new String[] { "ps" }, "PostScript (.ps)");

	/**
	 * The file filter for the EPS image format
	 */
	public final static ClcFileFilter EPS_FILTER = new ClcFileFilter( new String[] { "eps" }, "Encapsulated PostScript (.eps)");

	/**
	 * The file filters in this class
	 */
	private static ClcFileFilter[] FILTERS = new ClcFileFilter[] {
		SVG_FILTER,
		JPEG_FILTER,
		PNG_FILTER,
		TIFF_FILTER,
		PDF_FILTER,
		PS_FILTER,
		EPS_FILTER
	};

	/**
	 * Finds the first file filter with a given extension in this class
	 * @param extension the extension
	 */
	public static ClcFileFilter findFilterByExtension(String extension) {
		// The search follows FILTERS order and returns the first match. Only the argument is
		// lower-cased, so "JPG" finds JPEG_FILTER while "jpeg" finds nothing.
		for (int i=0; i<FILTERS.length; i++) {
			ClcFileFilter filter = FILTERS[i];
			String[] exts = filter.getFileExtension();
			for (int j=0; j<exts.length; j++) {
				if (exts[j].equals(extension.toLowerCase())) {
					return filter;
				}
			}
		}
		// Null is returned when no filter lists the extension.
		return null;
	}
}
