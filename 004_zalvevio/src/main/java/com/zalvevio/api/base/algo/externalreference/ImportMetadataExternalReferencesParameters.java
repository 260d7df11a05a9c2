/*
 * Declares the hidden parameter keys for importing metadata external references: the .clc files, a
 * metadata row id, a role and a relative path per file, and one metadata table reference. All keys
 * are gathered in a KeyContainer, which backs resetting to defaults and listing keys as objects or
 * names.
 */
package com.zalvevio.api.base.algo.externalreference;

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

    /**
     * The filter admits only .clc files, and this is the only key marked mandatory.
     */
    public final FileKey externalObjects = ((FileKeyBuilder) Keys.newFileKey(this, "external-files")
            .inGroup(ParameterGroup.HIDDEN))
            .filter(new ClcFileFilter(new String[]{"clc"}, "CLC (.clc)"))
            .mandatory()
            .done();

    /**
     * Copies n1 and n2 from the multiplicity of externalObjects, so each per-file list allows the
     * same count range as the files. This works because externalObjects is declared, and therefore
     * initialized, earlier.
     */
    public final LongKey externalObjectMetadataRowIds = ((LongKeyBuilder) Keys.newLongKey(this, "metadata-rowids")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();

    public final StringKey externalObjectMetadataRoles = ((StringKeyBuilder) Keys.newStringKey(this, "roles")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();

    public final StringKey externalObjectRelativePaths = ((StringKeyBuilder) Keys.newStringKey(this, "paths")
            .inGroup(ParameterGroup.HIDDEN))
            .withMultiplicity(externalObjects.getMultiplicity().n1, externalObjects.getMultiplicity().n2)
            .done();

    /**
     * A single string holding the id that the algorithm passes to
     * MetadataTableReference.fromObjectId.
     */
    public final StringKey metadataRef = Keys.newStringKey(this, "metadata-ref")
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    /**
     * Declared after all the keys so every reference is already initialized here. A key missing
     * from this list would be skipped by setToDefault and by both key listings.
     */
    private final KeyContainer keys = new KeyContainer(
            externalObjects,
            externalObjectMetadataRowIds,
            externalObjectMetadataRoles,
            externalObjectRelativePaths,
            metadataRef
    );

    public ImportMetadataExternalReferencesParameters(AlgoParameters parameters) {
        super(parameters);
    }


    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Returns key names, whereas getKeyObjects returns the Key objects themselves.
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }
}
