/*
 * Supplies one shared RestrictionEnzymeDb, created by reflection in a static initializer from a
 * named implementation class, whose getDefaultList gives the default enzymes.
 */
package com.zalvevio.api.free.bioinformatics.cloning.enzymes;

import com.zalvevio.api.base.bioinformatics.cloning.enzymes.RestrictionEnzyme;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;

import java.util.List;

import org.slf4j.Logger;

public abstract class RestrictionEnzymeDb {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, FileUtil.class);

	private static RestrictionEnzymeDb instance = null;

	static {
		try {
			instance = (RestrictionEnzymeDb) Class.forName("com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionEnzymeDbImpl").getDeclaredConstructor()
					.newInstance();
		} catch (ReflectiveOperationException e) {
			// If loading or constructing the class fails, the error is logged and getInstance
			// returns null.
			LOGGER.error("Problem instantiating 'com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionEnzymeDbImpl'", e);
		}
	}

	public static RestrictionEnzymeDb getInstance() {
		return instance;
	}

	/*
	 * get default list of enzymes
	 */
	public abstract List<RestrictionEnzyme> getDefaultList();

}
