package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;

/**
    @brief Class representing a file filter for BlastDB files.
 */
public class BlastDbFilter extends ClcFileFilter {

    /**
     * Matching is by extension only. accept is not overridden, so file content is never sniffed.
     */
    public BlastDbFilter(){
        super(new String[]{"phr", "nhr", "nal", "pal"}, "BLAST Db (.phr/.pal - Protein, .nhr/.nal - Nucleotide)");
    }
}
