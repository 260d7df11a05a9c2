/*
 * Lists the effect-size measures that a tag can hold as Double values, identified by their display
 * names.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Arrays;

public enum EffectSizeTagPropertyEnum implements TagPropertyEnum<Double> {

    /**
     * The log label uses the Unicode subscript two, so a name lookup must match that character
     * exactly.
     */
    FOLD_CHANGE("Fold change"), LOG2_FOLD_CHANGE("Log\u2082 fold change");

    private final String name;

    EffectSizeTagPropertyEnum(String name) {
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
    
    public static EffectSizeTagPropertyEnum getDefault() {
        return FOLD_CHANGE;
    }

    /**
     * Scans all constants for an exact, case-sensitive display-name match. Optional.get throws
     * NoSuchElementException when no name matches.
     */
    public static EffectSizeTagPropertyEnum valueOfName(String name) {
        return Arrays.stream(EffectSizeTagPropertyEnum.values()).filter(estpe -> estpe.getName().equals(name)).findAny().get();
    }
}
