/*
 * Default sequence list editor that draws the list through a single SequenceListView added to the
 * canvas. Most layout, scale, width and view-position hooks of the base editor are forwarded to
 * that view. When the view does not exist yet, they return a default value or do nothing instead
 * of using it.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorGuiProvider;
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
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;

/**
 * Default graphical editor for sequence lists.
 */

public class FreeSequenceListEditor extends AbstractSequenceListEditor {
    public static final int UNOBFUSCATED = 0;

    /**
     * Created in initGraphicsEditorInstance and null before that, which the guarded hooks below
     * allow for.
     */
    private SequenceListView blockDrawer;

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] initObjects, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, initObjects, workspace);
        // Built after the superclass setup, from the editor's list, and added to the canvas so
        // that it is drawn.
        blockDrawer = new SequenceListView(this, getSequenceList());
        getCanvas().addChild(blockDrawer);
    }

    /**
     * Before the view exists, a new SequenceListIndexer over the list is returned, or null if
     * there is no list yet. After that, the view's own indexer is used.
     */
    @Override
    public MultiIndexer getMultiIndexer() {
        if (blockDrawer == null) {
            if(getSequenceList() == null) {
                return null;
            }
            return new SequenceListIndexer(getSequenceList());
        }
        return blockDrawer.getIndexer();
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
        return new SequenceListGuiProvider(new SequenceEditorGuiProvider(this));
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        return classes != null && classes.length == 1 && SequenceList.class.isAssignableFrom(classes[0]);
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
        return 1;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.sequencelist.NewFreeSequenceListEditor";
    }

    @Override
    public int getPreferredLocation() {
        return 10;
    }

    /**
     * The range's locator is cast to IndexSequenceLocator, and its index picks the sequence from
     * the list. The message names that sequence and the position range under the mouse.
     */
    @Override
    protected String getMessageForPositionRange(MousePositionRange range) {
        Sequence sequence = getSequenceList().getSequence((((IndexSequenceLocator) (range.locator())).index));
        return getMessageForRegion("Sequence: " + sequence.getName() + ". Position: ", range.asRegion(), true, false);
    }

    /**
     * Neither block hook does anything until the view exists.
     */
    @Override
    protected void recreateBlocks() {
        if (blockDrawer != null)
            blockDrawer.rebuildLayout();
    }

    @Override
    protected void repopulateBlocks() {
        if (blockDrawer != null)
            blockDrawer.relayout();
    }

    @Override
    protected void saveViewPosition() {
        if (blockDrawer != null)
            blockDrawer.captureViewPosition();
    }

    @Override
    protected void restoreViewPosition() {
        if (blockDrawer != null)
            blockDrawer.restoreViewPosition();
    }

    /**
     * Print mode is switched on for every setting except VIEW, and
     * cleanupAfterGraphicsPrintOrExport switches it off under the same condition, so the two calls
     * stay paired.
     */
    @Override
    protected void prepareForGraphicsPrintOrExport(PrintSetting printSetting, boolean grayScale) {
        super.prepareForGraphicsPrintOrExport(printSetting, grayScale);
        if (printSetting != PrintSetting.VIEW)
            blockDrawer.setPrintMode(true);
    }

    @Override
    protected void cleanupAfterGraphicsPrintOrExport(PrintSetting printSetting) {
        super.cleanupAfterGraphicsPrintOrExport(printSetting);
        if (printSetting != PrintSetting.VIEW)
            blockDrawer.setPrintMode(false);
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        if (blockDrawer != null)
            blockDrawer.cleanup();
    }

    /**
     * Width hooks: the full stretchable width is the view's total end coordinate, the stretchable
     * width is its second end coordinate, and the non-stretchable part is its track offset. Each
     * is 0 without a view.
     */
    @Override
    protected double getFullStretchableWidth() {
        if (blockDrawer != null)
            return blockDrawer.getTotalEndCoordinate();
        return 0;
    }

    @Override
    protected double getNonStretchableWidth(boolean forPrint) {
        if (blockDrawer != null)
            return blockDrawer.getTrackOffset(forPrint);
        return 0;
    }

    /**
     * The scale falls back to 1 without a view. setScale changes only the horizontal scale and
     * keeps the view's current vertical scale.
     */
    @Override
    protected double getScale() {
        if (blockDrawer != null)
            return blockDrawer.getScaleX();
        return 1;
    }

    @Override
    protected double getStretchableWidth() {
        if (blockDrawer != null)
            return blockDrawer.getEndCoordinate2();
        return 0;
    }

    @Override
    protected void setMinScaleX(double x) {
        if (blockDrawer != null)
            blockDrawer.setMinScaleX(x);
    }

    @Override
    protected void setScale(double scaleX) {
        if (blockDrawer != null)
            blockDrawer.setScale(scaleX, blockDrawer.getScaleY());
    }

    @Override
    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_MAX;
    }

    /**
     * Passes the selected region's smallest first position and largest last position, together
     * with the active sequence, to the view. Nothing happens when no region is selected.
     */
    @Override
    protected void zoomToSelection() {
        Sequence active = getSequenceList().getActiveSequence();
        Region region = active.getSelection().getRegion();
        if (region != null)
            blockDrawer.selectSequenceRange(region.getFirstPos().getMin(), region.getLastPos().getMax(), active);
    }
}
