/*
 * Rename parameters for objects, offering every ObjectNameToken as a search guide for the name
 * text fields after converting them with RenameSearchGuides.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.List;

public class RenameObjectParameters extends AbstractRenameParameters {
	public static final String CLASS_KEY = "rename_elements_params";

	public RenameObjectParameters( AlgoParameters parameters ) {
		super( parameters );
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	protected List<SearchGuide> getNameSearchGuides() {
		List<ObjectNameToken> all = ObjectNameToken.getAll();
		return RenameSearchGuides.getAsSearchGuides( all );
	}
}
