/*
 * Declares the keys for importing tree metadata from a tabular file, adding an optional name
 * column index to the inherited tabular keys and grouping them all in one KeyContainer. Resetting,
 * listing key names and listing key objects all delegate to that container, and getClassKey
 * returns a fixed identifier for this parameter set.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * The <code>ImportTreeMetadataParameters</code> contains the parameters used for importing tree metadata
 * from a tabular file.
 */
public class ImportTreeMetadataParameters extends TabularParametersBase {

    /**
     * Has no default value and is optional, so it may stay unset.
     */
    public final IntegerKey nameColumnIndex = Keys.newIntegerKey(this, "Name column index")
            .describedAs("The zero-based column index which has the name of the objects to be decorated.")
            .withOptionKey("name-column-index")
            .defaultsToNull().optional().done();

    /**
     * Must be declared after nameColumnIndex, because field initializers run in declaration order;
     * if declared earlier, the container would receive a null key.
     */
    protected KeyContainer keys = new KeyContainer(separator, quoteChar, offset, file, encoding, mappings, nameColumnIndex, namedColumns);

    public ImportTreeMetadataParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        return "tabular-decorate-parameters";
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }
}
