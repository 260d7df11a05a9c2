/*
 * Meta-information entry that carries one preformatted string value, with no parsing or checks.
 */
package com.zalvevio.baseimplementation.formats.vcf;

public class VcfDefaultMetaInformation implements VcfMetaInformation {
    public final String value;

    public VcfDefaultMetaInformation(String value) {
        this.value = value;
    }
}
