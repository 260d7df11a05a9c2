/*
 * A file filter labelled for .csv tables whose accept returns true for every file, regardless of
 * extension.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;

public class CsvFileFilter extends ClcFileFilter {

    public CsvFileFilter() {
        super(new String[] {"csv"}, "Table Comma separated values (.csv)");
    }

    @Override
    public boolean accept(File file) {
        return true;
    }
}
