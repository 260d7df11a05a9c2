/*
 * Holds two sampling settings for small RNA processing: a custom-trim switch and a minimum
 * sampling count. Both are declared through the Keys builder and gathered in a KeyContainer, which
 * supplies the key names, the key objects and the defaults. The typed getters and setters read and
 * write through those key objects.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class SmallRnaSamplingParameters extends AlgoParametersInterpreter
{
    private final static String KEY_DO_CUSTOM_TRIM = "Custom trim";
    /**
     * Defaults to true; the same text serves as its label and its description.
     */
    public final BooleanKey keyCustomTrim = Keys.newBooleanKey(this, "do-custom-trim")
            .defaultsTo(true).withOptionKey("do-custom-trim").describedAs(KEY_DO_CUSTOM_TRIM).labelled(KEY_DO_CUSTOM_TRIM).done();
    /**
     * Defaults to 1, with a minimum of 1 and no upper limit, and is marked optional.
     */
    public final IntegerKey keyMinimumSamplingCount = Keys.newIntegerKey(this, "UKEY_MINIMUM_SAMPLING_COUNT")
            .withOptionKey("min-count").defaultsTo(1).minMax(1, null).labelled("Minimum sampling count").describedAs("Minimum sampling count (internal use only)")
            .optional().done();
    /**
     * Field initializers run in order of declaration, so the container has to come after both
     * keys; placed earlier, it would receive nulls.
     */
    private KeyContainer container = new KeyContainer(keyCustomTrim, keyMinimumSamplingCount);
    public SmallRnaSamplingParameters(final AlgoParameters p)
    {
        super(p);
    }
    @Override
    public Set<String> getKeys()
    {
        return container.getKeySet();
    }
    public boolean getDoCustomTrim()
    {
        return keyCustomTrim.get();
    }
    public void setDoCustomTrim(boolean doCustomTrim)
    {
        keyCustomTrim.put(doCustomTrim);
    }
    public int getMinimumSamplingCount()
    {
        return keyMinimumSamplingCount.get();
    }
    public void setMinimumSamplingCount(int minCount)
    {
        keyMinimumSamplingCount.put(minCount);
    }
    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return container.getKeys();
    }
    @Override
    public void setToDefault()
    {
        // Resets each key in the container to its declared default: true for custom trim and 1 for
        // the count.
        container.setToDefault();
    }
    @Override
    public String getClassKey()
    {
        return "SmallRnaSamplingParameters";
    }
}
