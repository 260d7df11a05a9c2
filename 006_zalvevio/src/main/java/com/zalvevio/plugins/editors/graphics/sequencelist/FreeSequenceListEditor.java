/*
 * Graphical editor for a single sequence list. The editor model is built from the first object
 * passed in, and after the base initialisation a SequenceListRootNode is created over the list and
 * added to the canvas. Most block, view-position, width and scale hooks forward to that root node
 * and fall back to neutral results (no action, width 0, scale 1) while it does not exist yet. Side
 * panels come from a GUI provider that wraps the basic provider. Print or export to any setting
 * other than the view turns on exact-height layout in the prepare call and turns it off in the
 * cleanup call.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.DefaultSequenceListEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditorModel;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequencelist.drawing.SequenceListRootNode;

public class FreeSequenceListEditor extends AbstractSequenceListEditor<SequenceListEditorModel> {

    /**
     * Assigned in initGraphicsEditorInstance and null before then; the forwarding methods that
     * test it treat that state as an empty view.
     */
    private SequenceListRootNode rootNode;

    @Override
    protected SequenceListEditorModel createEditorModel(ClcObject[] models) {
        // Only the first object is used; canEdit admits exactly one type assignable to
        // SequenceList, which the cast relies on.
        return new DefaultSequenceListEditorModel((SequenceList) models[0]);
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        // Base initialisation runs before the root node is created from getSequenceList and
        // attached as a child of getCanvas.
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        rootNode = new SequenceListRootNode(this, getSequenceList(), new SequenceListInteractiveCanvasRendererFactory());
        getCanvas().addChild(rootNode);
    }

    @Override
    public MultiIndexer getMultiIndexer() {
        // Before the root node exists, a new SequenceListIndexer over the list is returned, or
        // null if there is no list; after that, the root node's own indexer is used.
        if (rootNode == null) {
            if (getSequenceList() == null) {
                return null;
            }
            return new SequenceListIndexer(getSequenceList());
        }
        return rootNode.getMultiIndexer();
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public String getClcHelpId() {
        return "free_graphical_sequencelist_editor";
    }

    @Override
    public String getSideTitle() {
        return "Sequence List";
    }

    @Override
    protected EditorGuiProvider createEditorGuiProvider() {
        return new FreeSequenceListEditorGuiProvider(new FreeBasicEditorGuiProvider(this));
    }

    @Override
    public boolean canEdit(Class<?>[] types) {
        // True only for a non-null array holding exactly one type that is SequenceList or a
        // subtype; an empty array or two types give false.
        return types != null && types.length == 1 && SequenceList.class.isAssignableFrom(types[0]);
    }

    @Override
    public String getName() {
        return "Sequence List";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/sequencelistgraphicalviewer");
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequencelist.NewFreeSequenceListEditor";
    }

    @Override
    public int getPreferredLocation() {
        return 10;
    }

    @Override
    protected String getMessageForPositionRange(MousePositionRange mpr) {
        // The hovered range's locator is cast to IndexSequenceLocator, and its index picks the
        // sequence whose name starts the message.
        final Sequence s = getSequenceList().getSequence(((IndexSequenceLocator) mpr.locator()).getIndex());
        return getMessageForRegion("Sequence: " + s.getName() + ". Position: ", mpr.asRegion(), true, false);
    }

    @Override
    protected void recreateBlocks() {
        if (rootNode != null) {
            rootNode.recreateBlocks();
        }
    }

    @Override
    protected void repopulateBlocks() {
        // Repopulating maps to revalidateBlocks on the root node, while recreateBlocks above
        // rebuilds them.
        if (rootNode != null) {
            rootNode.revalidateBlocks();
        }
    }

    @Override
    protected void saveViewPosition() {
        if (rootNode != null) {
            rootNode.saveViewPosition();
        }
    }

    @Override
    protected void restoreViewPosition() {
        if (rootNode != null) {
            rootNode.restoreViewPosition();
        }
    }

    @Override
    protected void prepareForGraphicsPrintOrExport(PrintSetting printSetting, final boolean isPdf) {
        super.prepareForGraphicsPrintOrExport(printSetting, isPdf);
        // The VIEW setting leaves the layout alone; cleanup tests the same condition, so exact
        // height is switched off for the same settings that switched it on.
        if (printSetting != PrintSetting.VIEW) {
            rootNode.setEnsureExactHeight(true);
        }
    }

    @Override
    protected void cleanupAfterGraphicsPrintOrExport(PrintSetting printSetting) {
        super.cleanupAfterGraphicsPrintOrExport(printSetting);
        if (printSetting != PrintSetting.VIEW) {
            rootNode.setEnsureExactHeight(false);
        }
    }

    @Override
    protected void cleanupInner() {
        // Base cleanup runs before the root node releases its own state.
        super.cleanupInner();
        if (rootNode != null) {
            rootNode.cleanup();
        }
    }

    @Override
    protected double getFullStretchableWidth() {
        if (rootNode != null) {
            return rootNode.getStretchedFullMaxX();
        }
        return 0;
    }

    @Override
    protected double getNonStretchableWidth(boolean namesAreShownAndLocked) {
        if (rootNode != null) {
            return rootNode.getMargin(namesAreShownAndLocked);
        }
        return 0;
    }

    @Override
    protected double getScale() {
        // Only the horizontal scale is reported; 1 stands for unscaled when there is no root node.
        if (rootNode != null) {
            return rootNode.getScaleX();
        }
        return 1;
    }

    @Override
    protected double getStretchableWidth() {
        if (rootNode != null) {
            return rootNode.getStretchedMaxX();
        }
        return 0;
    }

    @Override
    protected void setMinScaleX(double min) {
        if (rootNode != null) {
            rootNode.setMinScaleX(min);
        }
    }

    @Override
    protected void setScale(double scale) {
        if (rootNode != null) {
            // Only the X scale changes; the current Y scale is passed back as it is.
            rootNode.setScale(scale, rootNode.getScaleY());
        }
    }

    @Override
    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }

    @Override
    protected void zoomToAndCenterOnSelection() {
        final Sequence activeSequence = getSequenceList().getActiveSequence();
        final Region region = activeSequence.getSelection().getRegion();
        // With no selection on the active sequence nothing happens; otherwise the zoom spans from
        // the lowest point of the first selected position to the highest point of the last.
        if (region != null) {
            rootNode.zoomToAndCenter(region.getFirstPos().getMin(), region.getLastPos().getMax(), activeSequence);
        }
    }
}
