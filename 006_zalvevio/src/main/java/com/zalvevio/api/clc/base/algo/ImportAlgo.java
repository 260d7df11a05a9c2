/*
 * Contract for an import algorithm: it names the ClcObject types it imports, or reports that it
 * accepts all types, and gives a files key and the parameter interpreters for a set of parameters.
 * Default methods supply shared iterate and channel strategy instances and an empty set of
 * auto-import exclude keys, and implementers may override any of them.
 */
package com.zalvevio.api.clc.base.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.clc.base.workflow.control.importer.DefaultImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.DefaultImporterChannelStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImporterChannelStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Collections;

public interface ImportAlgo {


	Collection<? extends Class<? extends ClcObject>> getImportTypes();


	boolean canImportAllTypes();


	String getFilesKey();


	Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters pars);


	default ImportSimpleIterateStrategy getSimpleIterateStrategy() {
		return DefaultImportSimpleIterateStrategy.DEFAULT_INSTANCE;
	}


	default ImporterChannelStrategy getChannelStrategy() {
		return DefaultImporterChannelStrategy.DEFAULT_INSTANCE;
	}


	/**
	 * Collections.emptySet is immutable, so callers must not add to the returned set.
	 */
	default Collection<? extends String> getAutoImportExcludeKeys() {
		return Collections.emptySet();
	}


}
