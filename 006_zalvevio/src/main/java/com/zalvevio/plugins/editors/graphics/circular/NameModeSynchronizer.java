/*
 * Keeps one label name mode shared between the feature layout and each info provider that supports
 * name modes in a sequence editor. A private property is seeded from the feature name mode. Info
 * listeners and a side panel listener copy any source's changed mode into that property. A change
 * listener on the property then pushes the value back out to the providers and the feature layout.
 * Sources whose mode is NONE are neither read nor written, so hiding labels on one source never
 * hides or shows them on another.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.NameModeInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Helper class for synchronizing name mode settings between features and info
 * providers in circular view.
 */
public class NameModeSynchronizer {

    // No instances
    private NameModeSynchronizer() {
    }

    /**
     * Call cleanup on the returned object when the editor goes away; it is the handle for removing
     * the side panel and info listeners registered here.
     */
    public static Cleanupable setupNameModeSynchronization(
            final SequenceTypeEditorModel editorModel) {
        final Property<NameMode> nameMode = new DefaultProperty<>("nameMode",
                NameMode.class);
        final FeatureLayoutModel featureLayoutModel = editorModel
                .getFeatureLayoutModel();
        SequenceInfoModel sequenceInfoModel = editorModel
                .getSequenceInfoModel();

        // Collects the models of the NameModeInfoProvider instances among the data providers. The
        // provider array is read only once, here, so the set of synchronized providers is fixed
        // for the life of the returned Cleanupable.
        final List<NameModeInfoProviderModel> nameModeInfoProviderModels = new ArrayList<>();
        for (InfoProvider infoProviderModel : sequenceInfoModel
                .getDataProviders()) {
            if (infoProviderModel instanceof NameModeInfoProvider) {
                nameModeInfoProviderModels.add(((NameModeInfoProvider) infoProviderModel)
                        .getInfoProviderModel());
            }
        }

        // Set things up for all info providers and features
        nameMode.setValue(featureLayoutModel.getFeatureNameMode()
                .asNameMode());
        // Listeners are stored by provider id so that cleanup can look up the exact instance each
        // provider was given.
        final Map<String, InfoListener> infoListeners = new HashMap<>();
        for (final NameModeInfoProviderModel infoProviderModel : nameModeInfoProviderModels) {
            InfoListener infoListener = new InfoListener() {
                @Override
                public void graphChanged(boolean userStateChanged) {

                    // Adopts the provider's mode only when both the shared value and the provider
                    // show labels. A provider switched from STACKED to STACKED_SEQUENCE_ORDER
                    // moves the shared value to STACKED_SEQUENCE_ORDER, while a provider switched
                    // to NONE leaves it unchanged.
                    if (nameMode.getValue() != NameMode.NONE
                            && infoProviderModel.getNameMode() != NameMode.NONE) {
                        nameMode.setValue(infoProviderModel.getNameMode());
                    }
                }

                @Override
                public void changeEnding() {

                }

                @Override
                public void changeStarting() {

                }

                @Override
                public void colorsChanged() {

                }
            };
            if (infoProviderModel instanceof AbstractInfoProviderModel) {
                infoProviderModel.addInfoListener(infoListener);
            } else {
                infoProviderModel.addInfoListener(infoListener);
            }
            infoListeners.put(infoProviderModel.getId(), infoListener);
        }
        final SidePanelListener spl = new SidePanelListener() {

            /// The feature name mode may have changed. Update the name mode model accordingly
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                NameMode nm = nameMode.getValue();
                NameMode fnm = featureLayoutModel.getFeatureNameMode()
                        .asNameMode();
                // Only if something shows labels is this interesting
                if (nm != NameMode.NONE && fnm != NameMode.NONE) {
                    nameMode.setValue(fnm);
                }
            }
        };
        // Feature mode changes arrive as side panel events rather than info callbacks, so features
        // need this separate listener.
        featureLayoutModel.addSidePanelListener(spl, false);

        // Now add listener to update the info and features on name mode change
        nameMode.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // A NONE shared value is never propagated, so synchronization alone never hides
                // labels on any source.
                NameMode nm = nameMode.getValue();
                if (nm == NameMode.NONE) {
                    return;
                }
                for (NameModeInfoProviderModel infoProviderModel : nameModeInfoProviderModels) {
                    // Only providers that already show labels are switched, so hidden providers
                    // stay hidden.
                    if (infoProviderModel.getNameMode() != NameMode.NONE) {
                        infoProviderModel.setNameMode(nm);
                    }
                }
                FeatureNameMode fm = featureLayoutModel.getFeatureNameMode();
                NameMode fnm = fm.asNameMode();
                // Features change only if they show labels and their mode differs;
                // FeatureNameMode.from converts the shared NameMode back to the feature enum.
                if (fnm != NameMode.NONE && nm != fnm) {
                    featureLayoutModel.setFeatureNameMode(FeatureNameMode.
                            from(nm));
                }
            }
        });

        // Finally return something to cleanup listeners when their owner is gone
        return new Cleanupable() {
            @Override
            public void cleanup() {
                featureLayoutModel.removeSidePanelListener(spl);
                // Each info listener is found again by the provider id it was stored under during
                // setup.
                for (NameModeInfoProviderModel infoProviderModel : nameModeInfoProviderModels) {
                    infoProviderModel.removeInfoListener(infoListeners.
                            get(infoProviderModel.getId()));
                }
            }
        };
    }
}
