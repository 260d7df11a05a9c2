package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.progene.base.workflow.control.split.SplitGraph.BeginBoundary;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.BodyNode;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.ElementBranch;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.ElementNode;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.EndBoundary;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.Node2;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.NodeConnection;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.PreservedBranch;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph.SplitResult;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.Edge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** <p>Builds a {@link SplitGraph.SplitResult}</p>
 */
class SplitBuilder {
	/** The nodes of the body. */
	private Collection<Node2> bodyNodes;
	/** The beginning branches, restricted to connections to nodes in the body */
	private final Collection<ElementBranch> beginningBranches = new ArrayList<ElementBranch>();
	/** The ending branches, restricted to connections to nodes in the body */
	private final Collection<ElementBranch> endingBranches =  new ArrayList<ElementBranch>();
	
	/** For caching. See {@link #ensureBodyElements()} */ 
	private Collection<WorkflowGraph.Node2> bodyElements;
	/** The beginning branches as they were given, before filtering against the body */
	private Collection<ElementBranch> originalBeginnings;
	/** The ending branches as they were given, before filtering against the body */
	private Collection<ElementBranch> originalEndings;

	/** Use to prevent duplicate boundaries */
	private final Map<PrioritizedConnectionKey, BeginBoundary> beginBoundaries = new HashMap<PrioritizedConnectionKey, BeginBoundary>();
	/** Use to prevent duplicate boundaries */
	private final Map<ConnectionEndpointKey, EndBoundary> endBoundaries = new HashMap<ConnectionEndpointKey, EndBoundary>();
	
	public SplitBuilder() {
		super();
	}

	/**
	 * Must be called before setBeginnings, setEndings, mergeFrom and build, which all filter or
	 * walk against these nodes. The collection is stored by reference.
	 */
	public SplitBuilder setBodyNodes(Collection<Node2> bodyNodes) {
		this.bodyNodes = bodyNodes;
		return this;
	}

	/**
	 * Keeps the branches as given in originalBeginnings. The filtered list gets a narrowed copy of
	 * each branch that has at least one connection into the body, the branch itself for a
	 * preserved branch whose end node is in the body, and nothing for the rest. A second call
	 * appends to the filtered list but replaces the original one.
	 */
	public SplitBuilder setBeginnings(Collection<ElementBranch> branches) {
		originalBeginnings = branches;
		for (ElementBranch branch : branches) {
			Collection<NodeConnection> bodyConnections = findBodyConnections(branch);
			// Example: a branch connected to nodes A and B, where only B is in the body, becomes a
			// new branch holding just the B connection.
			if (bodyConnections.size() > 0) {
				ElementBranch filteredBranch = new ElementBranch(branch.getElement(), bodyConnections);
				beginningBranches.add(filteredBranch);
			} else if (isPreservedBranch(branch)) {
				beginningBranches.add(branch);
			}
		}
		return this;
	}
	
	/**
	 * The same filtering as setBeginnings, applied to the ending branches.
	 */
	public SplitBuilder setEndings(Collection<ElementBranch> branches) {
		originalEndings = branches;
		for (ElementBranch branch : branches) {
			Collection<NodeConnection> bodyConnections = findBodyConnections(branch);
			if (bodyConnections.size() > 0) {
					ElementBranch filteredBranch = new ElementBranch(branch.getElement(), bodyConnections);
					endingBranches.add(filteredBranch);
			} else if (isPreservedBranch(branch)) {
				endingBranches.add(branch);
			}
		}
		return this;
	}
	
	/** <p>Collects begin and end boundaries for the edges of the body nodes that connect to elements
	 *  in the body of another {@link SplitBuilder}.</p>
	 *  <p>This function gets boundary / link states from other elements not in the body.</p> 
	 */
	public SplitBuilder mergeFrom(SplitBuilder builder) {
		// Fills the other builder's element cache as a side effect, so that builder needs its body
		// nodes set.
		builder.ensureBodyElements(); // calculate this in the parent if it is not already calculated
		Collection<WorkflowGraph.Node2> parentBodyElements = builder.bodyElements;
		
		// Nodes that are neither ElementNode nor BodyNode add no boundaries. For a body node,
		// incoming edges come from its input branch elements and outgoing edges from its output
		// branch elements.
		for (Node2 node : bodyNodes) {
			if (node instanceof ElementNode) {
				WorkflowGraph.Node2 element = ((ElementNode) node).getElement();
				collectBeginBoundaries(node, element.getIncomingEdges(), parentBodyElements);
				collectEndBoundaries(node, element.getOutgoingEdges(), parentBodyElements);
				
			} else if (node instanceof BodyNode) {
				BodyNode body = (BodyNode)node;
				for (ElementBranch branch : body.getInputBranches()) {
					WorkflowGraph.Node2 element = branch.getElement(); 
					collectBeginBoundaries(node, element.getIncomingEdges(), parentBodyElements);
				}
				for (ElementBranch branch : body.getOutputBranches()) {
					WorkflowGraph.Node2 element = branch.getElement();
					collectEndBoundaries(node, element.getOutgoingEdges(), parentBodyElements);
				}
			}
		}
		return this;
	}
	
	
	/**
	 * Throws SplitException when body nodes, beginnings or endings were never set. Without any
	 * mergeFrom call, both boundary collections are empty.
	 */
	public SplitResult build() {
		checkBodyNodes();
		
		SplitGraph body = new SplitGraph();
		
		for (Node2 optNode : bodyNodes) {
			body.addNode(optNode);
		}
		
		// values() returns live views of the maps, so a later mergeFrom on this builder still
		// changes the boundaries of a result already built.
		Collection<BeginBoundary> beginBoundariesList = beginBoundaries.values();
		Collection<EndBoundary> endBoundariesList =  endBoundaries.values();
		
		try { 
			if (originalBeginnings == null) {
				throw new SplitException("Original beginnings have not been set");
			}
		} catch (SplitException e) {
			throw rethrow(e);
		}
		try { 
			if (originalEndings == null) {
				throw new SplitException("Original endings have not been set");
			}
		} catch (SplitException e) {
			throw rethrow(e);
		}
		
		SplitResult result = new SplitResult(beginningBranches,body,endingBranches,
				beginBoundariesList,endBoundariesList,
				originalBeginnings,originalEndings);
		return result;
	}
	
