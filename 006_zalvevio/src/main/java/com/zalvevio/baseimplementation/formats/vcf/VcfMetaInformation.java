package com.zalvevio.baseimplementation.formats.vcf;

/**
 *
 * Interface for reading meta information rows from a VCF file
 */
public interface VcfMetaInformation {

}
