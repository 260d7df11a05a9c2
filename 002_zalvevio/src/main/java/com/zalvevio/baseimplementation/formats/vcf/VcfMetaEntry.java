package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Interface for VCF header meta-information fields
 */
public interface VcfMetaEntry {
}
