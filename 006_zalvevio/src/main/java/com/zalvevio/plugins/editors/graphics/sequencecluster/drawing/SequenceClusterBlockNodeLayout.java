/*
 * Builds and positions the children of one sequence-cluster block node: a selection node, one or
 * two header sequence nodes, an optional tick node, info nodes with their name nodes, and either
 * one packed match node or a container of per-match nodes. A layout pass first removes children,
 * then creates and adds them, then stacks them vertically and pushes the resulting bounds into the
 * target and into the context's cached minima. MatchRange decides which matches get nodes and maps
 * between node indices and sequence parts; the container uses it through MatchNodeIndexer, and the
 * index queries use it too. The query methods read sequenceNodes, so a full layout must have run
 * before they are called.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameSpaceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NodeContainer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also registered as a ChildSizeTracker, so any child size change reruns only the positioning
 * pass, not child creation.
 */
class SequenceClusterBlockNodeLayout implements Cleanupable, ChildSizeTracker {
	
	// -----------------------------------------
	// ---------- Properties
	// -----------------------------------------	
	private static final boolean MATCHES_ONLY = true;
	/**
	 * Values for the matchesOnly flag: true rebuilds only the match container and keeps every
	 * other child, false rebuilds all children.
	 */
	private static final boolean ALL_CHILDREN = false;
		
	private final SequentialChildNode target;
	private final LayoutContext context;
	private final LayoutStrategy strategy;
	private final ChildFactory childFactory;
	
	/**
	 * Kept parallel with nameNodes: entry i of nameNodes is the name node, possibly null, for info
	 * node i, and layoutChildren reads both lists by the same index.
	 */
	private final List<SequentialChildNode> belowSequenceNodes = new ArrayList<SequentialChildNode>(0);
	private final List<NameNode> nameNodes = new ArrayList<NameNode>( 0 );
	private SequentialChildNode selectionNode;
	private SequentialChildNode tickNode;
	/**
	 * Index 0 is the MAIN header and index 1 the CONSENSUS header when the cluster has a
	 * consensus; null until a full layout has run and again after a full removal.
	 */
	private AbstractSequentialBlockChildNode[] sequenceNodes;
	private NodeContainer matchNodeContainer;
	/**
	 * The match set last laid out; a new range is compared against it to decide whether the match
	 * nodes must be rebuilt.
	 */
	private MatchRange matchesShown;
	/**
	 * Set only in PACKED mode, in which matchNodeContainer stays null.
	 */
	private SequentialChildNode packedMatchViewNode;
		
	// -----------------------------------------
	// ---------- Constructors and initializers
	// -----------------------------------------	
	SequenceClusterBlockNodeLayout( SequentialChildNode target, LayoutContext context, LayoutStrategy strategy, ChildFactory childFactory ) {
		this.target = target;
		this.context = context;
		this.strategy = strategy;
		this.childFactory = childFactory;
		// Starting from the shared empty constant means the first range computation counts as a
		// change unless the cluster yields no matches, in which case createFor returns the same
		// constant.
		matchesShown = MatchRange.emptyFor( context );
	}
	
	// -----------------------------------------
	// ---------- Public methods
	// -----------------------------------------		
	void doLayoutWithPresentScaling( final boolean ensureExactSize ) {
		// Full rebuild: every child is removed and recreated before positioning.
		doLayoutWithPresentScaling( ensureExactSize, ALL_CHILDREN );
	}
		
	@Override
	public void cleanup() {
		// Removes and cleans up every child, not only the match nodes.
		removeChildren( ALL_CHILDREN );
	}

	// -----------------------------------------
	// ---------- Private methods
	// -----------------------------------------		
	private void doLayoutWithPresentScaling(final boolean ensureExactSize, final boolean matchesOnly) {
		// Removal must come first so the old match container is cleaned up and detached before
		// createAndAddChildren adds its replacement.
		removeChildren( matchesOnly );
		createAndAddChildren( ensureExactSize, matchesOnly );
		layoutChildren();
	}
	
