/*
 * Supplies the file extension given at construction as the replacement for the {extension}
 * placeholder.
 */
package com.zalvevio.api.clc.workflow.outputname.export;

import com.zalvevio.api.clc.workflow.outputname.AbstractOutputNameFormatContributor;

/**
 * {@link OutputNameFormatContributor} providing the expected output file extension.
 */
public class ExtensionOutputNameFormatContributor extends AbstractOutputNameFormatContributor {
    private final String fileExtension;

    public ExtensionOutputNameFormatContributor(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Returns the stored extension whatever the token text, including null if null was passed in.
     */
    @Override
    public String getReplacement(String tokenString) throws UnsupportedOperationException {
        return fileExtension;
    }

    @Override
    public String getStringPlaceholder() {
        return "{extension}";
    }
}
