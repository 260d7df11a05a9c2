/*
 * Builds one FreeAlgorithmFactoryImpl on the first call to getFreeAlgorithmFactory and returns
 * that same instance on every later call.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.algorithms.FreeAlgorithmFactory;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.plugins.algorithms.FreeAlgorithmFactoryImpl;

public class AlgorithmFactoryImpl extends AlgorithmFactory {

    private FreeAlgorithmFactoryImpl impl;

    @Override
    public FreeAlgorithmFactory getFreeAlgorithmFactory() {
        if (null==impl)  {
            impl = new FreeAlgorithmFactoryImpl();
        }
        return impl;
    }
}
