/*
 * Implements the facade's two factory methods by building Plants or PlantsGrid from the given
 * activity and docking setup, with a new instance per call.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldFacade;

public class ForceFieldFacadeImpl extends ForceFieldFacade {

	@Override
	public ForceField createPlantsForceField(BindingSiteSetup dockingSetup, Activity activity) {
		return new Plants(activity, dockingSetup);
	}

	@Override
	public ForceField createPlantsGridForceField(BindingSiteSetup dockingSetup, Activity activity) {
		// The grid variant always receives the fixed value 0.3.
		return new PlantsGrid(activity, dockingSetup, 0.3);
	}

}
