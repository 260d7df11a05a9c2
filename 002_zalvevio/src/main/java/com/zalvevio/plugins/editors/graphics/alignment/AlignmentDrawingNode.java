/*
 * Lays out an alignment as wrapped rows held in a NodeContainer, one row per wrap-length slice of
 * the indexer's length. It also keeps the editor's scroll position anchored to a residue across
 * rebuilds, zooms and stretches. The wrap length comes from computeWrapLength, which either fits
 * it to the visible width (wrap mode 2) or takes it from the layout model. createRows builds the
 * container from getRowCount, and setSize then derives this node's extent from the rows and an
 * optional ruler. A view position is stored as a sequence part, a residue and an offset from the
 * view centre; applyViewPosition turns it back into scroll positions and restores the saved
 * positions of the other scroll bounds.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.framework.print.PrintTools.PageLimits;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NodeContainer;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.sequence.RulerNode;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * a drawing node for alignments.
 */
public abstract class AlignmentDrawingNode extends RootDrawingNode implements AlignmentMouseSupport{
    /**
     * Owning editor; supplies the canvas, scroll pane, bounds and layout model that almost every
     * layout and scroll step reads.
     */
    public AbstractLinearSequenceTypeEditor<?> editor;
    private final FeatureRenderSettings featureSettings;
    /**
     * Index over the alignment; its getLength() is the column count that rows are sliced from.
     */
    public MultiIndexer indexer;
    

