/*
 * Supplies the input name given at construction as the replacement for the {name} placeholder, and
 * also reports 1 as its numeric placeholder.
 */
package com.zalvevio.api.clc.workflow.outputname.export;

import com.zalvevio.api.clc.workflow.outputname.AbstractOutputNameFormatContributor;

/**
 * {@link OutputNameFormatContributor} providing the name of the input.
 */
public class InputNameOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
    private final String inputName;

    public InputNameOutputNameFormatContributor(String inputName) {
        this.inputName = inputName;
    }

    /**
     * Returns the stored name unchanged, ignoring the token text.
     */
    @Override
    public String getReplacement(String tokenString) throws UnsupportedOperationException {
        return inputName;
    }

    @Override
    public String getStringPlaceholder() {
        return "{name}";
    }

    @Override
    public int getNumericPlaceholder() {
        return 1;
    }
}
