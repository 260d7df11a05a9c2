/*
 * Adds the restriction site held in the context as a feature on its sequence, after asking the
 * user for permission to change features. It records the enzyme name in the history entry that
 * goes with the change.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.actions.RestrictionSiteFinder2;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddCutAsAnnotationAction extends AbstractSequenceCutterAction {



    protected void execute(ActionEvent actionEvent) {
        // If permission is refused, the action returns without changing anything.
        if (!PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_CHANGE_FEATURES, site.sequence, manager.getCurrentMainFrame())) {
            return;
        }

        List features = new ArrayList();
        // The list holds exactly one feature, built from the site's sequence, cutter and hit,
        // together with a new empty map.
        features.add(RestrictionSiteFinder2.createRestrictionSiteFeature(site.sequence, site.cutter, site.hit, new HashMap()));
        // The history entry carries the enzyme name as its Enzyme parameter and is passed to
        // addFeatures along with the feature list.
        HistoryEntry entry = new HistoryEntry("Restriction site annotation added", manager);
        entry.addParameterEntry("Enzyme", site.cutter.getName());
        site.sequence.addFeatures(features, entry, "add restriction annotation");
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
        return "AddCutAsAnnotationAction";
    }

    private static final long serialVersionUID = 4583603964704606171L;
}
