/*
 * Shows a parameter panel with one GraphInfoComponent for each info provider of a
 * SubSequenceInfoModel. The panel is built lazily and only once. The constructor, getComponent and
 * updateUI all call createUI first, so any of them can run first. updateUI refreshes every
 * component.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import javax.swing.JComponent;

/**
 * View that installs the UI from the SubSequenceInfoModel.
 */
public class SequenceInfoView extends SidePanelView {

    private static final long serialVersionUID = -83289799779625430L;

    /**
     * The panel holding all the components.
     */
    private ParameterPanel panel;
    private GraphInfoComponent[] components;

    public SequenceInfoView(SubSequenceInfoModel model) {
        super(model);
        createUI();
    }

    private void createUI() {
        // Providers are read only on the first build, so providers the model returns later are not
        // shown.
        if (panel == null) {
            panel = new ParameterPanel();
            InfoProvider[] dataProviders = ((SubSequenceInfoModel) getModel()).getDataProviders();
            components = new GraphInfoComponent[dataProviders.length];
            boolean isSimple = false;
            // With exactly one provider, the model title is set to that provider's name and the
            // component is built in simple mode. With zero providers the panel stays empty and
            // updateUI loops over nothing.
            if (dataProviders.length == 1) {
                isSimple = true;
                ((SubSequenceInfoModel) getModel()).setTitle(dataProviders[0].getName());
            }
            for (int i = 0; i < dataProviders.length; i++) {
                components[i] = new GraphInfoComponent((SubSequenceInfoModel) getModel(), dataProviders[i].getId(), isSimple);
                panel.addPair(components[i]);
            }
        }
    }

    @Override
    public JComponent getComponent() {
        createUI();
        return panel;
    }

    @Override
    public void updateUI(SidePanelModel m) {
        createUI();
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                components[i].setUI();
            }
        }
    }
}