	private final void removeChildren(boolean matchesOnly) {
		if(matchesOnly) {
			// Only the match container is dropped; header, tick, info and packed nodes stay
			// attached and keep their positions until layoutChildren runs.
			if(matchNodeContainer!=null) {
				matchNodeContainer.cleanup();
				target.removeChild(matchNodeContainer);
				matchNodeContainer = null;
			}
		} else {
			// Each child is cleaned up while holding the lock on the children list, then all
			// references are cleared so later queries cannot reach detached nodes.
			synchronized(target.getChildren()) {
				for (ChildDrawingNode child : target.getChildren()) {
					child.cleanup();
				}	
			}
			sequenceNodes = null;
			matchNodeContainer = null;
			packedMatchViewNode=null;
			tickNode = null;
			selectionNode = null;
			belowSequenceNodes.clear();
			nameNodes.clear();
			// The target's children are detached only after every child has been cleaned up.
			target.removeAllChildren();
		}
	}
	
	private void layoutChildren() {
		double minX = context.getCachedMinX();
		
		// ---------- Prepare the start y position
		double minY = context.getCachedMinY();
		// Stacking starts at the first header's own top, so that header keeps offset 0 and the
		// nodes below follow it.
		double maxY = sequenceNodes[0].getMinY();	
		// Leave some room above the first sequence node.
		minY = Math.min(minY, sequenceNodes[0].getMinY()-5); 
				
		// ---------- Layout sequence nodes
		for (int i=0;i<sequenceNodes.length;i++) {
			minX = Math.min(minX, sequenceNodes[i].getMinX());				
			// Shifts each header so its top (minY plus offset) lands on the running bottom.
			// Example: node 0 with minY -10 and maxY 20 gets offset 0 and the bottom becomes 20;
			// node 1 with minY -5 and maxY 15 gets offset 25, so its top is at 20, and the bottom
			// becomes 40.
			maxY -= sequenceNodes[i].getMinY();		
		    sequenceNodes[i].setOffset(0, maxY);
		    maxY += sequenceNodes[i].getMaxY();
		}

		if(tickNode!=null) {
			// The tick node may reach above the headers, so it can lower minY.
			minY = Math.min(minY, tickNode.getMinY());			
		}
				
		// ---------- Layout sequence info nodes
		int n = belowSequenceNodes.size();
		for (int i=0;i<n;i++) {
			SequentialChildNode infoNode = belowSequenceNodes.get(i);
			// Each info node gets a gap of 2.5 above it, then is stacked the same way as the
			// headers.
			maxY += 2.5;
			maxY -= infoNode.getMinY();
			infoNode.setOffset( 0, maxY );
			maxY += infoNode.getMaxY();
			// Depends on nameNodes having exactly one entry, possibly null, for each info node.
			NameNode nameNode = nameNodes.get( i );
			if ( nameNode != null ) {
				// The name node's y offset is the midpoint of the info node's minY and maxY; for
				// example -4 and 12 give 4.
				nameNode.setOffset( 0, (infoNode.getMaxY() + infoNode.getMinY()) / 2.0 );
				// Names and name-space areas can extend left of the sequence, so they widen minX.
				minX = Math.min( minX, nameNode.getNameMinX() );
			}
			if ( infoNode instanceof NameSpaceNode ) {
				minX = Math.min( minX, ((NameSpaceNode)infoNode).getSpaceMinX() );
			}
		}		

		// Five units of padding follow the last info node; the resulting y is passed to the target
		// as its split y, and the match views are placed below it.
		maxY += 5;		
		
		// ---------- Where we split
		target.setSplitY(maxY);
		
		// ---------- Layout the matches
		if(packedMatchViewNode!=null) {
			// A TrackSessionRenderer lays itself out first, so the getMaxY read next reflects its
			// current content.
			if ( packedMatchViewNode instanceof TrackSessionRenderer ) {
				((TrackSessionRenderer)packedMatchViewNode).doLayout();
			}
			packedMatchViewNode.setOffset(0, maxY);
			maxY += packedMatchViewNode.getMaxY();
			// We do not have to update minX or minY as the max values will always be below
		} 
		if(matchNodeContainer!=null) {
			// The padding puts the top of the first match node at the running bottom. Example:
			// bottom 60 and first node minY -8 give a padding of 68; the container's maxY then
			// becomes the new bottom outright instead of being added.
			matchNodeContainer.setPadding(0, maxY-matchNodeContainer.getNode( 0 ).getMinY() );
			minX = Math.min(minX, matchNodeContainer.getMinX());
			maxY = matchNodeContainer.getMaxY();
		}

		// ---------- Updated the cached value of minX and minY
		context.updateCachedMinX(minX);
		context.updateCachedMinY(minY);
		
		// ---------- Set the new dimensions
		target.setMinX(minX);
		target.setMinY(minY);
		target.setMaxY(maxY);	
	}
	
