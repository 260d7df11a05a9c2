/*
 * Menu action named Refresh that calls refresh on a MetadataAssociationModel. Its class key
 * differs from the refresh action built inside MetadataAssociationsModel.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;

import java.awt.event.ActionEvent;

class RefreshAction extends DefaultClcAction {
	private static final long serialVersionUID = 1L;

	final MetadataAssociationModel model;

    RefreshAction(final MetadataAssociationModel model) {
        this.model = model;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception {
        model.refresh();
    }

    @Override
    public String getName() {
        return "Refresh";
    }

    @Override
    public String getClassKey() {
        return "metadata association refresh";
    }
}
