/*
 * Stacks a fixed number of child nodes vertically while keeping only a bounded window of them in
 * memory. Node 0 is always held in firstNode; the other indices are made on demand by getNewNode
 * and kept in a sliding array for startNode to startNode + capacity - 1, which updateLimits and
 * setNewStart shift and which ensureExactSizeAround rebuilds around one index. An end-to-end
 * layout records every node's height, so offsets and index lookups work for nodes that are not in
 * memory. In exact-size mode every node is made and measured at initialisation; otherwise heights
 * are learned as nodes appear, and a pending size change fires the sizeChanged hook while drawing.
 * Public accessors lock on the child list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Base class for making containers of an unknown number of child nodes.
 */
public abstract class NodeContainer extends ChildDrawingNode implements ChildSizeTracker {
    /**
     * When true, all node heights are measured up front and child sizes must not change later.
     */
    private final boolean ensureExactSize;
    private final int nodeCount;
    /**
     * Slots in the window; at most nodeCount - 1 because node 0 lives in firstNode.
     */
    private final int capacity;
    private double paddingX; // offsets by this amount
    private double paddingY; // offsets by this amount after initing using firstNode's minY-value
    /**
     * The node index held by nodes[0]; it is 1 whenever the window reaches the start of the
     * sequence.
     */
    private int startNode;
    /**
     * nodes[i] holds node startNode + i, or null if that node has not been made yet.
     */
    private SequentialChildNode[] nodes;
    /**
     * Set when a new node widened the container or changed a recorded height; internalDraw reads
     * and clears it.
     */
    private boolean sizeChanged;
    private EndToEndLayout layout;
    private SequentialChildNode firstNode;
    /**
     * Smallest child minX seen; it only moves left, except in revalidate, which rebuilds it from
     * the held nodes.
     */
    private double minX;

    public NodeContainer(boolean ensureExactSize, int nodeCount) {
        this(ensureExactSize, nodeCount, 121);
    }

    /**
     * Creates a NodeContainer with nodeCount number of nodes, and the given capacity of nodes kept in memory
     * at a time. If capacity is larger than n-1, it will be set to n-1.
     */
    public NodeContainer(boolean ensureExactSize, int nodeCount, int nodesKept) {
        if (nodeCount <= 0) {
            throw new IllegalArgumentException("Cannot create empty NodeContainer (nodeCount is " + nodeCount + ")");
        }
        this.ensureExactSize = ensureExactSize;
        this.nodeCount = nodeCount;
        // Example: nodeCount 50 with the default of 121 gives capacity 49, and nodeCount 1 gives
        // an empty window.
        capacity = Math.min(nodeCount-1, nodesKept);
        startNode = 1;
        nodes = new SequentialChildNode[capacity];
    }

    /**
     * Prints the bounds tree to standard output; getNode is called for every index, so this makes
     * nodes and moves the window.
     */
    public void dumpBounds(int indentLevel) {
        String name = getClass().getName();
        String indent = StringTools.fillUp(" ", 2 * indentLevel);
        System.out.println(indent + "NodeContainer:" + name.substring(name.lastIndexOf('.') + 1) + ":[+(" + getOffsetX() + ", " + getOffsetY() + "), x=" + getMinX() + "..?, y=" + getMinY() + ".." + getMaxY() + "]");
        for (int i = 0; i < nodeCount; i++) {
            getNode(i).dumpBounds(indentLevel + 1);
        }
    }