	private boolean updateRangeOfMatchesShown() {
		// Returns true only when the newly computed set differs from the stored one, and stores
		// the new set in that case.
		MatchRange newRange = MatchRange.createFor( context, strategy );
		if ( Null.equals( newRange, matchesShown ) ) {
			return false;
		}
		matchesShown = newRange;
		return true;
	}
	
	private final void createAndAddChildren( final boolean ensureExactSize, final boolean matchesOnly ) {
		// ---------- Create the matchnodes
		if (strategy.getCompactnessMode() != CompactnessMode.PACKED ) {
			// The change flag is ignored here; matchesShown is refreshed on every call and the
			// container is always rebuilt from it.
			updateRangeOfMatchesShown();
			if ( matchesShown.nodeCount() == 0 ) {
				matchNodeContainer = null;
			} else {
				// matchesShown is handed over as the indexer, so the container maps its node
				// indices to sequence parts through partFor.
				matchNodeContainer = childFactory.createMatchNodeContainer( ensureExactSize, matchesShown.nodeCount(), matchesShown );
			}
		} else {
			// Not used
			matchNodeContainer = null;
		}
						
		// ---------- Add the static nodes
		if(!matchesOnly) {
			// ---------- Add the Selection Node
			selectionNode = childFactory.createSelectionNode();
			// The selection node is added before every other child.
			target.addChild(selectionNode);	
			
			// ---------- Add Main and Consensus
			AbstractSequentialBlockChildNode mainSequenceNode = childFactory.createHeaderSequenceNode( SequencePart.MAIN );			
			// With a consensus the headers are [MAIN, CONSENSUS], which fixes the CONSENSUS index
			// at 1 as getChildNodeIndexForSequencePart expects.
			if(context.getCluster().getConsensus()!=null) {
				AbstractSequentialBlockChildNode consensusSequenceNode = childFactory.createHeaderSequenceNode( SequencePart.CONSENSUS );
				sequenceNodes = new AbstractSequentialBlockChildNode[]{mainSequenceNode, consensusSequenceNode};	
				
			} else {
				sequenceNodes = new AbstractSequentialBlockChildNode[]{mainSequenceNode};				
			}
			for (AbstractSequentialBlockChildNode sequenceNode : sequenceNodes) {
				// Each header takes the target's current scale and lays itself out before it is
				// added, so its min and max y are known when layoutChildren stacks it.
				sequenceNode.setScale(target.getScaleX(), target.getScaleY());				
				sequenceNode.doLayoutWithPresentScaling( ensureExactSize );
				target.addChild(sequenceNode);				
			}
			
			// ---------- Add Tick node
			if ( strategy.showTicks() ) {
				tickNode = childFactory.createTickNode();
				target.addChild( tickNode );
			}
			
			// ---------- Add nodes with sequence info
			SequenceInfoModel model = strategy.getSequenceInfoModel();
			InfoProvider[] infoProviders = model.getDataProviders();
			for (int j=0;j<infoProviders.length;j++) {
				// Only providers whose graph is switched on get nodes, and a null pair is skipped,
				// so positions in belowSequenceNodes need not match provider indices.
				if(model.showGraph(j)) {
					Pair<SequentialChildNode,NameNode> infoNodePair = childFactory.createInfoNodes( infoProviders[j], strategy.showInfoNames() );
					if(infoNodePair!=null) {	
						SequentialChildNode infoNode = infoNodePair.left();
						NameNode infoNameNode = infoNodePair.right();
						target.addChild(infoNode);	
						belowSequenceNodes.add(infoNode);
						// A null name node is still appended, which keeps both lists the same
						// length.
						nameNodes.add( infoNameNode );
					}						
				}							
			}
			
			// ---------- Add Packed match node		
			if(strategy.getCompactnessMode()==CompactnessMode.PACKED) {
				packedMatchViewNode = childFactory.createPackedMatchNode(ensureExactSize);
				target.addChild(packedMatchViewNode);			
			}
		} 
		
		// The match container is added last, after all static nodes, both in a full rebuild and in
		// a matches-only rebuild.
		if(strategy.getCompactnessMode()!=CompactnessMode.PACKED && matchNodeContainer!=null) {
			target.addChild(matchNodeContainer);	
		}
	}

