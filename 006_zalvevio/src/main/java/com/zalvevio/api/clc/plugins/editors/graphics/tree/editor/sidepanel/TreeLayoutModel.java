/*
 * Holds the tree editor's layout settings: a layout mode index mapped to a layout strategy
 * singleton, a fixed-width flag, a scale corner, an unrooted flag and a set of hidden nodes. Each
 * setter returns quietly when the value is unchanged and otherwise fires a model change, so
 * listeners refresh only on real edits. saveModel and loadModel round-trip these settings through
 * a State under string keys. Hidden nodes are saved as invariant ids and matched back to the
 * tree's nodes on load. setLayoutMode scans the tree for any positive branch length and swaps
 * length-based modes for topology ones when there is none.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategy;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategyCircular;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategyCircularTopology;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategyStandard;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategyTopology;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategyUnrooted;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Model that contains the layout details of the tree. It is marshaled down to/restored from the session.
 */
public class TreeLayoutModel extends SidePanelModel implements PhyloListener
{
    /**
     * Keys under which saveModel writes and loadModel reads each setting; only the layout mode key
     * is public.
     */
    public static final String KEY_LAYOUT_MODE = "layoutMode";
    private static final String KEY_LOCK_WIDTH = "lockWidth";
    private static final String KEY_SCALE_CORNER_X = "scaleCornerX";
    private static final String KEY_SCALE_CORNER_Y = "scaleCornerY";
    private static final String KEY_SHOW_AS_UNROOTED = "showAsUnrooted";
    private static final String KEY_HIDDEN_NODES = "hiddenNodes";

    /**
     * The array index of each name is the layout mode number, so this order must match the numbers
     * in createTreeLayoutStrategy (0 Phylogram to 4 Radial) and the indices 0, 2 and 4 that the
     * view greys out.
     */
    private static final String LAYOUT_NAMES[] = { "Phylogram", "Cladogram", "Circular Phylogram", "Circular Cladogram", "Radial" };

    private final TreeEditorIF editor;

    private final PhyloTree tree;

    private int layoutMode;
    private Point2D.Float scaleCorner;

    /**
     * Cached result of the branch-length scan; the constructor sets it and setLayoutMode refreshes
     * it.
     */
    private boolean hasNonZeroDepth;

    private boolean lockWidth;
    private boolean showAsUnrooted;

    /**
     * Membership depends on PhyloNode equality; the set is persisted as invariant ids, not as
     * nodes.
     */
    private Set<PhyloNode> hiddenNodes = new HashSet<>();

    private TreeLayoutStrategy layoutStrategy;

    /**
     * Initializes the model.
     *
     * @param editor The refereed editor.
     * @param tree The tree being displayed.
     */
    public TreeLayoutModel(final TreeEditorIF editor, final PhyloTree tree)
    {
        super("Tree layout");
        // Scans the tree passed in, since the editor field is not assigned yet; setToFactory then
        // sets defaults and fires one change.
        this.hasNonZeroDepth = canDisplayPhylograms(tree.getRoot());
        this.editor = editor;
        this.tree = tree;
        setToFactory();
    }

    /**
     * @return True if tree can be drawn using length based layouts
     */
    public boolean canDisplayPhylograms()
    {
        // Scans the editor's current tree, not the tree given to the constructor.
        return canDisplayPhylograms(editor.getTree().getRoot());
    }

    /**
     * Depth-first search that returns true at the first node, root included, whose branch length
     * is above zero; a leaf ends its branch. Example: root 0 with children of length 0 and 0.3
     * returns true on the second child.
     */
    private boolean canDisplayPhylograms(PhyloNode node)
    {
        if(node.getBranchLength() > 0) return true;
        if(node.isLeaf()) return false;
        Iterator<PhyloNode> cit = node.getChildIterator();
        while(cit.hasNext())
        {
            if(canDisplayPhylograms(cit.next())) return true;
        }
        return false;
    }

    /**
     * @return The available layout names.
     */
    public String[] getLayoutNames()
    {
        return LAYOUT_NAMES.clone();
    }

    /**
     * @return The layout strategy identified by getLayoutMode().
     */
    public TreeLayoutStrategy getLayoutStrategy()
    {
        return layoutStrategy;
    }

