package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Parameters for selecting auxiliary read mapping outputs.
 */
public class ReadMappingAuxiliaryOutputParameters extends AlgoParametersInterpreter
{
    private final BooleanKey createReport =
            ((BooleanKeyBuilder) Keys.newBooleanKey(this, "Create report").withOptionKey("create-report")).defaultsTo(true).done();
    private final BooleanKey createUnmappedLists =
            ((BooleanKeyBuilder) Keys.newBooleanKey(this, "Create lists of un-mapped reads").withOptionKey("create-non-mapped-read-lists"))
                    .defaultsTo(false).done();

    /**
     * Declared after both keys because field initializers run in textual order; placed earlier, it
     * would be given null keys.
     */
    private final KeyContainer keyContainer = new KeyContainer(createReport, createUnmappedLists);

    /**
     * Creates an instance of this parameter object operating on the given {@link AlgoParameters}.
     * @param algoParameters the parameters over which this parameter interpreter will operate.
     */
    public ReadMappingAuxiliaryOutputParameters(AlgoParameters algoParameters)
    {
        // Field initializers, and with them the keys, run only after this call returns.
        super(algoParameters);
    }

    /**
     * Sets whether a report is created.
     * @param createReport sets to true or false
     */
    public void setCreateReport(boolean createReport)
    {
        this.createReport.put(createReport);
    }

    /**
     *
     * @return true if a report is created.
     */
    public boolean isCreateReport()
    {
        return createReport.get();
    }

    /**
     * Sets whether to create a special list with un-mapped reads.
     *
     * @param createUnmappedLists sets to true or false
     */
    public void setCreateUnmappedLists(boolean createUnmappedLists)
    {
        this.createUnmappedLists.put(createUnmappedLists);
    }

    /**
     *
     * @return true if lists containing un-mapped reads are created.
     */
    public boolean isCreateUnmappedLists()
    {
        return createUnmappedLists.get();
    }
    
    @Override
    public void setToDefault()
    {
        // Resets both keys: the report is turned back on and the un-mapped read lists off.
        keyContainer.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keyContainer.getKeys();
    }

    @Override
    public Set<String> getKeys()
    {
        return keyContainer.getKeySet();
    }

    @Override
    public String getClassKey()
    {
        // A fixed literal, so it stays the same if the class is renamed or moved.
        return "com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingAuxiliaryOutputParameters";
    }
}