	/**
	 * Indices below the header count select headers; higher indices select match nodes. Example:
	 * with a consensus, index 2 is match node 0. Without a match container, any higher index
	 * returns the MAIN header.
	 */
	AbstractSequentialBlockChildNode getBlockChildNode(int i) {
		if(i<sequenceNodes.length) {
			return sequenceNodes[i];
		} else {			
			if(matchNodeContainer != null) {
				return (AbstractSequentialBlockChildNode)matchNodeContainer.getNode(i-sequenceNodes.length);				
			} else {
				// No match nodes: fall back to the main sequence node
				i = 0;
				return sequenceNodes[i];
			}
		}		
	}	

	SequencePart getSequencePart( final double x, final double y ) {
		final int index = getIndex( y );
		if ( index < 0 ) {
			if( matchNodeContainer != null ) {
				// A y below the bottom of all match nodes resolves to the last shown match rather
				// than to MAIN.
				if ( matchNodeContainer.getOffsetY() + matchNodeContainer.getMaxY() < y ) {
					// The location is below the end of all alignments. We return the last.
					return matchesShown.partFor( matchesShown.nodeCount()-1 );
				}
			}
			// Any other y that hits no node falls back to MAIN.
			return SequencePart.MAIN;
		}
		if ( index < sequenceNodes.length ) {
			return sequenceNodes[ index ].getSequencePart();
		}
		if ( matchNodeContainer != null ) {
			// Match node indices are turned into parts through the shown range.
			return matchesShown.partFor( index - sequenceNodes.length );
		}
		return SequencePart.MAIN;
	}	
	
	/**
	 * @param y
	 * @return the index of the child node at the specified y coordinate <code>y</code>.
	 * -1 if no child node is at that y.
	 */
	int getIndex( final double y ) {
		// The target's bounds are checked first, so y values outside them never reach the per-node
		// tests.
		if ( y < target.getMinY() || target.getMaxY() <= y ) {
			return -1;
		}
		for (int i=0;i<sequenceNodes.length;i++) {
			AbstractSequentialBlockChildNode headerNode = sequenceNodes[i];
			// Header bounds are compared in the target's space, so each header's offset is added
			// to its local minY and maxY.
			if ( headerNode.getMinY()+headerNode.getOffsetY() <= y && y < headerNode.getMaxY()+headerNode.getOffsetY() ) {
				return i;					
			}				
		}
		if ( matchNodeContainer == null ) {
			return -1;
		}
		final int matchNodeIndex = matchNodeContainer.getIndex( y );
		// The container's answer is accepted only when it names an existing match node.
		if ( matchNodeIndex < 0 || matchNodeContainer.getNodeCount() <= matchNodeIndex  ) {
			return -1;
		}
		return sequenceNodes.length + matchNodeIndex;
	}
	
	/**
	 * @return the number of children (not necessarily all instances of <code>AbstractSequentialBlockChildNode</code>)  
	 */
	int getBlockChildNodeCount() {
		// Headers first, then match nodes, the same order as getBlockChildNode; in PACKED mode
		// only the headers are counted.
		return sequenceNodes.length + ( matchNodeContainer == null ? 0 : matchNodeContainer.getNodeCount() );
	}
	
	/**
	 * @see #getBlockChildNode(int)
	 * @param part the sequence part for which the index of the node in responsible for the drawing is to be found.
	 * @return the index of the child node for the specified sequence part <code>part</code>
	 */
	int getChildNodeIndexForSequencePart( final SequencePart part ) {
		// MAIN and CONSENSUS map to fixed header indices; every other part is looked up among the
		// shown matches.
		if ( part == SequencePart.MAIN ) {
			return 0;
		}
		if ( part == SequencePart.CONSENSUS ) {
			return 1;
		}
		if ( matchNodeContainer == null ) {
			return -1;
		}
		// A match's position in the shown range is shifted past the headers to give its child
		// index.
		final int matchNodeIndex = matchesShown.nodeIndexFor( part );
		if ( 0 <= matchNodeIndex ) {
			return matchNodeIndex + sequenceNodes.length;
		}
		return -1;
	}
	
