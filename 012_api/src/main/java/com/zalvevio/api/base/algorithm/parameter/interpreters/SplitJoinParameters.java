package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;

import java.util.Set;

public class SplitJoinParameters extends AlgoParametersInterpreter
{
    /**
     * "do split" is the storage key, and "do-split" is the option key.
     */
    public static final String KEY_SPLIT = "do split";

    /**
     * Creates a new parameters set wrapped around the physical parameter
     * storage of an AlgoParameters object
     *
     * @param in Parameters to wrap
     */
    public SplitJoinParameters(AlgoParameters in)
    {
        super(in);
    }

    public void setDoSplit(boolean on)
    {
        // This replaces the stored parameter on every call, rather than updating its value.
        putBooleanParameter(KEY_SPLIT,
                pf.createBooleanParameter("do-split", KEY_SPLIT, null, pf.createBooleanParameterValueDefinition(), false, on));
    }

    public boolean doSplit()
    {
        return getBooleanParameter(KEY_SPLIT).getValue();
    }

    /**
     * Gets the class identifier for this class of parameters. The key should be
     * unique to this class of parameters.
     *
     * @return A unique String key identifying this class of parameters.
     */
    @Override
    public String getClassKey() {
        return "split-parameters";
    }

    /**
     * Gets the keys for the parameters
     *
     * @return A set of keys
     */
    @Override
    public Set<String> getKeys() {
        // A fresh set is built on each call. Subclasses can then add their own keys to it without
        // changing what other calls return.
        Set<String> keys = CreateSet.of();
        keys.add(KEY_SPLIT);
        return keys;
    }

    @Override
    public void setToDefault() {
        // By default no splitting is done.
        setDoSplit(false);
    }
}