    /**
     * @return The current model layout.
     */
    public int getLayoutMode()
    {
        return layoutMode;
    }

    /**
     * @return The corner of the scale to which the depth is relative. Given in model coordinates.
     */
    public Point2D.Float getScaleCorner()
    {
        return scaleCorner;
    }

    /**
     * @param x The new x coordinate for scaleCorner.
     * @param y The new y coordinate for scaleCorner.
     */
    public void setScaleCorner(float x, float y)
    {
        // Exact float comparison; equal coordinates fire no event.
        if(x == scaleCorner.x && y == scaleCorner.y)
        {
            return;
        }

        // Replaces the point rather than changing it, so a point returned earlier by
        // getScaleCorner keeps its old values.
        scaleCorner = new Point2D.Float(x, y);
        fireModelChanged();
    }

    /**
     * @param layoutMode The new model layout.
     */
    public void setLayoutMode(int layoutMode)
    {
        // Remembers the requested mode, so a remapped request still counts as a change below.
        int firstLayout = layoutMode;
        PhyloTree tree = editor.getTree();
        hasNonZeroDepth = canDisplayPhylograms(tree.getRoot());
        // With no positive branch length, Phylogram (0) becomes Cladogram (1), and Circular
        // Phylogram (2) or Radial (4) becomes Circular Cladogram (3). Example: requesting 4 on an
        // all-zero tree stores 3.
        if (!hasNonZeroDepth)
        {
            // Convert to topology
            if (layoutMode == 0)
            {
                layoutMode = 1;
            }

            if (layoutMode == 2 || layoutMode == 4)
            {
                layoutMode = 3;
            }
        }

        // Returns early only if the request matches the current mode and was not remapped. If the
        // current mode is 3 and a request for 4 is remapped to 3, the strategy is still rebuilt
        // and a change fires.
        if (this.layoutMode == layoutMode && layoutMode == firstLayout)
        {
            return;
        }

        this.layoutMode = layoutMode;
        layoutStrategy = createTreeLayoutStrategy(layoutMode);
        fireModelChanged();
    }

    /**
     * Maps modes 0 to 4 onto their singleton strategies; any other value, including one read from
     * a session, throws IllegalStateException.
     */
    private TreeLayoutStrategy createTreeLayoutStrategy(int layoutMode) {
        TreeLayoutStrategy layoutStrategy;
        if(layoutMode == 0)
        {
            layoutStrategy = TreeLayoutStrategyStandard.getInstance();
        }
        else if(layoutMode == 1)
        {
            layoutStrategy = TreeLayoutStrategyTopology.getInstance();
        }
        else if(layoutMode == 2)
        {
            layoutStrategy = TreeLayoutStrategyCircular.getInstance();
        }
        else if(layoutMode == 3)
        {
            layoutStrategy = TreeLayoutStrategyCircularTopology.getInstance();
        }
        else if(layoutMode == 4)
        {
            layoutStrategy = TreeLayoutStrategyUnrooted.getInstance();
        }
        else
        {
            throw new IllegalStateException("Invalid layoutMode");
        }
        return layoutStrategy;
    }

    /**
     * @param lock Whether the tree should have it's width locked on zoom.
     */
    public void setLockWidth(boolean lock)
    {
        if(lock == lockWidth)
        {
            return;
        }

        lockWidth = lock;
        // Refits the zoom as soon as the lock is toggled, before listeners are notified.
        editor.doZoom(ZoomType.ZOOM_FIT);
        fireModelChanged();
    }

    /**
     * @return Whether the tree has it's width locked on zoom.
     */
    public boolean getLockWidth()
    {
        return lockWidth;
    }

    /**
     * @param b Whether to show as unrooted tree.
     */
    public void setShowAsUnrooted(boolean b)
    {
        if (b == showAsUnrooted) return;
        showAsUnrooted = b;
        fireModelChanged();
    }

    /**
     * @return Whether tree is shown as unrooted.
     */
    public boolean getShowAsUnrooted()
    {
        return showAsUnrooted;
    }

    /**
     * @param node The node to check.
     * @return True if the specified node is hidden.
     */
    public boolean getNodeHidden(PhyloNode node)
    {
        return hiddenNodes.contains(node);
    }

