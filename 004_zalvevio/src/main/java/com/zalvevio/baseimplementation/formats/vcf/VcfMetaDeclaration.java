package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Common marker interface for VCF meta-information declarations.
 */
public interface VcfMetaDeclaration {
}
