/*
 * Declares a csv file filter for table exports; its accept method returns true for every file.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;

public class CsvFileFilter extends ClcFileFilter {
	public CsvFileFilter() {
		super(new String[]{"csv"}, "Table Comma separated values (.csv)");
	}

	public boolean accept(File f) {
		return true;
	}
}