    public void setPadding(double paddingX, double paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    double getPaddingY() {
        return paddingY;
    }

    // getNewNode(childNumber) - the number is not the nodes place in the container (but in terms of an ordered sequence)
    protected abstract SequentialChildNode getNewNode(int childNumber);

    protected abstract void revalidate(SequentialChildNode node);

    protected abstract void sizeChanged();

    /**
     * Measures node 0 and every held node again, writes their heights into the layout and moves
     * held nodes to their new offsets; minX can only move left here.
     */
    public void sizeOfChildChanged(ChildDrawingNode child) {
        if (ensureExactSize) {
            throw new IllegalStateException("child sizes should not change when in exact size mode");
        }
        this.ensureInitialized();
        this.minX = Math.min(this.minX, firstNode.getMinX());
        this.layout.resetSizeAt(0, firstNode.getMaxY() - firstNode.getMinY());
        for (int i = 0; i < capacity; i++) {
            if (nodes[i] == null) {
                continue;
            }
            this.layout.resetSizeAt(startNode + i, nodes[i].getMaxY() - nodes[i].getMinY());
            nodes[i].setOffset(paddingX, paddingY + this.getOffset(i+startNode));
            this.minX = Math.min(this.minX, nodes[i].getMinX());
        }
        // The flag is cleared before the hook runs, so internalDraw does not report the same
        // change again.
        this.sizeChanged = false;
        this.sizeChanged();
    }

    public double getMinX() {
        synchronized (getChildren()) {
            this.ensureInitialized();
            return paddingX + minX;
        }
    }

    public double getMinY() {
        synchronized (getChildren()) {
            this.ensureInitialized();
            return paddingY + firstNode.getMinY();
        }
    }

    public double getMaxY() {
        synchronized (getChildren()) {
            this.ensureInitialized();
            // The bottom is the top plus the layout's summed heights, which include nodes never
            // made.
            return paddingY + firstNode.getMinY() + this.layout.getTotalSize();
        }
    }

    /**
     * Cleans up every held node; firstNode becomes null, so the next access initialises again with
     * a fresh layout.
     */
    public void cleanup() {
        synchronized (getChildren()) {
            this.cleanFrom(0, true);
            if (firstNode != null) {
                firstNode.cleanup();
                firstNode = null;
            }
            removeAllChildren();
        }
    }

    public int getNodeCount() {
        synchronized (getChildren()) {
            this.ensureInitialized();
            return nodeCount;
        }
    }

    public void revalidate() {
        synchronized (getChildren()) {
            this.ensureInitialized();
            // Calls the subclass hook on node 0 and on each held node, then reads their heights
            // again; minX is rebuilt from these nodes only.
            this.revalidate(firstNode);
            this.layout.resetSizeAt(0, firstNode.getMaxY() - firstNode.getMinY());
            this.minX = firstNode.getMinX();
            for (int i = 0; i < capacity; i++) {
                if (nodes[i] == null) {
                    continue;
                }
                this.revalidate(nodes[i]);
                this.layout.resetSizeAt(startNode + i, nodes[i].getMaxY() - nodes[i].getMinY());
                this.minX = Math.min(this.minX, nodes[i].getMinX());
            }
        }
    }

    private void ensureInitialized() {
        if (firstNode == null) {
            firstNode = getNewNode(0);
            minX = firstNode.getMinX();
            // Node 0's height is passed to the factory along with the total node count.
            layout = EndToEndLayoutFactory.create(nodeCount, firstNode.getMaxY() - firstNode.getMinY());
            startNode = 1;
            if (ensureExactSize) {
                // Every node is made here only to be measured, and only the first capacity of them
                // stay in the window. Example: nodeCount 200 with capacity 121 keeps nodes 1 to
                // 121 and drops 122 to 199 after measuring.
                for (int i = startNode; i < nodeCount; i++) {
                    SequentialChildNode node = getNewNode(i);
                    if (i - startNode < capacity) {
                        nodes[i - startNode] = node;
                    }
                    minX = Math.min(minX, node.getMinX());
                    layout.resetSizeAt(i, node.getMaxY() - node.getMinY());
                }
            }
        }
    }

    // offset detail:
    // ===============
    // * node.setOffset(...) requires node.getMinY() anyway, meaning we can
    //   pull that out and thereby avoid a call to getOffset(index) if setOffset is true
    // * Also, only calls to internalDraw() on nodes require offsets to be set, and in that case
    //   we don't need the getNode(index) method to set the offset (we can instead set
    //   the offset while drawing, using the getOffset approach).
    // --> If setOffset is true, we expect getOffset(index) + "this.paddingY" to be used as the nodes new offset
    // --> If setOffset is false, it is the clients responsibility to set the node y-offsets in advance
    private SequentialChildNode getNode(int index, boolean setOffset) {
        if (index < 0 || nodeCount <= index) {
            throw new IndexOutOfBoundsException("Child node index out of bounds [0.." + (nodeCount - 1) + "]: " + index);
        }
        // The first initialisation counts as a size change.
        sizeChanged |= firstNode == null;
        this.ensureInitialized();
        final SequentialChildNode node;
        if (index == 0) {
            node = firstNode;
        } else {
            // Moves the window so that index falls inside it before the slot lookup.
            if (index < startNode || startNode + capacity <= index) {
                updateLimits(index);
            }
            if (nodes[index - startNode] == null) {
                nodes[index - startNode] = getNewNode(index);
                node = nodes[index - startNode];
                // A new node may be wider than any before or differ from the height the layout
                // held; either marks the container as changed.
                if (node.getMinX() < minX) {
                    sizeChanged = true;
                    minX = node.getMinX();
                }
                boolean changed = this.layout.resetSizeAt(index, node.getMaxY() - node.getMinY());
                sizeChanged = sizeChanged || changed;
            } else {
                node = nodes[index - startNode];
            }
        }
        // Nodes are attached again when needed because drawing and window moves remove all
        // children.
        if (node.getParent() == null) {
            addChild(node);
        }
        if (setOffset) {
            // Places the node's top at paddingY plus its layout offset.
            node.setOffset(paddingX, paddingY + this.getOffset(index) - node.getMinY());
        }
        return node;
    }

    /**
     * Special helper method; avoids calls to getOffset(index) necessary in getNode(index) if offsets are
     * going to be set anyway (using the layout for getOffset(index), an expensive operation).
     *
     * --> remember to call node.setOffset(paddingX, paddingY + offset - node.getMinY())
     */
    public SequentialChildNode getNode(int index, double[] offsetHolder) {
        synchronized (getChildren()) {
            this.ensureInitialized();
            // On entry offsetHolder[0] must hold getOffset(index), unless index is 0, which resets
            // it to node 0's top; it then moves on by the node's height, so the next index needs
            // no layout lookup. Example: holder 100 and a node with minY -5 and maxY 10 give a y
            // offset of paddingY + 105, putting the node's top at paddingY + 100, and the holder
            // becomes 115.
            SequentialChildNode node = getNode(index, false);
            if (index == 0) {
                offsetHolder[0] = firstNode.getMinY();
            }
            node.setOffset(paddingX, paddingY + offsetHolder[0] - node.getMinY());
            offsetHolder[0] += node.getMaxY() - node.getMinY();
            return node;
        }
    }

    /**
     * Return the index'th node.
     */
    public SequentialChildNode getNode(int index) {
        synchronized (getChildren()) {
            this.ensureInitialized();
            SequentialChildNode node = getNode(index, true);
            return node;
        }
    }

    public void ensureExactSizeAround(int index, double visibleHeight) {
        // In exact mode every height is already known, so there is nothing to measure.
        if (ensureExactSize) {
            return;
        }
        synchronized (getChildren()) {
            // -- set last set of nodes as current; remember not to clean new nodes from them --
            int pivotalIndex;
            // The new window replaces nodes as a whole; moved nodes are nulled in the old array so
            // the clean pass below does not clean them up.
            final SequentialChildNode[] newNodes = new SequentialChildNode[capacity];
            final SequentialChildNode pivotalNode = getNode(index);
            // -- insert the new pivotal node --
            pivotalIndex = capacity / 2;
            if (pivotalIndex > index - 1) {                           // cannot place pivotalNode at a negative index
                pivotalIndex = index - 1;
            } else if (capacity - pivotalIndex > nodeCount - index) { // cannot place pivotalNode too slightly below 'index'
                pivotalIndex += capacity - pivotalIndex - (nodeCount - index);
            }
            // For index 0 the slot is -1; node 0 stays in firstNode and the window starts at 1.
            if (pivotalIndex >= 0) {
                newNodes[pivotalIndex] = pivotalNode;
                nodes[index - startNode] = null;
            }
            int above = 1, below = 1;
            double laidOutHeightAbove = 0;
            double laidOutHeightBelow = 0;
            // Fills slots in turn above and below the pivot until each side has covered
            // visibleHeight or has no slots left.
            while ((pivotalIndex - above >= 0 && laidOutHeightAbove < visibleHeight) || (pivotalIndex + below < capacity && laidOutHeightBelow < visibleHeight)) {
                if (pivotalIndex - above >= 0) {
                    final SequentialChildNode node = getNode(index - above);
                    final double height = node.getMaxY() - node.getMinY();
                    laidOutHeightAbove += height;
                    newNodes[pivotalIndex - above] = node;
                    nodes[index - above - startNode] = null;
                    above++;
                }
                if (pivotalIndex + below < capacity) {
                    final SequentialChildNode node = getNode(index + below);
                    final double height = node.getMaxY() - node.getMinY();
                    laidOutHeightBelow += height;
                    newNodes[pivotalIndex + below] = node;
                    nodes[index + below - startNode] = null;
                    below++;
                }
            }
            // clean left-overs
            for (int i = 0; i < capacity; i++) {
                clean(i, true);
            }
            for (int i = 0; i < newNodes.length; i++) {
                if (newNodes[i] != null) {
                    minX = Math.min(minX, newNodes[i].getMinX());
                }
            }
            startNode = index - pivotalIndex;
            nodes = newNodes;
            sizeChanged = false;
            // Once the new window is in place the hook runs and the children are rebuilt from node
            // 0 and the window.
            this.sizeChanged();
            this.resetChildren();
        }
    }

    private void resetChildren() {
        this.removeAllChildren();
        this.addNodesAsChildren();
    }

    private void addNodesAsChildren() {
        if (firstNode != null && firstNode.getParent() == null) {
            addChild(firstNode);
        }
        for (int i = 0; i < capacity; i++) {
            if (nodes[i] != null && nodes[i].getParent() == null) {
                addChild(nodes[i]);
            }
        }
    }

    /**
     * Get the child node at the specified offset, whether or not
     * we have that node laid out.
     */
    public int getIndex(double offset) {
        synchronized (getChildren()) {
            this.ensureInitialized();
            // Turns a container y into a layout position by removing the padding and node 0's top.
            return layout.getIndexAt(offset - paddingY - firstNode.getMinY());
        }
    }

    Set<SequentialChildNode> getNodes() {
        Set<SequentialChildNode> result = new HashSet<SequentialChildNode>(capacity);
        for (int i = 0; i < capacity; i++) {
            if (nodes[i] != null) {
                result.add(nodes[i]);
            }
        }
        if (firstNode != null) {
            result.add(firstNode);
        }
        return result;
    }

    double getOffset(int index) {
        if (index < 0 || nodeCount < index) {
            // 'nodeCount' and not 'nodeCount-1', because
            // this method is also used as the position for the lower bounds of a node,
            // and that can be the position directly below its last node.
            throw new IndexOutOfBoundsException("index out of bounds " + index);
        }
        this.ensureInitialized();
        // The result leaves out paddingY; callers add it themselves.
        final double value = firstNode.getMinY() + layout.getLocationAt(index);
        return value;
    }

    private void updateLimits(int index) {
        int newStart = -1;
        // A near miss in either direction shifts the window by half a capacity, a farther index
        // jumps to a multiple of capacity / 2, and a start of 0 becomes 1 because index 0 is
        // firstNode. Example with capacity 121, nodeCount 1000 and start 1: index 130 shifts the
        // start to 61 (window 61 to 181), while index 500 jumps to (470 / 60) * 60 = 420.
        if (index < startNode) {
            // assumed index >= 1.
            if (index >= startNode - capacity / 2) {
                newStart = startNode - capacity / 2;
                if (newStart < 0) {
                    newStart = 0;
                }
            }
        } else {
            if (index < startNode + capacity + capacity / 2) {
                newStart = startNode + capacity / 2;
                if (newStart + capacity > nodeCount) {
                    newStart = nodeCount - capacity + 1;
                }
                if (newStart < 0) {
                    newStart = 0;
                }
            }
        }
        if (newStart == -1) {
            newStart = (index - capacity / 4) / (capacity / 2);
            if (newStart < 0) {
                newStart = 0;
            }
            newStart *= (capacity / 2);
        }
        if (newStart == 0) {
            newStart = 1;
        }
        if (newStart != startNode) {
            setNewStart(newStart);
        }
        // Children are rebuilt even when the start stays the same.
        this.resetChildren();
    }

    private void setNewStart(int newStart) {
        // With overlap forward, the slots that fall off are cleaned up, the rest are copied down,
        // and the tail slots are cleared without cleanup because their nodes now also sit lower in
        // the array. Example: start 1 to 61 gives offset 60; slots 0 to 59 are cleaned up and
        // slots 60 to 120 move to 0 to 60.
        if (startNode < newStart && newStart < startNode + capacity) {
            final int offset = newStart - startNode;
            cleanTo(offset, true);
            System.arraycopy(nodes, offset, nodes, 0, capacity - offset);
            this.cleanFrom(capacity - offset, false);
        } else if (newStart < startNode && startNode < newStart + capacity) {
            final int offset = startNode - newStart;
            this.cleanFrom(capacity - offset, true);
            System.arraycopy(nodes, 0, nodes, offset, capacity - offset);
            cleanTo(capacity - offset, false);
        } else if (startNode < newStart) {
            this.cleanTo(capacity, true);
        } else if (newStart < startNode) {
            this.cleanFrom(0, true);
        }
        startNode = newStart;
    }

    private void cleanTo(int index, boolean cleanup) {
        synchronized (getChildren()) {
            for (int i = 0; i < index; i++) {
                clean(i, cleanup);
            }
        }
    }

    private void cleanFrom(int index, boolean cleanup) {
        synchronized (getChildren()) {
            for (int i = index; i < capacity; i++) {
                clean(i, cleanup);
            }
        }
    }

    /**
     * With cleanup false the reference is only dropped, for slots whose node was copied to another
     * slot.
     */
    private void clean(int index, boolean cleanup) {
        if (nodes[index] != null && cleanup) {
            nodes[index].cleanup();
        }
        nodes[index] = null;
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        // -- dispose all nodes not visible --
        synchronized (getChildren()) {
            this.ensureInitialized();
            // The visible index range comes from the clip's vertical extent.
            int min = getIndex(minY);
            int max = getIndex(maxY);
            // Nothing is visible; if the clip lies above node 0, node 0 is still placed at the
            // padding origin.
            if ((min < 0 && max <= 0) || max < min) {
                if (max <= 0) {
                    firstNode.setOffset(paddingX, paddingY);
                }
                return DrawingResult.NORMAL;
            }
            // One extra node on each side is drawn as margin; max is exclusive.
            min = Math.max(0, min - 1);
            max = Math.min(nodeCount, max + 1);
            if (max <= min) {
                return DrawingResult.NORMAL;  // have drawn all possibly
            }
            this.removeAllChildren();
            // -- check if the range to draw as nodes (plus extra margin) still fit inside the nodes currently kept in memory --
            if (max - min <= capacity + (min == 0 ? 1 : 0)) {
                final double[] offsetHolder = new double[] {getOffset(min)};
                for (int i = min; i < max; i++) {
                    final SequentialChildNode node = getNode(i, offsetHolder);
                    if (node.getParent() == null) {
                        addChild(node);
                    }
                }
            } else {
                // -- we need more nodes than we're currently holding --
                double offset = getOffset(min);
                for (int i = min; i < max; i++) {
                    final SequentialChildNode node = getNewNode(i);
                    addChild(node);
                    this.revalidate(node);
                    node.setOffset(paddingX, paddingY + offset - node.getMinY());
                    offset += node.getMaxY() - node.getMinY();
                }
            }
            // Off the event dispatch thread the flag is still cleared but the hook does not run;
            // on it the hook runs and REVALIDATED is returned.
            if (sizeChanged && !ensureExactSize) {
                sizeChanged = false;
                if (SwingUtilities.isEventDispatchThread()) {
                    this.sizeChanged();  // revalidates
                    return DrawingResult.REVALIDATED;
                }
            }
            return DrawingResult.NORMAL;
        }
    }
}