	double[] getVerticalPositionRanges(double start, double end, double maxWidth) {
		final double[] result;
		// In the last branch the container is null, so getBlockChildNodeCount equals the header
		// count and the array holds only the headers.
		if ( matchNodeContainer != null ) {
			result = PrintTools.getVerticalPositionRanges(matchNodeContainer, start, end, maxWidth );	
		} else if ( packedMatchViewNode != null ) {
			// In PACKED mode the packed node is appended after the headers so page ranges cover
			// both.
			final AbstractDrawingNode[] nodes = new AbstractDrawingNode[sequenceNodes.length+1];
			System.arraycopy( sequenceNodes, 0, nodes, 0, sequenceNodes.length );
			nodes[ sequenceNodes.length ] = packedMatchViewNode;
			result = PrintTools.getVerticalPositionRanges( nodes, start, end, maxWidth );				
		} else {
			final AbstractSequentialBlockChildNode[] childNodes = new AbstractSequentialBlockChildNode[ getBlockChildNodeCount() ];
			for ( int i=0; i<childNodes.length; ++i ) {
				childNodes[ i ] = getBlockChildNode( i );
			}		
			result = PrintTools.getVerticalPositionRanges( childNodes, start, end, maxWidth );	
		}
		return result;
	}

	/**
	 * Returns true only when per-match nodes are in use, the strategy filters by the visible
	 * range, and that range's match set has changed.
	 */
	boolean updateMatchRangeIfNecessary() {
		// Using packed match node?
		if ( strategy.getCompactnessMode() == CompactnessMode.PACKED ) {
			return false;
		}
		// Ignoring range query (hide) in strategy?
		if ( ! strategy.filterSequencesByRangeQuery() ) {
			return false;
		}		
		if ( updateRangeOfMatchesShown() ) {
			// Range actually changed
			doLayoutWithPresentScaling( ALL_CHILDREN, MATCHES_ONLY );
			return true;
		}
		return false;
	}
	
	// ===========================================
	// ========== Public methods - ChildSizeTracker 
	// ===========================================	
	@Override
	public void sizeOfChildChanged( ChildDrawingNode child ) {
		// Only repositioning is needed: the same children are stacked again with their new sizes.
		layoutChildren();
	}

	// -----------------------------------------
	// ---------- Inner classes
	// -----------------------------------------	
	interface LayoutContext {
		public double getCachedMinX();
		public double getCachedMinY();
		public void updateCachedMinX(double val);
		public void updateCachedMinY(double val);
		public GlobalAlignment getGlobalAlignment();
		/**
		 * The current alignment start and end bound the visible window that range-query filtering
		 * uses.
		 */
		public int getCurrentAlignmentStart();
		public int getCurrentAlignmentEnd();
		public SequenceCluster getCluster();
	}
	
	/**
	 * View options read anew on every layout and every range computation.
	 */
	interface LayoutStrategy {
		public boolean filterSequencesByRangeQuery();
		public CompactnessMode getCompactnessMode();
		public SequenceInfoModel getSequenceInfoModel();
		public boolean showUnalignedEnds();
		public boolean showTicks();
		public boolean showInfoNames();
	}
	
	/**
	 * Maps a match node index inside the container to the sequence part it draws.
	 */
	interface MatchNodeIndexer {
		public SequencePart partFor( int index );
	}
	
	/**
	 * Creates each kind of child; this class only adds, positions and removes what it returns.
	 */
	interface ChildFactory {
		public SequentialChildNode createTickNode();
		public SequentialChildNode createSelectionNode();
		public AbstractSequentialBlockChildNode createHeaderSequenceNode( SequencePart part );
		public Pair<SequentialChildNode,NameNode> createInfoNodes( InfoProvider infoProvider, boolean showInfoName );
		public SequentialChildNode createPackedMatchNode( boolean ensureExactSize );
		public NodeContainer createMatchNodeContainer( boolean ensureExactSize, int nodeCount, MatchNodeIndexer matchNodeIndexer);
	}
	
	/**
	 * The set of matches that get nodes: inclusive index ranges [n1, n2] for head and tail, with
	 * tail nodes placed before head nodes, or an explicit list that replaces both ranges when
	 * filtering leaves a different count.
	 */
	private static final class MatchRange implements MatchNodeIndexer {
		/**
		 * One shared empty instance per circularity, so equals treats two empty results as no
		 * change.
		 */
		private static final MatchRange EMPTY_CIRCULAR = new MatchRange( null, null, null, true );
		private static final MatchRange EMPTY_LINEAR = new MatchRange( null, null, null, false );
		private final DoubleInt headRange;
		private final DoubleInt tailRange;
		private final List<SequencePart> verbatim;
		private final boolean isCircular;

