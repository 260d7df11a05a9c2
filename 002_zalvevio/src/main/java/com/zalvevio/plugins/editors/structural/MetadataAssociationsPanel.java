/*
 * Wraps a vertically stacked JPanel that mirrors the state of a MetadataAssociationsModel: a
 * progress label while refreshing, one info component per association model after success, a
 * failure label after failure, and nothing for any other state. create constructs the panel, then
 * registers a RefreshListener and renders once, so the panel is already filled when returned and
 * is rebuilt on every model change.
 */
package com.zalvevio.plugins.editors.structural;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MetadataAssociationsPanel {

    private final MetadataAssociationsModel model;
    private final JPanel panel;

    /**
     * Uses a factory so the listener that references this panel is registered only after the
     * constructor has finished.
     */
    static MetadataAssociationsPanel create(MetadataAssociationsModel model) {
        MetadataAssociationsPanel panel = new MetadataAssociationsPanel(model);
        panel.init();
        return panel;

    }

    private MetadataAssociationsPanel(MetadataAssociationsModel model) {
        this.model = model;
        this.panel = new JPanel();
        // PAGE_AXIS stacks the labels and the association components top to bottom.
        BoxLayout layout = new BoxLayout(this.panel, BoxLayout.PAGE_AXIS);
        this.panel.setLayout(layout);
    }

    private void init() {
        model.addChangeListener(new RefreshListener(this));
        refresh();
    }

    final void refresh() {
        // Each refresh starts from an empty panel, so old labels or info components never
        // accumulate.
        panel.removeAll();
        switch (model.getState()) {
            case REFRESHING:
                panel.add(new JLabel("Accessing metadata..."));
                break;
            case REFRESH_SUCCEEDED:
                // An empty list of association models leaves the panel empty after a successful
                // refresh.
                for (MetadataAssociationModel associationModel : model.getAssociationModels()) {
                    panel.add(MetadataInfoPanel.create(associationModel, panel).getComponent());
                }
                break;
            case REFRESH_FAILED:
                panel.add(new JLabel("Failed to access metadata"));
                break;
            default:
                break;
        }
        // revalidate lays out the replaced children and repaint redraws the area the removed
        // components covered.
        panel.revalidate();
        panel.repaint();
    }

    JPanel getPanel() {
        return panel;
    }

    class RefreshListener implements ChangeListener {

        final MetadataAssociationsPanel owner;

        RefreshListener(MetadataAssociationsPanel owner) {
            this.owner = owner;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            owner.refresh();
        }
    }
}
