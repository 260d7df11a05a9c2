/*
 * Builds the collapsible side-panel editor for a font: a font-name combo, a size combo, bold and
 * italic check boxes and, when a color wrapper is given, a text-color picker. Each control's
 * listener writes straight into the FontEditWrapper, and updateUI copies the wrapper's values back
 * into the controls. Listeners are attached before the initial selection is set, so building the
 * view pushes the current values back to the wrapper. A wrapper that ignores unchanged values, as
 * FontModel does, turns that into no-ops.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FontView extends FlippingTitleComponent {
    private static final long serialVersionUID = 2500004154036576267L;
    /**
     * Source and target of every control's value; the optional color wrapper is captured only by
     * the picker.
     */
    private final FontEditWrapper wrapper;

    /**
     * Combobox for setting the font size
     */
    private final JComboBox<String> fontField;
    private final JComboBox<String> fontName;
    private final JCheckBox fontBold, fontItalic;
    private final SidePanelModelViewSynchronizer.ColorPicker textColor;
    private final JPanel panel;

    public FontView(FontEditWrapper wrapper, String title) {
        this(wrapper, null, title);
    }
    /**
     * A null colorWrapper leaves out the text-color row and leaves textColor null.
     */
    public FontView(FontEditWrapper wrapper, final FontEditColorWrapper colorWrapper, String title) {
        super(title, new JPanel(), 15, true, true);
        this.panel = (JPanel) getComponent();
        this.wrapper = wrapper;

        fontField = new JComboBox<String>(FontSettings.POSSIBLE_SIZES);
        fontField.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Size entries are numeric strings, so the selected text parses directly to the
                // point size.
                Integer val = Integer.parseInt((String) fontField.getSelectedItem());
                wrapper.setFontSize(val);
            }
        });
        int fontSize = wrapper.getFontSize();
        int index = 0;
        // Linear search for the wrapper's size in POSSIBLE_SIZES; a size of 12 stops at index 3.
        for(; index < FontSettings.POSSIBLE_SIZES.length &&
                fontSize != Integer.parseInt(FontSettings.POSSIBLE_SIZES[index]); index++){}
        fontField.setSelectedIndex(index);

        fontName = new JComboBox<String>(FontSettings.getFontNames());
        fontName.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                int index = fontName.getSelectedIndex();
                // getSelectedIndex returns -1 when nothing is selected, and that value must not
                // reach setFontIndex.
                if(index != -1) {
                    wrapper.setFontIndex(index);
                }
            }
        });
        fontName.setSelectedIndex(wrapper.getFontIndex());
        fontName.setPreferredSize(new Dimension(150, 25));
        fontBold = new JCheckBox("Bold");
        fontBold.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Any state change other than DESELECTED counts as checked.
                boolean sel = itemEvent.getStateChange() != ItemEvent.DESELECTED;
                wrapper.setBold(sel);
            }
        });
        fontBold.setSelected(wrapper.getIsBold());
        fontItalic = new JCheckBox("Italic");
        fontItalic.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                boolean sel = itemEvent.getStateChange() != ItemEvent.DESELECTED;
                wrapper.setItalic(sel);
            }
        });
        fontItalic.setSelected(wrapper.getIsItalic());
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx =1;
        panel.add(new JLabel("Font "), c);
        // REMAINDER ends the row after this component, so the label and combo share one row. Every
        // later add reuses these constraints, which gives bold, italic and the color row a line
        // each.
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(fontName, c);
        // Fresh constraints reset gridwidth, so the size label starts a new row beside its combo.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx =1;
        panel.add(new JLabel("Font size "), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(fontField, c);
        panel.add(fontBold, c);
        panel.add(fontItalic, c);
        if(colorWrapper != null) {
            textColor = new SidePanelModelViewSynchronizer.ColorPicker("Text color") {
                private static final long serialVersionUID = 1L;

                @Override
                public void modelChanged()
                {
                    // modelChanged pulls the color from the wrapper into the picker, and
                    // componentChanged pushes the user's pick back.
                    setColor(colorWrapper.getColor());
                }
                @Override
                public void componentChanged()
                {
                    colorWrapper.setColor(getColor());
                }
            };
            panel.add(NodeSettingsView.createColorComponent(textColor, new JLabel("Text color")), c);
        } else {
            textColor = null;
        }
        setOpen(false);
    }
    public JPanel getPanel() {
        return panel;
    }
    @Override
    public void updateUI() {
        // Guards against calls made before the constructor has assigned the controls, while they
        // are still null.
        if(fontField == null)
            return;
        int fontSize = wrapper.getFontSize();
        int index = 0;
        for(; index < FontSettings.POSSIBLE_SIZES.length &&
                fontSize != Integer.parseInt(FontSettings.POSSIBLE_SIZES[index]); index++){}
        fontField.setSelectedIndex(index);
        fontName.setSelectedIndex(wrapper.getFontIndex());
        fontBold.setSelected(wrapper.getIsBold());
        fontItalic.setSelected(wrapper.getIsItalic());
        if(textColor != null)
            textColor.modelChanged();
    }

    public interface FontEditWrapper {
        public int getFontSize();
        public boolean getIsBold();
        public boolean getIsItalic();
        public int getFontIndex();
        public void setFontSize(int size);
        public void setBold(boolean bold);
        public void setItalic(boolean italic);
        public void setFontIndex(int index);
    }

    public interface FontEditColorWrapper {
        public void setColor(Color c);
        public Color getColor();
    }
}
