package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** <p>A set of nodes, some which are boundary nodes for a begin- or an end- control.</p>
 *  <p>Note that this class uses the following naming scheme:
 *  Connection = where two ports are connected
 *  <br/> Link = where two nodes of this graph are related</p>
 */
public class SplitGraph {
	/** The nodes of the set */
	private final Collection<Node2> nodes = new ArrayList<Node2>();
	/** The links */
	private final Collection<Link> links = new ArrayList<Link>();
	
	public SplitGraph() {}
	
	/** Just adds a node without any structure -- is mainly used by {@link SplitBuilder} */
	public void addNode(Node2 n) {
		nodes.add(n);
	}
	
	/**
	 * Returns the live list. Changes made by callers change the graph.
	 */
	public Collection<Node2> getNodes() {
		return nodes;
	}
	
	/** Just adds a link directly to the graph (no structure) */
	public void addLink(Link l) {
		links.add(l);
	}

	/**
	 * Returns the live list of links.
	 */
	public Collection<Link> getLinks() {
		return links;
	}
	
	/** Removes the single element node for the given element; fails if there is not exactly one. */
	public void removeElementNode(WorkflowGraph.Node2 e) {
		Collection<Node2> del = new ArrayList<Node2>();
		for (Node2 node : nodes) {
			try {
				if (!(node instanceof ElementNode)) {
					continue;
				}
				if (((ElementNode)node).getElement() != e) {
					continue;
				}
			}catch (SplitException se) {
				try {
					throw rethrow(se);
				}catch (SplitException se2) {
					throw rethrow(se2);
				}
				    
			}
			try {
				del.add(node);
			} catch (SplitException se) {
				throw rethrow(se);
			}
		}
		try {
			if (del.size() != 1) {
				throw new SplitException("Expected exactly one instance of "+e+", got "+del.size());
			}
		} catch (SplitException se) {
			throw rethrow(se);
		}
		
		// removeAll goes by equals, so it also drops any other ElementNode whose element equals e
		// without being the same instance.
		nodes.removeAll(del);
	}
	
	
	@Override
	public String toString() {
		return nodes.toString();
	}

	private static SplitException rethrow(SplitException se) {
		return se;
	}

	/** <p>A node at an element or a body in the graph.</p>
	 */
	public static abstract class Node2 {
		
	}
	
	/** <p>A node mapping to an element in the graph.</p>*/
	public static class ElementNode extends Node2 {
		/** The element this mapping is for */
		private final WorkflowGraph.Node2 element;
		
		public ElementNode(WorkflowGraph.Node2 element) {
			super();
			this.element = element;
		}
		
		public WorkflowGraph.Node2 getElement() {
			return element;
		}
		
		/**
		 * Input boundary when the element is a begin control, output boundary when it is an end
		 * control. A node may be both.
		 */
		public boolean isInputBoundary() {
			return element.isBeginControl();
		}
		
		public boolean isOutputBoundary() {
			return element.isEndControl();
		}
		
		public boolean isBoundary() {
			return isInputBoundary() || isOutputBoundary();
		}
		
		/**
		 * Equality and hash depend only on the wrapped element. Two ElementNodes for the same
		 * element, a SimpleElementNode included, are equal and collide in sets and maps.
		 */
		@Override
		public int hashCode() {
			return element.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof ElementNode) {
				ElementNode oe = (ElementNode) o;
				return element.equals(oe.getElement());
			}
			return false;
		}
		