	/** Helper function for {@link #mergeFrom(SplitBuilder)}: registers a begin boundary for each edge
	 * whose source is one of the parent elements. 
	 * @param node The node the boundaries are registered for
	 * @param edges Incoming edges of the node's element in the original graph
	 * @param parentElements The elements in the body of the other builder
	 */
	private void collectBeginBoundaries(Node2 node, Collection<Edge> edges, 
			Collection<WorkflowGraph.Node2> parentElements) {
		for (WorkflowGraph.Edge edge : edges) {
			if (parentElements.contains(edge.getSource())) {
				PrioritizedConnectionKey prioritizedConnection = new PrioritizedConnectionKey(edge.getConnection());
				// The first edge recorded for a key wins. A later edge with an equal key keeps the
				// boundary, and the node, already stored, so the order of mergeFrom calls and of
				// the body nodes decides which node a shared connection is attributed to.
				if (!beginBoundaries.containsKey(prioritizedConnection)) {
					BeginBoundary boundary = new BeginBoundary(node, edge.getTarget(), prioritizedConnection);
					beginBoundaries.put(prioritizedConnection,boundary);
				}
			}
		}
	}
	
	/** Helper function for {@link #mergeFrom(SplitBuilder)}: registers an end boundary for each edge
	 * whose target is one of the parent elements. 
	 * @param node The node the boundaries are registered for
	 * @param edges Outgoing edges of the node's element in the original graph
	 * @param parentElements The elements in the body of the other builder
	 */
	private void collectEndBoundaries(Node2 node, Collection<Edge> edges, 
			Collection<WorkflowGraph.Node2> parentElements) {
		for (WorkflowGraph.Edge edge : edges) {
			if (parentElements.contains(edge.getTarget())) {
				// End boundaries are keyed by ConnectionEndpointKey and begin boundaries by
				// PrioritizedConnectionKey. SplitResult.findEndBoundary and findBeginBoundary
				// build the same key types, so both sides must change together.
				ConnectionEndpointKey nonPrioritized = new ConnectionEndpointKey(edge.getConnection());
				if (!endBoundaries.containsKey(nonPrioritized)) {
					EndBoundary end = new EndBoundary(node, edge.getSource(), nonPrioritized);
					endBoundaries.put(nonPrioritized,end);
				}
			}
		}
	}
	
	
	/** Get the sub-set of {@link NodeConnection}s for a branch whose nodes are
	 *  in the body, {@link #bodyNodes}. */
	private Collection<NodeConnection> findBodyConnections(ElementBranch branch) {
		Collection<NodeConnection> connections = branch.getConnections();
		Collection<NodeConnection> bodyConnections = new ArrayList<SplitGraph.NodeConnection>();
		for (NodeConnection bc : connections) {
			// With a branch that has no connections, this check never runs.
			checkBodyNodes();
			Node2 node = bc.getNode();
			try {
				// contains goes by equals, so an ElementNode wrapping the same element counts as
				// in the body even if it is a different instance.
				if (bodyNodes.contains(node)) {
					bodyConnections.add(bc);
				}
			} catch (SplitException e) {
				throw rethrow(e);
			}
		
		}
		return bodyConnections;
	}
	
	/** Is the argument a preserved branch whose end node is in the body? */
	private boolean isPreservedBranch(ElementBranch branch) {
		try {
			if (!(branch instanceof PreservedBranch)) {
				return false;
			}
		} catch (SplitException se) {
			throw rethrow(se);
		}
		
		PreservedBranch preserved = (PreservedBranch)branch;
		Node2 node = preserved.getEndNode();
		return bodyNodes.contains(node);
	}
	
	

	
	// Caches the elements involved in the body itself: element nodes are added as the element they contain,
	// and for body nodes, the elements of both input and output branches are added.
	private void ensureBodyElements() {
		try {
			if (bodyElements != null) {
				return;
			}
		} catch (SplitException se) {
			throw rethrow(se);
		}
		
		
		checkBodyNodes();
		Collection<WorkflowGraph.Node2> parentElements = new ArrayList<WorkflowGraph.Node2>();
		for (Node2 node : bodyNodes) {
			try {
				if (node instanceof ElementNode) {
					ElementNode e = (ElementNode) node;
					parentElements.add(e.getElement());
					continue;
				} 
			} catch (SplitException se) {
				throw rethrow(se);
			}
			if (node instanceof BodyNode) {
				BodyNode body = (BodyNode)node;
				for (ElementBranch branch : body.getInputBranches()) {
					parentElements.add(branch.getElement());
				}
				for (ElementBranch branch : body.getOutputBranches()) {
					parentElements.add(branch.getElement());
				}
			}
		}
		this.bodyElements = parentElements;
	}
	
	private void checkBodyNodes() {
		try {
			if (bodyNodes == null) {
				throw new SplitException("Nodes for the body have not been set");
			}
		} catch (SplitException e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Returns the exception so callers can write throw rethrow(e).
	 */
	private static SplitException rethrow(SplitException se) {
		return se;
	}
}
