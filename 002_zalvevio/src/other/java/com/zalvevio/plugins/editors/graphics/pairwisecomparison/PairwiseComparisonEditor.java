/*
 * A graphics editor for a single pairwise comparison object that owns three side-panel models and
 * the table panel that draws the comparison. The contents, layout and text layout models are
 * created before the table panel, which registers listeners on them and uses the text model's
 * font. Text layout changes and editor loading both re-apply the zoom and font. The models'
 * settings are saved and restored under fixed child keys of the editor state. Right-clicking a
 * sequence name gives a shared action group this editor and the sequence before showing its popup.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceNameAction;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.TransferHandler;

public class PairwiseComparisonEditor extends AbstractGraphicsEditor implements NameEditor {

    private PairwiseComparison comparison;
    private PairwiseComparisonTablePanel tablePanel;
    private ContentsSidePanelModel contentsSidePanelModel;
    private LayoutSidePanelModel layoutSidePanelModel;
    private TextLayoutModel textLayoutModel;

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager workbenchManagerObject, ClcObject[] obj, Workspace workspace) {
        super.initGraphicsEditorInstance(workbenchManagerObject, obj, workspace);
        // Only the first object is used; canEdit accepts exactly one class, and it must be
        // assignable to PairwiseComparison.
        comparison = (PairwiseComparison) obj[0];
        contentsSidePanelModel = new ContentsSidePanelModel(this);
        layoutSidePanelModel = new LayoutSidePanelModel(this);
        textLayoutModel = new TextLayoutModel();
        
        // Non-visual events are skipped; visual text changes re-apply zoom and font, then
        // revalidate and repaint the scroll pane.
        textLayoutModel.addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    updateZoomAndFont();
                    getScrollPane().revalidate();
                    getScrollPane().repaint();
                }
            }
        }, true);

        addSidePanelView(new ContentsSidePanelView(contentsSidePanelModel));
        addSidePanelView(new LayoutSidePanelView(layoutSidePanelModel));
        addSidePanelView(new TextLayoutView(textLayoutModel));

        // Created after all three models, because its constructor adds listeners to the contents
        // and layout models.
        tablePanel = new PairwiseComparisonTablePanel(this, comparison, workbenchManagerObject);
        getCanvas().addChild(tablePanel);
        getCanvas().addCanvasMouseListener(new ClcMouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                ClcMouseEvent mouseEvent = (ClcMouseEvent) event;
                // A press outside the table panel clears the table selection; presses inside are
                // left to the table node.
                if (!tablePanel.isInside(mouseEvent.getDoubleX(), mouseEvent.getDoubleY())) {
                    tablePanel.clearSelection();
                }
            }
        });
    }

    @Override
    public void editorLoaded() {
        super.editorLoaded();
        updateZoomAndFont();
    }

    private void updateZoomAndFont() {
        // The zoom factor, which the text model derives from its font size, is set before the font
        // is pushed to the table.
        getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
        tablePanel.setTableFont(textLayoutModel.getFont());
    }

    @Override
    protected void setScales(boolean b) {
    }

    @Override
    public boolean canDoMode(MouseMode mouseMode) {
        return mouseMode == MouseMode.SELECT_MODE || mouseMode == MouseMode.PAN_MODE;
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        // Rejects null arrays, arrays of any other length, and classes not assignable to
        // PairwiseComparison.
        return classes != null && classes.length == 1 && PairwiseComparison.class.isAssignableFrom(classes[0]);
    }

    @Override
    public String getName() {
        return "Pairwise comparison";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/pairwise_comparison");
    }

    @Override
    public String getSideTitle() {
        return "Pairwise comparison";
    }

    @Override
    public String getClcHelpId() {
        return "PairwiseComparisonEditor";
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "PairwiseComparisonEditor";
    }

    public Set<String> getComparisonKeys() {
        return comparison.getComparisonKeys();
    }

    public PairwiseComparisonTable getTableForKey(String comparisonKey) {
        return comparison.getTable(comparisonKey);
    }

    public PairwiseComparisonTable getContentsTable() {
        // Returns the table under the contents model's upper key, while getLayoutTable returns the
        // one under its lower key.
        return comparison.getTable(contentsSidePanelModel.getUpperKey());
    }

    public PairwiseComparisonTable getLayoutTable() {
        return comparison.getTable(contentsSidePanelModel.getLowerKey());
    }

    public List<ClcObject> getContainedObjects() {
        return comparison.getContainedObjects();
    }

    public SequenceNameFormatter getDefaultNameFormatter() {
        return SequenceNameFormatterTools.getDefaultFormatters()[0];
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    public ContentsSidePanelModel getContentsSidePanelModel() {
        return contentsSidePanelModel;
    }

    public LayoutSidePanelModel getLayoutSidePanelModel() {
        return layoutSidePanelModel;
    }

    @Override
    public TextLayoutModel getTextLayoutModel() {
        return textLayoutModel;
    }

    @Override
    public void setState(State state) {
        super.setState(state);
        // The child keys must match those written by getState, so each model reloads its own saved
        // settings.
        contentsSidePanelModel.load(state.getChild("contentsSidePanelModel"));
        layoutSidePanelModel.load(state.getChild("layoutSidePanelModel"));
        textLayoutModel.load(state.getChild("textLayoutModel"));
    }

    @Override
    public State getState() {
        State result = super.getState();
        result.put("contentsSidePanelModel", contentsSidePanelModel.save());
        result.put("layoutSidePanelModel", layoutSidePanelModel.save());
        result.put("textLayoutModel", textLayoutModel.save());
        return result;
    }

    @Override
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();
        contentsSidePanelModel.reset();
        layoutSidePanelModel.reset();
        textLayoutModel.setToFactory();
        // After the reset, all three side panels are shown expanded.
        contentsSidePanelModel.setExpanded(true);
        layoutSidePanelModel.setExpanded(true);
        textLayoutModel.setExpanded(true);
    }

    @Override
    protected void prepareForGraphicsPrintOrExport(PrintSetting ps, boolean export) {
        super.prepareForGraphicsPrintOrExport(ps, export);
        tablePanel.clearSelection();
    }

    @Override
    public EditorNameListener getNameListener() {
        return new EditorNameAdapter() {
            @Override
            public void popup(Object clickedData, MouseEvent e) {
                // No popup is shown when the "SequenceNameActionGroup" group is not found.
                ActionGroup actionGroup = getSequenceNameActionGroup();
                if (actionGroup == null) {
                    return;
                }
                // Contexts are set before the popup opens, so each action works on the clicked
                // sequence in this editor.
                applyActionsToSequence(actionGroup, (Sequence) clickedData);
                actionGroup.getPopup().show(getScrollPane(), e.getX(), e.getY());
            }
        };
    }

    private ActionGroup getSequenceNameActionGroup() {
        return manager.getActionManager().findActionGroup("SequenceNameActionGroup");
    }

    private void applyActionsToSequence(ActionGroup group, Sequence seq) {
        // Recurses into subgroups before setting context on this group's actions; every action
        // must be a SequenceNameAction or the cast throws ClassCastException.
        for (ActionGroup childGroup : (List<ActionGroup>) (List) group.getChildGroups()) {
            applyActionsToSequence(childGroup, seq);
        }
        for (ClcAction action : (List<ClcAction>) (List) group.getContainedActions()) {
            ((SequenceNameAction) action).setContext(this, seq);
        }
    }

    private void cleanupActions(ActionGroup group) {
        for (ActionGroup childGroup : (List<ActionGroup>) (List) group.getChildGroups()) {
            cleanupActions(childGroup);
        }
        // Walks the tree in the same order as applyActionsToSequence, calling cleanup on each
        // action.
        for (ClcAction action : (List<ClcAction>) (List) group.getContainedActions()) {
            ((SequenceNameAction) action).cleanup();
        }
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // tablePanel is null until initGraphicsEditorInstance has run, hence the check.
        if (tablePanel != null) {
            tablePanel.cleanup();
        }
        cleanupActions(getSequenceNameActionGroup());
    }


    @Override
    public int getPreferredLocation() {
        return 17;
    }

    @Override
    protected boolean canDoClipOperation(String clipOp) {
        // The operation is allowed only when both ClipBoardSupport and the superclass allow it.
        return ClipBoardSupport.getCanDoOperation(true, false, false, false, clipOp)
                && super.canDoClipOperation(clipOp);
    }


    @Override
    public boolean hasSelection() {
        // Returns false before the panel exists; otherwise reports the table node's selection.
        return tablePanel != null && tablePanel.hasSelection();
    }

    @Override
    protected TransferHandler getTransferHandler() {
        // Returns null before the panel exists; otherwise the handler the table panel installed on
        // the scroll pane.
        return tablePanel == null ? null : tablePanel.getTableTransferHandler();
    }
}