		private MatchRange(DoubleInt headRange, DoubleInt tailRange, List<SequencePart> verbatim, boolean isCircular) {
			this.headRange = headRange;
			this.tailRange = tailRange;
			this.verbatim = verbatim;
			this.isCircular = isCircular;
		}

		static MatchRange emptyFor( LayoutContext context ) {
			return context.getCluster().isCircular() ? EMPTY_CIRCULAR : EMPTY_LINEAR;
		}
		
		/**
		 * In view-only mode, head holds the matches intersecting the current window and tail the
		 * wrapped matches when the window starts inside the wrap length. Below the child threshold
		 * the actual intersection is walked to see which matches really show; otherwise, or when
		 * not filtering, plain ranges are used.
		 */
		static MatchRange createFor( LayoutContext context, LayoutStrategy strategy ) {
			boolean onlyInView = strategy.filterSequencesByRangeQuery();
			boolean isCircular = context.getCluster().isCircular();
			GlobalAlignment ga = context.getGlobalAlignment();
			// Used to map a wrapped match's end back to the start of the alignment; with length
			// 1000 an end of 1030 becomes 30, which is then compared with the window start.
			int alignmentLength = ga.getLength(true);
			final int matchCount = context.getCluster().getMatchCount();
			boolean showUnalignedEnds = strategy.showUnalignedEnds();
			UnalignedEnds ends = showUnalignedEnds ? UnalignedEnds.INCLUDE : UnalignedEnds.EXCLUDE;
			// A cluster without matches gets the empty constant.
			if (matchCount == 0) {
				return emptyFor( context );
			}
			if (onlyInView) {
				DoubleInt head = ga.getIntersectingMatches(showUnalignedEnds, context.getCurrentAlignmentStart(), context.getCurrentAlignmentEnd());
				DoubleInt tail = null;
				if (isCircular && context.getCurrentAlignmentStart()<ga.getWrapLength(showUnalignedEnds)) {
					DoubleInt baseWrapped = ga.getWrappedMatches(showUnalignedEnds);
					if ( 0 < sizeOf( baseWrapped ) ) {
						tail = baseWrapped;						
					}									
				}
				int rangeSize = sizeOf( head ) + sizeOf( tail );
				// Nothing intersects the window, so no match nodes are made.
				if (rangeSize == 0) {
					return emptyFor( context );
				}
				if (rangeSize < EditorThresholds.TOO_MANY_CHILDREN) {
					List<SequencePart> tails = new ArrayList<SequencePart>(sizeOf(tail));
					List<SequencePart> heads = new ArrayList<SequencePart>(sizeOf(head));
					MatchIntersection intersection = MatchListIntersections.alignRange( MatchListSession.forCluster( context.getCluster(), context.getGlobalAlignment() ),
																							context.getCurrentAlignmentStart(), context.getCurrentAlignmentEnd() );
					while ( intersection.findMatch( ends ) ) {
						if ( intersection.currentMatchIsWrapped( ends ) && context.getCurrentAlignmentStart() < intersection.currentMatchAlignEnd( ends ) - alignmentLength ) {
							tails.add( SequencePart.tailOf( intersection.currentMatchLocator() ) );
						}
						// In a circular cluster, only matches starting before the window end are
						// kept as head parts; in a linear one every match found is kept.
						if ( isCircular ) {
							if ( intersection.currentMatchAlignStart( ends ) < context.getCurrentAlignmentEnd() ) {
								heads.add( SequencePart.headOf( intersection.currentMatchLocator() ) );
							}
						} else {
							heads.add( SequencePart.valueOf( intersection.currentMatchLocator() ) );
						}
					}
					// When the walk finds as many parts as the ranges hold, the ranges alone are
					// stored and no list is kept.
					if ( ( tails.size() + heads.size() ) == rangeSize ) {
						return new MatchRange( head, tail, null, isCircular );
					}
					// Tails come before heads, the same order partFor uses for plain ranges.
					return new MatchRange( head, tail, CreateList.asConcatenationOf( tails, heads ), isCircular );
				}
				return new MatchRange( head, tail, null, isCircular );
			} else {
				// Without filtering, every match across the full alignment length is shown, plus
				// all wrapped matches of a circular cluster.
				DoubleInt head = ga.getIntersectingMatches(showUnalignedEnds, 0, ga.getLength(showUnalignedEnds));
				DoubleInt tail = null;
				if(isCircular) {					
					DoubleInt baseWrapped = ga.getWrappedMatches(showUnalignedEnds);
					final int wrapCount = sizeOf( baseWrapped );
					if ( 0 < wrapCount ) {
						tail = baseWrapped;						
					}
				}					
				return new MatchRange( head, tail, null, isCircular );
			}			
		}

