/*
 * Adds a restriction-site feature for the clicked enzyme site to the sequence, after asking for
 * permission to change features. The change is recorded with a history entry that names the
 * enzyme.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.actions.RestrictionSiteFragmentFinder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddCutAsAnnotationAction extends AbstractSequenceCutterAction {

	private static final long serialVersionUID = 4583603964704606171L;

	protected void execute(ActionEvent e) {
                // If permission is refused the action stops and the sequence is not changed.
                if(!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_CHANGE_FEATURES, site.sequence, manager.getCurrentMainFrame())) {
                        return;
                }
		List<Feature> featureList = new ArrayList<>(); 
		// A fresh empty map is passed for each call, so no state is shared between features
		// created here.
		featureList.add(RestrictionSiteFragmentFinder.createFeature(site.sequence, site.cutter, site.hit, new HashMap<>())); 
                
                HistoryEntry hisEntry = new HistoryEntry("Restriction site annotation added", manager);
                hisEntry.addParameterEntry("Enzyme", site.cutter.getName());
		// A single addFeatures call with the history entry records the addition as one change.
		site.sequence.addFeatures(featureList, hisEntry, "add restriction annotation"); 
	}

        @Override
	public int getPreferredMenuLocation() {
		return 15;
	}

        @Override
	public String getName() {
		return "Add as Annotation";
	}

        @Override
	public double getVersion() {
		return 1.0;
	}

        @Override
	public String getClassKey() {
		return "AddCutAsAnnotationAction"; //$NON-NLS-1$
	}
}
