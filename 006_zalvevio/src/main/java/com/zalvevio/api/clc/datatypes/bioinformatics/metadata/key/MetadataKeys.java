/*
 * Creates the key builders for metadata column and row references. Each kind has two entry points.
 * One binds a new key to the interpreter's algorithm parameters under the unique key the
 * interpreter derives from the given name, and the other starts from an existing key so it can be
 * copied.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

public final class MetadataKeys {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private MetadataKeys() {}

    public static MetadataColumnKeyBuilder newMetadataColumnKey(AlgoParametersInterpreter interpreter, String key) {
        return new MetadataColumnKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
    }

    public static MetadataColumnKeyBuilder newMetadataColumnKey(MetadataColumnKey copyKey) {
        return new MetadataColumnKeyBuilder(copyKey);
    }

    public static MetadataRowKeyBuilder newMetadataRowKey(AlgoParametersInterpreter interpreter, String key) {
        return new MetadataRowKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
    }

    public static MetadataRowKeyBuilder newMetadataRowKey(MetadataRowKey copyKey) {
        return new MetadataRowKeyBuilder(copyKey);
    }
}