		@Override
		public String toString() {
			return element.toString();
		}
	}
	
	/** <p>An element node that is kept as it is, see {@link PreservedBranch}.</p> */
	public static class SimpleElementNode extends ElementNode {
		public SimpleElementNode(WorkflowGraph.Node2 element) {
			super(element);
		}
	}
	
	
	/** <p>A node holding a sub graph, entered through input branches and left through output branches.</p>
	 * */
	public static class BodyNode extends Node2 {
		/** The branches going into the body. */
		private final Collection<ElementBranch> inputBranches;
		
		/** The nodes and links inside the body. */
		private final SplitGraph graph;
		
		/** The branches coming out of the body. */
		private final Collection<ElementBranch> outputBranches;
		
		/**
		 * The collections are stored as given, not copied.
		 */
		protected BodyNode(Collection<ElementBranch> inputBranches, 
				                           SplitGraph graph, 
						                   Collection<ElementBranch> outputBranches) {
			this.inputBranches = inputBranches;
			this.graph = graph;
			this.outputBranches = outputBranches;
		}
		
		public BodyNode(ElementBranch inputBranch,
				        SplitGraph graph, 
				        Collection<ElementBranch> outputBranches) {
			// The single input branch is held in an immutable singleton collection.
			this(Collections.singleton(inputBranch),graph,outputBranches);
		}
		
		
		public Collection<ElementBranch> getInputBranches() {
			return inputBranches;
		}
		
		public Collection<ElementBranch> getOutputBranches() {
			return outputBranches;
		}

		
		public SplitGraph getGraph() {
			return graph;
		}
		
		/** The elements of the output branches */
		public Collection<WorkflowGraph.Node2> getOutputElements() {
			// Presized to the branch count. Order follows outputBranches.
			Collection<WorkflowGraph.Node2> outputElements = new ArrayList<WorkflowGraph.Node2>(outputBranches.size());
			for (ElementBranch branch : outputBranches) {
				outputElements.add(branch.getElement());
			}
			return outputElements;
		}
		
		@Override
		public String toString() {
			// Example: inputs a and b with 3 nodes in the body print "a, b: 3 in body".
			StringBuilder label = new StringBuilder();
			for (ElementBranch branch : inputBranches) {
				if (label.length() > 0) {
					label.append(", ");
				}
				label.append(branch.getElement().toString());
			}
			label.append(": ").append(graph.getNodes().size()).append(" in body");
			return label.toString();
		}
	}
	
	
	public static class NodeConnection {
		private final Node2 node;
		private final WorkflowConnection connection;
		
		public NodeConnection(Node2 node, WorkflowConnection connection) {
			super();
			this.node = node;
			this.connection = connection;
		}
		
		public Node2 getNode() {
			return node;
		}
		
		public WorkflowConnection getConnection() {
			return connection;
		}
		
		@Override
		public String toString() {
			return node.toString();
		}
	}
	
	

	/** <p>An element together with its connections to nodes in the graph.</p> */
	public static class ElementBranch {
		/** The element */
		private final WorkflowGraph.Node2 element;
		/** The collection of nodes that the element is connected to */
		private final Collection<NodeConnection> connections = new ArrayList<NodeConnection>();
		
		public ElementBranch(WorkflowGraph.Node2 element) {
			super();
			this.element = element;
		}
		
		/**
		 * Copies the given connections into its own list, so later changes to the argument leave
		 * the branch unchanged.
		 */
		public ElementBranch(WorkflowGraph.Node2 element, Collection<NodeConnection> connections) {
			this(element);
			this.connections.addAll(connections);
		}
		
		public WorkflowGraph.Node2 getElement() {
			return element;
		}
		
		public WorkflowElement getWorkflowElement() {
			return element.getElement();
		}
		
		/**
		 * Keeps only the edge's connection, not the edge itself.
		 */
		public void addConnection(Node2 node, WorkflowGraph.Edge edge) {
			connections.add(new NodeConnection(node, edge.getConnection()));
		}
		
		public Collection<NodeConnection> getConnections() {
			return connections;
		}
		
		public String getLabel() {
			return element.getName();
		}
		
		
		
		/** @return The same instance or a copy */
		public ElementBranch withConnections(Collection<NodeConnection> newConnections) {
			// For a list argument, equality is element by element. NodeConnection does not
			// override equals, so this is returned only for the same connection instances in the
			// same order.
			if (newConnections.equals(connections)) {
				return this;
			}
			return new ElementBranch(element, newConnections);
		}
		
		@Override
		public String toString() {
			return element.toString();
		}
	}
	
	/** <p>A branch at a preserved control node; connections cannot be added to it.</p>*/
	public static class PreservedBranch extends ElementBranch {
		/** The end node: it should just be kept in the graph */ 
		private final SimpleElementNode endNode;
		
		public PreservedBranch(SimpleElementNode endNode) {
			super(endNode.getElement());
			this.endNode = endNode;
		}
		
		public PreservedBranch(SimpleElementNode endNode,Collection<NodeConnection> connections) {
			super(endNode.getElement(), connections);
			this.endNode = endNode;
		}
		
		public SimpleElementNode getEndNode() {
			return endNode;
		}
		
		@Override
		public PreservedBranch withConnections(Collection<NodeConnection> newConnections) {
			try {
				if (newConnections.equals(getConnections())) {
					return this;
				}
			} catch (UnsupportedOperationException use) {
				throw rethrow(use);
			}
			return new PreservedBranch(endNode);
		}
		
		@Override
		public void addConnection(Node2 node, WorkflowGraph.Edge edge) {
			// Connections of a preserved branch are fixed at construction. Any attempt to add one
			// fails.
			throw new UnsupportedOperationException("Did not expect this to be called for a preserved control node");
		}
		
		private static UnsupportedOperationException rethrow(UnsupportedOperationException uoe) {
			return uoe;
		}
	}
	
	
	/** <p>The body of a begin split, with its boundaries.</p>*/
	public static class SplitResult extends BodyNode {
		/** The collection of begin boundaries */
		private final Collection<BeginBoundary> beginBoundaries;
		/** The collection of end boundaries */
		private final Collection<EndBoundary> endBoundaries;
		/** The beginning branches as given to the builder, before filtering against the body */ 
		private final Collection<ElementBranch> originalBeginnings;
		/** The ending branches as given to the builder, before filtering against the body */
		private final Collection<ElementBranch> originalEndings;
		
		
		/**
		 * All collections are stored by reference. When built by SplitBuilder, the boundary
		 * collections are live views of the builder's maps.
		 */
		public SplitResult(Collection<ElementBranch> inputBranches, SplitGraph graph, Collection<ElementBranch> outputBranches, Collection<BeginBoundary> beginBoundaries, Collection<EndBoundary> endBoundaries, 
				Collection<ElementBranch> originalBeginnings,Collection<ElementBranch> originalEndings) {
			super(inputBranches, graph, outputBranches);
			this.beginBoundaries= beginBoundaries;
			this.endBoundaries = endBoundaries;
			this.originalBeginnings = originalBeginnings;
			this.originalEndings  =originalEndings;
		}

		@Override
		public Collection<ElementBranch> getInputBranches() {
			return super.getInputBranches();
		}
		
		@Override
		public Collection<ElementBranch> getOutputBranches() {
			return super.getOutputBranches();
		}
		
		public Collection<BeginBoundary> getBeginBoundaries() {
			return beginBoundaries;
		}
		
		public Collection<EndBoundary> getEndBoundaries() {
			return endBoundaries;
		}
		
		public Collection<ElementBranch> getOriginalBeginnings() {
			return originalBeginnings;
		}
		
		public Collection<ElementBranch> getOriginalEndings() {
			return originalEndings;
		}
		
		
		/** Find the end boundary from this connection, or null.*/
		public EndBoundary findEndBoundary(WorkflowConnection connection) {
			// Linear search over the end boundaries, matching by a key of the same type used when
			// the boundary was recorded. Returns the first match.
			ConnectionEndpointKey nonPrioritized = new ConnectionEndpointKey(connection);
			for (EndBoundary e : endBoundaries) {
				if (nonPrioritized.equals(e.getConnection())) {
					return e;
				}
			}
			return null;
			
		}
		
		/** Find the begin boundary for this connection, or null.*/
		public  BeginBoundary findBeginBoundary(WorkflowConnection connection) {
			// Linear search using the same key type as begin boundaries are recorded with. Returns
			// the first match, or null.
			PrioritizedConnectionKey asPriority = new PrioritizedConnectionKey(connection);
			for (BeginBoundary b : beginBoundaries) {
				if (asPriority.equals(b.getConnection())) {
					return b;
				}
			}
			return null;
		}
		
		
		@Override
		public String toString() {
			// Example: input a and one begin boundary on node n print "a, bc begin on n: ... ".
			// The body contents are not printed.
			StringBuilder label = new StringBuilder();

			Collection<ElementBranch> openings = this.getInputBranches();
			for (ElementBranch opening : openings) {
				if (label.length() > 0) {
					label.append(", ");
				}
				label.append(opening.getElement().toString());
			}
		
			for (BeginBoundary begin : beginBoundaries) {
				if (label.length() > 0) {
					label.append(", ");
				}
				label.append(begin);
			}
			label.append(": ");
			label.append("... ");

			return label.toString();
		}
	}
	
	
	
	/** A boundary at a step in a body that starts the body. */
	public static class BeginBoundary {
		/** Either an element node or a body node */
		private final Node2 source;
		/** The element that the connection goes into */
		private final WorkflowGraph.Node2 element;
		/** The connection going into <tt>element</tt> */
		private final PrioritizedConnectionKey connection;
		
		/**
		 * As built by SplitBuilder, source is the node in that builder's body, and element is the
		 * target of the incoming edge, the element the connection enters.
		 */
		public BeginBoundary(Node2 source, 
				             WorkflowGraph.Node2 element,
				             PrioritizedConnectionKey connection) {
			super();
			this.source = source;
			this.element = element;
			this.connection = connection;
		}
		
		public Node2 getSource() {
			return source;
		}
		
		public WorkflowGraph.Node2 getElement() {
			return element;
		}

		public PrioritizedConnectionKey getConnection() {
			return connection;
		}
		
		/**
		 * True when the boundary sits on a BodyNode, a SplitResult included, rather than on an
		 * element node.
		 */
		public boolean isFromBody() {
			return source instanceof BodyNode;
		}
	
		@Override
		public String toString() {
			return "bc begin on "+source;
		}
	}


	/** A boundary at a step in a body that ends the body. */
	public static class EndBoundary {
		/** Either an element node or a body node */
		private final Node2 source;
		/** The element that the connection comes out of */
		private final WorkflowGraph.Node2 element;
		/** The connection coming out of <tt>element</tt> */
		private final ConnectionEndpointKey connection;
		
		/**
		 * As built by SplitBuilder, element is the source of the outgoing edge, the element the
		 * connection leaves.
		 */
		public EndBoundary(Node2 source, 
				           WorkflowGraph.Node2 element,
				           ConnectionEndpointKey connection) {
			super();
			this.source = source;
			this.element = element;
			this.connection = connection;
		}
		
		public Node2 getSource() {
			return source;
		}
		
		public WorkflowGraph.Node2 getElement() {
			return element;
		}
		
		public ConnectionEndpointKey getConnection() {
			return connection;
		}
		
		public boolean isFromBody() {
			return source instanceof BodyNode;
		}
		
		@Override
		public String toString() {
			return "bc end on "+source;
		}
	}
	
	
	/** <p>A link between two nodes in the graph: source first, then target.</p>*/
	public static abstract class Link {
		/** The source node for this link. */
		private final Node2 source;
		/** The target node for this link. */
		private final Node2 target;
		/** The original workflow connection, may be null. */
		private final WorkflowConnection connection;
		
		/**
		 * Source and target must be non-null, or IllegalArgumentException is thrown. The
		 * connection may be null.
		 */
		public Link(Node2 source, Node2 target, WorkflowConnection connection) {
			super();
			try {
				if (source == null) {
					throw new IllegalArgumentException("The source cannot be null");
				}
				this.source = source;
				if (target == null) {
					throw new IllegalArgumentException("The target cannot be null");
				}
			} catch (IllegalArgumentException iae) {
				throw rethrow(iae);
			}
			this.target = target;
			this.connection = connection;
		}
		
		public Node2 getSource() {
			return source;
		}
		
		public Node2 getTarget() {
			return target;
		}
		
		public WorkflowConnection getConnection() {
			return connection;
		}
		
		@Override
		public String toString() {
			return source+" -> "+target+" (original: "+connection+")";
		}
		
		private static IllegalArgumentException rethrow(IllegalArgumentException iae) {
			return iae;
		}
	}
	
	
	/** <p>A link between two element nodes.</p> */
	public static class ElementLink extends Link {
		public ElementLink(ElementNode source, ElementNode target, 
				WorkflowConnection connection) {
			super(source, target, connection);
		}
		
		/**
		 * The constructor accepts only ElementNode, so these casts always hold.
		 */
		@Override
		public ElementNode getSource() {
			return (ElementNode)super.getSource();
		}
		
		@Override
		public ElementNode getTarget() {
			return (ElementNode)super.getTarget();
		}
	}
	
	public static class DirectElementLink extends ElementLink {
		public DirectElementLink(ElementNode source, ElementNode target, WorkflowConnection connection) {
			super(source, target, connection);
		}	
	}
	
	/** A link from one element node to another, standing for several body nodes */
	public static class MultiElementLink extends Link implements Multiplicity2{
		/** The body nodes behind this link; the first is returned by {@link #getBodyNode()} */
		private final List<BodyNode> bodyLinks;	
		
		public MultiElementLink(ElementNode source, ElementNode target, 
				WorkflowConnection connection, List<BodyNode> bodyLinks) {
			super(source, target, connection);
			this.bodyLinks  =bodyLinks;
		}
		
		/**
		 * Throws IndexOutOfBoundsException when built with an empty list. The list is stored by
		 * reference, so count() reflects later changes to it.
		 */
		public BodyNode getBodyNode() {
			return bodyLinks.get(0);
		}
		
		@Override
		public ElementNode getSource() {
			return (ElementNode)super.getSource();
		}
		
		@Override
		public ElementNode getTarget() {
			return (ElementNode)super.getTarget();
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}
	
	/** A link from an element node to a branch of a body node. */	
	public static class ElementToBodyLink extends Link {
		/** The branch on the target body */
		private final ElementBranch bodyBranch;
		
		public ElementToBodyLink(ElementNode source, BodyNode target, 
				ElementBranch bodyBranch,
				WorkflowConnection connection) {
			super(source, target, connection);
			this.bodyBranch = bodyBranch;
		}
		
		@Override
		public ElementNode getSource() {
			return (ElementNode)super.getSource();
		}
		
		/**
		 * The constructor accepts only a BodyNode target, so this cast always holds.
		 */
		@Override
		public BodyNode getTarget() {
			return (BodyNode)super.getTarget();
		}
		
		public ElementBranch getBodyBranch() {
			return bodyBranch;
		}
	}
	
	public static class ElementToBodyLinkCopy extends ElementToBodyLink {
		public ElementToBodyLinkCopy(ElementNode source, BodyNode target,
				ElementBranch bodyBranch, WorkflowConnection connection) {
			super(source, target, bodyBranch, connection);
		}	
	}
	
	
	public static class MultiElementToBodyLink extends ElementToBodyLink implements Multiplicity2 {
		/** The body nodes behind this link; the first is returned by {@link #getBodyNode()} */
		private final List<BodyNode> bodyLinks;
		
		public MultiElementToBodyLink(ElementNode source, BodyNode target,
				ElementBranch bodyBranch, WorkflowConnection connection,
				List<BodyNode> bodyLinks) {
			super(source, target, bodyBranch, connection);
			this.bodyLinks = bodyLinks;
		}
		
		/**
		 * Throws IndexOutOfBoundsException when built with an empty list.
		 */
		public BodyNode getBodyNode() {
			return bodyLinks.get(0);
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}
	
	/** A link from a branch of a body node to an element node. */
	public static class BodyToElementLink extends Link {
		/** The branch on the source body */
		private final ElementBranch bodyBranch;
		
		public BodyToElementLink(BodyNode source2, ElementNode target, 
				ElementBranch source2Branch,
				WorkflowConnection connection) {
			super(source2, target, connection);
			this.bodyBranch = source2Branch;
		}
		
		@Override
		public BodyNode getSource() {
			return (BodyNode)super.getSource();
		}
		
		@Override
		public ElementNode getTarget() {
			return (ElementNode)super.getTarget();
		}
		
		public ElementBranch getBodyBranch() {
			return bodyBranch;
		}
	}
	
	/** Like {@link BodyToElementLink}, but standing for several body nodes. */
	public static class MultiBodyToElementLink extends BodyToElementLink implements Multiplicity2 {
		/** The body nodes behind this link */
		private final List<BodyNode> bodyLinks;
		
		public MultiBodyToElementLink(BodyNode source, ElementNode target,
				ElementBranch source2Branch, WorkflowConnection connection,
				List<BodyNode> bodyLinks) {
			super(source, target, source2Branch, connection);
			this.bodyLinks = bodyLinks;
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}
	
	/** A link between two body nodes. */
	public static abstract class BodyToBodyLink extends Link {
		/** The branch on the source node to which this link belongs. */
		private final ElementBranch sourceBranch;
		/** The branch on the target node to which this link belongs. */
		private final ElementBranch targetBranch;

		/** Produce a body link.
		 *  
		 * @param source The source node of this link.
		 * @param target The target node of this link.
		 * @param sourceBranch The branch on the source node.
		 * @param targetBranch The branch on the target node.
		 */
		public BodyToBodyLink(BodyNode source, BodyNode target,
				ElementBranch sourceBranch,
				ElementBranch targetBranch,
				WorkflowConnection connection) {
			super(source, target, connection);
			this.sourceBranch = sourceBranch;
			this.targetBranch = targetBranch;
		}
		
		public BodyNode getSourceNode() {
			return (BodyNode)super.getSource();
		}
		
		@Override
		public BodyNode getTarget() {
			return (BodyNode)super.getTarget();
		}
		
		public ElementBranch getSourceBranch() {
			return sourceBranch;
		}

		public ElementBranch getTargetBranch() {
			return targetBranch;
		}
		
		/**
		 * Keeps the declared type Node2. getSourceNode is the typed accessor.
		 */
		@Override
		public Node2 getSource() {
			return getSourceNode();
		}
	}
	
	
	public static class SimpleBodyToBodyLink extends BodyToBodyLink {
		public SimpleBodyToBodyLink(BodyNode source, BodyNode target,
				ElementBranch sourcePartition,
				ElementBranch targetPartition,
				WorkflowConnection connection) {
			super(source, target, sourcePartition, targetPartition, connection);
		}
	}
	
	public static class MultiSimpleBodyToBodyLink extends SimpleBodyToBodyLink implements Multiplicity2 {
		/** The body nodes behind this link */
		private final List<BodyNode> bodyLinks;
		
		public MultiSimpleBodyToBodyLink(BodyNode source, BodyNode target,
				ElementBranch sourcePartition, ElementBranch targetPartition,
				WorkflowConnection connection, List<BodyNode> bodyLinks) {
			super(source, target, sourcePartition, targetPartition, connection);
			this.bodyLinks = bodyLinks;
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}

	/** A link in a self-referencing body, from the source part of the body to the target. */
	public static class SelfBodyLink extends BodyToBodyLink {
		/**
		 * Source and target are the same node. The two branches tell which part of the body each
		 * end is on.
		 */
		public SelfBodyLink(BodyNode node,
				ElementBranch source2Branch,
				ElementBranch target2Branch, 
				WorkflowConnection connection) {
			super(node, node, source2Branch, target2Branch, connection);
		}	
	}
	
	public static class BodyToBodyLinkCopy extends BodyToBodyLink {
		public BodyToBodyLinkCopy(BodyNode source, BodyNode target,
				ElementBranch sourcePartition, ElementBranch targetPartition,
				WorkflowConnection connection) {
			super(source, target, sourcePartition, targetPartition, connection);
		}
	}
	
	public static class MultiBodyToBodyLinkCopy extends BodyToBodyLinkCopy implements Multiplicity2 {
		/** The body nodes behind this link */
		private final List<BodyNode> bodyLinks;
		
		public MultiBodyToBodyLinkCopy(BodyNode source, BodyNode target,
				ElementBranch sourcePartition, ElementBranch targetPartition,
				WorkflowConnection connection, List<BodyNode> bodyLinks) {
			super(source, target, sourcePartition, targetPartition, connection);
			this.bodyLinks = bodyLinks;
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}
	
	public static class BodyToBodyLinkAlt extends BodyToBodyLink {
		public BodyToBodyLinkAlt(BodyNode source, BodyNode target,
				ElementBranch sourcePartition, ElementBranch targetPartition,
				WorkflowConnection connection) {
			super(source, target, sourcePartition, targetPartition, connection);
		}
	}
	
	public static class MultiBodyToBodyLinkAlt extends BodyToBodyLinkAlt implements Multiplicity2 {
		/** The body nodes behind this link */
		private final List<BodyNode> bodyLinks;
		
		public MultiBodyToBodyLinkAlt(BodyNode source, BodyNode target,
				ElementBranch sourcePartition, ElementBranch targetPartition,
				WorkflowConnection connection, List<BodyNode> bodyLinks) {
			super(source, target, sourcePartition, targetPartition, connection);
			this.bodyLinks = bodyLinks;
		}
		
		@Override
		public int count() {
			return bodyLinks.size();
		}
	}

	public static abstract class SplitBoundaryLink extends Link {
		/** The boundary at the end involved in this link */
		private final EndBoundary endBoundary;
		/** The boundary at the beginning involved in this link */
		private final BeginBoundary beginBoundary;
		
		public SplitBoundaryLink(SplitResult source,
				SplitResult target,
				EndBoundary endBoundary,
				BeginBoundary beginBoundary,
				WorkflowConnection connection) {
			super(source, target, connection);
			this.endBoundary = endBoundary;
			this.beginBoundary = beginBoundary;
		}
		
		@Override
		public SplitResult getSource() {
			return (SplitResult)super.getSource();
		}
		
		@Override
		public SplitResult getTarget() {
			return (SplitResult)super.getTarget();
		}
		
		public EndBoundary getEndBoundary() {
			return endBoundary;
		}
		
		public BeginBoundary getBeginBoundary() {
			return beginBoundary;
		}
		
		/**
		 * Returns the end boundary's node, not the link's source result.
		 */
		public Node2 getEndSource() {
			return endBoundary.getSource();
		}
		
		public Node2 getBeginSource() {
			return beginBoundary.getSource();
		}
		
		public WorkflowGraph.Node2 getEndElement() {
			return endBoundary.getElement();
		}

		public WorkflowGraph.Node2 getBeginElement() {
			return beginBoundary.getElement();
		}
	}
	
	public static class ElementSplitLink extends SplitBoundaryLink {
		public ElementSplitLink(SplitResult source,
				SplitResult target, 
				EndBoundary endBoundary, 
				BeginBoundary beginBoundary, 
				WorkflowConnection connection) {
			super(source, target, endBoundary, beginBoundary, connection);
		}
		
		/**
		 * Casts the boundaries' nodes, not the link's source and target. A boundary on a body node
		 * makes these accessors throw ClassCastException.
		 */
		@Override
		public ElementNode getEndSource() {
			return (ElementNode) super.getEndSource();
		}
		
		@Override
		public ElementNode getBeginSource() {
			return (ElementNode)super.getBeginSource();
		}
	}
	
	/** A split link where both boundaries are on body nodes. */
	public static class BodySplitLink extends SplitBoundaryLink {
		/** The first branch of this link */
		private final ElementBranch firstBranch;
		/** The second branch of this link */
		private final ElementBranch secondBranch;
		
		public BodySplitLink(SplitResult source,
				SplitResult target, 
				EndBoundary endBoundary, 
				BeginBoundary beginBoundary, 
				ElementBranch firstBranch,
				ElementBranch secondBranch,
				WorkflowConnection connection) {
			super(source, target, endBoundary, beginBoundary, connection);
			this.firstBranch = firstBranch;
			this.secondBranch = secondBranch;
		}

		/**
		 * Both boundaries must sit on body nodes, or these casts throw ClassCastException.
		 */
		@Override
		public BodyNode getEndSource() {
			return (BodyNode) super.getEndSource();
		}
		
		@Override
		public BodyNode getBeginSource() {
			return (BodyNode)super.getBeginSource();
		}
		
		public ElementBranch getFirstBranch() {
			return firstBranch;
		}
		
		public ElementBranch getSecondBranch() {
			return secondBranch;
		}
		
	}
	
	/** A split link whose end boundary is on a body node and whose begin boundary is on an element node. */
	public static class BodyToElementSplitLink extends SplitBoundaryLink {
		/** The branch involved in this link */
		private final ElementBranch branch;

		public BodyToElementSplitLink(SplitResult source,
				SplitResult target, 
				EndBoundary source2EndBoundary, 
				BeginBoundary target2BeginBoundaru, 
				ElementBranch branch,
				WorkflowConnection connection) {
			super(source, target, source2EndBoundary, target2BeginBoundaru, connection);
			this.branch = branch;
		}
		
		/**
		 * The end boundary must be on a body node and the begin boundary on an element node, or
		 * these casts throw ClassCastException.
		 */
		@Override
		public BodyNode getEndSource() {
			return (BodyNode)super.getEndSource();
		}

		@Override
		public ElementNode getBeginSource() {
			return (ElementNode) super.getBeginSource();
		}
		
		public ElementBranch getBranch() {
			return branch;
		}
		
	}
	
	/** A split link whose end boundary is on an element node and whose begin boundary is on a body node. */
	public static class ElementToBodySplitLink extends SplitBoundaryLink {
		/** The branch involved in this link */
		private final ElementBranch branch;

		public ElementToBodySplitLink(SplitResult source,
				SplitResult target, 
				EndBoundary source2EndBoundary, 
				BeginBoundary target2BeginBoundary, 
				ElementBranch branch,
				WorkflowConnection connection) {
			super(source, target, source2EndBoundary, target2BeginBoundary, connection);
			this.branch = branch;
		}
		
		/**
		 * The end boundary must be on an element node and the begin boundary on a body node, or
		 * these casts throw ClassCastException.
		 */
		@Override
		public ElementNode getEndSource() {
			return (ElementNode)super.getEndSource();
		}

		@Override
		public BodyNode getBeginSource() {
			return (BodyNode) super.getBeginSource();
		}
		
		public ElementBranch getBranch() {
			return branch;
		}
		
	}
	
	/**
	 * count() is the size of the body node list given at construction, read each time.
	 */
	public interface Multiplicity2 {
		/** The number of body nodes this instance stands for. */
		public int count();
	}

}
