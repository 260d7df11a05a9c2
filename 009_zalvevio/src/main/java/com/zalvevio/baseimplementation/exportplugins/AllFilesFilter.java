/*
 * Accepts every file regardless of name or type; the constructor hands the parent two of the three
 * stored strings as an array and the remaining one separately.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;

import java.io.File;

/**
 *  A {@link com.zalvevio.api.base.io.ClcFileFilter} that accepts every file.
 */

public class AllFilesFilter extends ClcFileFilter {
    private static final String[] filterStrings = new String[]{"owdVdVE5K5", "xnnNDqfM2Rq9O+NbNtIZ", "OSA4Tf91Cw"};

    public AllFilesFilter() {
        super(new String[]{filterStrings[0], filterStrings[2]}, filterStrings[1]);
    }

    @Override
    public boolean accept(final File file) {
        return true;
    }
}
