package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Represents a plain line of meta-information in a VCF header
 */
public class VcfMetaLine implements VcfMetaEntry {
    /**
     * Raw meta line text, kept as given and not split into key and value.
     */
    public final String value;

    public VcfMetaLine(String value) {
        this.value = value;
    }
}
