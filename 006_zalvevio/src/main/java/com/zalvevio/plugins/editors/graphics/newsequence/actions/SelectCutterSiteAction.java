/*
 * Toggles the selection of one restriction site in a sequence editor. setContext reads the site's
 * current selection state to build the menu label, and execute flips that state.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;

public class SelectCutterSiteAction extends AbstractSequenceCutterAction {

    private static final long serialVersionUID = 4898141559837545068L;

    /**
     * Default label until setContext replaces it with a cutter-specific one.
     */
    private String name = "Select Site";

    public void setContext(SequenceTypeEditor editor, RestrictionSiteInfoProviderModel infoProviderModel, RestrictionSite site) {
        super.setContext(editor, infoProviderModel, site);
        // The label reflects the selection at setContext time, but execute re-reads the state
        // rather than trusting the label, so it always flips whatever the selection is at that
        // moment.
        if (editor.isSelected(site)) {
            name = "Deselect This " + site.cutter.getName() + " Site";
        } else {
            name = "Select This " + site.cutter.getName() + " Site";
        }
    }

    @Override
    protected void execute(ActionEvent e) {
        editor.setSelected(!editor.isSelected(site), site);
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    public String getName() {
        return name;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "SelectCutterSiteAction";
    }

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

}
