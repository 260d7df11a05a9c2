package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The interface for all strategies that layout a tree
 */
public interface TreeLayoutStrategy {

    /**
     * Recomputes the layout of the tree, before it is drawn in the first place
     * 
     * @param editor The tree editor
     * @param tree The tree
     * @param uncollapsed The uncollapsed tree
     * @param curveRadius The radius of curved paths
     * @param margin Margins between nodes
     * @param maxLabelWidth Maximum labels width
     */
    public void recompute( TreeEditorIF editor, PhyloTree tree, PhyloTree uncollapsed, float[] fonts, float[] workspace, double verticalSpace, double horizontalSpace, double[] margin, double fractionDrawn, double curveRadius, double textGap, int verticalLabelGap, double maxLabelWidth, double[] metadataWidths, double[] leftMetadata, double[] rightMetadata,
            Map<PhyloNode, Double> leafLengths );

    /**
     * Determines the shape of the paths used for drawing the edges of the tree.
     * 
     * @param radius The radius of the curvature (in pixels)
     * @return A map from nodes to shapes
     */
    public Map<PhyloNode, GeneralPath> layoutEdges( int radius );

    /**
     * Returns the rotation for the given node
     * 
     * @param node The node
     * @return The rotation (in radians)
     */
    public double getRotation( PhyloNode node );

    /**
     * Returns the rotation that shall be used for the label attached to the branch leading to the given node
     * 
     * @param branch The top node from the branch
     * @param highlight True if the node shall indicate highlight
     * @return The rotation of the label
     */
    public double getLabelRotation( PhyloNode branch, boolean highlight );

    /**
     * Returns the offset for a given node
     * 
     * @param node The node
     * @return The offset
     */
    public float getNameOffset( PhyloNode node );

    /**
     * Returns the background shape for a metadata layer value
     * 
     * @param node Node
     * @param top Top of tree
     * @param step Height of node
     * @return The shape
     */
    public Shape getMetadataLayerBackground( PhyloNode node, float top, float step );

    /**
     * Draws the header for the metadata column
     * 
     * @param g The Graphics2D context
     * @param header The header
     * @param index Column index
     * @param step Number of pixels used for labeling nodes
     */
    public void drawMetadataLayerHeader( Graphics2D g, List<GlyphVector> header, int index, double step );

    /**
     * Returns all texts that shall be drawn
     * 
     * @param shapes List that is filled with the shapes to be drawn for the texts
     * @param stretching The stretching factor for the texts
     * @param selected If true, only selected nodes will be considered
     */
    public void collectSubtreeTexts( ArrayList<GeneralPath> shapes, ArrayList<Double> association, ArrayList<Point2D> approx, ArrayList<PhyloNode> nodes, ArrayList<Double> fractionKnown, Map<PhyloNode, Double> factors, double stretching, boolean itemBB, boolean leafsOnly, boolean selected
         );

    /**
     * Returns the zoom factor to be used for fitting the tree inside the graphics editor
     * 
     * @param horizontalBound The horizontal bound for fitting the tree
     * @param verticalBound The vertical bound for fitting the tree
     * @param onResize If true, the call was caused by a resize of the graphics editor pane
     */
    public double getFitScale( double horizontalBound, double verticalBound, boolean onResize );

    /**
     * Returns the minimum horizontal extent for the tree
     * 
     * @param labels If true, the bounds will include labels
     */
    public double getBoundsMinX( boolean labels );

    /**
     * Returns the maximum horizontal extent for the tree
     * 
     * @param labels If true, the bounds will include labels
     */
    public double getBoundsMaxX( boolean labels );

    /**
     * Returns the minimum vertical extent for the tree
     * 
     * @param labels If true, the bounds will include labels
     */
    public double getBoundsMinY( boolean labels );

    /**
     * Returns the maximum vertical extent for the tree
     * 
     * @param labels If true, the bounds will include labels
     */
    public double getBoundsMaxY( boolean labels );

    /**
     * Returns true if this layout type may have its width locked
     */
    public boolean canLockWidth();

    /**
     * Returns true if this layout type may have its height limited
     */
    public boolean canLimitHeight();

    /**
     * Returns true if this layout type supports adding extra line length to branches
     */
    public boolean canAddLineLength();

    /**
     * Returns the maximum scaling factor that may be applied to the nodes
     * 
     * @param hor Horizontal scaling
     * @param ver Vertical scaling
     * @return The maximum scaling
     */
    public float getMaxNodeScalingFactor( boolean hor, boolean ver );

    /**
     * Returns true if a label may be drawn for the given node
     * 
     * @param node Node to consider
     * @param less True if labels are small and consecutive
     * @param metadata True if metadata labels are used in the tree
     * @param panes True if metadata panes are used in the tree
     */
    public boolean mayDrawLabel( PhyloNode node, boolean less, boolean metadata, boolean panes );

    /**
     * Returns a shape for drawing the background of a subtree
     * 
     * @param subtree Root of the subtree
     * @return The shape
     */
    public Shape getSubtreeBackground( PhyloNode subtree );

    /**
     * Returns true if this strategy uses curved edges
     */
    public boolean usesCurvature();

    /**
     * Returns the uncollapsed variant of this layout strategy
     */
    public TreeLayoutStrategy getUncollapsedLayout();

    /**
     * Helper method for NodeMover that returns the leaf or collapsed node at the given coordinates. Returns null if
     * none is present.
     * 
     * @param root Root of tree
     * @param x Mouse doubleX
     * @param y Mouse doubleY
     * @return The node found, or null
     */
    public PhyloNode nodeMoverFindNode( PhyloNode root, double x, double y );

    /**
     * Returns the line between two siblings
     * 
     * @param node The first sibling
     * @param next The second selected node
     * @return The line shape
     */
    public Shape getLineBetweenSiblings( PhyloNode node, PhyloNode step, PhyloNode next );

    /**
     * Returns the length of the branch leading up to the given node from its parent
     * 
     * @param child Child node
     * @return The branch length
     */
    public double getBranchLength( PhyloNode child );

}
