/*
 * Declares the parameters for importing objects from files: a single mandatory file key, given the
 * command-line option "f", restricted by a shared file filter and placed in a child group under a
 * top-level import group. A key container wraps that one key and answers resetting to defaults and
 * listing keys and key names. The static accessor combines the class key with the selected-files
 * key, so callers can look up this value without an instance.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

import java.util.Collection;
import java.util.Set;

public class ClcFormatImportParameters extends AlgoParametersInterpreter {

    private static final String CLASS_KEY = "ClcFormatImportParameters";

    private static final String SELECTED_FILES_KEY = "selectedFiles";

    /**
     * Accepts the listed extensions, including the compressed and zip forms; being static, it is
     * shared by every instance.
     */
    public static final ClcFileFilter FILE_FILTER =
        new ClcFileFilter(new String[] {"clc", "clc.bz2", "clc.gz", "zip"}, "CLC (.clc)");

    private final ParameterGroup topLevelGroup = ParameterGroup.topLevel("ClcObjectImport", "Clc object import");

    /**
     * Field initializers run in textual order, so topLevelGroup must come before this line and
     * this group before importObjectRefs, or the later initializer would read null.
     */
    private final ParameterGroup group = ParameterGroup.childOf(topLevelGroup, "Clc object import");

    public final FileKey importObjectRefs =
            Keys.newFileKey(this, SELECTED_FILES_KEY)
            .withOptionKey("f")
            .labelled("Selected files")
            .mandatory()
            .describedAs("Selected files")
            .inGroup(group)
            .filter(FILE_FILTER)
            .done();

    /**
     * Must stay after importObjectRefs, since it captures that field's value while the instance is
     * being initialized.
     */
    private final KeyContainer keys = new KeyContainer(importObjectRefs);

    /**
     * Constructs a new ClcFormatImportParameters based on the given AlgoParameters.
     *
     * @param parameters to use
     */
    public ClcFormatImportParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    public static String getSelectedFilesKey() {
        return getUniqueKey(CLASS_KEY, SELECTED_FILES_KEY);
    }

}
