package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.MinimapPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Side panel view that shows the tree editor's minimap. The panel starts expanded.
 */
public class MinimapView extends SidePanelView {

    private static final long serialVersionUID = 5194123491929800318L;
    private final TreeEditorIF editor;
    private JPanel panel = null;
    private MinimapPanel minimapPanel;

    public MinimapView(TreeEditorIF editor) {
        super(new MinimapModel());
        this.editor = editor;
        getModel().setExpanded(true);
    }

    /**
     * Safe to call repeatedly. The minimap and its panel are created only on the first call.
     */
    private void createUI() {
        if (panel == null) {
            minimapPanel = new MinimapPanel(editor);
            panel = new JPanel();
            panel.add(minimapPanel, BorderLayout.CENTER);
        }
    }

    /**
     * Returns null until getComponent or updateUI has been called.
     */
    public MinimapPanel getMinimapPanel() {
        return minimapPanel;
    }

    /**
     * Returns the view component that is associated with this view Subclasses
     * should create the component in this method if it has not already been
     * created
     *
     * @return the view component
     */
    @Override
    public JComponent getComponent() {
        createUI();
        return panel;
    }

    /**
     * Update the UI to conform to the model
     */
    public void updateUI(SidePanelModel model) {
        // The model holds no settings, so updating only makes sure the UI exists.
        createUI();
    }
}