    /**
     * Length the current rows were built for; set by the constructor and rebuildLayout, and
     * compared by isLengthChanged.
     */
    private int indexedLength;
    /**
     * Residues per row, cached when rows are built; getRowIndex and getRowCount divide by it.
     */
    private int wrapLength;
    /**
     * Ruler added by rebuildLayout only when numbers are locked and ticked; setSize moves it so it
     * sits directly above the rows.
     */
    private SequentialChildNode numberNode;
    private final MouseAdapter mouseListener;
    /**
     * Selection style, fixed at construction: translucent, unconnected, blunt ends, half width 6.
     */
    private final FeatureRenderSettings selectionSettings;  
    /**
     * Set by captureViewPosition and cleared by restoreViewPosition or stretchEnd; while it is
     * non-null, later captures keep the first one.
     */
    private ViewPosition savedViewPosition;
    protected NodeContainer layout;
    /**
     * Extent from the last setSize, with splitY taken from the first row; minX is at most -10 once
     * setSize has run.
     */
    private double minX = 0, minY = 0, maxY = 0,splitY=0;
    /**
     * Anchor taken in stretchStart and applied in stretchEnd; the two offsets are the pointer's
     * pixel distance from the view centre.
     */
    private ViewPosition stretchViewPosition;
    private double stretchOffsetX;
    private double stretchOffsetY;
    /**
     * True only while the deferred re-apply in applyViewPosition runs, so that call cannot queue
     * yet another one.
     */
    boolean ignoreScroll = false;

    
    /**
     * wrapLength must be cached before createRows, because getRowCount divides the indexer length
     * by it.
     */
    public AlignmentDrawingNode(AbstractLinearSequenceTypeEditor editor, MultiIndexer indexer) {
        this.editor = editor;
        // Allows the alignment to be zoomed out very far horizontally.
        this.setMinScaleX(0.00001);
        this.indexer = indexer;

        indexedLength = indexer.getLength();
        
        wrapLength = computeWrapLength();
        

        // Rows are built in non-strict mode, so the container may report size changes through
        // sizeChanged.
        createRows(false);    
        
        selectionSettings = new FeatureRenderSettings();
        selectionSettings.transparency = SelectionTools.SELECTION_TRANSPARENCY;
        selectionSettings.connect = false;
        selectionSettings.halfWidth = 6.0f;
        selectionSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
        selectionSettings.isSelection = true;
        featureSettings = new FeatureRenderSettings();
        // A plain left click in select mode refreshes the node; shift clicks skip the refresh.
        mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isSelectClick(e) && !e.isShiftDown()) {
                    refresh();
                }
            }
        };
        // Added to the canvas here and removed again in cleanup.
        editor.getCanvas().addCanvasMouseListener(mouseListener);
    }
    
    protected abstract AlignmentLayoutBase createChild(int index);
    
    public MultiIndexer getIndexer() {
        return indexer;
    }
    
    
    /**
     * Becomes true once the indexer's length differs from the length the rows were built for,
     * which means rebuildLayout is due.
     */
    public final boolean isLengthChanged(){
        return indexedLength != indexer.getLength();
    }
    
    /**
     * When the editor itself drives the scale, the new scale is only stored, so nothing reports
     * back to the editor.
     */
    @Override
    public void setScale(double scaleX, double scaleY) {
        if(editor.isScalingChangedFromEditor()) {
            super.setScale(scaleX, scaleY);
            return;
        }
        // only notify the editor when the scaling actually changed
        double oldScale = this.scaleX;
        super.setScale(scaleX, scaleY);
        // Comparing scaleX before and after means a change to the vertical scale alone does not
        // notify the editor.
        if(oldScale != this.scaleX) {
            editor.horizontalScalingChanged();
        }
        
    }
    
    /**
     * Records which residue lies under the pointer when a stretch starts, so stretchEnd can keep
     * that residue under the pointer.
     */
    @Override
    public void stretchStart(final ViewBoundsIF vbx, final ViewBoundsIF vby, double relX , double relY, double absX, double absY, boolean horizontal) {
        if(editor.isScalingChangedFromEditor()) return;

        double z = getCanvas().getZoomFactor();

        // A horizontal stretch always takes a new anchor, but a vertical one does so only if no
        // anchor exists yet. Offsets are in pixels from the view centre: with relX 300, view
        // position 250, zoom 2 and width 400, (50*2)-200 gives -100, which is 100 px left of the
        // centre.
        if (horizontal || stretchViewPosition == null) {

            // all about saving the scroll position:
            stretchOffsetX = (relX - vbx.getPosition()) * z
                    - 0.5 * vbx.getWidth();
            stretchOffsetY = (relY - vby.getPosition()) * z
                    - 0.5 * vby.getHeight();
            stretchViewPosition = viewPositionAt(relX, relY);
        }
    }
    
    @Override
    public void stretchEnd(ViewBoundsIF vbx, ViewBoundsIF vby, double startRelX , double startRelY, double relX, double relY) {
        if(editor.isScalingChangedFromEditor()) return;
        // Puts the anchored residue back at the pointer's offset from the centre; the saved
        // position is then dropped so a later restoreViewPosition does not undo the stretch.
        applyViewPosition(stretchViewPosition, false, stretchOffsetX, stretchOffsetY);
        savedViewPosition = null;
    }



    
    /**
     * Takes the extent from the container and widens it by every child that is a
     * SequentialChildNode, using its offset bounds. It then pads the left edge to at least -10 and
     * the bottom by 5.
     */
    @Override
    public void setSize() {
        // Nothing to measure until createRows has made the container.
        if (layout == null) return;
        
        splitY = ((AlignmentLayoutBase) layout.getNode(0)).getSplitY();
     
        minX = layout.getMinX();
        minY = layout.getMinY();
        maxY = layout.getMaxY();
     
        if (numberNode!=null) {
            // Shifts the ruler so that its bottom edge meets the top of the first row.
            numberNode.setOffset(0, layout.getMinY() - numberNode.getMaxY());
        }
        for (int i = 0; i < getChildCount(); i++) {
            ChildDrawingNode edn = getChild(i);
            if (edn instanceof SequentialChildNode) {
                SequentialChildNode en = (SequentialChildNode)edn;
                double top = (en.getMinY()+en.getFullOffsetY());
                if (top < minY) minY = top;
                double btm = (en.getMaxY()+en.getFullOffsetY());
                if (btm > maxY) maxY = btm;
            }
        }
        minX = Math.min(-10, minX);
        maxY += 5;
        
        // Width is the end of row 0 under the spaced provider at the current scale plus the
        // numbers margin; it uses a freshly computed wrap length.
        setSize(minX, createSpacedPositionProvider(0, computeWrapLength()).getEndCoordinate(scaleX) + getNumbersHeight(), minY, maxY);
    }

    /**
     * Copies the feature layout model's arrow, gradient, spread, position and name settings into
     * the shared featureSettings; arrows on gives ARROW_END, off gives BLUNT_END.
     */
    private void getAlignment(){
        if(!editor.getEditorModel().getFeatureLayoutModel().showArrows()){
            featureSettings.frontEndType = FeatureRenderSettings.BLUNT_END;
        }else{
             featureSettings.frontEndType = FeatureRenderSettings.ARROW_END;
        }
        featureSettings.gradient = editor.getEditorModel().getFeatureLayoutModel().showGradients();
        featureSettings.spread = editor.getEditorModel().getFeatureLayoutModel().getFeatureSpread();
        featureSettings.position = editor.getEditorModel().getFeatureLayoutModel().getFeaturePositionMode();
        featureSettings.nameMode = editor.getEditorModel().getFeatureLayoutModel().getFeatureNameMode();
        
    }
    
    /**
     * Returns the same object every time, refreshed from the model first, so callers always see
     * the model's current feature settings.
     */
    public FeatureRenderSettings getRenderSettings(){
        getAlignment();
        return featureSettings;
    }
    
    public FeatureRenderSettings getSelectionRenderSettings(){
        return selectionSettings;
    }
        
    /**
     * Start of row 0 at scale 1 under the unspaced provider.
     */
    public double getStartCoordinate2() {
        return createPositionProvider(0, computeWrapLength()).getStartCoordinate(1);
    }
    
    /**
     * End of row 0 at scale 1 under the unspaced provider.
     */
    public double getEndCoordinate2() {
        return createPositionProvider(0, computeWrapLength()).getEndCoordinate(1);
    }
    
    /**
     * End coordinate at scale 1 when the whole length is laid out as a single row.
     */
    public double getTotalEndCoordinate() {
        return createPositionProvider(0, indexer.getLength()).getEndCoordinate(1);
    }
    
    public double getSplitY2(){
        return splitY;
    }

    /**
     * With labels this is the numbers margin plus 10. Without labels it is the margin minus minX;
     * after setSize that is at least margin + 10, for example 10 - (-10) = 20.
     */
    public double getTrackOffset(boolean label) {
        if(label) return getNumbersHeight()+10;
        return getNumbersHeight() - minX;
    }
    
    /**
     * When numbers show, the margin is the measured width of the label for the full length, at
     * least 5, plus 5; a 30-wide label gives 35. Otherwise it is a fixed 10.
     */
    private double getNumbersHeight() {
        if (showsNumbers()) {
            int largest = getLength3();
            return Math.max(5.0, SequenceNumberNode.measureLabelWidth(editor, largest)) + 5.0;
        }
        return 10;
    }
    
  
    /**
     * Hook for subclasses; off by default, so the numbers margin stays at 10.
     */
    protected boolean showsNumbers(){
        return false;
    }

    protected boolean usesFeatureBlocks() { return false; }

    
    /**
     * A select click is button 1 while the editor is in select mode; modifiers are checked by the
     * callers.
     */
    private boolean isSelectClick(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1) return false;
        if (editor.getMouseMode() != MouseMode.SELECT_MODE) return false;
        return true;
    }
    
    /**
     * Clamps y to the first or last row, so points above or below the rows still resolve, and asks
     * that row for the range in its local coordinates.
     */
    @Override
    public SequenceRange getPosition2(MouseEvent mouseEvent) {
        double absX = ((ClcMouseEvent)mouseEvent).getDoubleX();
        double absY = ((ClcMouseEvent)mouseEvent).getDoubleY();
        int index = findRowIndex(absY);
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        return c.getLayoutRange(absX-c.getFullOffsetX(), absY-c.getFullOffsetY());
    }
    
    /**
     * May store null when the main horizontal bounds do not exist yet.
     */
    public void captureViewPosition() {
        if (savedViewPosition == null) {
            savedViewPosition = currentViewPosition();                
        }
    }
    
    /**
     * Drops every child including the ruler, re-caches the length and wrap length, then builds,
     * sizes and revalidates the rows.
     */
    public final void rebuildLayout() {
        this.removeAllChildren();
        if (numberNode != null) { numberNode.cleanup(); numberNode = null; }
        indexedLength = indexer.getLength();
        wrapLength = computeWrapLength();
        
        createRows(false);
        setSize();
        editor.revalidateNoCallBack();

        // computeWrapLength reads the visible width, which revalidation can change. If the result
        // now differs, the rows are built a second time with the new value.
        int newWl = computeWrapLength();
        if (newWl != wrapLength) {
            // the wrap length changed after the first layout, so recreate the layout:
            indexedLength = indexer.getLength();
            wrapLength = newWl;
            
            createRows(false);
            setSize();
            editor.revalidateNoCallBack();
        }
        
        // With a main locator the ruler numbers positions by the main sequence's indexer;
        // otherwise it uses the plain alignment columns.
        if (editor.getEditorModel().getLayoutModel().isNumbersLocked() && editor.getEditorModel().getLayoutModel().isTicked()) {
            if (indexer.getMainLocator() != null){
                BasicIndexer indexf = indexer.getMainIndexer();
                numberNode = new RulerNode(createPositionProvider(0, wrapLength), createSpacedPositionProvider(0, wrapLength), editor,indexf);
            }else{
                numberNode = new RulerNode(createPositionProvider(0, wrapLength), createSpacedPositionProvider(0, wrapLength), editor);

            }
            addChild(numberNode);
        }
        
        // Revalidates and sizes again so the ruler just added is included in the extent.
        relayout();
    }

    /**
     * Requires createRows to have run; layout is non-null after construction.
     */
    public void relayout() {
        layout.revalidate();
        setSize();
    }

    /**
     * Does nothing without a capture. Otherwise it aligns to the residue's start coordinate rather
     * than its centre, as viewPositionAt measured it.
     */
    public void restoreViewPosition() {
        if (savedViewPosition == null) return;
        applyViewPosition(savedViewPosition, false, 0,0);
        savedViewPosition = null;
    }
    
    /**
     * Fits the given range with a 5% margin (at least 1) into the view. For example, start 100 and
     * end 300 give a margin of 10, so from 90 to 310 (capped at the length), and the view centres
     * on residue 200.
     */
    public final void scrollToRange(int start, int end, SequencePart seq, boolean scaleToRightWidth) {
        // switch wrapping off
        editor.getEditorModel().getLayoutModel().setWrapMode(0);
        rebuildLayout();

        int s1 = Math.max(1, (int)((end-start)*0.05));
        int from = Math.max(0, Math.min(start, end)-s1);
        int to = Math.min(getLength3(),Math.max(start, end)+s1);
        int l = to-from;
                
        // Rows are unwrapped after the rebuild, so row 0 spans the whole alignment.
        SequentialChildNode c = layout.getNode(0);
        double x1 = c.getCurrentPositionProvider().getCenterCoordinate(from, scaleX);
        double x2 = c.getCurrentPositionProvider().getCenterCoordinate(to, scaleX);
        
        double z = getCanvas().getZoomFactor();
        // Ratio of the range's width to the visible width, both in canvas units; dividing scaleX
        // by it makes the range fill the view. A range 800 wide in a 400-wide view halves the
        // scale, and a zero-width range uses the maximum scale.
        double lwi = (x2 - x1)/(editor.getMainHorizontalBounds().getWidth()/z);
        if (lwi > 0) setScale(getScaleX()/lwi, getScaleY()); else setScale(getMaxScaleX(), getScaleY());
        editor.revalidate();        


        int x = from+l/2;

        // When true, the column is used directly; otherwise scrollToPosition converts it through
        // the part's own single indexer.
        if (scaleToRightWidth) {
            applyViewPosition(new ViewPosition(0,0,0,0, seq, x), true, 0,0);
        } else {
            scrollToPosition(x, seq);
        }
    }
    
    /**
     * Fills the offsets of pos with the current view centre minus the residue's centre and its
     * row's y offset, so the residue keeps its place in the view. Leaves pos unchanged when the
     * residue is out of range.
     */
    private void alignViewPosition(ViewPosition pos) {
        SequencePart seq = pos.part;
        int residue = pos.residue;

        int index = getRowIndex(seq, residue);
        if (index == -1) return;
        
        double z = editor.getCanvas().getZoomFactor();
        ViewBoundsIF vbx = editor.getMainHorizontalBounds();
        ViewBoundsIF vby = editor.getMainVerticalBounds();
        double x = vbx.getPosition() + 0.5 * vbx.getWidth()/z;
        double y = vby.getPosition() + 0.5 * vby.getHeight()/z;
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        x -= c.getCurrentPositionProvider().getCenterCoordinate(residue, scaleX);
        y -= c.getFullOffsetY();
        pos.offsetX = x;
        pos.offsetY = y;
    }
    
    /**
     * With an empty indexer the view goes to column 0. Otherwise the converted position is taken
     * modulo the length, so with length 500 a converted 500 maps to 0.
     */
    public void scrollToPosition(int residue, SequencePart seq) {
        int x = 0;
        if(indexer.getLength() != 0) 
            x = RegionTools.convertFirstPosition(residue, new DefaultSingleIndexer(indexer,seq)) % indexer.getLength(); 
        applyViewPosition(new ViewPosition(0,0,0,0, seq, x), true, 0,0);
    }
    
    /**
     * Keeps the residue where it currently sits relative to the view centre, but limits that
     * offset to half the view minus 30 canvas units. With a 400 px view at zoom 1 the limit is
     * 170, so an offset of -250 becomes -170 while 50 stays.
     */
    public void scrollToPositionClamped(int residue, SequencePart seq) {
        ViewPosition vp = new ViewPosition(0,0,0,0, seq, residue);
        alignViewPosition(vp);
        
        ViewBoundsIF vbx = editor.getMainHorizontalBounds();
        ViewBoundsIF vby = editor.getMainVerticalBounds();
        double z = editor.getCanvas().getZoomFactor();
        double px = 0.5 * vbx.getWidth()/z - 30;
        if (px < 0) px = 0;
        double py = 0.5 * vby.getHeight()/z - 30;
        if (py < 0) py = 0;
        
        if (vp.offsetX < -px) {
            vp.offsetX = -px;
        } else if (vp.offsetX > px) {
            vp.offsetX = px;
        } 
        if (vp.offsetY < -py) {
            vp.offsetY = -py;
        } else if (vp.offsetY > py) {
            vp.offsetY = py;
        } 

        applyViewPosition(vp, true, 0,0);
    }
    
    /**
     * Returns null until the main horizontal bounds exist; the centre is measured in canvas units.
     */
    private ViewPosition currentViewPosition() {
        if (editor.getMainHorizontalBounds() == null) return null;

        double z = editor.getCanvas().getZoomFactor();
        ViewBoundsIF vbx = editor.getMainHorizontalBounds();
        ViewBoundsIF vby = editor.getMainVerticalBounds();
        double x = vbx.getPosition() + 0.5 * vbx.getWidth()/z;
        double y = vby.getPosition() + 0.5 * vby.getHeight()/z;
        
        return viewPositionAt(x, y);
    }
    
    
    /**
     * Finds the row under y (relative to this node), then the part and residue at that point.
     * Offsets are taken relative to the residue's start coordinate and to the top of the part's
     * row.
     */
    private ViewPosition viewPositionAt(double x, double y) {
        if(Double.isInfinite(y)) y = 0; // guard against an infinite y position
        int index = findRowIndex(y - getFullOffsetY());
        // findRowIndex clamps, so this is negative only when the container has no rows.
        if (index < 0) return null;
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        double relX = x - c.getFullOffsetX() - getFullOffsetX();
        double relY = y - c.getFullOffsetY() - getFullOffsetY();
        SequencePart part = c.getSequencePartAt(relX, relY);
        int partIndex = c.indexOfPart(part);
        
        int residue = c.getCurrentPositionProvider().getPosition(x - getFullOffsetX(), scaleX);
        // When the part is not found in the row, offsetY is measured from the row's own top.
        return new ViewPosition(x, y, relX - c.getCurrentPositionProvider().getCoordinate(residue, scaleX), relY - (0 <= partIndex ? c.getRow(partIndex).getFullOffsetY() : 0), part, residue);
    }
    
    /**
     * Snapshot of an anchor residue plus the positions of every scroll bound. applyViewPosition
     * uses it to restore the non-main bounds together with the anchored main ones.
     */
    private class ViewPosition {
        private final SequencePart part; // the sequence part holding the reference residue
        private final int residue; // the reference residue - it must not move when zoomed etc

        private double offsetX;
        private double offsetY;
        /**
         * Kept only for toString; the anchor is not read elsewhere.
         */
        private final double anchorX;
        private final double anchorY;
        private final double [] boundsX;
        private final double [] boundsY;
        
        private ViewPosition(double anchorX, double anchorY, double offsetX, double offsetY, SequencePart part, int residue) {
            // Copies each bound's position at construction, so later scrolling does not change
            // what is restored.
            List boundsListX = editor.getScrollPane().getBoundsListX();
            List boundsListY = editor.getScrollPane().getBoundsListY();

            boundsX = new double[boundsListX.size()];
            boundsY = new double[boundsListY.size()];
                        
            for (int i = 0; i < boundsX.length; i++) {
                boundsX[i] = ((ViewBounds) boundsListX.get(i)).getPosition();
            }
            for (int i = 0; i < boundsY.length; i++) {
                boundsY[i] = ((ViewBounds) boundsListY.get(i)).getPosition();
            }

            
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.part = part;
            this.residue = residue;
        }
        
        @Override
        public String toString() {
            return "ViewPosition["+anchorX+", "+anchorY+", "+offsetX+", "+offsetY+", "+part+", "+residue+"]";
        }
    }

    /**
     * Unlike getPosition2, y is not clamped: points outside the rows give null.
     */
    @Override
    public MousePositionRange getMouseRange(MouseEvent e) {
        double absX = ((ClcMouseEvent)e).getDoubleX();
        double absY = ((ClcMouseEvent)e).getDoubleY();
        int index = layout.getIndex(absY);
        if (index < 0 || getRowCount() <= index) return null;
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        return c.getMousePositionRange(absX-c.getFullOffsetX(), absY-c.getFullOffsetY());
    }
    
    /**
     * Scrolls the main bounds so the residue, plus the stored offsets, lands at the view centre,
     * then restores every other bound. The adjust values, in pixels, move the residue from the
     * centre to where the pointer was when the stretch started.
     */
    private void applyViewPosition(final ViewPosition vp, final boolean scrollToCenter, final double adjustX, final double adjustY) {
        int residue = vp.residue;
        int index = getRowIndex(vp.part, residue);
        if (index == -1) return;
        
        double z = editor.getCanvas().getZoomFactor();
        ViewBoundsIF vbx = editor.getMainHorizontalBounds();
        ViewBoundsIF vby = editor.getMainVerticalBounds();
        
        // Makes the rows around the target exact before their offsets are read, so the computed y
        // matches where the row will be drawn.
        layout.ensureExactSizeAround(index, vby.getHeight()/z);
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        
        double x = vp.offsetX;
        // Centred scrolling uses the residue's centre; restoring uses its start coordinate, which
        // is what viewPositionAt measured from.
        if (scrollToCenter) {
            x += c.getCurrentPositionProvider().getCenterCoordinate(residue, scaleX);
        } else {
            x += c.getCurrentPositionProvider().getCoordinate(residue, scaleX);
        }
        double y = vp.offsetY + c.getFullOffsetY() + getFullOffsetY();
        int partIndex = c.indexOfPart(vp.part);
        if (partIndex >= 0) {
            y += c.getRow(partIndex).getFullOffsetY();
        }
        // Converts the centre target into the left and top positions of the view.
        x -= 0.5 * vbx.getWidth()/z;
        y -= 0.5 * vby.getHeight()/z;
        vbx.setPosition(x-adjustX/z);
        vby.setPosition(y-adjustY/z);
              
        List boundsListX = editor.getScrollPane().getBoundsListX();
        // Other bounds are restored only when their count has not changed since the snapshot; the
        // main bound is skipped because it was just set.
        if (boundsListX.size()==vp.boundsX.length) {
            for (int i = 0, len = boundsListX.size(); i < len; i++) {
                if (i != editor.getMainHorizontalViewBounds()) {
                    ((ViewBounds)boundsListX.get(i)).setPosition(vp.boundsX[i]);                
                }
            }
        }
        
        List boundsListY = editor.getScrollPane().getBoundsListY();
        if (boundsListY.size()==vp.boundsY.length) {
            for (int i = 0, len = boundsListY.size(); i < len; i++) {
                if (i != editor.getMainVerticalViewBounds()) {
                    ((ViewBounds)boundsListY.get(i)).setPosition(vp.boundsY[i]);                
                }
            }
        }
        
        // If the part at the new view centre differs from the target part, one more application is
        // queued; ignoreScroll stops that retry from queueing another.
        editor.getScrollPane().repaint();
          // re-apply the position later on the event dispatch thread
          if(!ignoreScroll && !currentViewPosition().part.equals(vp.part)){
              EventQueue.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                      ignoreScroll = true;
                      applyViewPosition(vp, scrollToCenter, adjustX, adjustY);
                      ignoreScroll = false;
                  }
              });
          }
    }

    /**
     * Returns -1 for residues outside 0..length, and row 0 when the wrap length is 0. With wrap
     * 100 and length 300, residue 250 gives row 2, and residue 300 also gives row 2, not a fourth
     * row that does not exist.
     */
    protected int getRowIndex(SequencePart seq, int residue) {
        if (residue < 0 || indexer.getLength() < residue) return -1;

        int length = wrapLength;
        if (length == 0) return 0;
        if (residue == indexer.getLength() && residue%length == 0) {
            // last position must correspond to index before array end
            return Math.max(0, residue / length - 1);
        } else {
            return residue / length;
        }
    }
    
    /**
     * Clamps the container's answer into 0..count-1; with no rows this yields -1.
     */
    private int findRowIndex(double y) {
        int index = layout.getIndex(y);
        if (index < 0) index = 0; else if (index >= layout.getNodeCount())  index = layout.getNodeCount()-1;
        return index;
    }
    
    /**
     * A residue equal to its own sequence's length is looked up as the previous residue, so the
     * end of a sequence maps to the row holding its last residue. Returns NaN when out of range.
     */
    protected double getRowY(SequencePart seq, int residue) {
        int index = -1;
        if(getIndexer().getBasicSequence(seq.locator()).getLength() == residue){
            index  = getRowIndex(seq, residue-1);
        }else{
            index  = getRowIndex(seq, residue);
        }
        if (index == -1) return Double.NaN;
        AlignmentLayoutBase c = (AlignmentLayoutBase) layout.getNode(index);
        double y = c.getFullOffsetY();
        int partIndex = c.indexOfPart(seq);
        if (partIndex >= 0) {
            y += c.getRow(partIndex).getFullOffsetY();
        }
        return y;
    }
    
    /**
     * Row r spans columns r*wrap to (r+1)*wrap, capped at the length, at 10 units per residue with
     * the model's spacing mode.
     */
    protected PositionProvider createPositionProvider(int row, int wrapLength) {
        
        RenderPosition start = startPosition(row, wrapLength);
        RenderPosition end = endPosition(row, wrapLength);
        
        SpacingMode spacingMode = editor.getEditorModel().getLayoutModel().getSpacingMode();
        
        return new DefaultPositionProvider(start, end, spacingMode, 10);
    }

    /**
     * Spreads the model's block gaps evenly over the residues instead of drawing them. With wrap
     * 100, distance 10 and first space 10, there are (99+10-10)/10 = 9 gaps, so w = 10*(1+9/100) =
     * 10.9.
     */
    protected PositionProvider createSpacedPositionProvider(int row, int wrapLength) {
        
        RenderPosition start = startPosition(row, wrapLength);
        RenderPosition end = endPosition(row, wrapLength);

        double w = 10;        
        int dist = editor.getEditorModel().getLayoutModel().getSpacingMode().getSpaceDistance();
        int firstSpace = editor.getEditorModel().getLayoutModel().getSpacingMode().getFirstSpace();
        if (dist > 0) {
            w = 10 * (1 + ((wrapLength-1 + dist - firstSpace)/dist)/(double)wrapLength);
        }
        
        SpacingMode noSpacing = SpacingMode.NO_SPACING;   
        
        return new DefaultPositionProvider(start, end, noSpacing, w);
    }
    
    /**
     * Start column capped at the length; with length 250 and wrap 100, row 3 starts at 250.
     */
    private RenderPosition startPosition(int row, int wrapLength) {
        int s = row * wrapLength;
        int length= getLength3();
        
        if (s > length) {
            s = length;
        }
        
        RenderPosition start = new RenderPosition(s, RenderPosition.DIRECTION_FORWARD);
        return start;
    }
    
    /**
     * End column capped at the length; with length 250 and wrap 100, row 2 ends at 250.
     */
    private RenderPosition endPosition(int row, int wrapLength) {
        int e = (row+1) * wrapLength;
        int length = getLength3();
            
        if (e > length) {
            e = length;
        }
        
        RenderPosition end = new RenderPosition(e, RenderPosition.DIRECTION_FORWARD);
        
        return end;
    }
    
    private int getLength3() {
        return indexer.getLength();
    }

    @Override
    public SequenceTypeEditor getEditor() {
        return editor;
    }

    /**
     * Unlike rebuildLayout, keeps the cached wrap length and the ruler; the flag makes the new
     * container strict.
     */
    public void relayoutRows(boolean ensureExactSize){
        createRows(ensureExactSize);
        setSize();
        editor.revalidateNoCallBack();
    }

    /**
     * Cuts the span from start to end into pages of the given width at residue boundaries, for
     * printing. The spaced provider is used when zoomed out below 1.
     */
    public double[] getResidueCoordinates(double startCoordinate, double endCoordinate, final double width){
        final List stops = new ArrayList();
        final int dist = editor.getEditorModel().getLayoutModel().getSpacingMode().getSpaceDistance();
        int mostCompressedScale = 1;
        
        // At scale 1 with spacing on, cuts are rounded down to multiples of the space distance so
        // pages break between blocks; a stop of 37 with distance 10 becomes 30.
        if(dist > 0 && scaleX == 1){
            mostCompressedScale = dist;
        }
        double start = startCoordinate;
        
        PageLimits limits = new PageLimits(0,0);
        limits.min = start;
        int lastStop = -1;
        PositionProvider pp = null;
        if(scaleX < 1){
            pp  = createSpacedPositionProvider(0, computeWrapLength());
        }else{
            pp = createPositionProvider(0, computeWrapLength());
        }
        
        while(true){

            // The last page is closed at endCoordinate exactly.
            if(limits.min + width >= endCoordinate){
                limits.max = endCoordinate;
                stops.add(limits);
                break;
            }
            
            int stop =  0;
            // The pick point sits 1.5 residue widths back for blocks of 10 and half a width
            // otherwise, so the cut falls before the boundary.
            if(mostCompressedScale == 10){
                stop = pp.getPosition(limits.min +width-pp.getPositionWidth(scaleX)*1.5,scaleX);
               
            }else{
                stop = pp.getPosition(limits.min +width-pp.getPositionWidth(scaleX)*0.5,scaleX);
            }
            stop = (stop/mostCompressedScale)*mostCompressedScale;
            // If rounding gives the same stop again no progress is made, so rounding is turned off
            // and the cut is taken at the plain residue position.
            if(stop == lastStop){
                mostCompressedScale = 1;
                stop  = pp.getResiduePosition(limits.min+width,scaleX);
            }
            
            // Each page ends at the stop's forward coordinate, and the next page starts at that
            // same stop's no-direction coordinate.
            limits.max = pp.getCoordinate(stop,RenderPosition.DIRECTION_FORWARD,scaleX);
            stops.add(limits);
            limits = new PageLimits(0,0);
            limits.min =  pp.getCoordinate(stop,RenderPosition.DIRECTION_NO,scaleX);
            lastStop = stop;
        }
        
        return PrintTools.pageLimitsFromList(stops);
    }
    
    /**
     * Runs under the container's children lock. It first takes ranges over the whole container
     * and, if any range is wider than the page width, computes them row by row instead.
     */
    public double[] getVisibleCoordinates(double offset, double resHeight, double width) {
       double [] xbounds;
       synchronized (layout.getChildren()) {
           xbounds = PrintTools.getVerticalPositionRanges(layout, offset, resHeight, width);
           // if any limit is wider than the page width, compute the limits row by row
           boolean discontinuous = false;
           for(int i = 0; i < xbounds.length/2;i++ ){
               if(xbounds[i*2+1]-xbounds[i*2]> width){
                   discontinuous = true;
               }
           }
           if (discontinuous) {
               double[][] xb = new double[getRowCount()][]; 
               int length = 0;
               double[] y1 = new double[1];
               for (int j = 0; j < xb.length; j++) {
                   AlignmentLayoutBase ar
                           = (AlignmentLayoutBase) layout.getNode(j, y1);
                   double fullOffsetY = ar.getGlobalFullOffsetY();
                   // The first row runs from the given offset to its bottom, middle rows cover
                   // their own extent, and the last row runs from its top to resHeight.
                   if (j == 0) {
                       xb[j] = ar.getCoordinates(offset, 
                               fullOffsetY + ar.getMaxY(),
                               width);
                   } else if (j < xb.length-1) {
                       xb[j] = ar.getCoordinates(ar.getMinY() + fullOffsetY, 
                               ar.getMaxY() + fullOffsetY, 
                               width);
                   } else {
                       xb[j] = ar.getCoordinates(ar.getMinY() + fullOffsetY,
                               resHeight,
                               width);                   
                   }
                   length += xb[j].length;
               }
           
               // Joins each row's ranges in row order into one flat array.
               xbounds = new double[length];
               
               int index = 0;
               for (int j = 0; j < xb.length; j++) {
                   for (int i = 0; i < xb[j].length; i++) {
                       xbounds[index] = xb[j][i];
                       index++;
                   } 
               }    
           }  
        }
        return xbounds;
    }
    
    /**
     * In wrap mode 2, the usable width is the last horizontal bound's width in canvas units,
     * starting at its min limit, minus the numbers margin.
     */
    private int computeWrapLength() {
        int wl;
        // wrap mode 2: wrap to the visible width
        if (editor.getEditorModel().getLayoutModel().getWrapMode() == 2) {
            List l = editor.getScrollPane().getHorizontalViewBounds();
            ViewBounds vbx = (ViewBounds)l.get(l.size()-1);
            double x;
            x = vbx.getMinLimit();
            double w = x + vbx.getWidth()/editor.getCanvas().getZoomFactor();
            double pickPos = w-getNumbersHeight();

            PositionProvider pp = null;
            // A provider with a huge range keeps the position lookup from being capped at the real
            // length.
            if(getScaleX() == 1){
                pp =  createPositionProvider(0,2000000000);
            }else{
                pp  = createSpacedPositionProvider(0,2000000000);
            }
            wl = pp.getPosition(pickPos-pp.getPositionWidth(getScaleX())/2,getScaleX());
            // Adds one more residue if the spaced end of wl+1 residues still lies before the pick
            // point.
            if(createSpacedPositionProvider(0,wl+1).getEndCoordinate(getScaleX()) < pickPos){
                wl++;
            }
            
            // When the rows do not cover the whole length, the wrap length is rounded down to
            // whole blocks, for example 57 with spacing 10 becomes 50; the result is never below
            // 10.
            if(wl < indexer.getLength()){
                int space = pp.getSpacingMode().getSpaceDistance();
                if(space > 0){
                    wl = wl/space;
                    wl *= space;
                }
            }
       
            if (wl < 10) wl = 10;
        } else {
             int length = indexer.getLength();
             // Other modes take the model's wrap length for the current alignment length.
             wl = editor.getEditorModel().getLayoutModel().getActualWrapLength(length);
        }
        return wl;
    }

    protected int getWrapLength() {
        return wrapLength;
    }

    /**
     * The listener is removed only while the editor still has a canvas; the container is always
     * cleaned up.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (editor.getCanvas()!= null) {
            editor.getCanvas().removeCanvasMouseListener(mouseListener);
        }
        layout.cleanup();
    }
    
    /**
     * Ceiling division with at least one row: with wrap 100, length 250 gives 3, length 300 gives
     * 3, and length 80 gives 1.
     */
    protected int getRowCount(){
        int length = indexer.getLength();
        
        if (length <= wrapLength) return 1;
        int extra = length%wrapLength;
        return length/wrapLength+(extra==0?0:1);
        
    }
    
    /**
     * Replaces the container: the old one is cleaned up and removed before a new one sized by
     * getRowCount is added.
     */
    private void createRows(final boolean strict) {
        if (layout != null) {
            layout.cleanup();
            removeChild(layout);
        }
        
        layout = new NodeContainer(strict, getRowCount()) {
            @Override
            protected SequentialChildNode getNewNode(int i) {
                // Row i gets this node's current scale before it is laid out, so new rows match
                // the rows already built.
                AlignmentLayoutBase c = AlignmentDrawingNode.this.createChild(i);
                c.setScale(scaleX,scaleY);
                c.doLayoutWithPresentScaling(strict);
                return c;
            }

            @Override
            protected void revalidate(SequentialChildNode child) {
                ((AlignmentLayoutBase)child).doLayoutWithPresentScaling(strict);
            }

            // Ignored while the editor is invalid. In strict mode a size change is an error;
            // otherwise this node is resized and the editor revalidated and repainted.
            @Override
            protected void sizeChanged() {
                try{
                    if (!AlignmentDrawingNode.this.editor.isValid()) return;
                }catch(IllegalStateException e){
                    throw e;
                }
                
                try{
                    if(strict) throw new IllegalStateException("size should not change while in exact size mode");
                }catch(IllegalStateException e){
                    throw e;
                }

                AlignmentDrawingNode.this.setSize();
                AlignmentDrawingNode.this.editor.revalidateNoCallBack();
                AlignmentDrawingNode.this.editor.repaint();
            }
        };
        addChild(layout);
    }
}
