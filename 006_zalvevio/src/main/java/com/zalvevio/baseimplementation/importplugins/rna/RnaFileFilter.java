/*
 * Filters on the "rna" extension. Unlike the COL and CT filters, accept adds no format guessing
 * and only defers to the parent.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;

/**
 * FileFilter for RNA files
 *
 */
public class RnaFileFilter extends ClcFileFilter {

	public RnaFileFilter() {

		super(new String[] { "rna" }, "RNA file (.rna)");
	}
	
	@Override
    public boolean accept(final File f) {

		return super.accept(f);
	}
}
