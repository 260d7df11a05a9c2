/*
 * Declares the hidden parameters for the metadata reference import: a mandatory list of .clc
 * files, plus three lists of row ids, roles and relative paths that line up with the files by
 * position, and the metadata table reference. The three per-file lists take their multiplicity
 * bounds from the file key, so they allow the same range of counts. All keys are grouped in one
 * container that handles defaults and key lookup.
 */
package com.zalvevio.api.clc.base.algo.externalreference;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.io.ClcFileFilter;

import java.util.Collection;
import java.util.Set;

public class ImportMetadataExternalReferencesParameters extends AlgoParametersInterpreter {

    private static final String CLASS_KEY = "ImportMetadataExternalReferencesParameters";
    
    public final FileKey externalObjects = ((FileKeyBuilder) Keys
            .newFileKey(this, "external-files")
            .inGroup(ParameterGroup.HIDDEN))
            .filter(new ClcFileFilter(new String[]{"clc"}, "CLC (.clc)"))
            .mandatory()
            .done();
    
    /**
     * Reads the file key's multiplicity, which works only because externalObjects is declared, and
     * so initialized, earlier in this class.
     */
    public final LongKey externalObjectMetadataRowIds = ((LongKeyBuilder) Keys
            .newLongKey(this, "metadata-rowids")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();
    
    public final StringKey externalObjectMetadataRoles = ((StringKeyBuilder) Keys
            .newStringKey(this, "roles")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();
    
      public final StringKey externalObjectRelativePaths = ((StringKeyBuilder) Keys
            .newStringKey(this, "paths")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();

    /**
     * A single value with no multiplicity set; the algorithm reads it as a metadata table object
     * id.
     */
    public final StringKey metadataRef = Keys
            .newStringKey(this, "metadata-ref")
            .inGroup(ParameterGroup.HIDDEN)
            .done();
    
    /**
     * Declared after every key so that none of them is still null when the container is built; a
     * key left out here would not be reset by setToDefault or returned by the key getters.
     */
    private final KeyContainer keys = new KeyContainer(
            externalObjects,
            externalObjectMetadataRowIds,
            externalObjectMetadataRoles,
            externalObjectRelativePaths,
            metadataRef);
    
    public ImportMetadataExternalReferencesParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() { return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }
}
