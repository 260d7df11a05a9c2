/*
 * Lists the p-value variants, raw and corrected, that a tag can hold as Double values, identified
 * by their display names.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Arrays;

public enum PValueTagPropertyEnum implements TagPropertyEnum<Double> {

    P_VALUE("P-value"), FDR_CORRECTED("FDR p-value"), BONFERRONI_CORRECTED("Bonferroni");

    String name;

    PValueTagPropertyEnum(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    public static PValueTagPropertyEnum getDefault() {
        return P_VALUE;
    }

    /**
     * Matches the display name exactly, so "FDR p-value" works but "FDR_CORRECTED" does not. If
     * nothing matches, Optional.get throws NoSuchElementException.
     */
    public static PValueTagPropertyEnum valueOfName(String name) {
        return Arrays.stream(PValueTagPropertyEnum.values()).filter(pvtpe -> pvtpe.getName().equals(name)).findAny().get();
    }

}
