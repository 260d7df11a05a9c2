/*
 * Holds one shared implementation of this abstract facade, loaded by a fixed class name through
 * reflection during class initialisation and returned by getInstance. Callers can check inputs one
 * at a time or as a complete set, then build a plain or pipelined Algo for a chosen DockingMode.
 */
package com.zalvevio.api.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class DockingAlgoFacade {
	
	private static DockingAlgoFacade createInstance() {
		try {
			return (DockingAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.docking.DockingAlgoFacadeImpl").newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.docking.DockingAlgoFacadeImpl'",e);
			// A failed lookup is logged and leaves INSTANCE null for the life of the class.
			return null;
		}
	}

	private static final DockingAlgoFacade INSTANCE = createInstance();
	
	public static final DockingAlgoFacade getInstance() {
		return INSTANCE;
	}
	
	public abstract String validateAddingInput(ClcObject[] previous, ClcObject newOne);
	
	public abstract boolean validateCompleteInput(ClcObject[] inputs);
	
	/**
	 * The mode is passed to both Algo factory methods below.
	 */
	public enum DockingMode {
		STANDARD, 
		ADVANCED,
		SCREENING
	}
	public abstract Algo createDockingAlgo(ApplicationContext context, DockingMode dockingMode);
	public abstract Algo createPipelinedDockingAlgo(ApplicationContext context, DockingMode dockingMode);
}
