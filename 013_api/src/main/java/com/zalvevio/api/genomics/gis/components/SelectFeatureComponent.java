/*
 * Shows a checkbox-style "Create annotation tracks" option wrapped around a feature-selection
 * panel, and keeps it two-way synchronised with a SelectFeatureComponentModel. User edits to the
 * checkbox or the selection are written into the model. Model change events redraw the whole view
 * through updateViewFromModel. A guard flag stops the widget listeners from writing back the
 * values that the refresh itself sets. The listeners are registered before the first refresh, so
 * the view starts out matching the model.
 */
package com.zalvevio.api.genomics.gis.components;

import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.OptionalComponent;
import com.zalvevio.api.free.gui.components.OptionalComponentFactory;
import com.zalvevio.api.free.gui.components.SelectFeaturePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectFeatureComponent extends JPanel {

    private static final long serialVersionUID = 1L;
    private final OptionalComponent<SelectFeaturePanel> createOptional;
    private SelectFeatureComponentModel model;
    /**
     * True only while updateViewFromModel copies model state into the widgets. The setters there
     * fire the panel's change and action listeners, and without this flag those listeners would
     * push half-updated widget state back into the model.
     */
    private boolean isUpdatingViewFromModel = false;

    public SelectFeatureComponent(final SelectFeatureComponentModel model) {
        setLayout(new BorderLayout());
        this.model = model;
        SelectFeaturePanel featurePanel = new SelectFeaturePanel(model.getManager(), false);
        createOptional = OptionalComponentFactory.createOptional("Create annotation tracks", featurePanel);
        createOptional.setToolTipText("A track will be created for each selected annotation type");
        StandardLayout sl = new StandardLayout();
        sl.addRubberComp(createOptional, false);
        ((SelectFeaturePanel)createOptional.getComponent()).addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(isUpdatingViewFromModel) {
                    return;
                }
                // A LinkedHashSet keeps the panel's selection order. The model then removes any
                // type that no longer occurs in the current sequences.
                Set<String> featureTypes = new LinkedHashSet<String>(Arrays.asList(((SelectFeaturePanel)createOptional.getComponent()).getSelectedFeatures()));
                model.setFeatureTypes(featureTypes);
            }
        });
        createOptional.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(isUpdatingViewFromModel) {
                    return;
                }
                // This fires the model's change event first, which refreshes this view through the
                // model listener. Action listeners are notified afterwards.
                model.setCreateFeatureTracks(createOptional.isSelected());
                model.fireActionEvent();
            }
        });

        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateViewFromModel();
            }
        });
        // Initial sync, done after all listeners are attached so that later model changes also
        // reach the view.
        updateViewFromModel();
        add(sl, BorderLayout.CENTER);
    }

    private void updateViewFromModel() {
        isUpdatingViewFromModel = true;
        createOptional.setSelected(model.isCreateFeatureTracks());
        ((SelectFeaturePanel)createOptional.getComponent()).setSelectedFeatures(model.getFeatureTypes().toArray(new String[0]));
        Set<String> available = model.getAvailableFeatureTypes();
        ((SelectFeaturePanel)createOptional.getComponent()).setAvailableFeatures(available);
        // If the current sequences yield no feature types, for example when no sequences are set,
        // the option is disabled.
        createOptional.setEnabled(!available.isEmpty());
        isUpdatingViewFromModel = false;
    }
}
