package com.zalvevio.api.base.bioinformatics.cloning;

/**
 Identifies the "type" of a fragment: either the overhang at a cut site
 or the fragment following a cut site.
 */
public enum FragmentType {
    /**
     Overhang fragment at a cut site
     */
    OVERHANG,
    /**
     Fragment ranging between successive cut sites
     */
    BETWEEN;
}
