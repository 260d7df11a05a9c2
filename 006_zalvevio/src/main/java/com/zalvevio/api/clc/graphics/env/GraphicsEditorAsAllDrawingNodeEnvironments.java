/*
 * Implements every drawing-node environment on top of a GraphicsEditor. Editor-backed operations
 * (zoom mode, scroll pane, repaint, tooltips and the workbench manager) go through getEditor,
 * which fails fast while no editor has been set. Plot and font queries return fixed defaults that
 * subclasses override. It also supplies a legend environment that copies legend position changes
 * into the plot side panel, and a modal dialog for editing a text string.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.AllDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.graph.LayoutSettingListener;
import com.zalvevio.api.clc.graphics.graph.PlotMutationContext;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;
import com.zalvevio.api.clc.graphics.legend.EditorInteractiveLegendEnvironment;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class GraphicsEditorAsAllDrawingNodeEnvironments implements AllDrawingNodeEnvironments {

    /**
     * Not final, so the no-argument constructor plus setEditor can fill it in later; it is null
     * until then.
     */
    private GraphicsEditor editor;

    public GraphicsEditorAsAllDrawingNodeEnvironments(GraphicsEditor editor) {
        this.editor = editor;
    }

    public GraphicsEditorAsAllDrawingNodeEnvironments() {

    }

    public void setEditor(GraphicsEditor editor) {
		this.editor = editor;
	}

    /**
     * Single gate for editor access: throws IllegalStateException while the editor is still null,
     * so callers fail with a clear message instead of a null dereference.
     */
    private GraphicsEditor getEditor() {
    	if(editor == null) {
    		throw new IllegalStateException("The editor has not been set");
    	}

		return editor;
	}

    /**
     * Each call returns a new context whose application context is the editor's workbench manager,
     * looked up when it is asked for.
     */
    public PlotMutationContext getPlotMutationContext() {
        return new WorkbenchPlotMutationContext();
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean isEditEnabled() {
        return true;
    }

    public boolean isAnyZoomMode() {
        GraphicsEditor editor = getEditor();
        return editor.getBaseMouseMode().isAnyZoomMode();
    }

    public boolean hasScrollPane() {
        GraphicsEditor editor = getEditor();
        return editor.getScrollPane() != null;
    }

    public void repaint() {
        GraphicsEditor editor = getEditor();
        editor.repaint();
    }

    /**
     * Defaults from here on: the shared default string font, font-name changes ignored, no plot or
     * per-plot settings (null), layout listeners discarded, and no function plot.
     */
    public Font getFont() {
        return StringNode.DEFAULT_FONT;
    }

    public void setFontName(String fontName) {
    }

    public PlotSettings getPlotSettings() {
        return null;
    }

    public SinglePlotSetting getSinglePlotSetting(int plotIndex) {
        return null;
    }

    public void addLayoutSettingListener(LayoutSettingListener listener) {
    }

    public boolean isFunctionPlot() {
        return false;
    }

    /**
     * Converts the event with ClcMouseEvent.cast and builds the position from its double
     * coordinates.
     */
    public RelativeMousePosition getMousePosition(MouseEvent e) {
        ClcMouseEvent clcMouseEvent = ClcMouseEvent.cast(e);
        double x = clcMouseEvent.getDoubleX();
        double y = clcMouseEvent.getDoubleY();
        return new RelativeMousePosition(x, y);
    }

    public void setToolTip(Object source, double x, double y, String text) {
    	GraphicsEditor editor = getEditor();
        editor.setToolTip(source, x, y, text);
    }

    public void removeToolTip(Object source) {
    	GraphicsEditor editor = getEditor();
        editor.removeToolTip(source);
    }

    /**
     * Returns a new legend environment on each call, bound to the editor field as it is at that
     * moment.
     */
    public InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
        return new PlotEditorInteractiveLegendEnvironment(editor);
    }

    private class PlotEditorInteractiveLegendEnvironment extends EditorInteractiveLegendEnvironment {
        public PlotEditorInteractiveLegendEnvironment(GraphicsEditor editor) {
            super(editor);
        }

        @Override
		protected void onLegendPositionChanged(ChildDrawingNode legendContainer, int newPosition) {
            // Runs the base handling first, then copies the new position into the side panel
            // model; the cast requires the outer editor to be an AbstractPlotEditor.
            super.onLegendPositionChanged(legendContainer, newPosition);

            AbstractPlotEditor.SidePanelModels sidePanelModels = ((AbstractPlotEditor) GraphicsEditorAsAllDrawingNodeEnvironments.this.editor).getSidePanelModels();
            DefaultPlotSidePanelModel plotSidePanelModel = sidePanelModels.plotSidePanelModel;

            // Keep the side panel in sync with the new legend position
            plotSidePanelModel.setLegendPosition(newPosition);
        }
    }

    /**
     * Opens a modal "Change text" dialog seeded with s. It returns the edited text on OK, or null
     * when the dialog closes any other way, because only confirmPressed fills the holder.
     */
    public String editString(String s) {
        final JTextField tf = new JTextField(s);
        // Sizes the field to the current text, e.g. "Axis" gives 4 columns.
        tf.setColumns(s.length());
        // A holder is needed because the anonymous dialog can only capture effectively final
        // locals; it starts at null, which becomes the result on cancel.
        final AtomicReference<String> resultHolder = new AtomicReference<>(null);

        JFrame currentMainFrame = getManager().getCurrentMainFrame();
        ClcDialog dialog = new ClcDialog(currentMainFrame, "OK", "Cancel", null) {
            private static final long serialVersionUID = 1785306896867680755L;

            @Override
            protected void confirmPressed() {
                String newString = tf.getText();
                resultHolder.set(newString);
                super.confirmPressed();
            }
            @Override
            protected void cancelPressed() {
                super.cancelPressed();
            }
        };
        dialog.setTitle("Change text");
        dialog.setComponent(tf);
        dialog.pack();
        dialog.setLocationRelativeTo(currentMainFrame);
        // Modal, so setVisible below returns only after the dialog closes, and the holder is read
        // afterwards.
        dialog.setModal(true);
        dialog.setVisible(true);
        String result = resultHolder.get();
        return result;
    }

    private WorkbenchManager getManager() {
        GraphicsEditor editor = getEditor();
        return editor.getManager();
    }
    private class WorkbenchPlotMutationContext implements PlotMutationContext {
        public ApplicationContext getApplicationContext() {
            return getManager();
        }
    }

}
