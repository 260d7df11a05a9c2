/*
 * Supplies one shared instance of an abstract factory for the alglets and the track match-consumer
 * index. The instance is an implementation class named by a string, loaded by reflection through
 * the thread's context class loader. If loading fails, the error is logged and getInstance returns
 * null.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

public abstract class AssemblyCellAlgoFacade {
	
	/**
	 * Built once, during class initialization. When createInstance fails it stays null for the
	 * life of the class, so every getInstance call returns null.
	 */
	private static final AssemblyCellAlgoFacade INSTANCE = createInstance();

	private static AssemblyCellAlgoFacade createInstance() {
		try {
			Class<?> clazz = Class.forName(
								"com.zalvevio.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacadeImpl", 
								true, Thread.currentThread().getContextClassLoader());
			Object instance = clazz.getDeclaredConstructor().newInstance();
			return (AssemblyCellAlgoFacade)instance;
		}
		catch(ReflectiveOperationException exc) {
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacadeImpl", exc);
			return null;
		}
	}
	
	public static AssemblyCellAlgoFacade getInstance() {
		return INSTANCE;
	}
	
	public abstract FastaDumperAlglet createFastaDumperAlglet();
	
	public abstract ReadGrouperAlglet createReadGrouperAlglet();
	
	public abstract ReadMapperAlglet createReadMapperAlglet();
	
	public abstract CasReaderAlglet createCasReaderAlglet();

	public abstract CasReaderAlglet createCasReaderAlglet(Mapper<Integer, Boolean> andReflexive);
	
	public abstract TrackMatchConsumerIndex createTrackMatchConsumerIndex(Genome genome) throws InterruptedException;
}
