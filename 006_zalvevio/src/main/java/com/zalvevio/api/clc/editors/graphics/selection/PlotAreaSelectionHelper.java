package com.zalvevio.api.clc.editors.graphics.selection;

import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.free.editors.framework.MouseMode;

/**
 * Helper class for adding an area selection to an AbstractPlotContentNode.
 * <p/>
 * Selections are only made while the environment reports that the user is selecting.
 */
public class PlotAreaSelectionHelper {
    /**
     * The node is built on this same selection, so it draws what the mouse listeners build.
     */
    private final PlotAreaSelection areaSelection = new PlotAreaSelection();
    private final PlotAreaSelectionNode areaSelectionNode = new PlotAreaSelectionNode(areaSelection);

    private final Environment environment;

    public PlotAreaSelectionHelper(Environment environment) {
        this.environment = environment;
    }

    /**
     * Selecting happens only while the editor's mouse mode is SELECT_MODE.
     */
    public PlotAreaSelectionHelper(AbstractGraphicsEditor<?> editor) {
        this(new GraphicsEditorAsEnvironment(editor));
    }

    /**
     * Get the helper's SelectionNode for drawing on top of something.
     * <p/>
     * This SelectionNode has been initialized with the Selection that the SelectionHelper's enableOn-method
     * will 'fill up' when the user makes selections.
     *
     * @return the helper's SelectionNode
     */
    public ChildDrawingNode getSelectionNode() {
        return areaSelectionNode;
    }

    /**
     * Enable the SelectionHelper to act upon mouse events on the given AbstractPlotContentNode.
     *
     * @param contentNode the content node to enable the Helper on
     */
    public void enableOn(AbstractPlotContentNode contentNode) {
        // isSelecting is asked again on every press and release, so mode changes take effect
        // without re-enabling. Each call makes a listener with its own state, but all of them
        // drive the one shared selection.
        PlotMouseListener listener = new PlotMouseListener(areaSelection, environment::isSelecting);

        contentNode.addMouseListener(listener);
        contentNode.addMouseInputListener(listener);
    }

    /**
     * Clears the current selection.
     */
    public void clearSelection() {
        // The listener's state is not reset here; that is harmless because a press starts a new
        // selection from either non-dragging state.
        areaSelection.clearSelection();
    }

    /**
     * Returns the wrapped PlotAreaSelection.
     * <p/>
     * Use this if you need to do anything else with the selection other than enabling it.
     *
     * @return the wrapped PlotAreaSelection
     */
    public PlotAreaSelection getAreaSelection() {
        return areaSelection;
    }

    /**
     * Decides whether a left-button gesture should make a selection.
     */
    public interface Environment {
        boolean isSelecting();
    }

    public static class GraphicsEditorAsEnvironment implements Environment {
        private final AbstractGraphicsEditor<?> editor;

        public GraphicsEditorAsEnvironment(AbstractGraphicsEditor<?> editor) {
            this.editor = editor;
        }

        @Override
        public boolean isSelecting() {
            MouseMode mouseMode = editor.getMouseMode();
            return MouseMode.SELECT_MODE == mouseMode;
        }
    }
}
