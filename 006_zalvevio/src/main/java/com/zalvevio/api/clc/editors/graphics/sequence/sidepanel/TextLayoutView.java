package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Side panel view for a TextLayoutModel, with controls for text size, font and bold.
 */
public class TextLayoutView extends SidePanelView {

    private static final long serialVersionUID = 2661626104049596237L;
    /**
     * The panel holding all the components.
     */
    private ParameterPanel panel = null;
    private JCheckBox isBoldBox;
    private JComboBox<String> fontNameBox;
    private JComboBox<String> textSizeBox;
    /**
     * if true then the font will be included in the panel.
     */
    private boolean includeFont = true;
    /**
     * if true then the bold box will be included.
     */
    private boolean includeBold = true;

    public TextLayoutView(TextLayoutModel model) {
        super(model);
        createUI();
    }

    /**
     * isBoldBox exists from the constructor on, because createUI runs there.
     */
    public void setBoldText(String s) {
        isBoldBox.setText(s);
    }

    /**
     * Set if the bold will be included in the panel.
     */
    public void setIncludeBold(boolean b) {
        // The panel is rebuilt at once, adding or removing the control.
        includeBold = b;
        fillPanel();
    }

    /**
     * Sets if the font will be included in the panel.
     */
    public void setIncludeFont(boolean b) {
        includeFont = b;
        fillPanel();
    }

    /**
     * Creates the panel and the components.
     */
    private void createUI() {
        if (panel == null) {
            isBoldBox = new JCheckBox("Bold");
            // A check box ChangeListener also fires on rollover and press. setBold ignores calls
            // that pass the value it already has.
            isBoldBox.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    ((TextLayoutModel) getModel()).setBold(isBoldBox.isSelected());
                }
            });
            fontNameBox = new JComboBox<>(((TextLayoutModel) getModel()).getFontNames());
            // Item events come in pairs, deselect then select. Both send the current index, and
            // the model ignores the repeat.
            fontNameBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent evt) {
                    ((TextLayoutModel) getModel()).setFontNumber(fontNameBox.getSelectedIndex());
                }
            });

            // A fixed width of 150 keeps long font names from widening the panel, while the
            // natural height is kept.
            fontNameBox.setPreferredSize(new Dimension(150, (int) fontNameBox.getPreferredSize().getHeight()));

            textSizeBox = new JComboBox<>(((TextLayoutModel) getModel()).getTextSizeNames());
            textSizeBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent evt) {
                    TextLayoutModel sm = (TextLayoutModel) getModel();
                    int textSizeIndex = textSizeBox.getSelectedIndex();
                    // This works because the box lists the labels from getTextSizeNames in
                    // TEXT_SIZES order.
                    sm.setTextSize(textSizeIndex);
                }
            });

            // The panel must be assigned before fillPanel. fillPanel calls createUI, which would
            // otherwise recurse.
            panel = new ParameterPanel();
            fillPanel();
        }

    }

    private void fillPanel() {
        createUI();
        // Clearing first lets repeated calls rebuild the panel without adding duplicate rows.
        panel.removeAll();
        panel.addPair(new ParameterPair("Text size", textSizeBox));
        if (includeFont) {
            // A "Font" label with no control of its own, followed by the combo box on its own row.
            panel.addPair(new ParameterPair("Font", null));
            panel.addPair(fontNameBox);
        }
        if (includeBold) {
            panel.addPair(isBoldBox);
        }
    }

    /**
     * @return a ParameterPanel that contains all the components needed to change the settings of the model.
     */
    @Override
    public JComponent getComponent() {
        createUI();
        return panel;
    }

    @Override
    public void updateUI(SidePanelModel m) {
        createUI();
        // Setting the controls fires their listeners back into the model. The model setters ignore
        // values that did not change, so no new events result.
        isBoldBox.setSelected(((TextLayoutModel) getModel()).isBold());
        fontNameBox.setSelectedIndex(((TextLayoutModel) getModel()).getFontNumber());
        textSizeBox.setSelectedIndex(((TextLayoutModel) getModel()).getTextSize());
    }
}
