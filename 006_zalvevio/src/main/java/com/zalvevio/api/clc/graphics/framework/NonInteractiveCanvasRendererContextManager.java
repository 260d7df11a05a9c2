/*
 * Holds a process-wide singleton that registers renderer context classes and looks up contexts by
 * class key. The instance is created reflectively through the no-argument constructor of a fixed
 * implementation class name when this class is initialized.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Manager for NonInteractiveCanvasRendererContext
 */
public abstract class NonInteractiveCanvasRendererContextManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);

    /**
     * Declared before IMPLEMENTATION_CLASS, but that field is a compile-time constant, so its
     * value is already set when createInstance runs.
     */
    public static final NonInteractiveCanvasRendererContextManager INSTANCE = createInstance();

    private static final String IMPLEMENTATION_CLASS = "com.zalvevio.base.graphics.framework.NonInteractiveCanvasRendererContextManagerImpl";
    
    private static NonInteractiveCanvasRendererContextManager createInstance() {
        NonInteractiveCanvasRendererContextManager result = null;
        try {
            result = (NonInteractiveCanvasRendererContextManager) Class.forName(IMPLEMENTATION_CLASS).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.error(String.format("Could not load [%s]", IMPLEMENTATION_CLASS), e);
        }
        return result;
    }
	
	public abstract void register(Class<? extends NonInteractiveCanvasRendererContext> rendererContextClass) throws Exception;
	
	public abstract Optional<NonInteractiveCanvasRendererContext> getCanvasRendererContextByClassKey(String classKey);
	
}
