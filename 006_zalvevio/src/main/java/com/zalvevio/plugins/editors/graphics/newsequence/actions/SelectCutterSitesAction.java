/*
 * Selects every site of the clicked site's cutter on the same sequence. execute fetches the
 * per-cutter hit lists for the sequence from the info provider model and picks the list for this
 * cutter. It then wraps each hit as a RestrictionSite and selects them all in one call.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.List;

public class SelectCutterSitesAction extends AbstractSequenceCutterAction {

    private static final long serialVersionUID = 4898141559837545068L;

    @Override
    protected void execute(ActionEvent e) {
        final List<RestrictionHit>[] allHits = infoProviderModel.getCutsForSequence(site.sequence);
        // The array returned for the sequence is indexed by getCutterIndex, with one list per
        // cutter.
        final List<RestrictionHit> hits = allHits[infoProviderModel.getCutterIndex(site.cutter)];

        Object[] sites = new Object[hits.size()];
        for (int i = 0; i < sites.length; i++) {
            sites[i] = new RestrictionSite(site.cutter, hits.get(i), site.sequence);
        }
        editor.setSelected(true, sites);
    }

    public int getPreferredMenuLocation() {
        return 15;
    }

    public String getName() {
        // Relies on site having been set by setContext before the name is requested.
        return "Select All " + site.cutter.getName() + " Sites on Sequence";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "SelectCutterSitesAction";
    }

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
