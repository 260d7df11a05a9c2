/*
 * Supplies the assembly editor's line-color settings panel, with one color picker for each kind of
 * row: reference, consensus, forward, reverse, paired and non-specific. Each picker writes the
 * chosen color into the shared AssemblyColorInfoProviderModel and repaints the editor. The model
 * drives the pickers the other way through its reload listener, so colors that are loaded or reset
 * show up in the panel. initWithEditor attaches the editor and a side-panel listener that greys
 * out the four read-class pickers whenever the assembly is colored by match. createClone builds a
 * fresh provider around a model clone for another assembly editor and wires it up the same way.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelView;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

public class AssemblyColorInfoProvider extends AbstractInfoProvider<AssemblyColorInfoProviderModel> implements LineColorInfoProvider {

    private final ColorPickerLabel mainColorPicker;
    private final ColorPickerLabel consensusColorPicker;
    private final ColorPickerLabel forwardColorPicker;
    private final ColorPickerLabel reverseColorPicker;
    private final ColorPickerLabel pairedendColorPicker;
    private final ColorPickerLabel multiHitColorPicker;
    private final StandardLayout lineColorPanel;
    /**
     * Set only by initWithEditor; every picker's colorChosen dereferences it, so initWithEditor
     * must run before the user can choose a color.
     */
    private FreeAssemblyEditor editor;

    public AssemblyColorInfoProvider(final WorkbenchManager manager, final AssemblyColorInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);
        // Registered before the pickers exist, so any later reload of the model, such as loading
        // saved state, is copied into the pickers by reloadFromInfoProviderModel.
        infoProviderModel.addReloadModelListener(this::reloadFromInfoProviderModel);
        // The picker starts from the model's default constant, not the model's current value; it
        // shows the stored color only after the model next reloads.
        this.mainColorPicker = new ColorPickerLabel(AssemblyColorInfoProviderModel.DEFAULT_MAIN_COLOR, "Choose reference color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setMainColor(newColor);
                editor.repaint();
            }
        };
        this.consensusColorPicker = new ColorPickerLabel(AssemblyColorInfoProviderModel.DEFAULT_CONSENSUS_COLOR, "Choose consensus color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setConsensusColor(newColor);
                editor.repaint();
            }
        };
        // The read-class pickers start from ColorTools constants; as with the others, a reload of
        // the model replaces them with the stored colors.
        this.forwardColorPicker = new ColorPickerLabel(ColorTools.GREEN, "Choose forward color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setForwardColor(newColor);
                editor.repaint();
            }
        };
        this.reverseColorPicker = new ColorPickerLabel(ColorTools.RED, "Choose reverse color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setReverseColor(newColor);
                editor.repaint();
            }
        };
        this.pairedendColorPicker = new ColorPickerLabel(ColorTools.BLUE, "Choose paired color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setPairedendColor(newColor);
                editor.repaint();
            }
        };
        this.multiHitColorPicker = new ColorPickerLabel(ColorTools.ORANGE, "Choose non-specific color", manager) {
            private static final long serialVersionUID = 94030395976110658L;

            @Override
            protected void colorChosen(final Color newColor) {
                infoProviderModel.setMultiHitColor(newColor);
                editor.repaint();
            }
        };
        // Rows are added in display order, each a caption label followed by its picker.
        this.lineColorPanel = new StandardLayout();

        this.lineColorPanel.addComps(new JLabel("Reference: "), this.mainColorPicker);
        this.lineColorPanel.addComps(new JLabel("Consensus: "), this.consensusColorPicker);
        this.lineColorPanel.addComps(new JLabel("Forward: "), this.forwardColorPicker);
        this.lineColorPanel.addComps(new JLabel("Reverse: "), this.reverseColorPicker);
        this.lineColorPanel.addComps(new JLabel("Paired: "), this.pairedendColorPicker);
        this.lineColorPanel.addComps(new JLabel("Non-specific matches: "), this.multiHitColorPicker);
    }

    /**
     * Attaches the editor that the pickers repaint. Calling it again adds another side-panel
     * listener.
     */
    public void initWithEditor(final FreeAssemblyEditor editor) {
        this.editor = editor;

        AssemblyEditorModel editorModel = editor.getEditorModel();
        AssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
        assemblyModel.addSidePanelListener(new AssemblySidePanelModelListener(assemblyModel));
        // Sets the enabled state at once, so the panel matches the current coloring mode before
        // any change event arrives.
        updateColorsEnabled(assemblyModel);
    }

    /**
     * Null colors in the model are skipped, so a picker keeps its previous color for any value the
     * model has not set.
     */
    private void reloadFromInfoProviderModel() {
        Color mainColor = this.infoProviderModel.getMainColor();
        if (mainColor != null) this.mainColorPicker.setColor(mainColor);

        Color consensusColor = this.infoProviderModel.getConsensusColor();
        if (consensusColor != null) this.consensusColorPicker.setColor(consensusColor);

        Color forwardColor = this.infoProviderModel.getForwardColor();
        if (forwardColor != null) this.forwardColorPicker.setColor(forwardColor);

        Color reverseColor = this.infoProviderModel.getReverseColor();
        if (reverseColor != null) this.reverseColorPicker.setColor(reverseColor);

        Color pairedendColor = this.infoProviderModel.getPairedendColor();
        if (pairedendColor != null) this.pairedendColorPicker.setColor(pairedendColor);

        Color multiHitColor = this.infoProviderModel.getMultiHitColor();
        if (multiHitColor != null) this.multiHitColorPicker.setColor(multiHitColor);
    }

    @Override
    public AssemblyColorInfoProvider createClone(final SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Returns null for any context that is not an assembly editor, and also when the model
        // declines to clone for that editor's model, so callers must handle null.
        if (!(canvasRendererContext instanceof FreeAssemblyEditor))
            return null;
        FreeAssemblyEditor sequenceClusterEditor = (FreeAssemblyEditor) canvasRendererContext;
        AssemblyEditorModel editorModel = sequenceClusterEditor.getEditorModel();
        AssemblyColorInfoProviderModel modelClone = this.infoProviderModel.createClone(editorModel);
        if (modelClone == null)
            return null;
        // The clone gets a new panel and new pickers bound to the cloned model, not to this
        // provider's model, and is attached to the new editor straight away.
        AssemblyColorInfoProvider clone = new AssemblyColorInfoProvider(getManager(), modelClone);
        clone.initWithEditor(sequenceClusterEditor);
        return clone;
    }

    @Override
    public Component getLineColorComponent() {
        return this.lineColorPanel;
    }

    @Override
    public String getName() {
        return this.infoProviderModel.getName();
    }

    @Override
    public String getId() {
        return this.infoProviderModel.getId();
    }

    private void updateColorsEnabled(final AssemblySidePanelModel assemblyModel) {
        // Only the forward, reverse, paired and non-specific pickers follow the color-by-match
        // setting; reference and consensus stay enabled either way. For example, with
        // color-by-match on, enabled is false and those four pickers are disabled.
        boolean enabled = ! AssemblyMatchColorSidePanelView.isColorByMatch(assemblyModel);
        this.forwardColorPicker.setEnabled(enabled);
        this.reverseColorPicker.setEnabled(enabled);
        this.pairedendColorPicker.setEnabled(enabled);
        this.multiHitColorPicker.setEnabled(enabled);
    }

    /**
     * Re-evaluates picker enablement on every side-panel change, whatever the event. It uses the
     * model captured at initWithEditor rather than the model passed to modelChanged.
     */
    private class AssemblySidePanelModelListener implements SidePanelListener {
        private final AssemblySidePanelModel assemblyModel;

        public AssemblySidePanelModelListener(AssemblySidePanelModel assemblyModel) {
            this.assemblyModel = assemblyModel;
        }

        @Override
        public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
            updateColorsEnabled(this.assemblyModel);
        }
    }

}
