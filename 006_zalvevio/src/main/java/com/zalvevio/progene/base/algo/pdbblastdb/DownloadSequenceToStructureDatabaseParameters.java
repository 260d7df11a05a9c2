/*
 * Interprets the algorithm's generic parameter object and exposes one string key: the folder the
 * database is downloaded to. Defaults, the key set, key objects and history entries are all
 * delegated to a KeyContainer that holds that key.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class DownloadSequenceToStructureDatabaseParameters extends AlgoParametersInterpreter {

    public static final String ID = "download_sequence_to_structure_database_parameters";
    private final KeyContainer keys;
    private final ParameterGroup topGroup = ParameterGroup.topLevel("DownloadSequenceToStructureDatabaseParameters", "Parameters");
    /**
     * Field initializers run after super(parameters) but before the constructor body, so this key
     * and topGroup already exist when the KeyContainer is built below.
     */
    public final StringKey downloadLocation =
            ((StringKeyBuilder) Keys.newStringKey(this, "downloadlocation")
            .withOptionKey("database-location")
            .labelled("Download location")
            .describedAs("Location used for storing downloaded database")
            .inGroup(topGroup)).done();

    /**
     * Instantiate DownloadSequenceToStructureDatabaseParameters.
     *
     * @param parameters The AlgoParameters that should be interpreted
     */
    public DownloadSequenceToStructureDatabaseParameters(AlgoParameters parameters) {
        super(parameters);
        // Every delegating method below depends on this container, so any new key has to be listed
        // here as well.
        keys = new KeyContainer(downloadLocation);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return ID;
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        keys.enrichHistoryEntry(entry);
    }
}
