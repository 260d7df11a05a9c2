/*
 * Groups several child nodes into one GraphContentInterface node, adding each as a child and
 * forwarding redraw, setAxes and setOrigin to each node in iteration order.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.List;

/**
 * Node that combines any number of other GraphContentNodes into one
 */
public class CompoundGraphContentNode extends ChildDrawingNode implements GraphContentInterface {
	/**
	 * Iterated again on every forwarded call; each element must implement GraphContentInterface,
	 * otherwise the casts throw ClassCastException.
	 */
	private final Iterable<? extends ChildDrawingNode> listOfNodes;

	public CompoundGraphContentNode(final ChildDrawingNode... listOfNodes) {
		// List.of throws NullPointerException if any node passed in is null.
		this(List.of(listOfNodes));
	}
	public CompoundGraphContentNode(final Iterable<? extends ChildDrawingNode> listOfNodes) {
		
		this.listOfNodes = listOfNodes;
		
		for(ChildDrawingNode node: listOfNodes) {
			addChild(node);
		}
	}

	@Override
	public void redraw() {
		for(ChildDrawingNode node: listOfNodes) {
			GraphContentInterface fcn = (GraphContentInterface)node;
			fcn.redraw();
		}
	}

	@Override
	public void setAxes(AxisNode xaxis, AxisNode yaxis) {
		for(ChildDrawingNode node: listOfNodes) {
			GraphContentInterface fcn = (GraphContentInterface)node;
			fcn.setAxes(xaxis,yaxis);
		}

	}

	@Override
	public void setOrigin(double u, double v) {
		for(ChildDrawingNode node: listOfNodes) {
			GraphContentInterface fcn = (GraphContentInterface)node;
			fcn.setOrigin(u,v);
		}
	}
}
