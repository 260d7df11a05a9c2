/*
 * On click, creates the model's inner RefreshWorker and calls execute on it.
 */
package com.zalvevio.plugins.editors.structural;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshClickListener implements ActionListener {

    final MetadataAssociationModel model;

    RefreshClickListener(final MetadataAssociationModel model) {
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        model.new RefreshWorker().execute();
    }

}