    /**
     * @param node The node to change visibility for.
     * @param hidden Whether the node should be hidden.
     */
    public void setNodeHidden(PhyloNode node, boolean hidden)
    {
        // Changes the set and fires only when membership actually changes; repeated calls with the
        // same state do nothing.
        if(hidden && !hiddenNodes.contains(node))
        {
            hiddenNodes.add(node);
            fireModelChanged();
        }
        else if(!hidden && hiddenNodes.contains(node))
        {
            hiddenNodes.remove(node);
            fireModelChanged();
        }
    }

    /**
     * @return Set of hidden nodes.
     */
    public Set<PhyloNode> getHiddenNodes()
    {
        // Read-only view of the live set, so later hide and unhide changes show through it.
        return Collections.unmodifiableSet(hiddenNodes);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadModel(State model)
    {
        // Each key is optional; a missing key keeps the current value. The mode is applied
        // directly, without the branch-length remapping in setLayoutMode.
        Integer layoutModeValue = (Integer)model.get(KEY_LAYOUT_MODE, Integer.class);
        if(layoutModeValue != null)
        {
            layoutMode = layoutModeValue;
            layoutStrategy = createTreeLayoutStrategy(layoutMode);
        }
        Boolean b = (Boolean)model.get(KEY_LOCK_WIDTH, Boolean.class);
        if(b != null)
            lockWidth = b;

        Float x = (Float)model.get(KEY_SCALE_CORNER_X, Float.class);
        Float y = (Float)model.get(KEY_SCALE_CORNER_Y, Float.class);
        // The scale corner is replaced only when both coordinates are present.
        if(x != null && y != null)
            scaleCorner = new Point2D.Float(x, y);

        b = (Boolean)model.get(KEY_SHOW_AS_UNROOTED, Boolean.class);
        if (b != null)
            showAsUnrooted = b;

        // When present, the hidden set is rebuilt by testing every node of the tree against the
        // saved ids; ids that match no node are dropped.
        Set<Integer> hiddenNodesIds = (Set<Integer>) model.get(KEY_HIDDEN_NODES, Set.class);
        if(hiddenNodesIds != null)
        {
            hiddenNodes.clear();
            for(int i = 0; i < tree.getNodeCount(); ++i)
            {
                PhyloNode node = tree.getNode(i);
                if(hiddenNodesIds.contains(TreeInvariantIdTools.getInvariantId(node)))
                {
                    hiddenNodes.add(node);
                }
            }
        }

        // One change event covers the whole load.
        fireModelChanged();
    }

    @Override
    protected State saveModel()
    {
        // scaleCorner is read unguarded; setToFactory in the constructor gives it a value before
        // any save.
        State map = new State();
        map.put(KEY_LAYOUT_MODE, layoutMode);
        map.put(KEY_LOCK_WIDTH, lockWidth);
        map.put(KEY_SCALE_CORNER_X, scaleCorner.x);
        map.put(KEY_SCALE_CORNER_Y, scaleCorner.y);
        map.put(KEY_SHOW_AS_UNROOTED, showAsUnrooted);

        // Nodes are stored as invariant ids, which loadModel matches back to nodes.
        Set<Integer> hiddenNodesInvariantIds = new HashSet<>();
        Iterator<PhyloNode> hn = hiddenNodes.iterator();
        while(hn.hasNext())
        {
            hiddenNodesInvariantIds.add(TreeInvariantIdTools.getInvariantId(hn.next()));
        }

        map.put(KEY_HIDDEN_NODES, hiddenNodesInvariantIds);

        return map;
    }

    @Override
    public String getId()
    {
        return "TreeLayoutModel";
    }

    @Override
    public void eventOccurred(PhyloEvent event, boolean compound)
    {
        // Every tree event is forwarded as a model change so the views refresh.
        fireModelChanged();
    }

    /**
     * Restores defaults and fires a change. Mode 0 is set without checking branch lengths; a later
     * setLayoutMode call remaps it. The default scale corner is (10, positive infinity).
     */
    public void setToFactory()
    {
        layoutMode = 0;
        layoutStrategy = createTreeLayoutStrategy(layoutMode);
        lockWidth = false;
        showAsUnrooted = false;
        scaleCorner = new Point2D.Float(10, Float.POSITIVE_INFINITY);
        hiddenNodes.clear();
        fireModelChanged();
    }

}
