/*
 * Narrows ServerAlgoCommand for algorithm-backed commands: subclasses must supply a new instance
 * and the algorithm. Context access, naming and init pass through to the parent unchanged, and
 * context lookup is final so subclasses cannot replace it.
 */
package com.zalvevio.server.api.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.algo.ServerAlgoCommand;

public abstract class AbstractServerAlgoCommand extends ServerAlgoCommand {

	public static int counter;
	
	@Override
	public abstract ServerCommand createInstance();

	@Override
	public abstract Algo getAlgorithm();

	@Override
	protected final ApplicationContext getApplicationContext() {
		return super.getApplicationContext();
	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public void init(ApplicationContext applicationContext) {		
		super.init(applicationContext);
	}
}
