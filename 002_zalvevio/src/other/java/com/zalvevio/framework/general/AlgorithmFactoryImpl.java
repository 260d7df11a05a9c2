/*
 * Supplies the workbench's free algorithm factory by creating one DefaultAlgorithmFactory on first
 * use and returning that same instance on every later call.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.algorithms.FreeAlgorithmFactory;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.plugins.algorithms.DefaultAlgorithmFactory;

/**
 * An implementation of {@link AlgorithmFactory} that will delegate to a plugin implementation
 */
public class AlgorithmFactoryImpl extends com.zalvevio.api.free.workbench.AlgorithmFactory {
	public static final int UNOBFUSCATED = 0;
    /**
     * Null until the first getFreeAlgorithmFactory call, then holds the one instance handed out.
     */
    private DefaultAlgorithmFactory algorithmFactory;

    @Override
	public FreeAlgorithmFactory getFreeAlgorithmFactory() {
        if (null == algorithmFactory) {
            algorithmFactory = new DefaultAlgorithmFactory();
        }
        return algorithmFactory;
    }
}