		/**
		 * Zero when both ranges are null; otherwise the list size if a list is set, else the
		 * summed range sizes.
		 */
		int nodeCount() {
			if(tailRange==null && headRange==null) {
				return 0;
			} else if ( verbatim == null ) {
				return sizeOf( tailRange ) + sizeOf( headRange );
			}
			return verbatim.size();
		}

		/**
		 * Example with tail [3,4] and head [10,12]: index 0 is tail 3, index 1 is tail 4, index 2
		 * is head 10 and index 4 is head 12. A linear range gives n1 plus the index.
		 */
		public SequencePart partFor( int nodeIndex ) {
			if ( verbatim != null ) {
				return verbatim.get( nodeIndex );
			}
			if ( isCircular ) {
				final int tailCount = sizeOf( tailRange );
				if ( nodeIndex < tailCount ) {
					return SequencePart.tailOf( tailRange.n1 + nodeIndex );
				}
				return SequencePart.headOf( headRange.n1 + nodeIndex - tailCount );				
			}
			return SequencePart.valueOf( headRange.n1 + nodeIndex );
		}
		
		int nodeIndexFor( SequencePart part ) {
			if ( verbatim != null ) {
				// The binary search needs the list ordered by SequencePart's natural order; a miss
				// gives -1.
				final int result = Collections.binarySearch( verbatim, part );
				if ( 0 <= result ) {
					return result;
				}
				return -1;
			}
			if ( isCircular ) {
				// A circular range holds only wrapped parts, so an unwrapped part is never found;
				// a head part is shifted past all tail nodes.
				switch ( part.wrap() ) {
				case NO: return -1;
				case TAIL:
					return nodeIndexFor( part, tailRange, 0 );
				case HEAD:
					return nodeIndexFor( part, headRange, sizeOf( tailRange ) );
				}
			} else {
				// A linear range holds only unwrapped parts.
				if ( part.wrap() == Wrap.NO ) {
					return nodeIndexFor( part, headRange, 0 );
				}
			}
			return -1;
		}
		
		/**
		 * Inverts partFor. Example: head [10,12] with a tail count of 2 gives sequence index 11
		 * the node index 11 - 10 + 2 = 3, and partFor(3) is head 11.
		 */
		private int nodeIndexFor( SequencePart part, DoubleInt range, int nodeOffset ) {
			final int seqIndex = ( (IndexSequenceLocator) part.locator() ).getIndex(); 
			if ( range == null || seqIndex < range.n1 || range.n2 < seqIndex ) {
				return -1;
			}
			return seqIndex - range.n1 + nodeOffset;
		}

		@Override
		public boolean equals( final Object obj ) {
			if ( obj == this ) {
				return true;
			}
			if ( ! ( obj instanceof MatchRange ) ) {
				return false;
			}
			final MatchRange other = (MatchRange) obj;
			// Two ranges are equal only when all four fields match, including whether a list is
			// stored.
			return Null.equals( tailRange, other.tailRange ) && Null.equals( headRange, other.headRange ) && Null.equals( verbatim, other.verbatim ) && isCircular == other.isCircular;
		}

		/**
		 * Combines the same four fields as equals, so equal ranges hash equally.
		 */
		public int hashCode() {
			int result = 19;
			result = 31 * result + Null.hashCode( tailRange );
			result = 31 * result + Null.hashCode( headRange );
			result = 31 * result + Null.hashCode( verbatim );
			result = 31 * result + ( isCircular ? 1 : 0 );
			return result;
		}
		
		public String toString() {
			return "MatchRange[" + tailRange + ", " + headRange + ", " + verbatim + ", " + isCircular +  "]";
		}		
		
		/**
		 * Inclusive count: [3,4] gives 2, while null or n2 below n1 gives 0.
		 */
		private static int sizeOf(final DoubleInt range) {
			if (range == null || range.n2 < range.n1) {
				return 0;
			}
			return range.n2 - range.n1 + 1;
		}
	}
}
